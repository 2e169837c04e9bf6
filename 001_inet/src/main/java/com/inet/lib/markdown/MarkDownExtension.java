package com.inet.lib.markdown;

import com.inet.lib.json.FastStringReader;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Extension for the MarkDown Parser and HTML converter
 */
public interface MarkDownExtension {

    /**
     * Parse a custom syntax
     *
     * @param ch    first character
     * @param r     reader
     * @param store store token in result list
     * @param add   if to add the styles
     * @return true if the current token is parsed false otherwise
     */
    boolean read(int ch, FastStringReader r, Consumer<MarkDownToken> store, boolean add);

    /**
     * Convert a custom token in HTML text
     *
     * @param t  the token
     * @param sb the HTML output
     * @return true if the MarkDown token is convert, false otherwise (continue with next extension or default)
     */
    boolean format(@Nonnull MarkDownToken t, @Nonnull StringBuilder sb);

}
