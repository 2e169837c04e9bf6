/*
 * Holds the metrics of one face, read once in the constructor by walking the faces of the file
 * with readFaces and keeping only the face with the wanted index. Widths, ascent, descent and line
 * gap are scaled from font units to 1/1000 em, and the glyph map comes from
 * FontCollection.readCharGlyphMap.
 */
package com.inet.font.truetype;

import com.inet.font.CharGlyphMap;

import java.io.IOException;

import org.apache.fontbox.ttf.HorizontalHeaderTable;

/**
 * The metrics of one face of a font file: the glyph of every character and the widths of the glyphs. All values are
 * in 1/1000 em.
 */
public class TrueTypeFontData {

    /**
     * The fields are assigned inside the lambda of the constructor, so they can't be final.
     */
    private CharGlyphMap glyphs;

    private int[] widths;

    private int ascent;

    private int descent;

    private int lineGap;

    private double italicAngle;

    /**
     * Reads the metrics of a face.
     *
     * @param collection the font file
     * @param faceIndex the index of the face in the file
     * @param name the name of the face
     * @throws IllegalStateException if the face can't be read
     */
    TrueTypeFontData( FontCollection collection, int faceIndex, String name ) {
        try {
            collection.readFaces( ( font, index ) -> {
                if( index == faceIndex ) {
                    // The scale maps font units to 1000 per em: with 2048 units per em, an advance
                    // of 1229 gives 1229 × 1000 / 2048 = 600.1, rounded to 600.
                    double scale = 1000.0 / font.getUnitsPerEm();
                    glyphs = FontCollection.readCharGlyphMap( font );
                    widths = new int[font.getNumberOfGlyphs()];
                    for( int glyph = 0; glyph < widths.length; glyph++ ) {
                        widths[glyph] = (int)Math.round( font.getAdvanceWidth( glyph ) * scale );
                    }
                    HorizontalHeaderTable hhea = font.getHorizontalHeader();
                    ascent = (int)Math.round( hhea.getAscender() * scale );
                    descent = (int)Math.round( hhea.getDescender() * scale );
                    lineGap = (int)Math.round( hhea.getLineGap() * scale );
                    // A face without a post table gets an angle of 0.
                    italicAngle = font.getPostScript() == null ? 0 : font.getPostScript().getItalicAngle();
                }
            } );
        } catch( IOException ex ) {
            throw new IllegalStateException( "Font " + name + " can't be read from " + collection.getPath(), ex );
        }
        // widths stays null when no face had the wanted index, such as an index past the last face
        // of a collection.
        if( widths == null ) {
            throw new IllegalStateException( "Font " + name + " not found in " + collection.getPath() );
        }
    }

    /**
     * The glyph of a character.
     *
     * @param codePoint the Unicode code point
     * @return the glyph index, {@link CharGlyphMap#NULL_GLYPH} if the face has no glyph for it
     */
    char getGlyph( int codePoint ) {
        return glyphs.get( codePoint );
    }

    /**
     * The advance width of a glyph.
     *
     * @param glyph the glyph index; the width of the glyph 0 is used for a missing glyph
     * @return the width
     */
    int getWidth( int glyph ) {
        // Any index not below the table length gets the width of glyph 0.
        return glyph < widths.length ? widths[glyph] : widths[0];
    }

    /**
     * @return the ascent
     */
    int getAscent() {
        return ascent;
    }

    /**
     * @return the descent, a negative value
     */
    int getDescent() {
        return descent;
    }

    /**
     * @return the line gap
     */
    int getLineGap() {
        return lineGap;
    }

    /**
     * @return the italic angle in degrees counter-clockwise from the vertical, negative for italic faces
     */
    double getItalicAngle() {
        return italicAngle;
    }
}
