/*
 * Emits a horizontal rule as a single HR token; the options and the tight flag have no effect on
 * it.
 */
package com.inet.lib.markdown.parser;

import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownTokenType;

import javax.annotation.Nonnull;

class HorizontalRuleBlock implements MarkDownBlock {

  @Override
  public void tokenizeTo( @Nonnull TokenState state, @Nonnull MarkDownParserOptions options, boolean tight ) {
    state.tokens.add( MarkDownTokenType.HR );
  }
}
