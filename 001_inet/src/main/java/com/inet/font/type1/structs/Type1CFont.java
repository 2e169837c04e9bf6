/*
 * Parses the leading CFF structures of one font and writes a subset font from them. parse must run
 * first: it reads the header, then the name, top dict, string and global subroutine INDEX
 * structures, each starting where the previous one ends, and builds the TopDict from the first top
 * dict entry. convertToCff then writes, in file order, the header, a name index with the single
 * name, the rebuilt top dict, the strings, the global subroutines and the charstrings. It passes
 * the positions it recorded along the way to TopDict.writeFonts. SubsetBuilder does the
 * subsetting, in the way that the compression strength from SubFontOptions selects.
 */
package com.inet.font.type1.structs;

import com.inet.font.type1.SubFontOptions;
import com.inet.font.type1.Type1Font;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * The main class of a type1C (CFF) font.
 * <p>
 * This class reads the CFF data of a font and writes a subset of it.
 * </p>
 */
public class Type1CFont {

	/**
	 * Offset of the top dict INDEX in input.
	 */
	private int topDictStart;

	/**
	 * stringStart and stringLength locate the original string INDEX so that CID fonts can copy it
	 * byte for byte.
	 */
	private int stringStart;

	private int stringLength;

	private FontHeader header;

	private NameIndex nameIndex;

	private CffIndex2 topDictIndex;

	private StringIndex stringIndex;

	private LocalSubroutineIndex gsubrIndex;

	private TopDict topDict;

	private DataBuffer2 input;

	private String fontName;

	private Type1Font type1Font;

	/**
	 * Creates a new instance of Type1CFont.
	 *
	 * @param input should be rewindable
	 * @param name the name of the font to write
	 * @param type1Font the main type1 font object
	 */
	public Type1CFont(@Nonnull DataBuffer2 input, @Nonnull String name, @Nonnull Type1Font type1Font) {
		this.input = input;
		this.fontName = name;
		this.type1Font = type1Font;
	}

	/**
	 * Grants access to the internal buffer data.
	 *
	 * @return the attached data backing this type1c font
	 */
	DataBuffer2 getInput() {
		return input;
	}

	/**
	 * Writes a subset of this font as CFF data.
	 *
	 * @param referencedChar an array of flags to mark glyphs to include in the subfont.
	 * @return the CFF data of the subfont
	 * @throws IOException
	 */

	public MemoryStream convertToCff(boolean[] referencedChar) throws IOException {
		MemoryStream output = new MemoryStream();

		/* - header - */
		// includes any padding bytes;
		output.write(this.input.getBuffer(), 0, header.getLength());

		/* - name index - */
		String[] names = new String[] { fontName };
		// Only one name is written, so the subset holds a single font even if the name index had
		// more.
		nameIndex.writeFontNames(names, output);

		/* - top dict index - */
		MemoryStream topDictStream = topDict.rebuildTopDict(stringIndex);
		// Recorded before writing so that readEntryRange can locate the written top dict later.
		topDictIndex.setWritePos(output.size());
		// writeIndex takes its count from the parsed top dict index, which matches this single
		// stream when the font holds one top dict.
		topDictIndex.writeIndex(new MemoryStream[] { topDictStream }, output);

		/* - string index - */
		// CID fonts keep the original string index
		if (!topDict.isCid()) {
			stringIndex.writeStrings(output);
		} else {
			output.write(input.getBuffer(), stringStart, stringLength);
		}

		SubsetBuilder subsetBuilder = SubsetBuilder.create(this, gsubrIndex, isCidFont());

		/* - rewrite char strings - */
		subsetBuilder.subsetCharStrings(referencedChar);

		/* - global subrs - */
		if (SubFontOptions.isModerateCompressionStrength()) {
			subsetBuilder.buildGlobalSubrs().writeTo(output);
		} else if (SubFontOptions.isStrongCompressionStrength()) {
			subsetBuilder.getGlobalSubrs().write(output);

		} else {
			// Without moderate or strong compression, subsetting is refused with
			// UnsupportedOperationException.
			throw new UnsupportedOperationException("compress");
		}

		// Start of the charstring data in output, passed to writeFonts.
		int charStringStart = output.size();
		if (SubFontOptions.isStrongCompressionStrength()) {
			subsetBuilder.writeCharStringIndex(output);
		} else {
			subsetBuilder.writeCharStrings(output, referencedChar);
		}
		/* - rewrite all top dicts and sub dicts - */
		int topDictIndexStart = topDictIndex.readEntryRange(0, output).getStart();
		topDict.writeFonts(output, referencedChar, charStringStart, topDictIndexStart, subsetBuilder);

		return output;
	}

	/**
	 * Parses the leading structures of the CFF data.
	 *
	 * <pre>
	 * CFF [
	 *  Header,
	 *  NameINDEX,
	 *  TopDictINDEX,
	 *  StringINDEX,
	 *  GSubrINDEX,
	 *  Encodings,
	 *  Charsets,
	 *  FDSelect ,
	 *  CharstringsINDEX,
	 *  FDArray INDEX,
	 *  Private DICT,
	 *  Subrs INDEX
	 * ]
	 * </pre>
	 *
	 * @throws IOException
	 */
	public void parse() throws IOException {

		// The four header bytes are read from input's current position, so input must be at its
		// start; each is a signed byte.
		byte major = input.readByte();
		byte minor = input.readByte();
		byte hdrSize = input.readByte();
		byte offSize = input.readByte();
		header = new FontHeader(0, hdrSize, offSize, major, minor);

		/* - name index - */
		int nameBase = hdrSize;
		// The name INDEX starts at hdrSize, after any padding in the header.
		int nameLen = CffIndex2.readIndexLength(nameBase, input);
		nameIndex = new NameIndex(nameBase, nameLen, input);
		nameIndex.readFontNames();

		/* - top dict index - */
		topDictStart = nameBase + nameLen;
		int dictLength = CffIndex2.readIndexLength(topDictStart, input);
		topDictIndex = new CffIndex2(topDictStart, dictLength, input);
		// Only entry 0 is used later; any extra fonts are just logged.
		if (topDictIndex.getIndexCount() != 1) {
			LogManager.getApplicationLogger().warn("Type1C font object contains multiple fonts: " + topDictIndex.getIndexCount());
		}

		/* - string index - */
		stringStart = topDictStart + dictLength;
		stringLength = (CffIndex2.readIndexLength(stringStart, input));
		stringIndex = (new StringIndex(stringStart, stringLength, input));
		// All strings are read now so that getString resolves ids without seeking.
		stringIndex.readStrings(); // read all string for quick access

		/* - global subr index - */
		int gSubrBase = stringStart + stringLength;
		int gSubrLen = CffIndex2.readIndexLength(gSubrBase, input);
		gsubrIndex = new LocalSubroutineIndex(gSubrBase, gSubrLen, input);

		/* - read first (and only) top dict*/
		Span dictRange = topDictIndex.getEntryRange(0);
		// The TopDict covers the first entry's range within the shared input.
		topDict = new TopDict(dictRange.getStart(), dictRange.getLength(), input);
	}

	/**
	 * Returns the top dict of this font.
	 *
	 * @return the top dict of this font
	 */
	TopDict getTopDict() {
		return topDict;
	}

	/**
	 * Return <code>true</code> if this CFF is the font of a CID based font object.
	 *
	 * @return <code>true</code> if this CFF is the font of a CID based font object
	 */
	boolean isCidFont() {
		return topDict.isCid();
	}

	/**
	 * Returns the type1 font object of this CFF data.
	 *
	 * @return the type1 font object
	 */
	public Type1Font getType1Font() {
		return type1Font;
	}
}
