package com.inet.lib.markdown.parser;

import com.inet.lib.markdown.MarkDownParserOptions;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An markdown block.
 *
 */
interface MarkDownBlock {

    /**
     * Return if this block can be used for continuation lines.
     *
     * @return if appendable
     */
    default boolean isAppendable() {
        // A block that is not appendable is never descended into by processLine and never gets
        // consumeLine; the next line starts a new block.
        return false;
    }

    /**
     * Close block, don't append more information.
     */
    default void finish() {
        // override
    }

    /**
     * Append a new line.
     *
     * @param options the parser options
     * @return the block to handle the following lines, or null
     */
    default @Nullable MarkDownBlock appendNewline( MarkDownParserOptions options ) {
        // Null means no block takes over the blank line; ContainerBlock.handleNewline then keeps
        // the previous last block.
        return null;
    }

    /**
     * Let the block consume the current line
     *
     * @param reader The reader
     * @throws IOException error while reading
     */
    default void consumeLine( @Nonnull PushbackLineReader reader ) throws IOException {
        // override
    }

    /**
     * Tokenize content.
     *
     * @param state iterator to the tokens
     * @param options parser option
     * @param tight filter <p> start and like
     */
    void tokenizeTo( @Nonnull TokenState state, @Nonnull MarkDownParserOptions options, boolean tight );
}
