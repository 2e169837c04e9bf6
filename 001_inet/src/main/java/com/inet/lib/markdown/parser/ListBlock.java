/*
 * Parses bullet and ordered lists. parseListItem takes a marker the caller already read, checks
 * that it starts an item and builds the list with that item's first line. matchLine then decides,
 * line by line, whether input continues the current item or starts a sibling item. addChild
 * records which children begin a new item. The pendingNewline flag links these steps: it is set
 * when an item starts, so the next child added becomes that item's first block, while later
 * non-list children are continuation blocks that make the list loose. tokenizeTo replays the
 * children and opens a ListItem at each item-start child.
 */
package com.inet.lib.markdown.parser;

import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.MarkDownTokenType;
import com.inet.lib.markdown.TextMarkDownToken;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;

class ListBlock extends ContainerBlock {

  private final boolean ordered;

  /**
   * For bullet lists, the bullet character; for ordered lists, the delimiter '.' or ')' returned
   * by readOrderedMarker. A new item only continues the list if it uses the same one.
   */
  private final int marker;

  /**
   * The digits and delimiter of the first item, such as "3.", passed on in the OrderedList token;
   * null for bullet lists.
   */
  private final String orderedStart;

  /**
   * True while the next child added starts a new item; set on construction and again by
   * finishLastChild and removeLastChild.
   */
  private boolean pendingNewline;

  /**
   * Children added after an item's first block, which tokenizeTo keeps inside that item instead of
   * opening a new one; created on first use.
   */
  private HashSet<MarkDownBlock> nonItemChildren;

  private boolean tight = true;

  /**
   * Column that a line must be indented to for matchLine to keep it in the current item; replaced
   * whenever a new item starts, because items may have markers of different widths.
   */
  private int indent;

  private ListBlock( @Nonnull MarkDownParserOptions options, int indent, boolean ordered, int marker,
                     String orderedStart ) {
    super( options );
    this.indent = indent;
    this.ordered = ordered;
    this.marker = marker;
    this.orderedStart = orderedStart;
    pendingNewline = true;
  }

  /**
   * Returns a new list holding the first item, or null with the marker pushed back when it does
   * not start an item. The content indent is the marker width plus the space after it plus up to
   * three more spaces: "12.  x" at indent 0 gives 3 + 1 + 1 = 5.
   */
  static MarkDownBlock parseListItem( @Nonnull PushbackLineReader reader, @Nonnull MarkDownParserOptions options,
                                      int indent, int marker, boolean allowLazyContinuation )
      throws IOException {
    boolean ordered;
    String orderedStart;
    switch( marker ) {
      case '-':
      case '+':
      case '*':
        if( !isFollowedBySpace( reader ) ) {
          reader.unread( marker );
          return null;
        }
        ordered = false;
        orderedStart = null;
        indent += 2;
        break;
      default:
        StringBuilder sb = reader.takeScratchBuilder();
        if( ( marker = readOrderedMarker( reader, sb, marker ) ) == -1 ) {
          return null;
        }
        orderedStart = sb.toString();
        ordered = true;
        indent += orderedStart.length() + 1;
    }
    indent += ParserUtils.readIndent( reader );
    ListBlock block = new ListBlock( options, indent, ordered, marker, orderedStart );
    block.parseLine( reader );
    // With lazy continuation allowed, an item whose only content is an empty paragraph (nothing
    // after the marker) is rejected. A line end, spaces and the marker text are pushed back in
    // reverse order, so the reader yields the marker first, and null is returned.
    if( allowLazyContinuation && block.children.size() == 1 ) {
      MarkDownBlock first = block.children.get( 0 );
      if( first.getClass() == ParagraphBlock.class && ( (ParagraphBlock)first ).isEmpty() ) {
        reader.unread( '\n' );
        if( orderedStart != null ) {
          ParserUtils.unreadSpaces( reader, indent - 1 - orderedStart.length() );
          ParserUtils.unreadChars( reader, orderedStart );
        } else {
          ParserUtils.unreadSpaces( reader, indent - 2 );
          reader.unread( marker );
        }
        return null;
      }
    }
    return block;
  }

  /**
   * Consumes one space after a marker and returns true. A tab is expanded and one of its columns
   * consumed. A line end is left unread but accepted, as is end of input, so an item may be empty.
   * Any other character is pushed back and false returned.
   */
  private static boolean isFollowedBySpace( @Nonnull PushbackLineReader reader ) throws IOException {
    int ch = reader.read();
    switch( ch ) {
      case '\t':
        reader.expandTab();
        reader.read();
      case ' ':
      case -1:
        return true;
      case '\n':
        reader.unread( ch );
        return true;
      default:
        reader.unread( ch );
        return false;
    }
  }

  /**
   * Reads the rest of an ordered marker whose first digit is given, allowing at most nine digits,
   * and returns the delimiter '.' or ')' when a space follows. sb collects digits and delimiter
   * (such as "12."), which callers use as the marker text. On failure everything in sb, the given
   * digit included, is pushed back and -1 returned.
   */
  private static int readOrderedMarker( @Nonnull PushbackLineReader reader, StringBuilder sb, int marker )
      throws IOException {
    sb.append( (char)marker );
    for( ; ; ) {
      int ch = reader.read();
      if( ch != -1 ) {
        sb.append( (char)ch );
      }
      if( ch >= '0' && ch <= '9' && sb.length() < 10 ) {
        // continue
      } else {
        if( ch == '.' || ch == ')' ) {
          if( isFollowedBySpace( reader ) ) {
            return ch;
          }
        }
        break;
      }
    }
    ParserUtils.unreadChars( reader, sb );
    return -1;
  }

  /**
   * Returns true once the line's leading spaces reach the current item's content column, leaving
   * those spaces consumed. Also returns true with the new marker consumed when the line starts a
   * sibling item with the same bullet or delimiter, after closing the previous item. Otherwise the
   * characters read and the leading spaces are pushed back and false is returned.
   */
  @Override
  boolean matchLine( @Nonnull PushbackLineReader reader ) throws IOException {
    int indentCounter = 0;
    for( ; ; ) {
      int ch = reader.read();
      switch( ch ) {
        case ' ':
          if( ++indentCounter >= indent ) {
            return true;
          }
          break;
        case '\t':
          reader.expandTab();
          break;
        case -1:
          return false;
        default:
          switch( marker ) {
            case '.':
            case ')':
              if( ch >= '0' && ch <= '9' ) {
                StringBuilder sb = reader.takeScratchBuilder();
                if( ( ch = readOrderedMarker( reader, sb, ch ) ) == -1 ) {
                  break;
                } else if( ch != marker ) {
                  reader.unread( ' ' );
                  ParserUtils.unreadChars( reader, sb );
                  break;
                }
                // The new content column is leading spaces plus marker text plus the space after
                // it plus up to three more spaces, so "  3. x" gives 2 + 2 + 1 + 0 = 5.
                indent = indentCounter + sb.length() + 1 + ParserUtils.readIndent( reader );
                finishLastChild();
                return true;
              }
              reader.unread( ch );
              break;
            case '-':
            case '+':
            case '*':
              if( ch == marker && isFollowedBySpace( reader ) ) {
                // A line like "- - -" is a thematic break, not a new item. isThematicBreak
                // consumed the rest of the line, so three markers and a line end are pushed back
                // in its place, behind the leading spaces pushed back below.
                if( ParserUtils.isThematicBreak( reader, ch ) ) {
                  reader.unread( '\n' );
                  reader.unread( ch );
                  reader.unread( ch );
                  reader.unread( ch );
                  break;
                }
                indent = indentCounter + 2 + ParserUtils.readIndent( reader );
                finishLastChild();
                return true;
              }
              reader.unread( ch );
              break;
            default:
              reader.unread( ch );
          }
          ParserUtils.unreadSpaces( reader, indentCounter );
          return false;
      }
    }
  }

  @Override
  boolean acceptsContinuation() {
    return false;
  }

  /**
   * Closes the current item before a sibling starts. It follows the last child down through nested
   * containers, marking each one closed, and finishes the innermost leaf block so it takes no more
   * lines. Every container on that path must have at least one child, or get throws.
   */
  private void finishLastChild() {
    List<MarkDownBlock> children = this.children;
    for( ; ; ) {
      MarkDownBlock last = children.get( children.size() - 1 );
      if( last instanceof ContainerBlock ) {
        ContainerBlock block = (ContainerBlock)last;
        children = block.children;
        block.open = false;
      } else {
        last.finish();
        break;
      }
    }
    pendingNewline = true;
  }

  @Override
  void addChild( @Nonnull MarkDownBlock block ) {
    super.addChild( block );
    if( pendingNewline ) {
      pendingNewline = false;
    } else {
      if( block.getClass() != ListBlock.class ) {
        if( nonItemChildren == null ) {
          nonItemChildren = new HashSet<>();
        }
        nonItemChildren.add( block );
        if( tight && children.get( children.size() - 2 ).getClass() != HeadingBlock.class ) {
          tight = false;
        }
      }
    }
  }

  @Override
  void removeLastChild() {
    MarkDownBlock last = this.children.remove( this.children.size() - 1 );
    if( nonItemChildren != null && nonItemChildren.remove( last ) ) {
      return;
    }
    pendingNewline = true;
  }

  @Override
  public MarkDownBlock appendNewline( MarkDownParserOptions options ) {
    ParagraphBlock pb = new ParagraphBlock( "" );
    pb.appendNewline( options );
    addChild( pb );
    return null;
  }

  @Override
  public void tokenizeTo( @Nonnull TokenState state, @Nonnull MarkDownParserOptions options,
                          boolean tight ) {
    // An item that was started but has no child yet gets an empty paragraph here, so it still has
    // a child to emit between its ListItem tokens.
    if( pendingNewline ) {
      appendNewline( options );
    }
    List<MarkDownToken> tokens = state.tokens;
    tokens.add( ordered ? new TextMarkDownToken( orderedStart, MarkDownTokenType.OrderedList )
        : MarkDownTokenType.BulletList );
    List<MarkDownBlock> children = this.children;
    HashSet<MarkDownBlock> nonItemChildren = this.nonItemChildren;
    // The list's own tightness replaces the caller's value for every child it tokenizes.
    tight = this.tight;
    int size = children.size();
    // The first child always starts an item, so one item is opened before the loop, and each later
    // item-start child closes the previous one. Children [P1 start, P2 continuation, P3 start]
    // give ListItem P1 P2 ListItemClose ListItem P3 ListItemClose.
    tokens.add( MarkDownTokenType.ListItem );
    for( int i = 0; i < size; i++ ) {
      MarkDownBlock child = children.get( i );
      boolean itemChild = child.getClass() != ListBlock.class
          && ( nonItemChildren == null || !nonItemChildren.contains( child ) );
      if( itemChild && i > 0 ) {
        tokens.add( MarkDownTokenType.ListItemClose );
        tokens.add( MarkDownTokenType.ListItem );
      }
      child.tokenizeTo( state, options, tight );
    }
    tokens.add( MarkDownTokenType.ListItemClose );
    tokens.add( ordered ? MarkDownTokenType.OrderedListClose : MarkDownTokenType.BulletListClose );
  }
}
