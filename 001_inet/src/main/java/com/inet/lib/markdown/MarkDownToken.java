package com.inet.lib.markdown;

import javax.annotation.Nonnull;

/**
 * Token of the MarkDown types
 */
public interface MarkDownToken {

    /**
     * @return the type of the token
     */
    @Nonnull
    MarkDownTokenType getType();

    /**
     * Create the markdown text of the current token
     *
     * @return the text that results in the generating this token
     */
    @Nonnull
    String getReplaceText();
}
