/*
 * Writes a 100 by 100 red PNG to a temp folder and asks ProductLogoGenerator for a 48-pixel high
 * logo from it, once as an icon only and once with the title. It decodes the returned PNG bytes to
 * check the size and pixel colors. A text file given as the logo must raise ClientMessageException
 * with a message for the user.
 */
package com.inet.plugin.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.UsersTestServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A configured logo file gives a PNG logo of the requested height, with the product title or as icon only; a
 * file that is no image is refused with a message for the user.
 */
public class ProductLogoGeneratorTest
{

    @TempDir
    Path tmp;

    @Test
    public void logoFromFile() throws Exception
    {
        UsersTestServer.start();
        // Fully opaque red, so any pixel taken from the square compares equal to
        // Color.RED.getRGB().
        BufferedImage red = new BufferedImage( 100, 100, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = red.createGraphics();
        g.setColor( Color.RED );
        g.fillRect( 0, 0, 100, 100 );
        File logo = tmp.resolve( "logo.png" ).toFile();
        ImageIO.write( red, "PNG", logo );

        // the icon takes 75% of the height, centered
        BufferedImage icon = read( ProductLogoGenerator.getLogo( logo.getPath(), "Title", 48, true, true, false, true, false, true ) );
        // As an icon only, the logo is square: 48 by 48.
        assertEquals( 48, icon.getHeight() );
        assertEquals( 48, icon.getWidth() );
        // At 75% the icon is 36 pixels, spanning 6 to 42 on both axes. (24,24) lies inside it,
        // while (2,2) lies outside and is fully transparent, value 0.
        assertEquals( Color.RED.getRGB(), icon.getRGB( 24, 24 ) );
        assertEquals( 0, icon.getRGB( 2, 2 ) );

        // with the title in black right of the icon
        BufferedImage withTitle = read( ProductLogoGenerator.getLogo( logo.getPath(), "Title", 48, false, true, false, true, false, true ) );
        assertEquals( 48, withTitle.getHeight() );
        // The icon still sits at the left, so the middle of the first 48 columns is red.
        assertEquals( Color.RED.getRGB(), withTitle.getRGB( 24, 24 ) );
        boolean text = false;
        // Scans every column right of the icon square for a pure black pixel, which is taken as
        // the rendered title.
        for( int x = 48; x < withTitle.getWidth(); x++ )
        {
            for( int y = 0; y < 48; y++ )
            {
                text |= withTitle.getRGB( x, y ) == Color.BLACK.getRGB();
            }
        }
        assertTrue( text );

        // A file ending in .txt whose content is no image data.
        Path noImage = Files.writeString( tmp.resolve( "logo.txt" ), "no image" );
        ClientMessageException ex = assertThrows( ClientMessageException.class,
                                                  () -> ProductLogoGenerator.getLogo( noImage.toString(), "Title", 48, true, true, false, true, false, true ) );
        assertEquals( "The logo file has an unsupported image format.", ex.getMessage() );
    }

    /**
     * @param png the PNG data
     * @return the image
     * @throws Exception if not readable
     */
    private static BufferedImage read( byte[] png ) throws Exception
    {
        // ImageIO.read returns null for data it cannot decode, so a failed decode shows up as a
        // NullPointerException in the assertions.
        return ImageIO.read( new ByteArrayInputStream( png ) );
    }
}
