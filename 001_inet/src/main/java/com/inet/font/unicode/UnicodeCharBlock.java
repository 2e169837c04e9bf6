/*
 * Maps Unicode code points to the blocks of the OS/2 Unicode range table and gives each block a
 * unique id. Each constant holds its group bit and an inclusive code point range, and several
 * constants can share a group. The static initializer runs once at class load and builds two
 * lookups from the declaration order. One is a map from group * SIZE + position in the group to
 * the block. The other is an array of all blocks except RESERVED1, sorted by first character.
 * getUnicodeBlock searches the array, getUnicodeCharBlock uses the map, and as a range a block
 * contains only itself.
 */
package com.inet.font.unicode;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * The Unicode blocks grouped by the bits of the Unicode ranges of the OS/2 table of OpenType fonts (ulUnicodeRange1 to
 * ulUnicodeRange4). A block group can hold several blocks; RESERVED1 stands for every character that is not in a
 * block of the table.
 */
public enum UnicodeCharBlock implements IUnicodeRange {

    /**
     * The arguments are the group bit and the first and last code point, both inclusive; within a
     * group the order of declaration fixes each block's unique id, so moving or inserting a
     * constant inside a group changes the ids of the later blocks of that group.
     */
    BASIC_LATIN( 0, 0x0000, 0x007F ),
    LATIN_1_SUPPLEMENT( 1, 0x0080, 0x00FF ),
    LATIN_EXTENDED_A( 2, 0x0100, 0x017F ),
    LATIN_EXTENDED_B( 3, 0x0180, 0x024F ),
    /**
     * Group 4 holds three blocks in declaration order, so their unique ids are 32, 33 and 34.
     */
    IPA_EXTENSIONS( 4, 0x0250, 0x02AF ),
    PHONETIC_EXTENSIONS( 4, 0x1D00, 0x1D7F ),
    PHONETIC_EXTENSIONS_SUPPLEMENT( 4, 0x1D80, 0x1DBF ),
    SPACING_MODIFIER_LETTERS( 5, 0x02B0, 0x02FF ),
    MODIFIER_TONE_LETTERS( 5, 0xA700, 0xA71F ),
    COMBINING_DIACRITICAL_MARKS( 6, 0x0300, 0x036F ),
    COMBINING_DIACRITICAL_MARKS_SUPPLEMENT( 6, 0x1DC0, 0x1DFF ),
    GREEK_AND_COPTIC( 7, 0x0370, 0x03FF ),
    COPTIC( 8, 0x2C80, 0x2CFF ),
    CYRILLIC( 9, 0x0400, 0x04FF ),
    CYRILLIC_SUPPLEMENT( 9, 0x0500, 0x052F ),
    CYRILLIC_EXTENDED_A( 9, 0x2DE0, 0x2DFF ),
    CYRILLIC_EXTENDED_B( 9, 0xA640, 0xA69F ),
    ARMENIAN( 10, 0x0530, 0x058F ),
    HEBREW( 11, 0x0590, 0x05FF ),
    VAI( 12, 0xA500, 0xA63F ),
    ARABIC( 13, 0x0600, 0x06FF ),
    ARABIC_SUPPLEMENT( 13, 0x0750, 0x077F ),
    NKO( 14, 0x07C0, 0x07FF ),
    DEVANAGARI( 15, 0x0900, 0x097F ),
    BENGALI( 16, 0x0980, 0x09FF ),
    GURMUKHI( 17, 0x0A00, 0x0A7F ),
    GUJARATI( 18, 0x0A80, 0x0AFF ),
    ORIYA( 19, 0x0B00, 0x0B7F ),
    TAMIL( 20, 0x0B80, 0x0BFF ),
    TELUGU( 21, 0x0C00, 0x0C7F ),
    KANNADA( 22, 0x0C80, 0x0CFF ),
    MALAYALAM( 23, 0x0D00, 0x0D7F ),
    THAI( 24, 0x0E00, 0x0E7F ),
    LAO( 25, 0x0E80, 0x0EFF ),
    GEORGIAN( 26, 0x10A0, 0x10FF ),
    GEORGIAN_SUPPLEMENT( 26, 0x2D00, 0x2D2F ),
    BALINESE( 27, 0x1B00, 0x1B7F ),
    HANGUL_JAMO( 28, 0x1100, 0x11FF ),
    LATIN_EXTENDED_ADDITIONAL( 29, 0x1E00, 0x1EFF ),
    LATIN_EXTENDED_C( 29, 0x2C60, 0x2C7F ),
    LATIN_EXTENDED_D( 29, 0xA720, 0xA7FF ),
    GREEK_EXTENDED( 30, 0x1F00, 0x1FFF ),
    GENERAL_PUNCTUATION( 31, 0x2000, 0x206F ),
    SUPPLEMENTAL_PUNCTUATION( 31, 0x2E00, 0x2E7F ),
    SUPERSCRIPTS_AND_SUBSCRIPTS( 32, 0x2070, 0x209F ),
    CURRENCY_SYMBOLS( 33, 0x20A0, 0x20CF ),
    COMBINING_DIACRITICAL_MARKS_FOR_SYMBOLS( 34, 0x20D0, 0x20FF ),
    LETTERLIKE_SYMBOLS( 35, 0x2100, 0x214F ),
    NUMBER_FORMS( 36, 0x2150, 0x218F ),
    ARROWS( 37, 0x2190, 0x21FF ),
    SUPPLEMENTAL_ARROWS_A( 37, 0x27F0, 0x27FF ),
    SUPPLEMENTAL_ARROWS_B( 37, 0x2900, 0x297F ),
    MISCELLANEOUS_SYMBOLS_AND_ARROWS( 37, 0x2B00, 0x2BFF ),
    MATHEMATICAL_OPERATORS( 38, 0x2200, 0x22FF ),
    SUPPLEMENTAL_MATHEMATICAL_OPERATORS( 38, 0x2A00, 0x2AFF ),
    MISCELLANEOUS_MATHEMATICAL_SYMBOLS_A( 38, 0x27C0, 0x27EF ),
    MISCELLANEOUS_MATHEMATICAL_SYMBOLS_B( 38, 0x2980, 0x29FF ),
    MISCELLANEOUS_TECHNICAL( 39, 0x2300, 0x23FF ),
    CONTROL_PICTURES( 40, 0x2400, 0x243F ),
    OPTICAL_CHARACTER_RECOGNITION( 41, 0x2440, 0x245F ),
    ENCLOSED_ALPHANUMERICS( 42, 0x2460, 0x24FF ),
    BOX_DRAWING( 43, 0x2500, 0x257F ),
    BLOCK_ELEMENTS( 44, 0x2580, 0x259F ),
    GEOMETRIC_SHAPES( 45, 0x25A0, 0x25FF ),
    MISCELLANEOUS_SYMBOLS( 46, 0x2600, 0x26FF ),
    DINGBATS( 47, 0x2700, 0x27BF ),
    CJK_SYMBOLS_AND_PUNCTUATION( 48, 0x3000, 0x303F ),
    HIRAGANA( 49, 0x3040, 0x309F ),
    KATAKANA( 50, 0x30A0, 0x30FF ),
    KATAKANA_PHONETIC_EXTENSIONS( 50, 0x31F0, 0x31FF ),
    BOPOMOFO( 51, 0x3100, 0x312F ),
    BOPOMOFO_EXTENDED( 51, 0x31A0, 0x31BF ),
    HANGUL_COMPATIBILITY_JAMO( 52, 0x3130, 0x318F ),
    PHAGS_PA( 53, 0xA840, 0xA87F ),
    ENCLOSED_CJK_LETTERS_AND_MONTHS( 54, 0x3200, 0x32FF ),
    CJK_COMPATIBILITY( 55, 0x3300, 0x33FF ),
    HANGUL_SYLLABLES( 56, 0xAC00, 0xD7AF ),
    /**
     * The range 0xD800 to 0xDFFF holds surrogate code units; a supplementary code point passed to
     * getUnicodeBlock is found in its own block instead, so this block is returned only for a lone
     * surrogate value.
     */
    NON_PLAIN_0( 57, 0xD800, 0xDFFF ),
    PHOENICIAN( 58, 0x10900, 0x1091F ),
    /**
     * Group 59 has seven blocks, the most of any group; that stays below SIZE, so its ids 472 to
     * 478 don't reach 480, where group 60 starts.
     */
    CJK_UNIFIED_IDEOGRAPHS( 59, 0x4E00, 0x9FFF ),
    CJK_RADICALS_SUPPLEMENT( 59, 0x2E80, 0x2EFF ),
    KANGXI_RADICALS( 59, 0x2F00, 0x2FDF ),
    IDEOGRAPHIC_DESCRIPTION_CHARACTERS( 59, 0x2FF0, 0x2FFF ),
    CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A( 59, 0x3400, 0x4DBF ),
    /**
     * Ranges above 0xFFFF can only be found with an int code point, not with a single char.
     */
    CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B( 59, 0x20000, 0x2A6DF ),
    KANBUN( 59, 0x3190, 0x319F ),
    PRIVATE_USE_AREA( 60, 0xE000, 0xF8FF ),
    CJK_STROKES( 61, 0x31C0, 0x31EF ),
    CJK_COMPATIBILITY_IDEOGRAPHS( 61, 0xF900, 0xFAFF ),
    CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT( 61, 0x2F800, 0x2FA1F ),
    ALPHABETIC_PRESENTATION_FORMS( 62, 0xFB00, 0xFB4F ),
    ARABIC_PRESENTATION_FORMS_A( 63, 0xFB50, 0xFDFF ),
    COMBINING_HALF_MARKS( 64, 0xFE20, 0xFE2F ),
    VERTICAL_FORMS( 65, 0xFE10, 0xFE1F ),
    CJK_COMPATIBILITY_FORMS( 65, 0xFE30, 0xFE4F ),
    SMALL_FORM_VARIANTS( 66, 0xFE50, 0xFE6F ),
    ARABIC_PRESENTATION_FORMS_B( 67, 0xFE70, 0xFEFF ),
    HALFWIDTH_AND_FULLWIDTH_FORMS( 68, 0xFF00, 0xFFEF ),
    SPECIALS( 69, 0xFFF0, 0xFFFF ),
    TIBETAN( 70, 0x0F00, 0x0FFF ),
    SYRIAC( 71, 0x0700, 0x074F ),
    THAANA( 72, 0x0780, 0x07BF ),
    SINHALA( 73, 0x0D80, 0x0DFF ),
    MYANMAR( 74, 0x1000, 0x109F ),
    ETHIOPIC( 75, 0x1200, 0x137F ),
    ETHIOPIC_SUPPLEMENT( 75, 0x1380, 0x139F ),
    ETHIOPIC_EXTENDED( 75, 0x2D80, 0x2DDF ),
    CHEROKEE( 76, 0x13A0, 0x13FF ),
    UNIFIED_CANADIAN_ABORIGINAL_SYLLABICS( 77, 0x1400, 0x167F ),
    OGHAM( 78, 0x1680, 0x169F ),
    RUNIC( 79, 0x16A0, 0x16FF ),
    KHMER( 80, 0x1780, 0x17FF ),
    KHMER_SYMBOLS( 80, 0x19E0, 0x19FF ),
    MONGOLIAN( 81, 0x1800, 0x18AF ),
    BRAILLE_PATTERNS( 82, 0x2800, 0x28FF ),
    YI_SYLLABLES( 83, 0xA000, 0xA48F ),
    YI_RADICALS( 83, 0xA490, 0xA4CF ),
    TAGALOG( 84, 0x1700, 0x171F ),
    HANUNOO( 84, 0x1720, 0x173F ),
    BUHID( 84, 0x1740, 0x175F ),
    TAGBANWA( 84, 0x1760, 0x177F ),
    OLD_ITALIC( 85, 0x10300, 0x1032F ),
    GOTHIC( 86, 0x10330, 0x1034F ),
    DESERET( 87, 0x10400, 0x1044F ),
    BYZANTINE_MUSICAL_SYMBOLS( 88, 0x1D000, 0x1D0FF ),
    MUSICAL_SYMBOLS( 88, 0x1D100, 0x1D1FF ),
    ANCIENT_GREEK_MUSICAL_NOTATION( 88, 0x1D200, 0x1D24F ),
    MATHEMATICAL_ALPHANUMERIC_SYMBOLS( 89, 0x1D400, 0x1D7FF ),
    PRIVATE_USE_PLANE_15( 90, 0xF0000, 0xFFFFD ),
    PRIVATE_USE_PLANE_16( 90, 0x100000, 0x10FFFD ),
    VARIATION_SELECTORS( 91, 0xFE00, 0xFE0F ),
    VARIATION_SELECTORS_SUPPLEMENT( 91, 0xE0100, 0xE01EF ),
    TAGS( 92, 0xE0000, 0xE007F ),
    LIMBU( 93, 0x1900, 0x194F ),
    TAI_LE( 94, 0x1950, 0x197F ),
    NEW_TAI_LUE( 95, 0x1980, 0x19DF ),
    BUGINESE( 96, 0x1A00, 0x1A1F ),
    GLAGOLITIC( 97, 0x2C00, 0x2C5F ),
    TIFINAGH( 98, 0x2D30, 0x2D7F ),
    YIJING_HEXAGRAM_SYMBOLS( 99, 0x4DC0, 0x4DFF ),
    SYLOTI_NAGRI( 100, 0xA800, 0xA82F ),
    LINEAR_B_SYLLABARY( 101, 0x10000, 0x1007F ),
    LINEAR_B_IDEOGRAMS( 101, 0x10080, 0x100FF ),
    AEGEAN_NUMBERS( 101, 0x10100, 0x1013F ),
    ANCIENT_GREEK_NUMBERS( 102, 0x10140, 0x1018F ),
    UGARITIC( 103, 0x10380, 0x1039F ),
    OLD_PERSIAN( 104, 0x103A0, 0x103DF ),
    SHAVIAN( 105, 0x10450, 0x1047F ),
    OSMANYA( 106, 0x10480, 0x104AF ),
    CYPRIOT_SYLLABARY( 107, 0x10800, 0x1083F ),
    KHAROSHTHI( 108, 0x10A00, 0x10A5F ),
    TAI_XUAN_JING_SYMBOLS( 109, 0x1D300, 0x1D35F ),
    CUNEIFORM( 110, 0x12000, 0x123FF ),
    CUNEIFORM_NUMBERS_AND_PUNCTUATION( 110, 0x12400, 0x1247F ),
    COUNTING_ROD_NUMERALS( 111, 0x1D360, 0x1D37F ),
    SUNDANESE( 112, 0x1B80, 0x1BBF ),
    LEPCHA( 113, 0x1C00, 0x1C4F ),
    OL_CHIKI( 114, 0x1C50, 0x1C7F ),
    SAURASHTRA( 115, 0xA880, 0xA8DF ),
    KAYAH_LI( 116, 0xA900, 0xA92F ),
    REJANG( 117, 0xA930, 0xA95F ),
    CHAM( 118, 0xAA00, 0xAA5F ),
    ANCIENT_SYMBOLS( 119, 0x10190, 0x101CF ),
    PHAISTOS_DISC( 120, 0x101D0, 0x101FF ),
    CARIAN( 121, 0x102A0, 0x102DF ),
    LYCIAN( 121, 0x10280, 0x1029F ),
    LYDIAN( 121, 0x10920, 0x1093F ),
    DOMINO_TILES( 122, 0x1F030, 0x1F09F ),
    MAHJONG_TILES( 122, 0x1F000, 0x1F02F ),
    /**
     * Spans every code point, so it is left out of the sorted array, where it would overlap all
     * other blocks; getUnicodeBlock returns it for any code point that falls in a gap of the
     * table.
     */
    RESERVED1( 123, 0x0000, 0x10FFFF );

    /**
     * The maximal number of blocks in a block group.
     */
    public static final int SIZE = 8;

    /**
     * The blocks by their unique id.
     */
    private static final Map<Integer, UnicodeCharBlock> BLOCKS_BY_ID = new HashMap<>();

    /**
     * The blocks of the table without RESERVED1, sorted by their first character.
     */
    private static final UnicodeCharBlock[] SORTED_BLOCKS;

    static {
        // values() returns the constants in declaration order, which keeps each block's position
        // within its group stable.
        for( UnicodeCharBlock block : values() ) {
            int index = 0;
            // Counts the earlier blocks that already took ids in this group, and the first free
            // slot becomes the block's position: PHONETIC_EXTENSIONS finds 32 taken and gets 33. A
            // group with more than SIZE blocks would spill into the ids of the next group.
            while( BLOCKS_BY_ID.containsKey( getUniqueBlockID( block.blockGroupID, index ) ) ) {
                index++;
            }
            BLOCKS_BY_ID.put( getUniqueBlockID( block.blockGroupID, index ), block );
        }
        // Sorting by first character makes the binary search possible; the search relies on no two
        // listed blocks overlapping.
        SORTED_BLOCKS = Arrays.stream( values() ).filter( block -> block != RESERVED1 )
                              .sorted( Comparator.comparingInt( UnicodeCharBlock::getFirstChar ) ).toArray( UnicodeCharBlock[]::new );
    }

    /**
     * Shared by all blocks of a group, so it can't be a key of BLOCKS_BY_ID on its own.
     */
    private final int blockGroupID;

    /**
     * Inclusive bounds, compared by getUnicodeBlock.
     */
    private final int firstChar;

    private final int lastChar;

    private UnicodeCharBlock( int blockGroupID, int firstChar, int lastChar ) {
        this.blockGroupID = blockGroupID;
        this.firstChar = firstChar;
        this.lastChar = lastChar;
    }

    /**
     * Gets the block of a character.
     *
     * @param codePoint the Unicode code point
     * @return the block, {@link #RESERVED1} if the character is in no block of the table
     */
    public static UnicodeCharBlock getUnicodeBlock( int codePoint ) {
        // Binary search over SORTED_BLOCKS that halves the range at each step by comparing with
        // the middle block's bounds. 0x00E9 is above 0x7F, the last char of BASIC_LATIN, and
        // within 0x80 to 0xFF, so LATIN_1_SUPPLEMENT is returned. 0x0850 lies between NKO, which
        // ends at 0x07FF, and DEVANAGARI, which starts at 0x0900, so the search runs empty.
        int low = 0;
        int high = SORTED_BLOCKS.length - 1;
        while( low <= high ) {
            // The unsigned shift halves the sum without going negative if the sum overflows.
            int mid = ( low + high ) >>> 1;
            UnicodeCharBlock block = SORTED_BLOCKS[mid];
            if( codePoint < block.firstChar ) {
                high = mid - 1;
            } else if( codePoint > block.lastChar ) {
                low = mid + 1;
            } else {
                return block;
            }
        }
        // Also reached for negative values and for values beyond the last block of the table.
        return RESERVED1;
    }

    /**
     * The unique id of a block, see {@link #getUnicodeCharBlock(int)}.
     *
     * @param blockGroupID the id of the block group, the bit in the OS/2 table
     * @param index the index of the block in the group
     * @return the unique id
     */
    public static int getUniqueBlockID( int blockGroupID, int index ) {
        // SIZE slots per group, so group 9 with index 2 gives 74; the index isn't checked, so an
        // index of SIZE or more gives an id in a later group.
        return blockGroupID * SIZE + index;
    }

    /**
     * Gets a block by its unique id.
     *
     * @param uniqueBlockID the id, see {@link #getUniqueBlockID(int, int)}
     * @return the block, null if the group has no block with this index
     */
    public static UnicodeCharBlock getUnicodeCharBlock( int uniqueBlockID ) {
        // Returns null for ids that no block received, including unused positions inside a group.
        return BLOCKS_BY_ID.get( uniqueBlockID );
    }

    /**
     * The id of the block group, the bit in the Unicode ranges of the OS/2 table.
     *
     * @return the id
     */
    public int getBlockGroupID() {
        return blockGroupID;
    }

    /**
     * The first character of the block.
     *
     * @return the code point
     */
    public int getFirstChar() {
        return firstChar;
    }

    /**
     * The last character of the block.
     *
     * @return the code point
     */
    public int getLastChar() {
        return lastChar;
    }

    /**
     * Check if the block is outside the Basic Multilingual Plane.
     *
     * @return true, if the characters of the block are above 0xFFFF
     */
    public boolean isNonPlane0Block() {
        // Compares only the first character, so RESERVED1, which starts at 0, counts as a plane 0
        // block although it spans all planes.
        return firstChar > 0xFFFF;
    }

    /**
     * A block contains only itself.
     *
     * @param range the other range
     * @return true, if it is this block
     */
    @Override
    public boolean contains( IUnicodeRange range ) {
        // An identity test, so by it a block is neither part of RESERVED1 nor of another block of
        // the same group.
        return range == this;
    }
}
