/*
 * Holds the growing token list that the blocks' tokenizeTo methods append their tokens to.
 */
package com.inet.lib.markdown.parser;

import com.inet.lib.markdown.MarkDownToken;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

class TokenState {

  @Nonnull
  final List<MarkDownToken> tokens = new ArrayList<>();
}
