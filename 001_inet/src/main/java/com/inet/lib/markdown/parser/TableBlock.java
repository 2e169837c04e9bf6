/*
 * Parses a pipe table once the line after a candidate header has begun. parseTable checks that
 * line as a separator row of dashes, colons and pipes, deriving one alignment per column, and
 * accepts the table only if the header line splits into the same number of cells. Each later line
 * given to consumeLine becomes a body row, until a blank line makes the block stop accepting
 * lines. tokenizeTo emits the header and body rows as table tokens, with each cell's text run
 * through InlineParser.
 */
package com.inet.lib.markdown.parser;

import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.MarkDownTokenType;
import com.inet.lib.markdown.TableCellMarkDownToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class TableBlock implements MarkDownBlock {

  /**
   * One alignment per column; its size is the column count and equals the header cell count.
   */
  private final List<TableCellMarkDownToken.Alignment> columnAlignments;

  private final List<String> headerCells;

  private final List<List<String>> bodyRows = new ArrayList<>();

  private boolean appendable = true;

  private TableBlock( @Nonnull List<TableCellMarkDownToken.Alignment> columnAlignments,
                      @Nonnull List<String> headerCells ) {
    this.columnAlignments = columnAlignments;
    this.headerCells = headerCells;
  }

  /**
   * header is the separator line's first character, already consumed by the caller, and headerText
   * is the preceding line. A colon before the dashes means left; one after them means right, or
   * center if there was also one before, so "| :--- | ---: | :---: |" gives left, right, center.
   * On failure, null is returned and the separator line is pushed back except its first character,
   * as it was on entry.
   */
  static @Nullable TableBlock parseTable( @Nonnull PushbackLineReader reader, String headerText, int header )
      throws IOException {
    StringBuilder sb = reader.takeScratchBuilder();
    boolean lastDash = false;
    boolean lastPipe = false;
    List<TableCellMarkDownToken.Alignment> columnAlignments = new ArrayList<>();
    TableCellMarkDownToken.Alignment currentAlignment = TableCellMarkDownToken.Alignment.Default;
    reader.unread( header );
    for( ; ; ) {
      header = reader.read();
      sb.append( (char)header );
      switch( header ) {
        case -1:
        case '\n':
          // A last column with no closing pipe counts only if the line had a pipe or the column
          // has a colon, so "---" alone never forms a separator row.
          if( lastDash && ( lastPipe || currentAlignment != TableCellMarkDownToken.Alignment.Default ) ) {
            columnAlignments.add( currentAlignment );
          }
          if( columnAlignments.size() > 0 ) {
            reader.unread( '\n' );
            reader.unreadChars( headerText );
            // The header line is pushed back with a line end after it and split into cells. A
            // fresh builder is used because sb still holds the separator line, which is needed for
            // pushback if the counts differ.
            List<String> headerCells = readCells( reader, new StringBuilder(), Integer.MAX_VALUE );
            if( columnAlignments.size() == headerCells.size() ) {
              return new TableBlock( columnAlignments, headerCells );
            }
          }
          // The -1 appended at end of input is removed so it is not pushed back.
          if( header == -1 ) {
            sb.setLength( sb.length() - 1 );
          }
        default:
          // Drops the first character, which the caller had already consumed before the call.
          sb.deleteCharAt( 0 );
          reader.unreadChars( sb );
          return null;
        case ' ':
        case '\t':
          break;
        case '-':
          lastDash = true;
          break;
        case ':':
          // A second colon before the dashes, or a colon after the dashes of a right or centered
          // column, rejects the line.
          if( !lastDash ) {
            switch( currentAlignment ) {
              case Default:
                currentAlignment = TableCellMarkDownToken.Alignment.left;
                break;
              case left:
              case right:
              case center:
                sb.deleteCharAt( 0 );
                reader.unreadChars( sb );
                return null;
            }
          } else {
            switch( currentAlignment ) {
              case Default:
                currentAlignment = TableCellMarkDownToken.Alignment.right;
                break;
              case left:
                currentAlignment = TableCellMarkDownToken.Alignment.center;
                break;
              case right:
              case center:
                sb.deleteCharAt( 0 );
                reader.unreadChars( sb );
                return null;
            }
          }
          break;
        case '|':
          // A pipe closes a column only if dashes came since the previous pipe, so a leading pipe
          // adds nothing.
          if( lastDash ) {
            columnAlignments.add( currentAlignment );
          }
          currentAlignment = TableCellMarkDownToken.Alignment.Default;
          lastPipe = true;
          lastDash = false;
      }
    }
  }

  @Override
  public boolean isAppendable() {
    return appendable;
  }

  @Override
  public MarkDownBlock appendNewline( MarkDownParserOptions options ) {
    this.appendable = false;
    return null;
  }

  @Override
  public void consumeLine( @Nonnull PushbackLineReader reader ) throws IOException {
    StringBuilder sb = reader.takeScratchBuilder();
    int count = columnAlignments.size();
    ArrayList<String> row = readCells( reader, sb, count );
    while( row.size() < count ) {
      row.add( "" );
    }
    bodyRows.add( row );
  }

  /**
   * Splits a line at pipes into trimmed cells. An empty cell before the first pipe is skipped, so
   * a leading pipe adds no cell; after the last pipe, a cell is added only if something, even
   * whitespace, follows. Once maxCount cells are read at a pipe, the rest of the line is
   * discarded. A backslash makes the next character part of the cell, so "| a | b\|c |" gives "a"
   * and "b|c".
   */
  private static ArrayList<String> readCells( @Nonnull PushbackLineReader reader, StringBuilder sb, int maxCount )
      throws IOException {
    ArrayList<String> result = new ArrayList<>();
    boolean readPipe = true;
    int ch;
    READ:
    for( ; ; ) {
      switch( ch = reader.read() ) {
        case -1:
        case '\n':
          if( sb.length() > 0 ) {
            result.add( sb.toString().trim() );
          }
          break READ;
        case '|':
          String cell = sb.toString().trim();
          if( !readPipe || !cell.isEmpty() ) {
            result.add( cell );
          } else {
            sb.setLength( 0 );
            readPipe = false;
            continue READ;
          }
          if( result.size() < maxCount ) {
            sb.setLength( 0 );
          } else {
            // Skip rest of line
            ParserUtils.readLine( reader );
            break READ;
          }
          readPipe = false;
          break;
        case '\\':
          if( ( ch = reader.read() ) == -1 ) {
            continue READ;
          }
        default:
          sb.append( (char)ch );
      }
    }
    return result;
  }

  @Override
  public void tokenizeTo( @Nonnull TokenState state, @Nonnull MarkDownParserOptions options, boolean tight ) {
    List<MarkDownToken> tokens = state.tokens;
    tokens.add( MarkDownTokenType.Table );
    tokens.add( MarkDownTokenType.Thead );
    tokens.add( MarkDownTokenType.Tr );
    int headerCount = columnAlignments.size();
    for( int i = 0; i < headerCount; i++ ) {
      tokens.add( new TableCellMarkDownToken( MarkDownTokenType.Th, columnAlignments.get( i ) ) );
      new InlineParser( headerCells.get( i ) ).parseInto( state, options );
      tokens.add( MarkDownTokenType.ThClose );
    }
    tokens.add( MarkDownTokenType.TrClose );
    tokens.add( MarkDownTokenType.TheadClose );
    if( bodyRows.size() > 0 ) {
      tokens.add( MarkDownTokenType.Tbody );
      for( List<String> row : bodyRows ) {
        tokens.add( MarkDownTokenType.Tr );
        int size = Math.min( headerCount, row.size() );
        for( int i = 0; i < size; i++ ) {
          tokens.add( new TableCellMarkDownToken( MarkDownTokenType.Td, columnAlignments.get( i ) ) );
          new InlineParser( row.get( i ) ).parseInto( state, options );
          tokens.add( MarkDownTokenType.TdClose );
        }
        tokens.add( MarkDownTokenType.TrClose );
      }
      tokens.add( MarkDownTokenType.TbodyClose );
    }
    tokens.add( MarkDownTokenType.TableClose );
  }
}
