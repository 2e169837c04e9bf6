/*
 * Line-scanning helpers on a PushbackLineReader that read text up to a line end, measure
 * indentation and test for marker lines. When isRepeatLineEnd and isThematicBreak fail, they push
 * back everything they read, so the caller can try another reading of the same input.
 */
package com.inet.lib.markdown.parser;

import java.io.IOException;

import javax.annotation.Nonnull;

class ParserUtils {

  /**
   * Cannot return null, because failIfEmpty is false.
   */
  static @Nonnull String readLine( @Nonnull PushbackLineReader reader ) throws IOException {
    String text = readText( reader, false, false );
    assert text != null;
    return text;
  }

  /**
   * Reads up to the line end, which is consumed but not included. With failIfEmpty, reaching end
   * of input with nothing read returns null instead of an empty string. The text is built in the
   * reader's shared scratch builder and copied out by toString.
   */
  @SuppressWarnings( "fallthrough" )
  static String readText( @Nonnull PushbackLineReader reader, boolean
      failIfEmpty, boolean escapeCharacters ) throws IOException {
    StringBuilder sb = reader.takeScratchBuilder();
    int ch;
    READ:
    for( ; ; ) {
      switch( ch = reader.read() ) {
        case -1:
          if( failIfEmpty && sb.length() == 0 ) {
            return null;
          }
        case '\n':
          return sb.toString();
        case '\\':
          if( !escapeCharacters ) {
            sb.append( (char)ch );
            continue READ;
          }
          // With escaping on, a backslash before ASCII punctuation is dropped and the punctuation
          // kept, so "\*" gives "*". Before any other character the backslash stays and that
          // character is pushed back to be read normally, so "\q" gives "\q".
          switch( ch = reader.read() ) {
            case -1:
            default:
              sb.append( '\\' );
              reader.unread( ch );
              break;
            case '#':
            case '?':
            case '&':
            case '@':
            case '$':
            case '!':
            case '"':
            case '%':
            case '\'':
            case '(':
            case ')':
            case '*':
            case '+':
            case ',':
            case '-':
            case '.':
            case '/':
            case ':':
            case ';':
            case '<':
            case '=':
            case '>':
            case '[':
            case '\\':
            case ']':
            case '^':
            case '_':
            case '`':
            case '{':
            case '|':
            case '}':
            case '~':
              sb.append( (char)ch );
          }
          break;
        default:
          sb.append( (char)ch );
      }
    }
  }

  /**
   * Skips up to three spaces and consumes expectedChar if it follows, returning true. A fourth
   * space, or any other character, pushes back the spaces (and that character) and returns false.
   */
  static boolean consumeIndentedChar( @Nonnull PushbackLineReader reader, char expectedChar ) throws IOException {
    int indent = 0;
    for( ; ; ) {
      int ch = reader.read();
      switch( ch ) {
        case ' ':
          if( ++indent >= 4 ) {
            break;
          }
          continue;
        case -1:
          return false;
        default:
          if( ch == expectedChar ) {
            return true;
          }
          reader.unread( ch );
      }
      ParserUtils.unreadSpaces( reader, indent );
      return false;
    }
  }

  /**
   * Consumes and counts up to three leading spaces, with tabs expanded into spaces first. Four or
   * more spaces count as zero and are all pushed back.
   */
  static int readIndent( @Nonnull PushbackLineReader reader ) throws IOException {
    int indent = 0;
    for( ; ; ) {
      int ch = reader.read();
      switch( ch ) {
        case ' ':
          if( ++indent >= 4 ) {
            unreadSpaces( reader, indent );
            return 0;
          }
          break;
        case '\t':
          reader.expandTab();
          break;
        case -1:
          return indent;
        default:
          reader.unread( ch );
          return indent;
      }
    }
  }

  /**
   * Called after the caller consumed one marker. It consumes further markers and trailing spaces
   * and returns true if the line then ends, as with "==  " after the first '='. Otherwise the
   * markers and spaces it read are pushed back and false is returned; the caller's marker stays
   * consumed.
   */
  static boolean isRepeatLineEnd( @Nonnull PushbackLineReader reader, int marker ) throws IOException {
    int ch;
    int repeats = -1;
    do {
      repeats++;
    } while( ( ch = reader.read() ) == marker );
    int spaces = 0;
    for( ; ; ) {
      switch( ch ) {
        case ' ':
          spaces++;
          ch = reader.read();
          break;
        case -1:
        case '\n':
          return true;
        default:
          reader.unread( ch );
          for( int i = 0; i < spaces; i++ ) {
            reader.unread( ' ' );
          }
          for( int i = 0; i < repeats; i++ ) {
            reader.unread( marker );
          }
          return false;
      }
    }
  }

  /**
   * Also called after one marker was consumed, so the count starts at 1. Spaces and tabs are
   * skipped, and the line is a break when it holds at least three markers and nothing else, such
   * as "* * *". Then the line end is consumed; otherwise every character read, the line end
   * included, is pushed back.
   */
  static boolean isThematicBreak( @Nonnull PushbackLineReader reader, int marker ) throws IOException {
    int repeatCount = 1;
    StringBuilder sb = reader.takeScratchBuilder();
    for( ; ; ) {
      int ch = reader.read();
      sb.append( (char)ch );
      switch( ch ) {
        case '\t':
        case ' ':
          continue;
        case '\n':
        case -1:
          if( repeatCount >= 3 ) {
            return true;
          }
          break;
        default:
          if( ch != marker ) {
            break;
          }
          repeatCount++;
          continue;
      }
      reader.unreadChars( sb );
      return false;
    }
  }

  static void unreadSpaces( @Nonnull PushbackLineReader reader, int spaces ) throws IOException {
    for( int i = 0; i < spaces; i++ ) {
      reader.unread( ' ' );
    }
  }

  /**
   * Pushes back in reverse so that the reader yields the characters in their original order.
   */
  static void unreadChars( @Nonnull PushbackLineReader reader, @Nonnull CharSequence sb ) throws IOException {
    for( int i = sb.length() - 1; i >= 0; i-- ) {
      reader.unread( sb.charAt( i ) );
    }
  }
}
