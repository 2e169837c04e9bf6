/*
 * Reads DNS wire data from a byte array: big-endian integers, length-prefixed labels decoded as
 * UTF-8, and names that may use compression pointers. The names map remembers the name suffix
 * starting at each label offset already read by this stream, so later pointers can resolve to it.
 */
package com.inet.mdns;

import com.inet.lib.io.FastByteArrayInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DnsInputStream extends FastByteArrayInputStream {

	private Map<Integer, String> names = new HashMap<>();

	public DnsInputStream(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

	public int readUnsignedShort() throws IOException {
		int b1 = readOctet();
		int b2 = readOctet();
		return b1 << 8 | b2;
	}

	public int readUnsignedInt() throws IOException {
		int s1 = readUnsignedShort();
		int s2 = readUnsignedShort();
		return s1 << 16 | s2;
	}

	public byte[] readBytes(int length) {
		byte[] bytes = new byte[length];
		read(bytes, 0, length);
		return bytes;
	}

	/**
	 * length counts bytes, not characters: a multi-byte sequence also advances i by its extra
	 * bytes. Example: 0xC3 0xA9 gives ((0x03 << 6) | 0x29) = 0xE9, one char from two bytes.
	 */
	public String readString(int length) throws IOException {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			int c = readOctet();
			switch (c >> 4) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				/* 0xxxxxxx */
				break;
			case 12:
			case 13:
				/* 110x xxxx 10xx xxxx */
				int char2 = readOctet();
				c = ((c & 0x1F) << 6) | (char2 & 0x3F);
				i += 1;
				break;
			case 14:
				/* 1110 xxxx 10xx xxxx 10xx xxxx */
				int char3 = readOctet();
				int char4 = readOctet();
				c = ((c & 0x0F) << 12) | ((char3 & 0x3F) << 6) | ((char4 & 0x3F) << 0);
				i += 2;
				break;
			default:
				/* 10xx xxxx, 1111 xxxx */
				int char5 = readOctet();
				c = ((c & 0x3F) << 4) | (char5 & 0x0F);
				i += 1;
				break;
			}
			sb.append((char) c);
		}
		return sb.toString();
	}

	/**
	 * Turns end of data into EOFException, which parse catches.
	 */
	private int readOctet() throws IOException {
		int i = super.read();
		if (i < 0) {
			throw new EOFException();
		}
		return i;
	}

	/**
	 * An octet whose top two bits are 00 is a label length. Otherwise its low 6 bits and the next
	 * octet form a 14-bit offset of an earlier name, and reading stops there. Example: "a.b." read
	 * at offset 12 stores 12 → "a.b." and 14 → "b.", so a later pointer to 14 yields "b.". A
	 * pointer to an unknown offset adds nothing.
	 */
	public String readName() throws IOException {
		Map<Integer, StringBuilder> inheritingPointers = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		boolean pointer = false;
		while (!pointer) {
			int length = readOctet();
			if (length == 0) {
				break;
			}
			if ((length & 0xC0) == 0) {
				// This is the offset of the length octet, which is what a pointer refers to.
				int pos = super.pos - 1;
				String nameComponent = readString(length) + ".";
				sb.append(nameComponent);
				for (StringBuilder b : inheritingPointers.values()) {
					b.append(nameComponent);
				}
				inheritingPointers.put(pos, new StringBuilder(nameComponent));
			} else {
				int targetIndex = ((length & 0x3F) << 8) | readOctet();
				String name = names.get(targetIndex);
				if (name == null) {
					name = "";
				}
				pointer = true;
				sb.append(name);
				for (StringBuilder b : inheritingPointers.values()) {
					b.append(name);
				}
			}
		}

		for (Integer index : inheritingPointers.keySet()) {
			names.put(index, inheritingPointers.get(index).toString());
		}
		return sb.toString();
	}
}
