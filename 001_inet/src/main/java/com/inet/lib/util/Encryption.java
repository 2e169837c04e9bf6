/*
 * Turns a text into base64 of its UTF-8 bytes and back; no key is involved, and decrypt reverses
 * encrypt.
 */
package com.inet.lib.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.annotation.Nonnull;

/**
 * Reversible encoding of short texts, used for the algorithm name in the header of encrypted data.
 */
public class Encryption {

    /**
     * No instances.
     */
    private Encryption() {
    }

    /**
     * Encode a text. {@link #decrypt(String)} gives the text back.
     *
     * @param text the text
     * @return the encoded text, only characters of the base64 alphabet
     */
    @Nonnull
    public static String encrypt( @Nonnull String text ) {
        // The output grows to four characters per three bytes, padded with '=', so a single ASCII
        // character becomes four characters.
        return Base64.getEncoder().encodeToString( text.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Decode a text that {@link #encrypt(String)} has encoded.
     *
     * @param text the encoded text
     * @return the original text
     * @throws IllegalArgumentException if the text is not encoded
     */
    @Nonnull
    public static String decrypt( @Nonnull String text ) {
        // The basic decoder throws IllegalArgumentException for characters outside the base64
        // alphabet, such as line breaks.
        return new String( Base64.getDecoder().decode( text ), StandardCharsets.UTF_8 );
    }
}
