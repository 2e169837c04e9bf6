package com.inet.shared.bidi;

import java.text.Bidi;
import java.util.HashSet;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Some support for arabic text.
 *
 */
public class BidiString {

    /**
     * Checks if the char is a optional Arabic character. An Arabic Character which the caller don't want to recognize
     * as character like {@code Arabic Tashkeel}.
     *
     * @param ch Arabic Unicode character.
     * @return true: if char is optional Arabic Character, false: OTHERWISE.
     */
    public static boolean isArabicOptionalCharacter(char ch) {
        // 0x064B to 0x0652 are the Arabic vowel marks, and 0x200C and 0x200D are the zero-width
        // non-joiner and joiner.
        return ((ch >= 0x064B) && (ch <= 0x0652)) || ((ch >= 0xFC5E) && (ch <= 0xFC62)) || ch == 0xE818 || ch == 0x200C
                || ch == 0x200D;
    }

    /**
     * Removes all optional characters of Arabic Characters.
     *
     * @param arabicString Arabic Unicode chars.
     * @return removed Arabic optional words.
     */
    public static String removeOptionalCharacters(String arabicString) {
        String removedString = arabicString;
        // A string with no Arabic character is returned unchanged, even if it holds a zero-width
        // joiner or non-joiner.
        if (hasArabicCharacters(arabicString)) {
            // The set holds each distinct optional character once, so each one is removed in a
            // single pass however often it repeats.
            HashSet<Character> arabicOptionalChars = new HashSet<Character>();

            // Collect Optional characters
            for (int i = 0; i < arabicString.length(); i++) {
                if (isArabicOptionalCharacter(arabicString.charAt(i))) {
                    arabicOptionalChars.add(arabicString.charAt(i));
                }
            }

            // remove optional optional-characters
            Iterator<Character> it = arabicOptionalChars.iterator();
            while (it.hasNext()) {
                char optional = it.next();
                // Each character is wrapped in brackets as a regex character class so that it is
                // matched literally.
                removedString = removedString.replaceAll("[" + optional + "]", "");
            }
        }
        return removedString;
    }

    /**
     * Compute and return the number of r2l characters.
     *
     * @param text The check string.
     * @return The number of r2l characters.
     */
    public static long getNumberOfRightChar(String text) {
        long rightChar = 0;
        for (int i = 0; i < text.length(); i++) {
            if (isRightToLeftChar(text.charAt(i))) {
                rightChar++;
            }
        }
        return rightChar;
    }

    /**
     *
     * Compute and return the number of l2r characters.
     *
     * @param text The check string.
     * @return The number of l2r characters.
     */
    public static long getNumberOfLeftChar(String text) {
        long leftChar = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Anything neither right to left nor neutral counts as left to right, including
            // symbols and letters of other scripts. Arabic-Indic digits lie in the right-to-left
            // range and are also digits, so they count as both right and neutral.
            if (!isRightToLeftChar(c) && !isNeutralType(c)) {
                leftChar++;
            }
        }
        return leftChar;
    }

    /**
     * Compute and return the number of neutral characters.
     *
     * @param text The check string.
     * @return The number of neutral characters.
     */
    public static long getNumberOfNeutralChar(String text) {
        long neutralChar = 0;
        for (int i = 0; i < text.length(); i++) {
            if (isNeutralType(text.charAt(i))) {
                neutralChar++;
            }
        }
        return neutralChar;
    }

    /**
     * Checks if the string contains Arabic Characters.
     *
     * @param text The check string.
     * @return true or false.
     */
    public static boolean hasArabicCharacters(String text) {
        boolean contains = false;
        for (int i = 0; i < text.length(); i++) {
            if (isArabicChar(text.charAt(i))) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Checks ,if the char is a Arabic Character.
     *
     * @param ch Unicode character.
     * @return true:if char is Arabic Character, false: OTHERWISE.
     */
    private static boolean isArabicChar(char ch) {
        return ((ch >= 0x0600) && (ch <= 0x06FF)) || ((ch >= 0xFB50) && (ch <= 0xFDFF))
                || ((ch >= 0xFE70) && (ch <= 0xFEFF)) || ch == 0xE818;
    }

    /**
     * Checks whether hindi-style-characters are present in a text
     *
     * @param text The text to be checked
     * @return true, if it does contain hindi-style-characters, false if not.
     */
    public static boolean hasHindiCharacters(String text) {
        boolean contains = false;
        for (int i = 0; i < text.length(); i++) {
            if (isHindiChar(text.charAt(i))) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Checks whether the character is a hindi-style-character
     *
     * @param ch Unicode character.
     * @return true:if char is Hindi Character, false: OTHERWISE.
     */
    private static boolean isHindiChar(char ch) {
        return (ch >= 0x0900) && (ch <= 0x097F);
    }

    /**
     * Check if a string contains characters with a right to left direction.
     *
     * @param text the text to check
     * @return true if the text contains right to left characters.
     */
    public static boolean hasRightToLeftChars(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (isRightToLeftChar(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the character has a right to left direction.
     *
     * @param ch the unicode character to check
     * @return true if the character has a right to left direction.
     */
    public static boolean isRightToLeftChar(char ch) {
        // This covers the Hebrew and Arabic blocks plus the Arabic presentation forms. It stops at
        // 0xFEFC, so 0xFEFF is not right to left here, although isArabicChar treats it as Arabic.
        return (ch >= 0x0590 && ch <= 0x06FF) || (ch >= 0xFB50 && ch <= 0xFDFF) || (ch >= 0xFE70 && ch <= 0xFEFC);
    }

    /**
     * Checks if a character is a neutral type
     *
     * @param ch the unicode character to check
     * @return true if the character is a neutral type
     */
    public static boolean isNeutralType(char ch) {
        return Character.isWhitespace(ch) || Character.isDigit(ch) || Character.isISOControl(ch) || isNeutralPunctuation(ch);
    }

    /**
     * Checks if a character is a neutral punctuation character
     *
     * @param c the unicode character to check
     * @return true if the character is a neutral punctuation character
     */
    private static boolean isNeutralPunctuation(char c) {
        switch (c) {
            case ',':
            case '.':
            case ';':
            case ':':
            case '\\':
            case '/':
            case '?':
            case '!':
            case '"':
            case '\'':
                return true;
        }
        return false;
    }

    /**
     * Change the logical order of characters in a string to the visual order. This change is done with the default
     * orientation left to right.
     *
     * @param content the text to convert to visual order
     * @return content the input text in visual order
     */
    public static String reorder(String content) {
        return reorder(content, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT, false);
    }

    /**
     * Change the logical order of characters in a string to the visual order and reverse it. This change is done with
     * the default orientation left to right.
     *
     * @param content the text to convert to visual order
     * @return content the input text in visual order
     */
    public static String reorderReverse(String content) {
        return reorder(content, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT, true);
    }

    /**
     * Change the logical order of characters in a string to the visual order.
     *
     * @param content the text to convert to visual order
     * @param baseLevel the base level for the reorder
     * @param reverseOrderInRun if true the order is single characters in a right to left run is not reactivate after
     *            changing the order
     * @return content the input text in visual order
     */
    public static String reorder(String content, int baseLevel, boolean reverseOrderInRun) {
        // Null, empty and single-character strings are returned as they are.
        if (content == null || content.length() <= 1) {
            return content;
        }
        // With the default left-to-right base, text without characters in the isRightToLeftChar
        // ranges is returned unchanged without building a Bidi. Right-to-left scripts outside
        // those ranges are therefore not reordered in this case.
        if (baseLevel == Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT && !hasRightToLeftChars(content)) {
            return content;
        }
        Bidi bidi = new Bidi(content, baseLevel);
        int bidiRunCount = bidi.getRunCount();
        StringBuilder output = new StringBuilder(content.length());
        if (bidiRunCount > 1) {
            BidiRun[] bidiRuns = new BidiRun[bidiRunCount];
            byte[] levels = new byte[bidiRunCount];

            for (int i = 0; i < bidiRunCount; i++) {
                int level = bidi.getRunLevel(i);
                // An odd embedding level marks a right-to-left run.
                bidiRuns[i] = new BidiRun(content, bidi.getRunStart(i), bidi.getRunLimit(i), level % 2 == 1);
                levels[i] = (byte)level;
            }

            // This permutes bidiRuns in place into visual order according to their levels.
            Bidi.reorderVisually(levels, 0, bidiRuns, 0, bidiRunCount);
            for (int i = 0; i < bidiRunCount; i++) {
                bidiRuns[i].appendTo(output, reverseOrderInRun);
            }
        } else {
            // A single run is appended as a whole at its own level, so text that is entirely right
            // to left is reversed end to end.
            BidiRun bidiRun = new BidiRun(content, 0, content.length(), bidi.getRunLevel(0) % 2 == 1);
            bidiRun.appendTo(output, reverseOrderInRun);
        }
        return output.toString();
    }

    /**
     * A run of characters with the same direction.
     */
    private static class BidiRun {

        private String text;

        private int limit;

        private int start;

        private boolean rtl;

        /**
         * @param text the whole text
         * @param start the start index of the run
         * @param limit the end index of the run, exclusive
         * @param rtl if true the character are right to left
         */
        public BidiRun(@Nonnull String text, int start, int limit, boolean rtl) {
            this.text = text;
            this.start = start;
            this.limit = limit;
            this.rtl = rtl;
        }

        /**
         * @param output the builder to append the run to
         * @param rtlPlain if true a right to left run is appended reversed and mirrored without shaping
         */
        public void appendTo(@Nonnull StringBuilder output, boolean rtlPlain) {
            if (rtl) {
                if (!rtlPlain) {
                    int len = output.length();
                    // The reversal range comes from the builder length before and after shaping,
                    // so it covers exactly what appendShaped wrote, whatever its length.
                    ArabicShaper.appendShaped(text, start, limit, output);
                    // reverse the rtl characters
                    for (int i = len, j = output.length() - 1; i <= j; i++, j--) {
                        char ch = BidiMirror.mirror(output.charAt(i));
                        output.setCharAt(i, BidiMirror.mirror(output.charAt(j)));
                        output.setCharAt(j, ch);
                    }
                } else {
                    // In plain mode the run is copied from its last character to its first, with
                    // mirroring and without shaping.
                    for (int i = limit - 1; i >= start; i--) {
                        output.append(BidiMirror.mirror(text.charAt(i)));
                    }
                }
            } else {
                // A left-to-right run keeps its logical order.
                output.append(text, start, limit);
            }
        }
    }
}
