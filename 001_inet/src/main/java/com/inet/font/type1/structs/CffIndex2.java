/*
 * Reads a CFF INDEX that lies in a shared DataBuffer2 and writes new INDEX structures to a
 * MemoryStream. The constructor caches the count and offset size from the header. readIndexLength,
 * getIndexCount and getEntryRange read straight from the buffer, so callers parsing elsewhere in
 * the same buffer depend on the position being restored afterwards. Once an index has been
 * written, setWritePos records where it went, and readEntryRange then finds entries in that
 * output. isBypassed and getBaseOffset are hooks that CharStringProcessor consults while it walks
 * entries.
 */
package com.inet.font.type1.structs;

import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

/**
 * A CFF INDEX structure.
 * <p>
 * Code format: <br>
 * 0: count:card16 number of objects stored in the INDEX<br>
 * 2: offSize:offsize byte size of offset values in the next array<br>
 * 3: offset[count + 1] offset values array<br>
 * n: data[] object data
 */
public class CffIndex2 extends DataBlock {
	private int count;
	/**
	 * Offset size read from the header; it stays 0 for an empty index because no offSize byte is
	 * read then.
	 */
	private int offSize;
	/**
	 * Start of this index in the written output; -1 means setWritePos has not been called yet.
	 */
	private int writePos = -1;

	/**
	 * Creates a new instance of CffIndex2;
	 *
	 * @param offset the offset in data;
	 * @param length the space to use from data;
	 * @param input should be rewindable
	 * @throws EOFException
	 */
	CffIndex2(int offset, int length, DataBuffer2 input) throws EOFException {
		super(offset, length, input);
		readHeader();
	}

	/**
	 * Returns the data of the font that contains this index.
	 *
	 * @return the data backing this index
	 */
	DataBuffer2 getInput() {
		return getData();
	}

	/**
	 * Returns the length of the index structure.
	 *
	 * @param index the offset of the index structure.
	 * @param input
	 * @return the length of the index structure
	 * @throws EOFException
	 */
	static int readIndexLength(int index, DataBuffer2 input) throws EOFException {
		// The result is 2 (the count) plus all offsets plus the last offset. Offsets are 1-based,
		// so the last offset is the data length plus one, and that extra one covers the offSize
		// byte. Example: count 2, offSize 1, offsets 1, 4, 9 gives 2 + 3 + 9 = 14, which equals 2
		// + 1 + 3 + 8. An empty index is just its 2-byte count.
		int length = 2;
		int savedPosition = input.getPosition();
		input.seek(index);
		int count = input.readUnsigned(2);
		if (count != 0) {
			byte b = input.readByte();
			// Skips the first count offsets so that the next read is offset[count], the end of the
			// data.
			input.skip(count * b);
			length += (count + 1) * b;
			length += input.readUnsigned(b);
		}
		input.seek(savedPosition);
		return length;
	}

	/**
	 * Returns the number of entries in this index.
	 *
	 * @return the number of entries read from the data
	 * @throws EOFException
	 */
	int getIndexCount() throws EOFException {
		DataBuffer2 in = getData();
		int savedPosition = in.getPosition();
		in.seek(getOffset());
		int count = in.readUnsigned(2);
		in.seek(savedPosition);
		return count;
	}

	/**
	 * Reads the count and the offset size of this index.
	 *
	 * @throws EOFException
	 */
	private void readHeader() throws EOFException {
		DataBuffer2 in = getData();
		int savedPosition = in.getPosition();
		in.seek(getOffset());
		count = in.readUnsigned(2);
		if (count != 0) {
			offSize = in.readByte();
		}
		in.seek(savedPosition);
	}

	/**
	 * Returns the number of entries in this index.
	 *
	 * @return the number of entries in this index
	 */
	int getCount() {
		return count;
	}

	/**
	 * the size of the offsets.
	 *
	 * @return the size of the offsets
	 */
	int getOffSize() {
		return offSize;
	}

	/**
	 * Returns the range of an entry of the index.
	 *
	 * @param entry the entry number (starting with 0).
	 * @return a basic span
	 * @throws java.io.EOFException
	 */
	Span getEntryRange(int entry) throws EOFException {
		DataBuffer2 in = getData();
		int savedPosition = in.getPosition();
		in.seek(getOffset());
		int count = in.readUnsigned(2);
		Span result;
		if (count == 0) {
			result = new Span(getOffset(), 0);
		} else {
			byte offSize = in.readByte();
			// Moves to offset[entry], so the next two reads give the entry's start and end
			// offsets; the entry number is not checked against count.
			in.skip(offSize * entry);
			int dataOffset = in.readUnsigned(offSize);
			// Data begins after the count, the offSize byte and the offsets; the 1-based offsets
			// cancel the offSize byte, hence the +2. Example: an index at 100 with count 2,
			// offSize 1 and offsets 1, 4, 9 gives entry 1 a start of 100 + 2 + 3 + 4 = 109 and a
			// length of 5.
			result = new Span(getOffset() + 2 + offSize * (count + 1) + dataOffset, in.readUnsigned(offSize) - dataOffset);
			in.seek(savedPosition);
		}
		return result;
	}

	/**
	 * Sets the start position of this index in the written output.
	 *
	 * @param position the start position of this index in the new structure
	 */
	void setWritePos(int position) {
		// A second call throws IllegalStateException, so the position that readEntryRange relies
		// on cannot change once set.
		if (writePos != -1) {
			throw new IllegalStateException("the writing position can be set only once");
		}
		this.writePos = position;
	}

	/**
	 * Returns the range of an entry of the written index.
	 *
	 * @param entry the entry number (starting with 0)
	 * @param out the written data
	 * @return a basic span
	 * @throws java.io.EOFException
	 */
	Span readEntryRange(int entry, MemoryStream out) throws EOFException {
		// Parses with the same layout as getEntryRange, but from writePos in out's buffer;
		// setWritePos must have been called and the index written there first.
		DataBuffer2 in = new DataBuffer2(out.getBuffer());
		in.seek(writePos);
		int count = in.readUnsigned(2);
		Span result;
		if (count == 0) {
			result = new Span(writePos, 0);
		} else {
			byte offSize = in.readByte();
			in.skip(offSize * entry);
			int dataOffset = in.readUnsigned(offSize);
			result = new Span(writePos + 2 + offSize * (count + 1) + dataOffset, in.readUnsigned(offSize) - dataOffset);
		}
		return result;
	}

	/**
	 * Write this index to the output stream.
	 *
	 * @param charStrings the charstring to be serialized
	 * @param out
	 */
	void writeIndex(MemoryStream[] charStrings, MemoryStream out) {
		// The count and offset size come from the parsed header, not from charStrings. So
		// charStrings must hold count streams, and the largest offset must fit in offSize bytes.
		// Example: streams of 3 and 5 bytes give offsets 1, 4, 9, followed by the 8 data bytes.
		out.writeShort(count);
		out.write(offSize);

		// offsets start at 1
		int offset = 1;
		out.writeInt(offset, offSize);
		for (MemoryStream str : charStrings) {
			offset += str.size();
			out.writeInt(offset, offSize);
		}
		for (MemoryStream str : charStrings) {
			str.writeTo(out);
		}
	}

	/**
	 * Subclasses may overwrite this method to define if entry should be removed from this index.
	 *
	 * @param index index, starting with 0;
	 * @return <code>true</code> if this entry will not be written in subfonts
	 */
	boolean isBypassed(int index) {
		// CharStringProcessor skips writing an entry's bytes when this returns true; here every
		// entry is written.
		return false;
	}

	/**
	 * Subclasses may overwrite this method to define an offset of the entries.
	 *
	 * @return the base offset of all entries
	 * @throws EOFException
	 */
	int getBaseOffset() throws EOFException {
		// CharStringProcessor adds this to an entry number before calling getEntryRange, so 0
		// leaves the numbers as they are.
		return 0;
	}
}
