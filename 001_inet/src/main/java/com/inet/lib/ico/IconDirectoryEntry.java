/*
 * Reads one 16-byte icon directory entry in stored order: three unsigned bytes for width, height
 * and color count, a reserved byte, two little-endian shorts, and two little-endian ints for
 * bytesInRes and imageOffset.
 */
package com.inet.lib.ico;

import java.io.IOException;

class IconDirectoryEntry {

    int width;

    int height;

    int colorCount;

    byte reserved;

    short planes;

    short bitCount;

    int bytesInRes;

    int imageOffset;

    IconDirectoryEntry( LittleEndianInputStream in ) throws IOException {
        width = in.readUnsignedByte();
        height = in.readUnsignedByte();
        colorCount = in.readUnsignedByte();
        reserved = in.readByte();
        planes = in.readLeShort();
        bitCount = in.readLeShort();
        bytesInRes = in.readLeInt();
        imageOffset = in.readLeInt();
    }
}
