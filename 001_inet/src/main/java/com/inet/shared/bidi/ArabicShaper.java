/*
 * Shapes one slice of a string with a single shared ICU ArabicShaping instance and appends the
 * result, falling back to the unshaped slice when ICU throws.
 */
package com.inet.shared.bidi;

import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;

import javax.annotation.Nonnull;

/**
 * Replaces Arabic letters by their contextual presentation forms (isolated, initial, medial, final and the lam-alef
 * ligatures), as needed to draw Arabic text without a shaping engine.
 */
class ArabicShaper {

    /**
     * LENGTH_GROW_SHRINK lets the output length differ from the input, e.g. a lam followed by an
     * alef can become one ligature character, so output indexes need not match text indexes.
     */
    private static final ArabicShaping SHAPING = new ArabicShaping(ArabicShaping.LETTERS_SHAPE | ArabicShaping.LENGTH_GROW_SHRINK
                                                                   | ArabicShaping.TEXT_DIRECTION_LOGICAL);

    /**
     * Append the shaped part of a text in logical order.
     *
     * @param text the text
     * @param start the start index of the part
     * @param limit the end index of the part, exclusive
     * @param output the builder to append to
     */
    static void appendShaped(@Nonnull String text, int start, int limit, @Nonnull StringBuilder output) {
        String part = text.substring(start, limit);
        try {
            output.append(SHAPING.shape(part));
        } catch (ArabicShapingException ex) {
            // text that can't be shaped is kept as it is
            output.append(part);
        }
    }
}
