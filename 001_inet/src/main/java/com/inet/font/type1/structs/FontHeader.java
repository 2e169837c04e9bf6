/*
 * Holds the header values read in Type1CFont.parse; it has no backing data, and its length
 * (hdrSize, padding included) tells convertToCff how many leading bytes to copy.
 */
package com.inet.font.type1.structs;

/**
 * The CFF header.
 */
public class FontHeader extends DataBlock {
	private int major;
	private int minor;
	private int offSize;

	/**
	 * Creates a new instance of FontHeader.
	 *
	 * @param offset the offset in data;
	 * @param length the header size
	 * @param offSize the offset size
	 * @param major
	 * @param minor
	 */
	FontHeader(int offset, int length, int offSize, int major, int minor) {
		super(offset, length, null);
		this.offSize = offSize;
		this.major = major;
		this.minor = minor;
	}
}
