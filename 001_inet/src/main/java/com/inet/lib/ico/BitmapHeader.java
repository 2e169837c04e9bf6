/*
 * Reads and holds the fields of a DIB info header from a little-endian stream, plus paletteSize,
 * which is derived from the bit count. The caller reads the 4-byte header size itself and passes
 * it in; readHeader then consumes the next 36 bytes in their stored order. The copy constructor
 * duplicates every field into an independent header with the same values.
 */
package com.inet.lib.ico;

import java.io.IOException;

@SuppressWarnings("javadoc")
class BitmapHeader {

    int headerSize;

    int width;

    int height;

    short planes;

    short bitCount;

    int compression;

    int imageSize;

    int xPixelsPerMeter;

    int yPixelsPerMeter;

    int colorsUsed;

    int colorsImportant;

    int paletteSize;

    BitmapHeader( LittleEndianInputStream in, int headerSize ) throws IOException {
        readHeader( in, headerSize );
    }

    BitmapHeader( BitmapHeader source ) {
        colorsImportant = source.colorsImportant;
        colorsUsed = source.colorsUsed;
        compression = source.compression;
        height = source.height;
        width = source.width;
        imageSize = source.imageSize;
        paletteSize = source.paletteSize;
        headerSize = source.headerSize;
        yPixelsPerMeter = source.yPixelsPerMeter;
        xPixelsPerMeter = source.xPixelsPerMeter;
        bitCount = source.bitCount;
        planes = source.planes;
    }

    private void readHeader( LittleEndianInputStream in, int headerSize ) throws IOException {
        this.headerSize = headerSize;
        // headerSize has already been read
        width = in.readLeInt();
        height = in.readLeInt();
        planes = in.readLeShort();
        bitCount = in.readLeShort();

        // The number of palette entries follows from the depth: 1 bit gives 2, 4 bits give 16 and
        // 8 bits give 256. It is computed before compression is read and ignores colorsUsed.
        paletteSize = (int)Math.pow( 2, bitCount );
        compression = in.readLeInt();
        imageSize = in.readLeInt();
        xPixelsPerMeter = in.readLeInt();
        yPixelsPerMeter = in.readLeInt();
        colorsUsed = in.readLeInt();
        colorsImportant = in.readLeInt();
    }
}
