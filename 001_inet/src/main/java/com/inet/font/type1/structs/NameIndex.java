/*
 * Reads the font names of the CFF name INDEX and writes a replacement name INDEX from the strings
 * it is given, reusing this index's offset size.
 */
package com.inet.font.type1.structs;

import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

/**
 * This index holds all names of the CFF fonts within the CFF data.
 */
public class NameIndex extends CffIndex2 {

	/**
	 * Filled by readFontNames; stays null when the index is empty.
	 */
	private String[] fontNames;

	/**
	 * Creates a new instance of NameIndex;
	 *
	 * @param offset the offset in data;
	 * @param length
	 * @param input the data
	 * @throws EOFException
	 */
	NameIndex(int offset, int length, DataBuffer2 input) throws EOFException {
		super(offset, length, input);
	}

	/**
	 * Reads and caches the name for each font within the CFF data.
	 *
	 * @throws EOFException
	 */
	void readFontNames() throws EOFException {
		DataBuffer2 in = getData();
		// The buffer is left at the end of the last name; the position is not restored.
		in.seek(getOffset());
		int count = in.readUnsigned(2);
		if (count != 0) {
			fontNames = new String[count];
			for (int i = 0; i < count; i++) {
				Span range = getEntryRange(i);
				in.seek(range.getStart());
				byte[] name = new byte[range.getLength()];
				for (int j = 0; j < name.length; j++) {
					name[j] = in.readByte();
				}
				// new String(byte[]) decodes with the platform default charset.
				fontNames[i] = new String(name);
			}
		}
	}

	/**
	 * Writes a name index with the specified array of names.
	 *
	 * @param strings the new names to write
	 * @param out where to write them.
	 * @throws EOFException
	 */
	void writeFontNames(String[] strings, MemoryStream out) throws EOFException {
		// Null or empty names are set to null in the caller's array and left out of the count.
		// Example: {"AB", ""} writes count 1, offsets 1 and 3, then AB.
		int size = strings.length;
		if (size > 0) {
			for (int i = 0; i < strings.length; i++) {
				if (strings[i] == null || strings[i].length() == 0) {
					strings[i] = null;
					size--;
				}
			}
		}
		out.writeShort(size);
		if (size != 0) {
			out.write(getOffSize());
			int count = 1;
			out.writeInt(count, getOffSize());
			for (int i = 0; i < strings.length; i++) {
				if (strings[i] != null) {
					// Offsets advance by String.length, so each character must be one byte as
					// writeASCII writes it.
					count += strings[i].length();
					out.writeInt(count, getOffSize());
				}
			}
			for (int i = 0; i < strings.length; i++) {
				if (strings[i] != null) {
					out.writeASCII(strings[i]);
				}
			}
		}
	}
}
