/*
 * Reads a CFF charset into an array that maps each glyph index to its string id or CID, and writes
 * charsets for subset fonts. create parses the format 0, 1 or 2 data once, and writeSubset then
 * writes, in format 0, the ids of the glyphs flagged as used. writeCharset needs no parsed
 * charset: it writes the given glyph indexes themselves as CIDs.
 */
package com.inet.font.type1.structs;

import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;
import java.util.List;

/**
 * The charset of a CFF font: the string id, or the CID of a CID-keyed font, of every glyph. The glyph 0 (.notdef) has
 * no entry.
 */
class Charset2 extends DataBlock {

	/**
	 * Indexed by glyph; entry 0 stays 0 because reading starts at glyph 1.
	 */
	private final int[] ids;

	private Charset2(int offset, int[] ids, DataBuffer2 data) {
		super(offset, 0, data);
		this.ids = ids;
	}

	/**
	 * Reads a charset in the format 0, 1 or 2.
	 *
	 * @param offset the offset of the charset in the data
	 * @param glyphCount the number of glyphs of the font
	 * @param data the data
	 * @return the charset
	 * @throws EOFException if the data ends
	 */
	static Charset2 create(int offset, int glyphCount, DataBuffer2 data) throws EOFException {
		int[] ids = new int[glyphCount];
		data.seek(offset);
		int format = data.readUnsigned(1);
		// Glyph 0 has no entry in the data, so filling starts at 1 and stops after glyphCount - 1
		// ids; with glyphCount 0 or 1 only the format byte is read.
		int glyph = 1;
		while (glyph < glyphCount) {
			if (format == 0) {
				ids[glyph++] = data.readUnsigned(2);
			} else if (format == 1 || format == 2) {
				int first = data.readUnsigned(2);
				// Format 1 stores the count of further glyphs in one byte, format 2 in two bytes;
				// a range with first 5 and left 2 gives the ids 5, 6 and 7 to three consecutive
				// glyphs.
				int left = data.readUnsigned(format);
				// The glyph bound stops a range that reaches past the glyph count.
				for (int i = 0; i <= left && glyph < glyphCount; i++) {
					ids[glyph++] = first + i;
				}
			} else {
				throw new IllegalStateException("Unsupported charset format: " + format);
			}
		}
		return new Charset2(offset, ids, data);
	}

	/**
	 * Writes the charset of a subset in the format 0. The first used glyph becomes the glyph 0 and has no entry.
	 *
	 * @param out the output
	 * @param used the flags of the glyphs of the subset
	 */
	void writeSubset(MemoryStream out, boolean[] used) {
		out.write(0);
		boolean first = true;
		for (int glyph = 0; glyph < ids.length && glyph < used.length; glyph++) {
			if (used[glyph]) {
				// The first used glyph is skipped because it becomes glyph 0 of the subset, which
				// has no charset entry.
				if (!first) {
					out.writeShort(ids[glyph]);
				}
				first = false;
			}
		}
	}

	/**
	 * Writes the charset of a subset of a font that is written as CID-keyed font in the format 0. The CID of a glyph is
	 * its index in the source font. The first glyph becomes the glyph 0 and has no entry.
	 *
	 * @param out the output
	 * @param glyphs the glyph indexes of the source font
	 */
	static void writeCharset(MemoryStream out, List<Character> glyphs) {
		out.write(0);
		// Starts at 1 because the first glyph becomes glyph 0.
		for (int i = 1; i < glyphs.size(); i++) {
			out.writeShort(glyphs.get(i));
		}
	}
}
