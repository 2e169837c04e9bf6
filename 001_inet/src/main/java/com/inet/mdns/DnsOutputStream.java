/*
 * Writes DNS wire data into a growing byte array: big-endian shorts and ints, length-prefixed
 * UTF-8 labels and dot-separated names.
 */
package com.inet.mdns;

import java.io.ByteArrayOutputStream;

public class DnsOutputStream extends ByteArrayOutputStream {

	public void writeShort(int data) {
		write(data >> 8);
		write(data);
	}

	public void writeInt(int data) {
		writeShort(data >> 16);
		writeShort(data);
	}

	/**
	 * The encoded byte count is computed first and written as a single length octet ahead of the
	 * bytes. Character 0 falls into the two-byte form. Example: "é" (0xE9) counts 2 bytes and
	 * writes 0xC3 0xA9.
	 */
	public void writeString(String data, int off, int len) {
		int sum = 0;
		for (int i = 0; i < len; i++) {
			int c = data.charAt(off + i);
			if ((c >= 0x0001) && (c <= 0x007F)) {
				sum += 1;
			} else if (c > 0x07FF) {
				sum += 3;
			} else {
				sum += 2;
			}
		}
		write(sum);
		for (int i = 0; i < len; i++) {
			int c = data.charAt(off + i);
			if ((c >= 0x0001) && (c <= 0x007F)) {
				write(c);
			} else if (c > 0x07FF) {
				write(0xE0 | ((c >> 12) & 0x0F));
				write(0x80 | ((c >> 6) & 0x3F));
				write(0x80 | ((c >> 0) & 0x3F));
			} else {
				write(0xC0 | ((c >> 6) & 0x1F));
				write(0x80 | ((c >> 0) & 0x3F));
			}
		}
	}

	/**
	 * Example: "a.local." writes 1 'a', then 5 'local', then 0. The trailing dot is optional, and
	 * an empty label ends the name early.
	 */
	public void writeName(String name) {
		while (true) {
			int firstDot = name.indexOf('.');
			if (firstDot < 0) {
				firstDot = name.length();
			}
			if (firstDot <= 0) {
				write(0);
				return;
			}
			String component = name.substring(0, firstDot);
			writeString(component, 0, component.length());
			name = name.substring(firstDot);
			if (name.startsWith(".")) {
				name = name.substring(1);
			}
		}
	}

}
