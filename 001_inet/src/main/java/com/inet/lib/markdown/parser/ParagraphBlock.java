/*
 * Accumulates a paragraph's lines as raw text and, when tokenized, hands the text to InlineParser.
 * The text is wrapped in Paragraph tokens unless tight, or followed by hard breaks in empty-line
 * mode. finish or appendNewline stops further lines from being appended.
 */
package com.inet.lib.markdown.parser;

import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.MarkDownTokenType;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

class ParagraphBlock implements MarkDownBlock {


  /**
   * Raw lines joined with line feeds; empty for a blank-line placeholder.
   */
  @Nonnull
  private String text;


  private boolean appendable = true;

  /**
   * Set when a blank line followed this paragraph; in empty-line mode it adds two HardBreak tokens
   * after the text.
   */
  private boolean hardBreak;


  ParagraphBlock( @Nonnull String text ) {
    this.text = text;
  }


  static @Nonnull MarkDownBlock parse( @Nonnull PushbackLineReader reader ) throws IOException {
    return new ParagraphBlock( ParserUtils.readLine( reader ) );
  }


  @Override
  public boolean isAppendable() {
    return appendable;
  }


  @Override
  public void finish() {
    this.appendable = false;
  }


  @Override
  public MarkDownBlock appendNewline( MarkDownParserOptions options ) {
    this.appendable = false;
    hardBreak = true;
    return this;
  }


  @Override
  public void consumeLine( @Nonnull PushbackLineReader reader ) throws IOException {
    String line = ParserUtils.readLine( reader );
    // The first line replaces empty text instead of being joined to it, so a placeholder paragraph
    // never starts with a line feed.
    if( text.isEmpty() ) {
      text = line;
    } else {
      text = text + '\n' + line;
    }
  }


  @Override
  public void tokenizeTo( @Nonnull TokenState state, @Nonnull MarkDownParserOptions options, boolean tight ) {
    List<MarkDownToken> tokens = state.tokens;
    // Empty text yields at most one HardBreak, and only in empty-line mode.
    if( text.isEmpty() ) {
      if( options.isEmptyLine() ) {
        tokens.add( MarkDownTokenType.HardBreak );
      }
      return;
    }
    if( options.isEmptyLine() ) {
      new InlineParser( text ).parseInto( state, options );
      if( hardBreak ) {
        tokens.add( MarkDownTokenType.HardBreak );
        tokens.add( MarkDownTokenType.HardBreak );
      }
    } else {
      if( !tight ) {
        tokens.add( MarkDownTokenType.Paragraph );
      }
      new InlineParser( text ).parseInto( state, options );
      if( !tight ) {
        tokens.add( MarkDownTokenType.ParagraphClose );
      }
    }
  }


  boolean isEmpty() {
    return text.isEmpty();
  }


  @Nonnull
  String getText() {
    return text;
  }
}
