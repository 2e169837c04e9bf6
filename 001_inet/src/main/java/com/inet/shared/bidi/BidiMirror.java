/*
 * Looks up the mirrored form of a single char through ICU.
 */
package com.inet.shared.bidi;

import com.ibm.icu.lang.UCharacter;

/**
 * The mirrored glyphs of the characters with the Unicode property Bidi_Mirrored, e.g. '(' and ')'.
 */
class BidiMirror {

    /**
     * @param ch a character
     * @return the mirrored character, or the character itself if it has no mirrored form
     */
    static char mirror(char ch) {
        int mirrored = UCharacter.getMirror(ch);
        // getMirror returns a code point; one above 0xFFFF cannot fit in a char, so the input is
        // returned instead.
        return mirrored <= Character.MAX_VALUE ? (char)mirrored : ch;
    }
}
