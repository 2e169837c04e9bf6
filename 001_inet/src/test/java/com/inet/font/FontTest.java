/*
 * Checks the font subsystem against the Liberation and URW system fonts. It covers the catalogue
 * of a font path, text widths, the standard PDF font widths and their caching, replacement
 * families, per-session fonts and their temp files, and a CFF subset read back with fontbox. It
 * also covers CE encoding of Type 1 Helvetica, Unicode range groups and font serialization. Setup
 * points FontUtils at the Liberation folder with native fonts off. Tests that need the system
 * fonts call assumeTrue and are skipped without them; the CE and Unicode tests run everywhere.
 */
package com.inet.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.inet.cache.PersistenceKey;
import com.inet.cache.font.SerializableGeneralFont;
import com.inet.cache.internal.HardDiskExternalDataWriterFactory;
import com.inet.font.cache.FontCache;
import com.inet.font.cache.FontCacheLocator;
import com.inet.font.layout.FontLayout;
import com.inet.font.layout.JavaFontLayout;
import com.inet.font.layout.SoftFontLayoutMap;
import com.inet.font.layout.Type1CEFont;
import com.inet.font.truetype.FontCollection;
import com.inet.font.truetype.InstalledFontTTSupplier;
import com.inet.font.truetype.ReplacingFontFinder;
import com.inet.font.truetype.SessionFontFactoryCache;
import com.inet.font.truetype.TTFont;
import com.inet.font.type1.Type1Font;
import com.inet.font.type1.structs.DataBuffer2;
import com.inet.font.type1.structs.Type1CFont;
import com.inet.font.unicode.UnicodeCharBlock;
import com.inet.font.unicode.UnicodeCharBlockGroupList;
import com.inet.shared.utils.MemoryStream;
import com.inet.thread.BaseRunnableSession;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFParser;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The fonts of a font path, text measurement, the standard PDF fonts, replacement fonts, session fonts, CFF subsets,
 * CE encoding and Unicode ranges. Needs the system fonts of the Debian packages fonts-liberation2 and fonts-urw-base35;
 * the tests that need them are skipped without them.
 */
public class FontTest {

    private static final File LIBERATION = new File( "/usr/share/fonts/truetype/liberation2" );

    private static final File URW = new File( "/usr/share/fonts/opentype/urw-base35" );

    /**
     * Both folders must exist; one flag guards every test that uses system fonts.
     */
    private static final boolean FONTS = LIBERATION.isDirectory() && URW.isDirectory();

    @BeforeAll
    public static void init() {
        // Without the fonts the default settings stay in place, so the tests that run anyway are
        // not affected.
        if( !FONTS ) {
            return;
        }
        FontUtils.FontSettings settings = new FontUtils.FontSettings() {
            @Override
            public String getFontPath() {
                return LIBERATION.getPath();
            }

            @Override
            public boolean isUseNativeFonts() {
                return false;
            }
        };
        FontUtils.setSettings( settings );
        // Called after setSettings, so the change is handled with the Liberation path already in
        // place.
        settings.fontPathChanged( null );
    }

    @Test
    public void catalogue() {
        assumeTrue( FONTS, "system fonts of fonts-liberation2 and fonts-urw-base35 are missing" );
        FontFamily sans = FontProvider.getInstance().getAvailableFonts().stream().filter( f -> f.getName().equals( "Liberation Sans" ) )
                                      .findFirst().orElseThrow();
        // A font read from the font path counts as embedded and is classed as sans serif.
        assertTrue( sans.isEmbedded() );
        assertEquals( "SANSSERIF", sans.getFontType() );
        assertTrue( FontPool.getFontInstalled().contains( sans ) );
    }

    @Test
    public void textWidthInTwips() {
        assumeTrue( FONTS, "system fonts of fonts-liberation2 and fonts-urw-base35 are missing" );
        FontCache cache = FontCacheLocator.get().getFontCache();
        // Liberation Sans at size 240 measures "Hello" as 545.
        assertEquals( 545, cache.getFontLayout( "Liberation Sans", Font.PLAIN, 240, false ).stringWidthSpecial( "Hello" ) );
        // An unknown name falls back to a JavaFontLayout instead of giving null.
        assertTrue( cache.getFontLayout( "No Such Font", Font.PLAIN, 240, false ) instanceof JavaFontLayout );
    }

    @Test
    public void standardFontWidths() {
        assumeTrue( FONTS, "system fonts of fonts-liberation2 and fonts-urw-base35 are missing" );
        FontCache cache = FontCacheLocator.get().getFontCache();
        // Arial maps to standard widths: 'A' is 160 at size 240. The "±" sign differs between
        // Arial (132) and Times New Roman (140), so each name gets its own metrics.
        FontLayout arial = cache.getAdobeFontLayout( -1, "Arial", Font.PLAIN, 240, 1 );
        assertEquals( 160, arial.charWidth( 'A' ) );
        assertEquals( 132, arial.charWidth( '\u00b1' ) );
        assertEquals( 140, cache.getAdobeFontLayout( -1, "Times New Roman", Font.PLAIN, 240, 1 ).charWidth( '\u00b1' ) );
        assertEquals( 144, cache.getAdobeFontLayout( -1, "Courier New", Font.PLAIN, 240, 1 ).charWidth( 'A' ) );
        assertEquals( 151, cache.getAdobeFontLayout( -1, "Symbol", Font.PLAIN, 240, 1 ).charWidth( 'a' ) );
        // Equal arguments return the same layout object, so these layouts are cached.
        assertSame( cache.getAdobeFontLayout( -1, "Arial", Font.BOLD, 240, 3 ), cache.getAdobeFontLayout( -1, "Arial", Font.BOLD, 240, 3 ) );
    }

    @Test
    public void replacementFamily() {
        assumeTrue( FONTS, "system fonts of fonts-liberation2 and fonts-urw-base35 are missing" );
        ReplacingFontFinder finder = new ReplacingFontFinder( new SoftFontLayoutMap(), new HashMap<>(), null, ReplacingFontFinder.EMB_FONT_CONSUMER.PDF );
        // For the Cyrillic letter 0x416, the serif replacement is Liberation Serif.
        FontFamily cyrillic = finder.getReplacingFontFamily( UnicodeCharBlock.getUnicodeBlock( 0x416 ), "SERIF", Font.PLAIN, 0x416 );
        assertEquals( "Liberation Serif", cyrillic.getName() );
        // No font on the path covers the CJK character 0x4E2D, so there is no replacement family.
        assertNull( finder.getReplacingFontFamily( UnicodeCharBlock.getUnicodeBlock( 0x4E2D ), "SANSSERIF", Font.PLAIN, 0x4E2D ) );
    }

    @Test
    public void sessionFont() throws Exception {
        assumeTrue( FONTS, "system fonts of fonts-liberation2 and fonts-urw-base35 are missing" );
        byte[] data = Files.readAllBytes( new File( URW, "NimbusRoman-Regular.otf" ).toPath() );
        BaseRunnableSession session = new BaseRunnableSession();
        // The session is bound to this thread for the per-session font cache and unbound in
        // finally, so later tests on the thread do not see it.
        session.setThreadLocal();
        try {
            SessionFontFactoryCache.startForCurrentSession();
            SessionFontFactoryCache.addTempFont( Font.createFont( Font.TRUETYPE_FONT, new ByteArrayInputStream( data ) ), data );
            assertNotNull( InstalledFontTTSupplier.getInstalledFont( "Nimbus Roman", Font.PLAIN, null, false, null ) );
            File tempDir = HardDiskExternalDataWriterFactory.getDefaultDir();
            // Adding the session font writes one temp file starting with "FontPool_S"; cleanup
            // removes both the font and that file.
            assertEquals( 1, tempDir.list( ( dir, name ) -> name.startsWith( "FontPool_S" ) ).length );

            SessionFontFactoryCache.cleanupForCurrentSession();
            assertNull( InstalledFontTTSupplier.getInstalledFont( "Nimbus Roman", Font.PLAIN, null, false, null ) );
            assertEquals( 0, tempDir.list( ( dir, name ) -> name.startsWith( "FontPool_S" ) ).length );
        } finally {
            session.resetThreadLocal();
        }
    }

    @Test
    public void cffSubset() throws Exception {
        assumeTrue( FONTS, "system fonts of fonts-liberation2 and fonts-urw-base35 are missing" );
        File otf = new File( URW, "NimbusSans-Regular.otf" );
        byte[] cff;
        int glyphCount;
        try( TrueTypeFont font = new OTFParser().parse( new RandomAccessReadBufferedFile( otf ) ) ) {
            // OpenType table tags have four characters, so the CFF table is "CFF " with a trailing
            // space.
            cff = font.getTableBytes( font.getTableMap().get( "CFF " ) );
            glyphCount = font.getNumberOfGlyphs();
        }
        TTFont ttFont = FontCollection.getFontFactories( otf.getPath() )[0].createFont( null );
        boolean[] used = new boolean[glyphCount];
        // Glyph 0 is .notdef and is always kept. With H, e, l and o (l used twice) that marks five
        // glyphs, the count checked below.
        used[0] = true;
        for( char c : "Hello".toCharArray() ) {
            used[ttFont.getGlyph( c )] = true;
        }
        Type1CFont type1c = new Type1CFont( new DataBuffer2( cff ), "NimbusSans-Regular", new Type1Font( ttFont ) );
        type1c.parse();
        MemoryStream subset = type1c.convertToCff( used );

        // Only the first size() bytes of the buffer are parsed; the backing array can be longer
        // than the written data.
        CFFCIDFont read = (CFFCIDFont)new CFFParser().parse( new RandomAccessReadBuffer( Arrays.copyOf( subset.getBuffer(), subset.size() ) ) ).get( 0 );
        // The subset is written as a CID font with the Adobe Identity ordering.
        assertEquals( "Adobe", read.getRegistry() );
        assertEquals( "Identity", read.getOrdering() );
        assertEquals( 5, read.getNumCharStrings() );
        // the CID of a glyph is its index in the source font
        assertFalse( read.getType2CharString( ttFont.getGlyph( 'H' ) ).getPath().getBounds().isEmpty() );
    }

    @Test
    public void ceEncoding() {
        Type1CEFont font = new Type1CEFont( "Helvetica", Font.PLAIN, 1 );
        assertTrue( font.textCanBeWritten( "\u0141\u00f3d\u017a\u017c" ) );
        // Characters outside the base encoding get codes from 128 upward in order of first use: Ł
        // 128, ó 129, ź 130, ż 131, while d stays 100. Printed as signed bytes, 128 to 131 become
        // -128 to -125.
        assertEquals( "[-128, -127, 100, -126, -125]", Arrays.toString( font.encodeText( "\u0141\u00f3d\u017a\u017c" ) ) );
        MemoryStream differences = font.getDifferences();
        // The PDF differences array starts at 128 and names the added glyphs in code order.
        assertEquals( " 128 /Lslash /oacute /zacute /zdotaccent", new String( differences.getBuffer(), 0, differences.size(), StandardCharsets.ISO_8859_1 ) );
        assertEquals( 556, font.getCharWidth( '\u0141' ) );
        // The width 556 in a 1000-unit em at size 240 gives 556 × 240 / 1000 = 133.44, shown as
        // 133.
        assertEquals( 133, font.getLayout( 240 ).charWidth( '\u0141' ) );
    }

    @Test
    public void ceRangeAfterMoreText() {
        Type1CEFont font = new Type1CEFont( "Helvetica", Font.PLAIN, 1 );
        font.encodeText( "\u0141" );
        // One added character puts the highest code at 128; each new one raises it by one.
        assertEquals( 128, font.getMaxChar() );
        font.encodeText( "\u00f3" );
        assertEquals( 129, font.getMaxChar() );
    }

    @Test
    public void unicodeRangeGroups() {
        UnicodeCharBlockGroupList groups = UnicodeCharBlockGroupList.getUnicodeCharBlockGroupList( "Hello \u041c\u0438\u0440" );
        // The Latin and Cyrillic letters give the two ranges 0 and 9.
        assertEquals( List.of( 0, 9 ), groups.getListOfUnicodeRanges() );
        // Group 0 wins because "Hello " has more characters than the three Cyrillic letters.
        assertEquals( 0, groups.getGroupIdWithMaxFrequentOccurence() );
        // Each int is a 32-bit mask. 0b101 sets ranges 0 and 2, and 1 in the second int is bit 0
        // of that word, range 32.
        assertEquals( List.of( 0, 2, 32 ), UnicodeCharBlockGroupList.getUnicodeCharBlockGroupList( new int[] { 0b101, 1 } ).getListOfUnicodeRanges() );
    }

    @Test
    public void serializableFont() throws Exception {
        assumeTrue( FONTS, "system fonts of fonts-liberation2 and fonts-urw-base35 are missing" );
        byte[] data = Files.readAllBytes( new File( LIBERATION, "LiberationSans-Regular.ttf" ).toPath() );
        SerializableGeneralFont font = new SerializableGeneralFont( data, PersistenceKey.create( "liberation" ) );
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try( ObjectOutputStream out = new ObjectOutputStream( bytes ) ) {
            out.writeObject( font );
        }
        try( ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ) ) {
            // After writing and reading back, the object must equal the original.
            assertEquals( font, in.readObject() );
        }
    }
}
