package com.inet.font.layout;

import com.inet.font.FontUtils;
import com.inet.font.cepack.CEFontData;
import com.inet.font.cepack.GlyphNames;
import com.inet.lib.list.CharCharMap;
import com.inet.lib.list.CharList;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The Adobe CE font object. This font can contain all characters of encoding and has a custom mapping for
 * values less than 128.
 */
public class Type1CEFont implements HasEncodingDifferences, Serializable {
    /**
     * The zero-padded prefixes make every name carry four hex digits, e.g. 0xE9 is written as "
     * /uni00E9".
     */
    private static final byte UNICODE_NAME_PREFIX[] = FontUtils.getBytes( " /uni" ); //$NON-NLS-1$

    private static final byte UNICODE_NAME_PREFIX_ZERO1[] = FontUtils.getBytes( " /uni" + "0".toUpperCase() ); //$NON-NLS-1$ //$NON-NLS-2$

    private static final byte UNICODE_NAME_PREFIX_ZERO2[] = FontUtils.getBytes( " /uni" + "00".toUpperCase() ); //$NON-NLS-1$ //$NON-NLS-2$

    private static final byte UNICODE_NAME_PREFIX_ZERO3[] = FontUtils.getBytes( " /uni000" ); //$NON-NLS-1$

    private static final byte UNICODE_NAME_LONG_PREFIX[] = FontUtils.getBytes( " /u" ); //$NON-NLS-1$

    private static final byte[] CMAP_HEADER =
            FontUtils.getBytes( "/CIDInit /ProcSet findresource begin 12 dict begin begincmap " );

    private static final byte[] CID_SYSTEM_INFO =
            FontUtils.getBytes( "/CIDSystemInfo << /Registry (F4+0) /Ordering (T1UV) /Supplement 0 >> def\n" );

    private static final byte[] CMAP_NAME_AND_TYPE = FontUtils.getBytes( "/CMapName /F4+0 def\n/CMapType 2 def\n" );

    private static final byte[] CODESPACE_RANGE_BEGIN = FontUtils.getBytes( "1 begincodespacerange " );

    private static final byte[] CODESPACE_RANGE_END = FontUtils.getBytes( " endcodespacerange\n" );

    private static final byte[] BFCHAR_BEGIN = FontUtils.getBytes( " beginbfchar\n" );

    private static final byte[] BFCHAR_END = FontUtils.getBytes( "endbfchar\n" );

    private static final byte[] CMAP_FOOTER =
            FontUtils.getBytes( "endcmap CMapName currentdict /CMap defineresource pop end end" );

    // each char maps a Cxx value to its unicode value.
    private char[] charMap = new char[256];

    /**
     * Maps a Unicode char to the code assigned to it. A missing key yields 0xFFFF, which
     * mapCharacter() relies on.
     */
    private CharCharMap extendedMap;

    // list to store extra chars from textCanBeWritten()
    private CharList extraChars = new CharList();

    // the range of char values between 0x20 and 0x7f which have been used.
    private int minLowCode = -1, maxLowCode = -1;

    // the range of char values between 0x80 and 0xff which have been used.
    private int minHighCode = -1, maxHighCode = -1;

    // the range of all chars which have been used.
    private int minChar;

    private int maxChar;

    private String name;

    private CEFontData cePackData;

    private ArrayList<AdobeCEFontLayout> layouts;

    // the buffer used to generate PDF commands
    private MemoryStream buffer;

    /**
     * The range is computed once and cached until encoding maps further codes.
     */
    private boolean rangeComputed = false;

    /**
     * Number of low codes 0x20 to 0x7F that map to themselves.
     */
    private int usedLowCount;

    private int style;

    /**
     * Create the font object for a specific font.
     * 
     * @param name font name
     * @param style font style, see Font.getStyle()
     * @param familiyID font family id
     */
    public Type1CEFont( String name, int style, int familiyID ) {
        this.name = name;
        extendedMap = new CharCharMap();
        cePackData = CEFontData.getInstance( familiyID, style );
        layouts = new ArrayList<AdobeCEFontLayout>();
        this.style = style;
    }

    /**
     * Check if all characters in a text can be written using this font. If the character can be displayed,
     * they are added to the internal list for the handling in {@link #getDifferences()}
     * 
     * @param text text to test
     * @return true if all chars can be written.
     */
    public boolean textCanBeWritten( String text ) {
        int count = extraChars.size();

        // Free codes left out of 255, after subtracting assigned codes, the 32 control codes and
        // pending extras. For example, 255 - 10 - 5 - 32 - 3 = 205.
        int fillCount = 255 - extendedMap.size() - usedLowCount - 0x20 - count;

        for( int ii = 0; ii < text.length(); ii++ ) {
            char c = text.charAt( ii );
            // A character needs a code if it is 0x80 or above, or if it is printable ASCII whose
            // own slot does not already hold it. Each such character is counted once.
            if( (c >= 0x80 || (c >= 0x20 && charMap[c] != c)) && extraChars.indexOf( c ) == -1 &&
                !extendedMap.containsKey( c ) ) {
                // The test uses the value before the decrement, so false is returned once the free
                // count reaches 0. Characters accepted before that point stay in extraChars.
                if( fillCount-- <= 0 ) {
                    return false;
                }
                extraChars.addElement( c );
            }
        }
        return true;
    }

    /**
     * Encode a string for a PDF represenation. Every character is encoded as one byte.
     * 
     * @param text text to encode
     * @return byte stream for the encoded variant of the string.
     */
    public byte[] encodeText( String text ) {
        byte[] textpdf = new byte[text.length()];
        for( int i0 = 0; i0 < textpdf.length; i0++ ) {
            // One byte per UTF-16 unit. An unmapped character (0xFFFF) becomes the byte 0xFF.
            textpdf[i0] = (byte)mapCharacter( text.charAt( i0 ) );
        }
        // Pending extras are cleared because encoding has now assigned real codes to them.
        extraChars.clear();
        rangeComputed = false;
        return textpdf;
    }

    /**
     * Add a character to the mapping and calculate the font range. The character is required to
     * encode a string.
     * 
     * @param c the unicode character
     * @return the mapped char code or 0xFFFF if no free code was found
     */
    private char mapCharacter( char c ) {
        // Control codes and ASCII characters that already map to themselves pass through
        // unchanged.
        if( c < 0x80 && (c < 0x20 || charMap[c] == c) ) { // control or normal ascii character
            return c;
        }
        if( c < 0x80 && c >= 0x20 && (charMap[c] == 0) ) { // unused low char
            // add this character using the default latin 1 encoding
            charMap[c] = c;
            usedLowCount++;
            if( c > maxLowCode )
                maxLowCode = c;
            if( minLowCode == -1 || c < minLowCode )
                minLowCode = c;
            return c;
        }

        // A character that was mapped before keeps its earlier code.
        char charMapNr = extendedMap.get( c );
        if( charMapNr == 0xFFFF ) {
            charMapNr = 0;
            // check if this is a low value char
            if( c < 0x80 ) {
                // An ASCII character whose own slot is taken first tries another free low code.
                if( (charMapNr = findFreeLowCode()) != 0 ) {
                    charMap[charMapNr] = c;
                }
                if( charMapNr > maxLowCode )
                    maxLowCode = charMapNr;
                if( minLowCode == -1 || charMapNr < minLowCode )
                    minLowCode = charMapNr;
            }
            // Next come the high codes 0x80 to 0xFE. Only characters of 0x80 and above may then
            // fall back to a free low code.
            if( charMapNr == 0 ) {
                if( (charMapNr = findFreeHighCode()) != 0 ) {
                    charMap[charMapNr] = c;
                    if( charMapNr > maxHighCode )
                        maxHighCode = charMapNr;
                    if( minHighCode == -1 || charMapNr < minHighCode )
                        minHighCode = charMapNr;
                } else {
                    if( c >= 0x80 && (charMapNr = findFreeLowCode()) != 0 ) {
                        charMap[charMapNr] = c;
                        if( charMapNr > maxLowCode )
                            maxLowCode = charMapNr;
                        if( minLowCode == -1 || charMapNr < minLowCode )
                            minLowCode = charMapNr;
                    }
                }
            }
            if( charMapNr == 0 ) {
                if( LogManager.getApplicationLogger().isWarning() ) {
                    LogManager.getApplicationLogger().warn( "character 0x" + Integer.toHexString( c ) + " has not been found" ); //$NON-NLS-1$ //$NON-NLS-2$
                }
                // The failure is not stored, so a later call tries again to find a code.
                return 0xFFFF;
            }
            extendedMap.put( c, charMapNr );
        }
        return charMapNr;
    }

    /**
     * Find an unused character code in the range 0x20-0x7f. Returns 0 if ther is no Code available between
     * 0x20 and 0x7f.
     * 
     * @return an unused char code.
     */
    private char findFreeLowCode() {
        // 0 can signal "none" because the search starts at 0x20.
        for( int ii = 0x20; ii < 0x80; ii++ ) {
            if( charMap[ii] == 0 ) {
                return (char)ii;
            }
        }
        return 0;
    }

    /**
     * Find an unused character code in the range 0x80-0xfe. Returns 0 if ther is no Code available between
     * 0x80 and 0xfe.
     * 
     * @return an unused char code.
     */
    private char findFreeHighCode() {
        // Code 0xFF is never handed out.
        for( int ii = 0x80; ii < 0xff; ii++ ) {
            if( charMap[ii] == 0 ) {
                return (char)ii;
            }
        }
        return 0;
    }

    /**
     * Create the memory stream buffer if necessary.
     */
    private void resetBuffer() {
        // getDifferences() and getWidthsStream() return this same buffer, so each call overwrites
        // the previous result.
        if( buffer == null ) {
            buffer = new MemoryStream();
        } else {
            buffer.setLength( 0 );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MemoryStream getDifferences() {
        computeRange();
        resetBuffer();

        // the previous mapped letter
        int prev = 0;
        // prev is passed by value, so the high pass also starts from 0 and always writes its first
        // code number.
        writeDifferencesRange( false, prev );
        writeDifferencesRange( true, prev );

        return buffer;
    }

    /**
     * Edit all character mappings, create a difference stream for Type 1 fonts.
     * 
     * @param extendMode mode true = edit the extended range of the 128 characters between 0x80 and 0xff.
     * @param prev the previous mapped letter
     * @return number of modified letters.
     */
    private int writeDifferencesRange( boolean extendMode, int prev ) {
        int count = 0;
        int max = extendMode ? maxHighCode : maxLowCode;
        String glyphName;
        int pos = extendMode ? 0x80 : 0x0;
        for( int ii = pos; ii <= max; ii++ ) {
            char c = charMap[ii];
            // Only codes mapped to a different character are listed; identity mappings keep the
            // base encoding.
            if( c != 0 && c != ii ) {

                count++;
                // A code number is written only where the sequence is not contiguous, as in a PDF
                // Differences array. For example, codes 128, 129 and 133 give " 128 /a /b 133 /c".
                if( prev != ii - 1 ) {
                    buffer.write( 0x20 );
                    buffer.writeIntAsString( ii );

                }
                prev = ii;
                if( (glyphName = lookupGlyphName( c )) != null && !"sigma1".equals( glyphName ) ) { //$NON-NLS-1$
                    buffer.write( 0x20 );
                    buffer.write( '/' );
                    buffer.write( FontUtils.getBytes( glyphName ) );
                } else {
                    writeUnicodeName( buffer, c );
                }
            }
        }
        return count;
    }

    /**
     * Create the stream with the widths of all chars between the min and max char.
     * 
     * @return stream
     */
    public MemoryStream getWidthsStream() {
        computeRange();
        resetBuffer();

        // Every code from minChar to maxChar gets a width entry, and unused codes get 0.
        for( int ii = minChar; ii <= maxChar; ii++ ) {
            char c = charMap[ii];
            int w;
            if( c == 0 ) {
                w = 0;
            } else {
                w = getCharWidth( c );
            }
            buffer.write( 0x20 );
            buffer.writeIntAsString( w );
        }
        return buffer;
    }

    /**
     * Gets the char width for a char discribed with a Ansi C1 encoding.
     * 
     * @param c ansi char number of a character.
     * @return the width
     */
    public int getCharWidth( int c ) {
        return cePackData.getCharWidth( c );
    }

    /**
     * Gets the font name for a char discribed with a Unicode mapping.
     * 
     * @param c the unicode of a character.
     * @return name and null if no name is known
     */
    private String lookupGlyphName( char c ) {
        return GlyphNames.getGlyphName( c );
    }

    /**
     * @param fontSize font size in twips
     * @return font layout
     */
    public AdobeCEFontLayout getLayout( int fontSize ) {
        for( int ii = 0; ii < layouts.size(); ii++ ) {
            AdobeCEFontLayout l = layouts.get( ii );
            if( l.getSizeTwips() == fontSize ) {
                return l;
            }
        }
        AdobeCEFontLayout newLayout = new AdobeCEFontLayout( this, fontSize );
        layouts.add( newLayout );
        return newLayout;
    }

    /**
     * The name of the font.
     * 
     * @return name of the font.
     */
    public String getName() {
        return name;
    }

    /**
     * The style of the font.
     * 
     * @return style of the font see {@link java.awt.Font#getStyle()}.
     */
    public int getStyle() {
        return style;
    }

    /**
     * @return cePackData
     */
    public CEFontData getCEFontData() {
        return cePackData;
    }

    /**
     * Get the CMAP file for this font.
     * 
     * @return stream
     */
    public MemoryStream getMappingStream() {
        computeRange();

        MemoryStream mmap = new MemoryStream();
        int rows = 0;
        // Entries are buffered first because their count must be written before them.
        for( int ii = minChar; ii <= maxChar; ii++ ) {
            char c = charMap[ii];
            if( c == 0 ) {
                continue;
            }
            writeHexCode( mmap, ii );
            mmap.write( 0x20 );
            writeHexCode( mmap, c );
            mmap.write( 10 );
            rows++;
        }
        MemoryStream mcmap = new MemoryStream();
        mcmap.write( CMAP_HEADER );
        mcmap.write( CID_SYSTEM_INFO );
        mcmap.write( CMAP_NAME_AND_TYPE );
        mcmap.write( CODESPACE_RANGE_BEGIN );
        writeHexCode( mcmap, minChar );
        mcmap.write( 0x20 );
        writeHexCode( mcmap, maxChar );
        mcmap.write( CODESPACE_RANGE_END );
        mcmap.writeIntAsString( rows );
        mcmap.write( BFCHAR_BEGIN );
        mmap.writeTo( mcmap );
        mcmap.write( BFCHAR_END );
        mcmap.write( CMAP_FOOTER );
        return mcmap;
    }

    /**
     * Write one value like <0048>.
     * 
     * @param mmap add this text
     * @param value value to write
     */
    private static void writeHexCode( MemoryStream mmap, int value ) {
        if( value < 0 ) {
            throw new RuntimeException( "illegal argument " + value ); //$NON-NLS-1$
        }
        mmap.write( '<' );
        // Padding to an even digit count: 0x5 is written as <05>, 0x48 as <48> and 0x148 as
        // <0148>.
        if( value < 16 || (value >= 256 && value < 4096) )
            mmap.write( '0' );
        mmap.write( FontUtils.getBytes( Integer.toHexString( value ) ) );
        mmap.write( '>' );
    }

    public int getMinChar() {
        computeRange();
        return minChar;
    }

    public int getMaxChar() {
        computeRange();
        return maxChar;
    }

    private void computeRange() {
        if( rangeComputed ) {
            return;
        }
        // The flag is set first, so the empty and invalid cases are also cached, as the range 0 to
        // 0.
        rangeComputed = true;
        // calculate firstChar & lastChar first.
        // Check that we have valid mappings to write
        boolean minLowCodeFilled = false;
        boolean maxLowCodeFilled = false;
        boolean minHighCodeFilled = false;
        boolean maxHighCodeFilled = false;
        if( minLowCode != -1 ) {
            minChar = minLowCode;
            minLowCodeFilled = true;
            if( maxLowCode != -1 ) {
                maxChar = maxLowCode;
                maxLowCodeFilled = true;
            }
        } else
            if( maxLowCode != -1 ) {
                minLowCodeFilled = true;
            }
        // A used high range sets maxChar. minChar stays low if low codes exist, so the range can
        // span both halves.
        if( minHighCode != -1 ) {
            minHighCodeFilled = true;
            if( !minLowCodeFilled )
                minChar = minHighCode;
            if( maxHighCode != -1 ) {
                maxChar = maxHighCode;
                maxHighCodeFilled = true;
            }
        } else
            if( maxHighCode != -1 ) {
                minHighCodeFilled = true;
            }
        if( !minLowCodeFilled && !minHighCodeFilled ) {
            // no characters have been mapped
            LogManager.getApplicationLogger().warn( "no characters found in font " + name ); //$NON-NLS-1$
            minChar = 0;
            maxChar = 0;
            return;
        }
        // A half-set low or high range resets the range to 0 to 0.
        if( minLowCodeFilled && !maxLowCodeFilled || minHighCodeFilled && !maxHighCodeFilled ) {
            // invalid mapping, log it and reset the range
            String msg = "invalid byte mapping in font " + name; //$NON-NLS-1$
            if( minLowCodeFilled && !maxLowCodeFilled ) {
                msg += " in low"; //$NON-NLS-1$
                if( minHighCodeFilled && !maxHighCodeFilled ) {
                    msg += " and high interval"; //$NON-NLS-1$
                } else {
                    msg += " interval"; //$NON-NLS-1$
                }
            } else {
                msg += " in high interval"; //$NON-NLS-1$
            }
            LogManager.getApplicationLogger().error( msg );
            minChar = 0;
            maxChar = 0;
            return;
        }
    }

    /**
     * Writes the unicode glyph name of a letter, with a leading space and slash, to the stream.
     * 
     * @param buffer buffer to append the name to.
     * @param c letter to encode
     */
    public static void writeUnicodeName( MemoryStream buffer, char c ) {
        // The hex part always has four digits, e.g. 0x41 gives " /uni0041". A char is always below
        // 65536, so that branch is always taken.
        if( c < 0x10 ) {
            buffer.write( UNICODE_NAME_PREFIX_ZERO3 );
        } else
            if( c < 0x100 ) {
                buffer.write( UNICODE_NAME_PREFIX_ZERO2 );
            } else
                if( c < 0x1000 ) {
                    buffer.write( UNICODE_NAME_PREFIX_ZERO1 );
                } else
                    if( c < 65536 ) {
                        buffer.write( UNICODE_NAME_PREFIX );
                    } else {
                        buffer.write( UNICODE_NAME_LONG_PREFIX );
                    }
        buffer.write( FontUtils.getBytes( Integer.toHexString( c ).toUpperCase() ) );
    }

}
