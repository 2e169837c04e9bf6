/*
 * Base for every parsed CFF structure: it records where the structure starts and how long it is
 * inside the DataBuffer2 that all structures of one font share. Subclasses seek to getOffset and
 * read from getData.
 */
package com.inet.font.type1.structs;

/**
 * This is the base class for all sub structures of a Type1C font file.
 *
 */
class DataBlock {

	private final int offset;

	private final int length;

	/**
	 * May be null, since FontHeader passes none.
	 */
	private DataBuffer2 buffer;

	/**
	 * Creates a new instance of DataBlock.
	 *
	 * @param offset the offset in data
	 * @param length the length of the structure
	 * @param data
	 */
	DataBlock(int offset, int length, DataBuffer2 data) {
		this.offset = offset;
		this.length = length;
		this.buffer = data;
	}

	/**
	 * Gets the offset of this structure within the data.
	 *
	 * @return the offset
	 */
	int getOffset() {
		return offset;
	}

	/**
	 * Gets the length of this structure.
	 *
	 * @return the length of this structure
	 */
	int getLength() {
		return length;
	}

	/**
	 * Return the data of this type1C structure.
	 *
	 * @return the data backing this structure
	 */
	DataBuffer2 getData() {
		return buffer;
	}

}
