/*
 * Collects the rewritten entries of a CFF INDEX with validateEntry and writes them with writeIndex
 * as a new index in CFF layout: the count, the offset size, the offsets starting at 1, and then
 * the entry data. Here every entry counts as used and the bias is 0, so calls number the entries
 * from 0.
 */
package com.inet.font.type1.structs;

import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

/**
 * A CFF INDEX whose entries are referenced by number, like the charstrings or the subroutines. Rewritten entries
 * can be collected and written as a new index.
 */
class CffIndex extends CffIndex2 {

	private final List<MemoryStream> entries = new ArrayList<>();

	/**
	 * Creates a new instance of CffIndex.
	 *
	 * @param offset the offset in data
	 * @param length the length of the index
	 * @param input the data
	 * @throws EOFException if the data ends
	 */
	CffIndex(int offset, int length, DataBuffer2 input) throws EOFException {
		super(offset, length, input);
	}

	/**
	 * The bias that is added to the numbers of the entries in calls.
	 *
	 * @return 0
	 * @throws EOFException if the data ends
	 */
	int getBias() throws EOFException {
		return 0;
	}

	/**
	 * The entries are referenced with the bias.
	 */
	@Override
	int getBaseOffset() throws EOFException {
		return getBias();
	}

	/**
	 * Check if an entry is used in the subset.
	 *
	 * @param index the number of the entry
	 * @return true
	 */
	boolean isUsed(int index) {
		return true;
	}

	/**
	 * Adds a rewritten entry.
	 *
	 * @param newEntry the entry, null is ignored
	 * @param newBiased the number of the entry in calls
	 */
	void validateEntry(MemoryStream newEntry, int newBiased) {
		if (newEntry != null) {
			entries.add(newEntry);
		}
	}

	/**
	 * The number of the rewritten entries.
	 *
	 * @return the count
	 */
	int getEntriesCount() {
		return entries.size();
	}

	/**
	 * Writes the rewritten entries as an index.
	 *
	 * @param out the output
	 */
	void writeIndex(MemoryStream out) {
		out.writeShort(entries.size());
		if (entries.isEmpty()) {
			// An empty index is only its count of 0, with no offset size and no offsets.
			return;
		}
		int offset = 1;
		for (MemoryStream entry : entries) {
			offset += entry.size();
		}
		// The last offset decides the size: entries of 10 and 300 bytes give the offsets 1, 11 and
		// 311, so each offset takes 2 bytes.
		int offSize = offset < 0x100 ? 1 : offset < 0x10000 ? 2 : offset < 0x1000000 ? 3 : 4;
		out.write(offSize);
		offset = 1;
		// There is one more offset than there are entries, and the extra one marks the end of the
		// data.
		out.writeInt(offset, offSize);
		for (MemoryStream entry : entries) {
			offset += entry.size();
			out.writeInt(offset, offSize);
		}
		for (MemoryStream entry : entries) {
			entry.writeTo(out);
		}
	}

	/**
	 * Writes the rewritten entries as an index.
	 *
	 * @param out the output
	 */
	void write(MemoryStream out) {
		writeIndex(out);
	}
}
