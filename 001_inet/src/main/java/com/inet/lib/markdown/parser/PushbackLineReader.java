/*
 * Reads characters from a Reader with unlimited pushback, turning "\r\n" and a lone '\r' into '\n'
 * and tracking the column for tab expansion. Pushed-back characters are served before new input.
 */
package com.inet.lib.markdown.parser;

import java.io.IOException;
import java.io.Reader;

class PushbackLineReader {

  private final Reader reader;

  private final StringBuilder pushback = new StringBuilder();

  /**
   * Next pushback character to serve; unread refills the consumed slot before it.
   */
  private int pushbackIndex;

  private int column;

  private final StringBuilder scratch = new StringBuilder();

  PushbackLineReader( Reader reader ) {
    this.reader = reader;
  }

  private int readChar() throws IOException {
    if( pushbackIndex < pushback.length() ) {
      return pushback.charAt( pushbackIndex++ );
    }
    if( pushbackIndex > 0 ) {
      pushback.setLength( pushbackIndex = 0 );
    }
    return reader.read();
  }

  int read() throws IOException {
    int ch = readChar();
    switch( ch ) {
      case '\n':
        column = 0;
        break;
      case '\r':
        if( ( ch = readChar() ) != '\n' && ch != -1 ) {
          unread( (char)ch );
        }
        ch = '\n';
        column = 0;
        break;
      default:
        column++;
    }
    return ch;
  }

  /**
   * Called right after a tab is read: replaces it with spaces up to the next multiple of four
   * columns. A tab read at column 3 pushes back 2 spaces, and reading them ends at column 4.
   */
  void expandTab() throws IOException {
    int tabWidth = 4 - ( ( column - 1 ) % 4 );
    for( int i = 0; i < tabWidth; i++ ) {
      unread( ' ' );
    }
    column += tabWidth - 1;
  }

  public void unread( int ch ) {
    if( pushbackIndex > 0 ) {
      pushback.setCharAt( --pushbackIndex, (char)ch );
    } else {
      pushback.insert( pushbackIndex, (char)ch );
    }
    column--;
  }

  void unreadChars( CharSequence cs ) {
    for( int i = cs.length() - 1; i >= 0; i-- ) {
      unread( cs.charAt( i ) );
    }
  }

  /**
   * Hands out the one shared builder after emptying it, which also clears whatever an earlier
   * caller built there.
   */
  StringBuilder takeScratchBuilder() {
    scratch.setLength( 0 );
    return scratch;
  }
}
