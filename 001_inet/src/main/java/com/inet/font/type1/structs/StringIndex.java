/*
 * Reads the font's custom strings and resolves string ids: ids below the standard string count
 * name GlyphMapper.standardStrings, and higher ids index the custom strings. For the subset,
 * addString builds a separate map of strings in insertion order, giving each new string an id
 * after the standard strings. writeStrings emits only those strings, so the original custom ids do
 * not carry over into the written font.
 */
package com.inet.font.type1.structs;

import com.inet.font.type1.GlyphMapper;
import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An index of strings used in a CFF font.
 * <p>
 * Header: count:card16 number of objects stored in the INDEX offSize:offsize byte size of offset values in the next array offset[count + 1] offset values array data[] object data
 * </p>
 */
public class StringIndex extends CffIndex2 {

	/**
	 * Custom strings of the parsed font, filled by readStrings; getString needs them for ids past
	 * the standard set.
	 */
	private String[] strings;

	/**
	 * Created by the first addString call; writeStrings requires it to exist.
	 */
	private Map<String, Integer> stringMap;

	/**
	 * Creates a new instance of StringIndex.
	 *
	 * @param offset the offset in data
	 * @param length the length of the index
	 * @param data
	 * @throws EOFException
	 */
	StringIndex(int offset, int length, DataBuffer2 data) throws EOFException {
		super(offset, length, data);
	}

	/**
	 * Loads all the string within this index, if any.
	 *
	 * @return the strings of this index
	 * @throws EOFException
	 */
	String[] readStrings() throws EOFException {
		DataBuffer2 in = getData();
		int savedPosition = in.getPosition();
		in.seek(getOffset());
		int count = getData().readUnsigned(2);
		strings = new String[count];
		for (int i = 0; i < count; i++) {
			Span range = getEntryRange(i);
			// The String constructor decodes the bytes with the platform default charset.
			strings[i] = new String(getData().getBuffer(), range.getStart(), range.getLength());
		}
		in.seek(savedPosition);
		return strings;
	}

	/**
	 * Returns the string value of a string id.
	 *
	 * @param index the index;
	 * @return the string
	 */
	String getString(int index) {
		if (index < GlyphMapper.standardStrings.length) {
			return GlyphMapper.standardStrings[index];
		}
		// Example: with N standard strings, id N + 2 gives strings[2].
		index -= GlyphMapper.standardStrings.length;
		return strings[index];
	}

	/**
	 * Adds a string to the list of new strings to write and returns its string id.
	 *
	 * @param string the new string to add
	 * @return the string id of the string
	 */
	int addString(String string) {
		if (stringMap != null) {
			Integer index = stringMap.get(string);
			if (index != null) {
				return index;
			}
		} else {
			stringMap = new LinkedHashMap<>();
		}
		// Ids follow insertion order: the first new string gets the standard count, and each next
		// one gets one more; a repeated string returns its first id.
		int index = GlyphMapper.standardStrings.length + stringMap.size();
		stringMap.put(string, index);
		return index;
	}

	/**
	 * Returns <code>true</code> if this index is within the standard string set.
	 *
	 * @param index the string id
	 * @return <code>true</code> if this index refers to a standard string
	 */
	boolean isStandard(int index) {
		return index < GlyphMapper.standardStrings.length;
	}

	/**
	 * Writes the strings collected thus far.
	 *
	 * @param output
	 */
	void writeStrings(MemoryStream output) {
		int size = stringMap.size();
		output.writeShort(size);
		if (size != 0) {
			output.write(getOffSize());
			MemoryStream stringData = new MemoryStream();
			int count = 1;
			Iterator<String> it = stringMap.keySet().iterator();
			output.writeInt(count, getOffSize());
			while (it.hasNext()) {
				String name = it.next();
				stringData.writeASCII(name);
				// Offsets are 1-based, so each is 1 plus the data written so far. Example: ab then
				// cde give offsets 1, 3, 6.
				output.writeInt(count + stringData.size(), getOffSize());
			}
			stringData.writeTo(output);
		}
	}
}
