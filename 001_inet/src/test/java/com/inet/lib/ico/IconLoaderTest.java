/*
 * Builds a three-image Windows icon file byte by byte, writes it to a temporary folder and checks
 * what IconLoader.readImages decodes from it. The images are an 8 bit palette bitmap with an AND
 * mask, a 32 bit bitmap with its own alpha and an embedded PNG. bitmapHeader allocates a
 * little-endian buffer big enough for either bitmap and writes only the 40 byte header. The test
 * then appends the pixels, and written trims the buffer to what was put.
 */
package com.inet.lib.ico;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.config.recovery.RecoveryConfiguration;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The images of a Windows icon file.
 */
public class IconLoaderTest {

    @Test
    public void multiSizeIcon( @TempDir Path tmp ) throws Exception {
        // 16 px with a palette of 256 colors: color 1 is green, the pixel at the top left is masked out
        ByteBuffer palette = bitmapHeader( 16, 8 );
        // Exactly 256 four byte entries fill the 1024 bytes that bitmapHeader reserves after the
        // header, so the pixel indexes follow directly.
        for( int i = 0; i < 256; i++ ) {
            palette.putInt( i == 1 ? 0x0000FF00 : 0x00000000 ); // B G R reserved in little endian
        }
        // One index byte per pixel gives 16 bytes per row, already a multiple of four, so the rows
        // need no padding.
        for( int i = 0; i < 16 * 16; i++ ) {
            palette.put( (byte)1 );
        }
        // Mask rows hold one bit per pixel padded to four bytes, so one int per row; 0x80 written
        // little endian sets the highest bit of the first byte, the leftmost pixel, which getRGB(
        // 0, 0 ) below expects to be fully transparent.
        for( int row = 0; row < 16; row++ ) {
            palette.putInt( row == 15 ? 0x80 : 0 ); // AND mask, the last row is the top row
        }
        // 32 px with 32 bit colors: semi transparent red
        ByteBuffer argb = bitmapHeader( 32, 32 );
        // In little endian 0x80FF0000 becomes the bytes 00 00 FF 80, that is blue 0, green 0, red
        // FF and alpha 0x80.
        for( int i = 0; i < 32 * 32; i++ ) {
            argb.putInt( 0x80FF0000 );
        }
        // An all-zero AND mask, 32 rows of 4 bytes, masks out no pixel.
        argb.put( new byte[32 * 4] );
        // 48 px as PNG: blue
        BufferedImage png = new BufferedImage( 48, 48, BufferedImage.TYPE_INT_ARGB );
        png.setRGB( 3, 4, 0xFF0000FF );
        ByteArrayOutputStream pngData = new ByteArrayOutputStream();
        ImageIO.write( png, "png", pngData );

        byte[][] images = { written( palette ), written( argb ), pngData.toByteArray() };
        // 6 bytes of directory header, one 16 byte entry per image, then the image data back to
        // back.
        ByteBuffer ico = ByteBuffer.allocate( 6 + 16 * 3 + images[0].length + images[1].length + images[2].length ).order( ByteOrder.LITTLE_ENDIAN );
        // Reserved 0, type 1 for an icon, 3 entries.
        ico.putShort( (short)0 ).putShort( (short)1 ).putShort( (short)3 );
        int offset = 6 + 16 * 3;
        int[] sizes = { 16, 32, 48 };
        for( int i = 0; i < 3; i++ ) {
            // Width and height are single bytes, so sizes must stay below 256; color count and
            // reserved 0, one plane, 32 bits.
            ico.put( (byte)sizes[i] ).put( (byte)sizes[i] ).put( (byte)0 ).put( (byte)0 ).putShort( (short)1 ).putShort( (short)32 );
            // The absolute offset advances by each length, so every entry points past the previous
            // image.
            ico.putInt( images[i].length ).putInt( offset );
            offset += images[i].length;
        }
        for( byte[] image : images ) {
            ico.put( image );
        }
        Path file = tmp.resolve( "test.ico" );
        Files.write( file, ico.array() );

        List<BufferedImage> read = IconLoader.readImages( file.toUri().toURL() );
        assertEquals( 3, read.size() );
        assertEquals( 16, read.get( 0 ).getWidth() );
        // The masked-in pixels must come back opaque, although the palette's reserved byte is
        // zero.
        assertEquals( 0xFF00FF00, read.get( 0 ).getRGB( 5, 5 ) );
        assertEquals( 0, read.get( 0 ).getRGB( 0, 0 ) );
        assertEquals( 32, read.get( 1 ).getHeight() );
        assertEquals( 0x80FF0000, read.get( 1 ).getRGB( 7, 9 ) );
        assertEquals( 48, read.get( 2 ).getWidth() );
        assertEquals( 0xFF0000FF, read.get( 2 ).getRGB( 3, 4 ) );
    }

    @Test
    public void recoveryManagerIcon() throws Exception {
        assertEquals( 16, IconLoader.readImages( RecoveryConfiguration.class.getResource( "Config-Manager.ico" ) ).get( 0 ).getWidth() );
    }

    /**
     * A BITMAPINFOHEADER of a square icon image with the height of colors and mask.
     */
    private static ByteBuffer bitmapHeader( int size, int bitCount ) {
        // Room for header, a 256 color palette, 4 bytes per pixel and a 4 byte mask row per row;
        // written cuts off the unused rest.
        ByteBuffer header = ByteBuffer.allocate( 40 + 1024 + size * size * 4 + size * 4 ).order( ByteOrder.LITTLE_ENDIAN );
        // The height is doubled because the color rows and the mask rows both count.
        header.putInt( 40 ).putInt( size ).putInt( size * 2 ).putShort( (short)1 ).putShort( (short)bitCount );
        header.putInt( 0 ).putInt( 0 ).putInt( 0 ).putInt( 0 ).putInt( 0 ).putInt( 0 );
        return header;
    }

    /**
     * The written bytes of a buffer.
     */
    private static byte[] written( ByteBuffer buffer ) {
        return Arrays.copyOf( buffer.array(), buffer.position() );
    }
}
