/*
 * Subsets a CID-keyed CFF font whose glyphs are spread over several font DICTs. getGlyphs reads
 * the FDArray and FDSelect on its first call and keeps only the font DICTs that some selected char
 * uses. It also maps the source FD indexes to positions in that smaller array. getLocalSubrsAt and
 * writeSubrs both go through it, so its first call must come after the chars of the subset are
 * selected.
 */
package com.inet.font.type1.structs;

import java.io.EOFException;

/**
 * Builds the subset of a CID-keyed font. Such a font has a font DICT with its own private DICT and local subroutines
 * for every group of glyphs; the FDSelect assigns the glyphs to the font DICTs.
 */
class SeacSubsetBuilder extends SubsetBuilder {

	/**
	 * The font DICT index of every glyph of the font.
	 */
	private int[] fdIndexes;

	/**
	 * The used font DICTs in the order of the FDArray.
	 */
	private Glyph[] glyphs;

	/**
	 * The position in {@link #glyphs} by the index of the font DICT in the FDArray.
	 */
	private int[] glyphPositions;

	SeacSubsetBuilder(Type1CFont cff, LocalSubroutineIndex globalSubrs) {
		super(cff, globalSubrs);
	}

	/**
	 * The used font DICTs. They are created on the first call, after the chars of the subset were selected.
	 */
	@Override
	Glyph[] getGlyphs() {
		if (glyphs == null) {
			try {
				TopDict topDict = getTopDict();
				FontDictIndex fdArray = FontDictIndex.create(topDict.getFdArrayOffset(), topDict.getInput());
				int fdCount = fdArray.getIndexCount();
				int glyphCount = topDict.getCharStrings().getCount();
				// One font DICT index per glyph of the font, indexed by glyph.
				fdIndexes = new FDSelect(topDict.getFdSelectOffset(), 0, topDict.getInput(), glyphCount, fdCount).readFDSelect(null);
				boolean[] usedFds = new boolean[fdCount];
				// Selected chars are glyph indexes here: if glyphs 3 and 9 map to FD 2 and glyph 5
				// maps to FD 0, only FDs 0 and 2 are kept.
				for (char glyph : getSelectedChars()) {
					usedFds[fdIndexes[glyph]] = true;
				}
				glyphs = fdArray.createGlyphs(usedFds);
				glyphPositions = new int[fdCount];
				for (int i = 0; i < glyphs.length; i++) {
					// Reverse map; the entries of unused font DICTs stay 0, but lookups come only
					// from selected chars, whose DICTs are all kept.
					glyphPositions[glyphs[i].sourceIndex] = i;
				}
			} catch (EOFException ex) {
				// Read errors become unchecked because getGlyphs declares no EOFException.
				throw new IllegalStateException(ex);
			}
		}
		return glyphs;
	}

	/**
	 * Every font DICT has its own subrs, a CID-keyed font has no single font DICT.
	 */
	@Override
	boolean useSingleFd() {
		return false;
	}

	/**
	 * The local subroutines of the font DICT of a selected char.
	 *
	 * @param letterId the index of the char in the selected chars
	 */
	@Override
	LocalSubroutineIndex getLocalSubrsAt(int letterId) throws EOFException {
		Glyph[] fds = getGlyphs();
		return fds[glyphPositions[fdIndexes[getSelectedChars().get(letterId)]]].getLocalSubrs();
	}

	/**
	 * Writes the used local subroutines of all used font DICTs.
	 */
	@Override
	void writeSubrs(SubroutineProvider[] providers) throws EOFException {
		// The given providers are replaced by the used font DICTs, so each DICT writes its own
		// local subroutines.
		super.writeSubrs(getGlyphs());
	}
}
