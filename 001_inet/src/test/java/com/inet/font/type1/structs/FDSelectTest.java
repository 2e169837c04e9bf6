package com.inet.font.type1.structs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.inet.shared.utils.MemoryStream;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The FD Select table of a CID font, written for a subset of its glyphs as the embedding of a font does.
 */
public class FDSelectTest
{

    @Test
    public void subsetOfFormat0() throws Exception
    {
        // format 0: the font dict of each of the 4 glyphs
        byte[] table = { 0, 0, 1, 0, 1 };
        FDSelect fdSelect = new FDSelect( 0, table.length, new DataBuffer2( table ), 4, 2 );
        MemoryStream out = new MemoryStream();
        // glyph 1 is left out, so the subset holds the glyphs 0, 2 and 3 with the dicts 0, 0 and 1
        fdSelect.writeFDSelect( out, new boolean[] { true, false, true, true } );
        // format 3 with two ranges: glyphs 0 and 1 use dict 0, glyph 2 uses dict 1, sentinel 3
        assertArrayEquals( new byte[] { 3, 0, 2, 0, 0, 0, 0, 2, 1, 0, 3 }, Arrays.copyOf( out.getBuffer(), out.size() ) );
    }
}
