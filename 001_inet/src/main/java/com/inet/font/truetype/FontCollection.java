/*
 * Reads a font file, either a single font or a .ttc collection, with FontBox and turns each face
 * into a TrueTypeFontFactory that carries its family, style, names, Unicode blocks and symbol
 * flag. getFontFactories first checks once with AWT whether the file is problematic, a flag shared
 * by all its faces, and then walks the faces through readFaces, which is also used elsewhere to
 * reread a single face by its index. The glyph map from readCharGlyphMap serves both the block
 * filter here and the face metrics.
 */
package com.inet.font.truetype;

import com.inet.font.CharGlyphMap;
import com.inet.font.FontFamily;
import com.inet.font.FontUtils;
import com.inet.font.unicode.BlockCollector;
import com.inet.font.unicode.GlyphMapBlockFilter;
import com.inet.font.unicode.UnicodeCharBlock;
import com.inet.font.unicode.UnicodeCharBlockGroupList;
import com.inet.lib.list.IntList;
import com.inet.logging.LogManager;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.NameRecord;
import org.apache.fontbox.ttf.OS2WindowsMetricsTable;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;

/**
 * A font file: a single TrueType or OpenType font or a collection of fonts (.ttc). The tables of the file are read
 * with FontBox.
 */
public class FontCollection {

    private static final int NAME_FAMILY = 1;

    private static final int NAME_FULL = 4;

    private static final int PLATFORM_WINDOWS = 3;

    private static final int LANGUAGE_ENGLISH_US = 0x409;

    private final String path;

    /**
     * Set before the faces are read so that every family of the file gets the same value; it stays
     * false when AWT can't load the file.
     */
    private boolean problematic;

    /**
     * Reads the faces of a font file.
     */
    interface FaceReader {

        /**
         * Called for every face of the file.
         *
         * @param font the face
         * @param faceIndex the index of the face in the file
         * @throws IOException if a table can't be read
         */
        void read( TrueTypeFont font, int faceIndex ) throws IOException;
    }

    private FontCollection( String path ) {
        this.path = path;
    }

    /**
     * Creates a factory for every face of a font file.
     *
     * @param path the path of the font file
     * @return the factories, null if the file can't be read
     */
    public static @Nullable TrueTypeFontFactory[] getFontFactories( String path ) {
        FontCollection collection = new FontCollection( path );
        // An AWT failure is only logged, and the faces are still read with FontBox.
        try {
            Font awtFont = Font.createFont( Font.TRUETYPE_FONT, new File( path ) );
            collection.problematic = FontUtils.isProblematicFont( awtFont );
        } catch( Exception ex ) {
            LogManager.getApplicationLogger().debug( ex );
        }
        List<TrueTypeFontFactory> factories = new ArrayList<>();
        // An exception in any face discards the whole file, so the result is either all factories
        // or null.
        try {
            collection.readFaces( ( font, faceIndex ) -> factories.add( collection.createFactory( font, faceIndex ) ) );
        } catch( Exception ex ) {
            LogManager.getApplicationLogger().debug( ex );
            return null;
        }
        return factories.toArray( new TrueTypeFontFactory[factories.size()] );
    }

    /**
     * Check if Java can display the characters of the font but renders them without a width.
     *
     * @return true, if the font can't be used for Java rendering
     */
    public boolean isProblematic() {
        return problematic;
    }

    /**
     * The path of the font file.
     *
     * @return the path
     */
    String getPath() {
        return path;
    }

    /**
     * Read all faces of the file.
     *
     * @param reader the reader of the faces
     * @throws IOException if the file can't be read
     */
    void readFaces( FaceReader reader ) throws IOException {
        File file = new File( path );
        byte[] tag;
        try( InputStream in = new FileInputStream( file ) ) {
            // readNBytes returns fewer bytes for a file shorter than 4 bytes; such a tag never
            // matches, and the file goes to the single font parser.
            tag = in.readNBytes( 4 );
        }
        if( "ttcf".equals( new String( tag, StandardCharsets.ISO_8859_1 ) ) ) {
            try( TrueTypeCollection ttc = new TrueTypeCollection( file ) ) {
                // A one-element array lets the lambda count the faces, numbering them 0, 1, 2 in
                // the order processAllFonts reports them.
                int[] faceIndex = { 0 };
                ttc.processAllFonts( font -> reader.read( font, faceIndex[0]++ ) );
            }
        } else {
            try( TrueTypeFont font = new OTFParser().parse( new RandomAccessReadBufferedFile( file ) ) ) {
                // A single font file always has the face index 0.
                reader.read( font, 0 );
            }
        }
    }

    /**
     * Creates the factory of a face with its family.
     */
    private TrueTypeFontFactory createFactory( TrueTypeFont font, int faceIndex ) throws IOException {
        String englishFamily = null;
        String localizedFamily = null;
        String fullName = null;
        Set<String> fullNames = new LinkedHashSet<>();
        Set<String> familyNames = new LinkedHashSet<>();
        // The Windows language ids of the default locale, used to pick the localized family name.
        IntList localeIds = LcidMapping.lcidsForLocale( Locale.getDefault() );
        for( NameRecord name : font.getNaming().getNameRecords() ) {
            String value = name.getString();
            // Only non-empty names of the Windows platform are used, and the records of other
            // platforms are skipped.
            if( name.getPlatformId() != PLATFORM_WINDOWS || value == null || value.isEmpty() ) {
                continue;
            }
            boolean english = name.getLanguageId() == LANGUAGE_ENGLISH_US;
            if( name.getNameId() == NAME_FAMILY ) {
                familyNames.add( value );
                if( english ) {
                    // An English US family name overrides any earlier one, so the last such record
                    // wins, while the localized name keeps the first matching record.
                    englishFamily = value;
                } else if( localizedFamily == null && localeIds.contains( name.getLanguageId() ) ) {
                    localizedFamily = value;
                }
            } else if( name.getNameId() == NAME_FULL ) {
                fullNames.add( value );
                if( english ) {
                    fullName = value;
                }
            }
        }
        // Without a Windows English name, the family and the full name fall back to what FontBox
        // reports for the font.
        if( englishFamily == null ) {
            englishFamily = font.getNaming().getFontFamily();
        }
        if( fullName == null ) {
            fullName = font.getName();
        }
        // the localized family names are registered with the style of the face
        familyNames.remove( englishFamily );
        // The English full name comes first, then all full names, then the non-English family
        // names, and duplicates keep their first place. For example, full names "X Bold" (English)
        // and "X Fett" with families "X" (English) and "Y" give X Bold, X Fett, Y.
        List<String> names = new ArrayList<>();
        names.add( fullName );
        names.addAll( fullNames );
        names.addAll( familyNames );
        String[] fontNames = new LinkedHashSet<>( names ).toArray( new String[0] );

        OS2WindowsMetricsTable os2 = font.getOS2Windows();
        int style;
        if( os2 != null ) {
            // Bit 5 of fsSelection marks bold and bit 0 marks italic; they map to Font.BOLD and
            // Font.ITALIC, so a bold italic face gets 3.
            style = ( ( os2.getFsSelection() & 0x20 ) != 0 ? Font.BOLD : 0 ) | ( ( os2.getFsSelection() & 1 ) != 0 ? Font.ITALIC : 0 );
        } else {
            // Bits 0 (bold) and 1 (italic) of macStyle have the values of Font.BOLD and
            // Font.ITALIC, so the mask keeps them as they are.
            style = font.getHeader().getMacStyle() & 3;
        }

        FontFamily family = new FontFamily( localizedFamily, englishFamily );
        family.setEmbedded( true );
        family.setStyle( style );
        family.setFaceName( fullName );
        family.setFontRank( FontUtils.getFontRank( englishFamily ) );
        family.setFamilyClass( FontUtils.findFontFamilyType( englishFamily ) );
        family.setProblematic( problematic );
        // A face with a CFF table has PostScript outlines.
        family.setType1( font.getTableMap().containsKey( "CFF " ) );
        if( os2 != null ) {
            // The four 32-bit Unicode range fields of the OS/2 table select the block groups, and
            // the block collector filters them with the glyph map of the face.
            UnicodeCharBlockGroupList groups = UnicodeCharBlockGroupList.getUnicodeCharBlockGroupList( new int[] {
                (int)os2.getUnicodeRange1(), (int)os2.getUnicodeRange2(), (int)os2.getUnicodeRange3(), (int)os2.getUnicodeRange4() } );
            List<UnicodeCharBlock> blocks = new ArrayList<>();
            new BlockCollector( groups, new GlyphMapBlockFilter( readCharGlyphMap( font ) ) ).collectBlocks( groups, blocks );
            family.setUnicodeCharBlocks( blocks );
        }

        TrueTypeFontFactory factory =
            new TrueTypeFontFactory( family, style, fontNames, this, faceIndex, familyNames.toArray( new String[0] ) );
        // The subtable for platform 3, encoding 0 is the Windows symbol cmap.
        factory.setSymbolic( font.getCmap() != null && font.getCmap().getSubtable( 3, 0 ) != null );
        return factory;
    }

    /**
     * Read the mapping of the Unicode characters to the glyphs of a face.
     *
     * @param font the face
     * @return the map
     * @throws IOException if the cmap table can't be read
     */
    static CharGlyphMap readCharGlyphMap( TrueTypeFont font ) throws IOException {
        CharGlyphMap map = new CharGlyphMap( true );
        CmapLookup cmap = font.getUnicodeCmapLookup( false );
        int glyphCount = font.getNumberOfGlyphs();
        // The cmap is read in reverse: for each glyph, every character code that maps to it is put
        // into the map, and a glyph without codes gives null and is skipped.
        for( int glyph = 0; glyph < glyphCount; glyph++ ) {
            List<Integer> codes = cmap.getCharCodes( glyph );
            if( codes != null ) {
                for( Integer code : codes ) {
                    map.put( code, glyph );
                }
            }
        }
        return map;
    }
}
