/*
 * Drives BufferedGraphicsCommand directly. Each test builds commands from a MethodNames value and
 * an argument array, then runs them against a LayerGraphics2D that wraps the Graphics2D of an
 * in-memory ARGB image. It then checks either pixels of that image or the ints that writeTo puts
 * into a DataOutputStream. Commands act on the shared graphics in the order they run, so a color
 * or clip set by one command governs the later ones. A fresh TYPE_INT_ARGB image starts with every
 * pixel 0, which is what the assertions for untouched pixels compare against.
 */
package com.inet.graphics.buffered;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.cache.image.RenderingHintLowerImage;
import com.inet.graphics.buffered.BufferedGraphicsCommand.MethodNames;
import com.inet.shared.utils.BlendComposite;
import com.inet.shared.utils.LayerGraphics2D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * Replay and serialization of recorded Java2D calls.
 */
public class BufferedGraphicsCommandTest {

    @Test
    public void fillRect() throws Exception {
        BufferedImage image = new BufferedImage( 100, 50, BufferedImage.TYPE_INT_ARGB );
        LayerGraphics2D graphics = new LayerGraphics2D( image.createGraphics() );
        // The color command has to run first, because the fill uses whatever color the graphics
        // holds at that moment.
        new BufferedGraphicsCommand( 1, MethodNames.SET_COLOR, new Object[] { Color.RED } ).run( graphics, new HashMap<>(), new HashMap<>() );
        BufferedGraphicsCommand fill = new BufferedGraphicsCommand( 1, MethodNames.FILL_RECT, new Object[] { 10, 10, 50, 20 } );
        fill.run( graphics, new HashMap<>(), new HashMap<>() );
        assertEquals( 0xFFFF0000, image.getRGB( 10, 10 ) );
        // The rectangle 10,10,50,20 covers x 10 to 59 and y 10 to 29, so (59,29) is its last pixel
        // inside and (60,30) is the first pixel outside it.
        assertEquals( 0xFFFF0000, image.getRGB( 59, 29 ) );
        assertEquals( 0, image.getRGB( 60, 30 ) );

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        fill.writeTo( new DataOutputStream( bytes ) );
        DataInputStream in = new DataInputStream( new ByteArrayInputStream( bytes.toByteArray() ) );
        // The record is the ordinal of the method followed by the four int arguments in call
        // order, with nothing after them.
        assertEquals( MethodNames.FILL_RECT.ordinal(), in.readInt() );
        assertEquals( 10, in.readInt() );
        assertEquals( 10, in.readInt() );
        assertEquals( 50, in.readInt() );
        assertEquals( 20, in.readInt() );
        assertEquals( 0, in.available() );
    }

    @Test
    public void layer() {
        BufferedImage image = new BufferedImage( 20, 20, BufferedImage.TYPE_INT_ARGB );
        LayerGraphics2D graphics = new LayerGraphics2D( image.createGraphics() );
        // INITIALIZE comes first with the 20x20 bounds and an identity transform. Everything after
        // ADDLAYER goes into the layer, with a normal blend at half opacity.
        Object[][] commands = { { MethodNames.INITIALIZE, new Rectangle( 0, 0, 20, 20 ), new AffineTransform() },
            { MethodNames.SET_COLOR, Color.RED }, { MethodNames.FILL_RECT, 0, 0, 20, 20 },
            { MethodNames.ADDLAYER, false, false, new BlendComposite( BlendComposite.BlendingMode.NORMAL, 0.5f ) },
            { MethodNames.SET_COLOR, Color.BLUE }, { MethodNames.FILL_RECT, 0, 0, 10, 10 } };
        for( Object[] command : commands ) {
            // Both maps passed to run are null here; these commands run without them.
            new BufferedGraphicsCommand( 1, (MethodNames)command[0], Arrays.copyOfRange( command, 1, command.length ) ).run( graphics, null, null );
        }
        // Before DRAWLAYER the blue fill is still held in the layer, so the image shows only the
        // red painted before ADDLAYER.
        assertEquals( 0xFFFF0000, image.getRGB( 5, 5 ) );
        new BufferedGraphicsCommand( 1, MethodNames.DRAWLAYER, new Object[0] ).run( graphics, null, null );
        // 50 % blue over the red beneath the layer
        assertEquals( 0xFF800080, image.getRGB( 5, 5 ) );
        // Pixel (15,15) lies outside the 10x10 blue fill, so the layer leaves the red there as it
        // was.
        assertEquals( 0xFFFF0000, image.getRGB( 15, 15 ) );
    }

    @Test
    public void reducedCornerImage() {
        BufferedImage source = new BufferedImage( 400, 400, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = source.createGraphics();
        g.setColor( Color.RED );
        g.fillRect( 0, 0, 200, 400 );
        g.setColor( Color.BLUE );
        g.fillRect( 200, 0, 200, 400 );
        g.dispose();
        BufferedImage image = new BufferedImage( 100, 100, BufferedImage.TYPE_INT_ARGB );
        LayerGraphics2D graphics = new LayerGraphics2D( image.createGraphics() );
        // The lower-image rendering hint is set on the graphics before the command runs, so the
        // draw happens with it in effect.
        graphics.setRenderingHint( RenderingHintLowerImage.KEY, 1 );
        // The arguments are the image, the target rectangle 0,0,100,100, the source rectangle
        // 0,0,400,400 and a trailing null. The 4:1 reduction maps target x 10 to source x 40 in
        // the red half, and target x 90 to source x 360 in the blue half.
        new BufferedGraphicsCommand( 1, MethodNames.DRAW_IMAGE_WITH_CORNER, new Object[] { source, 0, 0, 100, 100, 0, 0, 400, 400, null } )
                        .run( graphics, null, null );
        // the whole picture, reduced: red left, blue right
        assertEquals( 0xFFFF0000, image.getRGB( 10, 50 ) );
        assertEquals( 0xFF0000FF, image.getRGB( 90, 50 ) );
    }

    @Test
    public void otherRenderingHint() throws Exception {
        BufferedGraphicsCommand hint = new BufferedGraphicsCommand( 1, MethodNames.SET_RENDERING_HINT,
                                                                    new Object[] { RenderingHints.KEY_RESOLUTION_VARIANT, RenderingHints.VALUE_RESOLUTION_VARIANT_DEFAULT } );
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        hint.writeTo( new DataOutputStream( bytes ) );
        DataInputStream in = new DataInputStream( new ByteArrayInputStream( bytes.toByteArray() ) );
        assertEquals( MethodNames.SET_RENDERING_HINT.ordinal(), in.readInt() );
        // The hint is written as three ints after the ordinal; the test pins their values for this
        // key and checks that the record ends there.
        assertEquals( 1, in.readInt() );
        assertEquals( -1, in.readInt() );
        assertEquals( -1, in.readInt() );
        assertEquals( 0, in.available() );
    }

    @Test
    public void clipIntersectsTheCurrentClip() {
        BufferedImage image = new BufferedImage( 20, 20, BufferedImage.TYPE_INT_ARGB );
        LayerGraphics2D graphics = new LayerGraphics2D( image.createGraphics() );
        // The second clip is intersected with the first rather than replacing it, which leaves
        // only x and y 5 to 9 paintable.
        Object[][] commands = { { MethodNames.CLIP, new Rectangle( 0, 0, 10, 10 ) }, { MethodNames.CLIP, new Rectangle( 5, 5, 10, 10 ) },
            { MethodNames.SET_COLOR, Color.RED }, { MethodNames.FILL_RECT, 0, 0, 20, 20 } };
        for( Object[] command : commands ) {
            new BufferedGraphicsCommand( 1, (MethodNames)command[0], Arrays.copyOfRange( command, 1, command.length ) ).run( graphics, null, null );
        }
        assertEquals( 0xFFFF0000, image.getRGB( 7, 7 ) );
        // Pixel (12,12) is inside the second clip but outside the first, so it stays 0 after the
        // fill.
        assertEquals( 0, image.getRGB( 12, 12 ) );
    }
}
