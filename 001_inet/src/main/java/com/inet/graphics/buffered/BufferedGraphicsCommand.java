/*
 * Records one drawing call as a method tag and an argument array, and can either replay it onto a
 * LayerGraphics2D or write it to a DataOutput as a binary record. run switches on the tag, reads
 * the arguments slot by slot and calls the matching graphics method. Two caller-owned maps carry
 * saved transforms and clip shapes from one command to a later one, so a GET_TRANSFORM or GET_CLIP
 * has to run before the SET_TRANSFORM or SET_CLIP_WITH_SHAPE that names its id. Image draws can be
 * shrunk first by repeated halving, and plain string draws add background, superscript and
 * strikethrough effects read from font attributes. writeTo emits the tag ordinal and then a
 * per-tag payload built from helpers for colors, shapes, strokes, transforms, fonts, hints and PNG
 * images.
 */
package com.inet.graphics.buffered;

import com.inet.cache.image.RenderingHintLowerImage;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.shared.utils.BlendComposite;
import com.inet.shared.utils.LayerGraphics2D;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.AttributedCharacterIterator;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Command for the {@link LayerGraphics2D}.
 */
public class BufferedGraphicsCommand {

    /**
     * All methods the {@link LayerGraphics2D} can run and therefore that the last was written in the
     * {@link BufferedGraphicsStream}
     */
    public enum MethodNames {
        /**
         * writeTo writes each constant's ordinal as the first int of a record, so the constant
         * order is part of the binary format: ADD_RENDERING_HINTS is 0, CLIP is 1, and so on.
         * Inserting, removing or reordering constants shifts every later code, while appending at
         * the end leaves the existing codes as they are.
         */
        ADD_RENDERING_HINTS, CLIP, DRAW, DRAW_GLYPH_VECTOR, DRAW_IMAGE_WITH_XFORM, DRAW_IMAGE_WITH_BUFF_IMG, DRAW_RENDERABLE_IMAGE, DRAW_RENDERED_IMAGE, DRAW_STRING_WITH_INT, DRAW_STRING_WITH_FLOAT, DRAW_STRING_WITH_ACI_AND_INT, DRAW_STRING_WITH_ACI_AND_FLOAT, FILL, GET_BACKGROUND, GET_COMPOSITE, GET_DEVICE_CONFIGURATION, GET_FONT_RENDER_CONTEXT, GET_PAINT, GET_RENDERING_HINT, GET_RENDERING_HINTS, GET_STROKE, GET_TRANSFORM, HIT, ROTATE, ROTATE_WITH_COORDS, SCALE, SET_BACKGROUND, SET_COMPOSITE, SETPAINT, SET_RENDERING_HINT, SET_RENDERING_HINTS, SET_STROKE, SET_TRANSFORM, SHEAR, TRANSFORM, TRANSLATE_WITH_INT, TRANSLATE_WITH_DOUBLE,

        /**
         * This group follows the java.awt.Graphics methods. run has a case for most of them, but
         * CREATE reaches run's default branch and throws, while writeTo writes CREATE with an
         * empty payload.
         */
        CLEAR_RECT, CLIP_RECT, COPY_AREA, CREATE, DISPOSE, DRAW_ARC, DRAW_IMAGE_WITH_OBS, DRAW_IMAGE_WITH_BG, DRAW_IMAGE_WITH_SIZE, DRAW_IMAGE_WITH_SIZE_AND_BG, DRAW_IMAGE_WITH_CORNER, DRAW_IMAGE_WITH_CORNER_AND_BG, DRAW_LINE, DRAW_OVAL, DRAW_POLYGON, DRAW_POLYLINE, DRAW_ROUND_RECT, FILL_ARC, FILL_OVAL, FILL_POLYGON, FILL_RECT, FILL_ROUND_RECT, GET_CLIP, GET_CLIP_BOUNDS, GET_COLOR, GET_FONT, GET_FONT_METRICS, SET_CLIP, SET_CLIP_WITH_SHAPE, SET_COLOR, SET_FONT, SET_PAINT_MODE, SET_XOR_MODE,
        /**
         * GRAPHICS_SWITCH and END_FLAG have no case in run or in writeTo, so a command carrying
         * either throws IllegalStateException from both.
         */
        SET_GRADIENT_PAINT, GRAPHICS_SWITCH,
        END_FLAG,
        /**
         * The radial and linear tags write their full fraction and color arrays, while
         * SET_GRADIENT_PAINT carries two points and two colors; run treats every paint tag the
         * same way and just calls setPaint.
         */
        SET_RADIAL_GRADIENT_PAINT, SET_LINEAR_GRADIENT_PAINT,
        /**
         * Custom {@link Paint}
         */
        SET_PAINT_CUSTOM, SET_TEXTURE_PAINT,
        /**
         * Layer tags: ADDLAYER carries two Booleans and a BlendComposite, INITIALIZE carries
         * bounds and a transform, and DRAWLAYER carries nothing and paints the last layer.
         */
        ADDLAYER, INITIALIZE, DRAWLAYER
    }

    //
    // Allgemeine Daten der Graphics-Instanz
    //
    /**
     * the name of the {@link LayerGraphics2D}. method
     */
    private MethodNames methodName = null;
    /**
     * the parameter of the {@link LayerGraphics2D} method
     */
    private Object[] params = null;
    /**
     * the id of the {@link LayerGraphics2D}.
     */
    private int graphicsId;

    /**
     * Creates a new {@link BufferedGraphicsCommand}
     *
     * @param graphicsID
     *            the Id of it
     * @param name
     *            the name of the used method call
     * @param params
     *            the parameter of the used
     */
    public BufferedGraphicsCommand(int graphicsID, MethodNames name, Object[] params) {
        // Both run and writeTo switch on the tag, so a null tag is refused here. params is not
        // checked and may be null, which run accepts for tags such as DISPOSE or DRAWLAYER that
        // read no arguments.
        if (name == null) {
            throw new IllegalArgumentException("Keine Methode mit diesem Namen vorhanden:" + name);
        }

        this.methodName = name;
        // The array is kept by reference, so setParameter and any caller that still holds the same
        // array see each other's changes.
        this.params = params;
        this.graphicsId = graphicsID;
    }

    /**
     * Initializes the transformMap and also clipShapeMap and look, which method to use on the graphics object and
     * renders{@link LayerGraphics2D} with itt.
     *
     * @param graphics
     *            to paint on
     * @param transformMap
     *            the stored transforms by their id
     * @param clipShapeMap
     *            the stored clip shapes by their id
     */
    public void run(LayerGraphics2D graphics, Map<GraphicsObjectID, AffineTransform> transformMap, Map<Integer, Shape> clipShapeMap) {
        // With a null graphics the whole call does nothing, including the map updates of
        // GET_TRANSFORM and GET_CLIP.
        if (graphics != null) {
            // The transform is saved before any argument is read so that the image cases, whose
            // scaleImage call raises the graphics scale, can set it back once they have drawn.
            AffineTransform transform = graphics.getTransform();

            // Images are shrunk only when the LowerImage hint is present and equals Integer 1;
            // with no hint or any other value they are drawn as recorded. This cast sits outside
            // the try block, so a hint value of another type throws a plain ClassCastException.
            boolean hiresImages = graphics.getRenderingHint(RenderingHintLowerImage.KEY) != null ? ((Integer) graphics
                    .getRenderingHint(RenderingHintLowerImage.KEY)).intValue() == 1 : false;

            Object[] parameters = getParameters();
            // i walks the argument array. Java evaluates call arguments left to right, so each
            // parameters[i++] in one call takes the next slot; for DRAW_GLYPH_VECTOR slot 0 is the
            // glyph vector, slot 1 is x and slot 2 is y.
            int i = 0;

            // A too short array and wrong argument types are both turned into
            // IllegalStateException below. A null element that gets unboxed throws
            // NullPointerException, and that one is not wrapped.
            try {
                switch (methodName) {
                    case ADD_RENDERING_HINTS:
                        graphics.addRenderingHints((Map<?, ?>) parameters[i++]);
                        break;

                    case CLIP:
                        graphics.clip((Shape) parameters[i++]);
                        break;

                    case DRAW:
                        graphics.draw((Shape) parameters[i++]);
                        break;
                    case DRAW_GLYPH_VECTOR:
                        graphics.drawGlyphVector((GlyphVector) parameters[i++], (Float) parameters[i++], (Float) parameters[i++]);
                        break;

                    case DRAW_IMAGE_WITH_XFORM:
                        Image image4 = (Image) parameters[i++];
                        // Unlike the x/y image tags, this one shrinks the image without checking
                        // the class of the root graphics.
                        if (hiresImages && transform != null) {
                            image4 = scaleImage(graphics, transform, image4);
                        }
                        // The image's own transform is in slot 1 and the observer is in slot 2.
                        graphics.drawImage(image4, (AffineTransform) parameters[i++], (ImageObserver) parameters[i++]);
                        if (hiresImages && transform != null) {
                            // scaleImage may have multiplied the graphics scale by a power of two;
                            // setting back the saved transform keeps later commands in the
                            // coordinate system they were recorded in.
                            graphics.setTransform(transform);
                        }
                        break;

                    case DRAW_IMAGE_WITH_BUFF_IMG:
                        // The BufferedImageOp in slot 1 is used when replaying, although writeTo
                        // keeps only the image and the two ints in slots 2 and 3.
                        graphics.drawImage((BufferedImage) parameters[i++], (BufferedImageOp) parameters[i++],
                                ((Integer) parameters[i++]).intValue(), ((Integer) parameters[i++]).intValue());
                        break;

                    case DRAW_RENDERABLE_IMAGE:
                        graphics.drawRenderableImage((RenderableImage) parameters[i++], (AffineTransform) parameters[i++]);
                        break;

                    case DRAW_RENDERED_IMAGE:
                        graphics.drawRenderedImage((RenderedImage) parameters[i++], (AffineTransform) parameters[i++]);
                        break;

                    case DRAW_STRING_WITH_INT: {
                        String drawnString = (String) parameters[i++];
                        int x = (Integer) parameters[i++];
                        int y = (Integer) parameters[i++];
                        // The order matters: the background box is filled first so the text lands
                        // on top of it, and the strikethrough line comes last so it crosses the
                        // glyphs. Each helper changes font, paint or stroke only for its own
                        // drawing and then sets the previous value back.
                        drawStringBackground(graphics, drawnString, x, y);
                        drawIntString(graphics, drawnString, x, y);
                        drawStrikethrough(graphics, drawnString, x, y);
                        break;
                    }

                    case DRAW_STRING_WITH_FLOAT: {
                        String drawnString = (String) parameters[i++];
                        float x = (Float) parameters[i++];
                        float y = (Float) parameters[i++];
                        // These are the same three passes as the int case, but without a
                        // superscript the text is drawn at fractional coordinates.
                        drawStringBackground(graphics, drawnString, x, y);
                        drawFloatString(graphics, drawnString, x, y);
                        drawStrikethrough(graphics, drawnString, x, y);
                        break;
                    }

                    case DRAW_STRING_WITH_ACI_AND_INT:
                        // Attributed text is drawn as it is; the background, superscript and
                        // strikethrough helpers are applied only to plain String draws.
                        graphics.drawString((AttributedCharacterIterator) parameters[i++], ((Integer) parameters[i++]).intValue(),
                                ((Integer) parameters[i++]).intValue());
                        break;

                    case DRAW_STRING_WITH_ACI_AND_FLOAT:
                        graphics.drawString((AttributedCharacterIterator) parameters[i++], ((Float) parameters[i++]).floatValue(),
                                ((Float) parameters[i++]).floatValue());
                        break;

                    case FILL:
                        graphics.fill((Shape) parameters[i++]);
                        break;

                    case GET_BACKGROUND:
                        // Getter tags call the getter and discard what it returns.
                        graphics.getBackground();
                        break;

                    case GET_COMPOSITE:
                        graphics.getComposite();
                        break;

                    case GET_DEVICE_CONFIGURATION:
                        graphics.getDeviceConfiguration();
                        break;

                    case GET_FONT_RENDER_CONTEXT:
                        graphics.getFontRenderContext();
                        break;

                    case GET_PAINT:
                        graphics.getPaint();
                        break;

                    case GET_RENDERING_HINT:
                        graphics.getRenderingHint((RenderingHints.Key) parameters[i++]);
                        break;

                    case GET_RENDERING_HINTS:
                        graphics.getRenderingHints();
                        break;

                    case GET_STROKE:
                        graphics.getStroke();
                        break;

                    case GET_TRANSFORM:
                        // Saves the current transform under the id in slot 0. A later
                        // SET_TRANSFORM with an equal id reads it from the same map, so the caller
                        // has to pass one map for the whole command sequence.
                        transformMap.put((GraphicsObjectID) parameters[i++], graphics.getTransform());
                        break;

                    case HIT:
                        // The rectangle, the shape and the onStroke flag come from slots 0 to 2,
                        // and the result of hit is discarded.
                        graphics.hit((Rectangle) parameters[i++], (Shape) parameters[i++], (Boolean) parameters[i++]);
                        break;

                    case ROTATE:
                        graphics.rotate(((Double) parameters[i++]).doubleValue());
                        break;

                    case ROTATE_WITH_COORDS:
                        // The angle comes first, then the x and y of the point the rotation turns
                        // around.
                        graphics.rotate(((Double) parameters[i++]).doubleValue(), ((Double) parameters[i++]).doubleValue(),
                                ((Double) parameters[i++]).doubleValue());
                        break;

                    case SCALE:
                        graphics.scale((Double) parameters[i++], (Double) parameters[i++]);
                        break;

                    case SET_BACKGROUND:
                        graphics.setBackground((Color) parameters[i++]);
                        break;

                    case SET_COMPOSITE:

                        // Slot 0 is read without advancing i, and only the BlendComposite branch
                        // advances it; no later slot is read, so the difference has no effect.
                        Composite composite = (Composite) parameters[i];
                        // a BlendComposite is replaced by a fresh copy of itself
                        if (composite instanceof BlendComposite) {

                            BlendComposite blendComposite = (BlendComposite) parameters[i++];
                            composite = new BlendComposite(blendComposite.getMode(), blendComposite.getAlpha(),
                                    blendComposite.getMask());

                        }
                        // Composites other than BlendComposite, such as AlphaComposite, are passed
                        // to the graphics unchanged.
                        graphics.setComposite(composite);

                        break;

                    case SETPAINT:
                    case SET_GRADIENT_PAINT:
                    case SET_RADIAL_GRADIENT_PAINT:
                    case SET_LINEAR_GRADIENT_PAINT:
                    case SET_PAINT_CUSTOM:
                    case SET_TEXTURE_PAINT:
                        // The six paint tags differ only in how writeTo encodes them; when
                        // replaying, the paint object in slot 0 is set directly.
                        graphics.setPaint((Paint) parameters[i++]);
                        break;

                    case SET_RENDERING_HINT:
                        // The key is in slot 0 and the value in slot 1, and the value is passed on
                        // without a cast.
                        graphics.setRenderingHint((RenderingHints.Key) parameters[i++], parameters[i++]);
                        break;

                    case SET_RENDERING_HINTS:
                        graphics.setRenderingHints((Map<?, ?>) parameters[i++]);
                        break;

                    case SET_STROKE:
                        graphics.setStroke((Stroke) parameters[i++]);
                        break;

                    case SET_TRANSFORM:
                        // Looks up the transform saved by an earlier GET_TRANSFORM; the argument
                        // is the id, not a transform. If no entry exists, null is passed to
                        // setTransform.
                        graphics.setTransform(transformMap.get(parameters[i++]));
                        break;

                    case SHEAR:
                        graphics.shear((Double) parameters[i++], (Double) parameters[i++]);
                        break;

                    case TRANSFORM:
                        graphics.transform((AffineTransform) parameters[i++]);
                        break;

                    case TRANSLATE_WITH_INT:
                        graphics.translate(((Integer) parameters[i++]).intValue(), ((Integer) parameters[i++]).intValue());
                        break;

                    case TRANSLATE_WITH_DOUBLE:
                        graphics.translate(((Double) parameters[i++]).doubleValue(), ((Double) parameters[i++]).doubleValue());
                        break;
                    case CLEAR_RECT:
                        // The x, y, width and height in slots 0 to 3 are Integer objects and are
                        // unboxed in call order.
                        graphics.clearRect((Integer) parameters[i++], (Integer) parameters[i++], (Integer) parameters[i++],
                                (Integer) parameters[i++]);
                        break;
                    case CLIP_RECT:
                        graphics.clipRect((Integer) parameters[i++], (Integer) parameters[i++], (Integer) parameters[i++],
                                (Integer) parameters[i++]);
                        break;
                    case COPY_AREA:
                        // The source rectangle is in slots 0 to 3 and the dx and dy offsets are in
                        // slots 4 and 5.
                        graphics.copyArea((Integer) parameters[i++], (Integer) parameters[i++], (Integer) parameters[i++],
                                (Integer) parameters[i++], (Integer) parameters[i++], (Integer) parameters[i++]);
                        break;
                    case DISPOSE:
                        graphics.dispose();
                        break;
                    case DRAW_ARC:
                        graphics.drawArc((Integer) parameters[i++], (Integer) parameters[i++],
                                (Integer) parameters[i++], (Integer) parameters[i++],
                                (Integer) parameters[i++], (Integer) parameters[i++]);
                        break;
                    case DRAW_IMAGE_WITH_OBS: {
                        Image image = (Image) parameters[i++];
                        // The shrink step runs only when the root graphics is exactly
                        // sun.java2d.SunGraphics2D; with any other root graphics class the image
                        // is drawn as recorded.
                        boolean scale = isSunRootGraphics(graphics);
                        if (hiresImages && transform != null && scale) {
                            image = scaleImage(graphics, transform, image);
                        }
                        // x and y are in slots 1 and 2 and the observer is in slot 3.
                        graphics.drawImage(image, ((Integer) parameters[i++]).intValue(),
                                ((Integer) parameters[i++]).intValue(), (ImageObserver) parameters[i++]);
                        if (hiresImages && transform != null && scale) {
                            graphics.setTransform(transform);
                        }
                        break;
                    }
                    case DRAW_IMAGE_WITH_BG: {
                        Image image = (Image) parameters[i++];
                        boolean scale = isSunRootGraphics(graphics);
                        if (hiresImages && transform != null && scale) {
                            image = scaleImage(graphics, transform, image);
                        }
                        graphics.drawImage(image, ((Integer) parameters[i++]).intValue(),
                                ((Integer) parameters[i++]).intValue(), (Color) parameters[i++], (ImageObserver) parameters[i++]);
                        if (hiresImages && transform != null && scale) {
                            graphics.setTransform(transform);
                        }
                        break;
                    }
                    case DRAW_IMAGE_WITH_SIZE: {
                        Image image = (Image) parameters[i++];
                        // Width and height are read from fixed slots 3 and 4 before x and y, so
                        // the target size is known before the image is shrunk. x and y still come
                        // from slots 1 and 2 through i, and the observer from slot 5.
                        int width = (Integer) parameters[3];
                        int height = (Integer) parameters[4];
                        boolean scale = isSunRootGraphics(graphics);
                        if (hiresImages && scale) {
                            // scaleInternImage shrinks toward the destination size and does not
                            // touch the graphics transform, so nothing has to be set back
                            // afterwards.
                            image = scaleInternImage(width, height, image);
                        }
                        graphics.drawImage(image, ((Integer) parameters[i++]).intValue(), ((Integer) parameters[i++]).intValue(),
                                width, height, (ImageObserver) parameters[5]);
                        break;
                    }
                    case DRAW_IMAGE_WITH_SIZE_AND_BG: {
                        Image image = (Image) parameters[i++];
                        // The slot layout is the same as DRAW_IMAGE_WITH_SIZE, plus the background
                        // color in slot 5, which moves the observer to slot 6.
                        int width = (Integer) parameters[3];
                        int height = (Integer) parameters[4];
                        boolean scale = isSunRootGraphics(graphics);
                        if (hiresImages && scale) {
                            image = scaleInternImage(width, height, image);
                        }
                        graphics.drawImage(image, ((Integer) parameters[i++]).intValue(), ((Integer) parameters[i++]).intValue(),
                                width, height, (Color) parameters[5], (ImageObserver) parameters[6]);
                        break;
                    }
                    case DRAW_IMAGE_WITH_CORNER: {
                        Image image = (Image) parameters[i++];
                        int dx1 = (Integer) parameters[i++];
                        int dy1 = (Integer) parameters[i++];
                        int dx2 = (Integer) parameters[i++];
                        int dy2 = (Integer) parameters[i++];
                        int sx1 = (Integer) parameters[i++];
                        int sy1 = (Integer) parameters[i++];
                        int sx2 = (Integer) parameters[i++];
                        int sy2 = (Integer) parameters[i++];
                        // The destination size sets the shrink target, and the direction of the
                        // source rectangle is kept so that a mirrored source stays mirrored.
                        int width = Math.abs(dx1 - dx2);
                        int height = Math.abs(dy1 - dy2);
                        int xdir = sx1 < sx2 ? 1 : -1;
                        int ydir = sy1 < sy2 ? 1 : -1;
                        boolean scale = isSunRootGraphics(graphics);
                        if (hiresImages && scale) {
                            image = scaleInternImage(width, height, image);
                            // After shrinking, the source end corner is rebuilt from sx1 and the
                            // new image size. With sx1 0, sx2 800, an 800-pixel-wide image and 150
                            // destination pixels, the image halves to 400 and then to 200, which
                            // is not more than 300, so sx2 becomes 0 + 1 * 200 = 200.
                            sx2 = sx1 + xdir * image.getWidth(null);
                            sy2 = sy1 + ydir * image.getHeight(null);
                        }
                        graphics.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2,
                                (ImageObserver) parameters[9]);
                        break;
                    }
                    case DRAW_IMAGE_WITH_CORNER_AND_BG: {
                        Image image = (Image) parameters[i++];
                        int dx1 = (Integer) parameters[i++];
                        int dy1 = (Integer) parameters[i++];
                        int dx2 = (Integer) parameters[i++];
                        int dy2 = (Integer) parameters[i++];
                        int sx1 = (Integer) parameters[i++];
                        int sy1 = (Integer) parameters[i++];
                        int sx2 = (Integer) parameters[i++];
                        int sy2 = (Integer) parameters[i++];
                        int width = Math.abs(dx1 - dx2);
                        int height = Math.abs(dy1 - dy2);
                        int xdir = sx1 < sx2 ? 1 : -1;
                        int ydir = sy1 < sy2 ? 1 : -1;
                        boolean scale = isSunRootGraphics(graphics);
                        if (hiresImages && scale) {
                            image = scaleInternImage(width, height, image);
                            sx2 = sx1 + xdir * image.getWidth(null);
                            sy2 = sy1 + ydir * image.getHeight(null);
                        }
                        graphics.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2,
                                (Color) parameters[9], (ImageObserver) parameters[10]);
                        break;
                    }
                    case DRAW_LINE:
                        graphics.drawLine((Integer) parameters[i++], (Integer) parameters[i++],
                                (Integer) parameters[i++], (Integer) parameters[i++]);
                        break;
                    case DRAW_OVAL:
                        graphics.drawOval((Integer) parameters[i++], (Integer) parameters[i++],
                                (Integer) parameters[i++], (Integer) parameters[i++]);
                        break;
                    case DRAW_POLYGON:
                        // The x array, the y array and the point count come from slots 0 to 2; the
                        // count is passed on without being checked against the array lengths.
                        graphics.drawPolygon((int[]) parameters[i++], (int[]) parameters[i++],
                                ((Integer) parameters[i++]).intValue());
                        break;
                    case DRAW_POLYLINE:
                        graphics.drawPolyline((int[]) parameters[i++], (int[]) parameters[i++], (Integer) parameters[i++]);
                        break;
                    case DRAW_ROUND_RECT:
                        graphics.drawRoundRect((Integer) parameters[i++], (Integer) parameters[i++],
                                (Integer) parameters[i++], (Integer) parameters[i++],
                                (Integer) parameters[i++], (Integer) parameters[i++]);
                        break;
                    case FILL_ARC:
                        graphics.fillArc((Integer) parameters[i++], (Integer) parameters[i++],
                                (Integer) parameters[i++], (Integer) parameters[i++],
                                (Integer) parameters[i++], (Integer) parameters[i++]);
                        break;
                    case FILL_OVAL:
                        graphics.fillOval((Integer) parameters[i++], (Integer) parameters[i++],
                                (Integer) parameters[i++], (Integer) parameters[i++]);
                        break;
                    case FILL_POLYGON:
                        graphics.fillPolygon((int[]) parameters[i++], (int[]) parameters[i++],
                                ((Integer) parameters[i++]).intValue());
                        break;
                    case FILL_RECT:
                        graphics.fillRect((Integer) parameters[i++], (Integer) parameters[i++],
                                (Integer) parameters[i++], (Integer) parameters[i++]);
                        break;
                    case FILL_ROUND_RECT:
                        graphics.fillRoundRect((Integer) parameters[i++], (Integer) parameters[i++],
                                (Integer) parameters[i++], (Integer) parameters[i++],
                                (Integer) parameters[i++], (Integer) parameters[i++]);
                        break;
                    case GET_CLIP:
                        // Saves the current clip under the Integer id in slot 0, for a later
                        // SET_CLIP_WITH_SHAPE whose flag is true.
                        clipShapeMap.put((Integer) parameters[i++], graphics.getClip());
                        break;
                    case GET_CLIP_BOUNDS:
                        graphics.getClipBounds();
                        break;
                    case GET_COLOR:
                        graphics.getColor();
                        break;
                    case GET_FONT:
                        graphics.getFont();
                        break;
                    case GET_FONT_METRICS:
                        graphics.getFontMetrics((Font) parameters[i++]);
                        break;
                    case SET_CLIP:
                        graphics.setClip(((Integer) parameters[i++]).intValue(),
                                ((Integer) parameters[i++]).intValue(),
                                ((Integer) parameters[i++]).intValue(),
                                ((Integer) parameters[i++]).intValue());
                        break;
                    case SET_CLIP_WITH_SHAPE:
                        // true: the second parameter is the id of a stored clip shape
                        if ((Boolean) parameters[i++]) {
                            graphics.setClip(clipShapeMap.get(parameters[i++]));
                        } else {
                            // With the flag false the shape sits directly in slot 1; i already
                            // points there, so it is read without advancing.
                            graphics.setClip((Shape) parameters[i]);
                        }
                        break;

                    case SET_COLOR:
                        graphics.setColor((Color) parameters[i++]);
                        break;
                    case SET_FONT:
                        graphics.setFont((Font) parameters[i++]);
                        break;
                    case SET_PAINT_MODE:
                        graphics.setPaintMode();
                        break;
                    case SET_XOR_MODE:
                        graphics.setXORMode((Color) parameters[i++]);
                        break;
                    case ADDLAYER:
                        // The BlendComposite is taken from fixed slot 2, while the two Booleans
                        // are read through i from slots 0 and 1. addLayer gets a new
                        // BlendComposite with the same mode, alpha and mask.
                        BlendComposite composite2 = (BlendComposite) parameters[2];
                        BlendComposite blm = new BlendComposite(composite2.getMode(), composite2.getAlpha(), composite2.getMask());
                        graphics.addLayer((Boolean) parameters[i++], (Boolean) parameters[i++], blm);
                        break;
                    case INITIALIZE:
                        // The bounds in slot 0 and the transform in slot 1 are given to the
                        // graphics as its starting information.
                        graphics.setInitialInformation((Rectangle2D) parameters[i++], (AffineTransform) parameters[i++]);
                        break;
                    case DRAWLAYER:
                        graphics.paintLastLayer();
                        break;
                    default:
                        // Tags with no case here end up in this branch, for example CREATE,
                        // GRAPHICS_SWITCH and END_FLAG.
                        throw new IllegalStateException("Kein Methodenname gefunden:" + methodName.toString());
                }

            } catch (ArrayIndexOutOfBoundsException e) {
                // A too short array, such as DRAW_LINE with only three values, is reported as the
                // same exception type as a wrong argument type.
                throw new IllegalStateException("Nicht genügend Parameter übergeben", e);
            } catch (ClassCastException e) {
                throw new IllegalStateException("Falsche Parameter-Typen übergeben für " + methodName, e);
            }

        }
    }

    /**
     * Fills the box behind the string with the paint from the font's BACKGROUND attribute, and
     * does nothing when there is no font or no such attribute. The box runs from floor(x) to
     * ceil(x + string width); x 10.4 and a string width of 50.3 give xStart 10 and width
     * ceil(60.7) - 10 = 51. An attribute value that is not a Paint throws ClassCastException.
     */
    private void drawStringBackground(LayerGraphics2D g2d, String drawnString, float x, float y) {
        Font font = g2d.getFont();
        if (font == null) {
            return;
        }
        Paint paint = (Paint) font.getAttributes().get(TextAttribute.BACKGROUND);
        if (paint == null) {
            return;
        }
        FontMetrics fontMetrics = g2d.getFontMetrics();
        int xStart = Double.valueOf(Math.floor(x)).intValue();
        int yStart = Double.valueOf(Math.floor(y)).intValue();
        int width = Double.valueOf(Math.ceil(x + fontMetrics.getStringBounds(drawnString, g2d).getWidth())).intValue() - xStart;
        int height = fontMetrics.getHeight();
        Paint oldPaint = g2d.getPaint();
        g2d.setPaint(paint);
        // The top of the box is the baseline minus the ascent and its height is getHeight, that is
        // ascent plus descent plus leading, so the box covers the whole line.
        g2d.fillRect(xStart, yStart - fontMetrics.getAscent(), width, height);
        // The paint in use before the fill is set back so the following text and later commands
        // keep it.
        g2d.setPaint(oldPaint);
    }

    /**
     * Draws the Int-String
     *
     * @param g2d
     *            graphics to draw on
     * @param drawnString
     * @param x
     * @param y
     */
    private void drawIntString(LayerGraphics2D g2d, String drawnString, int x, int y) {
        // drawSuperscript draws the string itself when the font asks for a superscript or
        // subscript, so the plain drawString runs only when it returns false.
        if (!drawSuperscript(g2d, drawnString, x, y)) {
            g2d.drawString(drawnString, x, y);
        }
    }

    /**
     * Draws the float-String
     *
     * @param g2d
     *            to draw on
     * @param drawnString
     * @param x
     * @param y
     */
    private void drawFloatString(LayerGraphics2D g2d, String drawnString, float x, float y) {
        // The float path works the same way as the int path, only with fractional coordinates
        // passed to drawString.
        if (!drawSuperscript(g2d, drawnString, x, y)) {
            g2d.drawString(drawnString, x, y);
        }
    }

    /**
     * Draws the string with a font at 0.666 of the size and a shifted baseline when the font's
     * SUPERSCRIPT attribute is set, and returns true if it drew. A positive value raises the
     * baseline by 0.4 of the smaller font's height, a negative one lowers it by 0.141 of it, and
     * zero or no attribute leaves the drawing to the caller. A 12-point font gives size 7.992, and
     * with a metrics height of 10 a superscript is drawn 4 units above y.
     */
    private boolean drawSuperscript(LayerGraphics2D g2d, String drawnString, float x, float y) {
        Font origFont = g2d.getFont();
        if (origFont != null) {
            Integer superScript = ((Integer) origFont.getAttributes().get(TextAttribute.SUPERSCRIPT));
            if (superScript != null && superScript.intValue() != 0) {
                float size = origFont.getSize() * 0.666f;
                Map<TextAttribute, Object> map = new HashMap<TextAttribute, Object>(origFont.getAttributes());
                map.put(TextAttribute.SIZE, size);
                // SUPERSCRIPT is reset to 0 in the derived font so the shift comes only from newY.
                map.put(TextAttribute.SUPERSCRIPT, 0);
                Font newFont = origFont.deriveFont(map);
                FontMetrics fontMetrics = g2d.getFontMetrics(newFont);
                float newY;
                if (superScript.intValue() > 0) {
                    newY = y - (fontMetrics.getHeight() * 0.4f);
                } else {
                    newY = y + (fontMetrics.getHeight() * 0.141f);
                }
                g2d.setFont(newFont);
                g2d.drawString(drawnString, x, newY);
                // The previous font is set back so the strikethrough pass and later commands use
                // the full-size font.
                g2d.setFont(origFont);
                return true;
            }
        }
        return false;
    }

    /**
     * Draws a line through the string when the font's STRIKETHROUGH attribute is STRIKETHROUGH_ON,
     * compared by identity. The line starts at floor(x), is as long as the string width rounded
     * up, and uses a stroke width that grows with the font size.
     */
    private void drawStrikethrough(LayerGraphics2D g2d, String drawnString, float x, float y) {
        Font origFont = g2d.getFont();
        if (origFont != null && origFont.getAttributes().get(TextAttribute.STRIKETHROUGH) == TextAttribute.STRIKETHROUGH_ON) {
            FontMetrics fontMetrics = g2d.getFontMetrics();
            int width = Double.valueOf(Math.ceil(fontMetrics.getStringBounds(drawnString, g2d).getWidth())).intValue();
            int xStart = Double.valueOf(Math.floor(x)).intValue();
            int xEnd = xStart + width;
            // For a 12-point font the int product 240 is divided by 20.078432 and then by 15,
            // giving about 0.797.
            float strokeWidth = origFont.getSize() * 20 / 20.078432f / 15;
            // The line sits half the ascent above the baseline and half the descent lower, both
            // halves using integer division. Baseline 100.6, ascent 12 and descent 3 give 100 - 6
            // + 1 = 95.
            int yStart = Double.valueOf(Math.floor(y)).intValue() - fontMetrics.getAscent() / 2 + fontMetrics.getDescent() / 2;
            // The line moves down by the rounded stroke width; 0.797 rounds to 1, which takes the
            // example from 95 to 96.
            yStart += Math.round(strokeWidth);
            Stroke old = g2d.getStroke();
            g2d.setStroke(new BasicStroke(strokeWidth));
            g2d.drawLine(xStart, yStart, xEnd, yStart);
            // The previous stroke is set back so later outlines are not drawn with the
            // strikethrough width.
            g2d.setStroke(old);
        }
    }

    /**
     * Skalliert das image
     *
     * @param g2
     *            the graphics whose scale is raised in the same steps
     * @param currentTransform
     *            the currently active {@link AffineTransform}
     * @param image
     *            to scale
     * @return the scaled image
     */
    protected Image scaleImage(Graphics2D g2, AffineTransform currentTransform, Image image) {
        // Nothing happens unless the signed scale in x or y is below 0.5; the loop below then
        // compares absolute values.
        if (!(currentTransform.getScaleX() < 0.5 || currentTransform.getScaleY() < 0.5)) {
            return image;
        }
        // A copy is scaled inside the loop, so the transform object passed in, which run later
        // sets back, is left unchanged.
        AffineTransform transform = new AffineTransform(currentTransform);

        // Each pass halves the image with integer division and doubles both the graphics scale and
        // the copy. It stops when both absolute scales reach 0.5 or when the image is one pixel
        // wide or high. With scale 0.2, a 1000 x 800 image becomes 500 x 400 at 0.4 and then 250 x
        // 200 at 0.8, and the graphics scale has been multiplied by 4.
        while ((Math.abs(transform.getScaleX()) < 0.5 || Math.abs(transform.getScaleY()) < 0.5) && image.getWidth(null) > 1
                && image.getHeight(null) > 1) {

            try {
                // redrawType picks a type the three-argument constructor accepts, and bilinear
                // interpolation smooths each halving step.
                BufferedImage newImage = new BufferedImage(image.getWidth(null) / 2, image.getHeight(null) / 2, redrawType(image));
                Graphics2D imageGraphics = (Graphics2D) newImage.getGraphics();

                imageGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                imageGraphics.drawImage(image, 0, 0, newImage.getWidth(), newImage.getHeight(), null);
                image = newImage;
            } catch (OutOfMemoryError e) {

                // If the new buffer cannot be allocated, the AWT scaled instance at half size is
                // used instead. When that result is not a BufferedImage, redrawType makes the next
                // pass redraw it as TYPE_INT_ARGB.
                image = image.getScaledInstance(image.getWidth(null) / 2, image.getHeight(null) / 2, Image.SCALE_SMOOTH);
            }

            transform.scale(2, 2);
            // The graphics is scaled by the same factor of two that the image just lost, and run
            // sets the saved transform back after drawing.
            g2.scale(2, 2);
        }

        return image;
    }

    /**
     * The type in which a halving step redraws the image. Images that are not BufferedImage, and
     * those of TYPE_CUSTOM, which the three-argument constructor does not take, are redrawn as
     * TYPE_INT_ARGB. Types from TYPE_BYTE_BINARY upward (binary and indexed) are redrawn as
     * TYPE_INT_RGB, since the three-argument constructor gives those types a fixed default palette.
     *
     * @param image the image to redraw
     * @return the type of the redrawn image
     */
    private static int redrawType(Image image) {
        // A TYPE_BYTE_INDEXED image, for example, is redrawn as TYPE_INT_RGB, while a
        // TYPE_4BYTE_ABGR image keeps its type because its constant is below TYPE_BYTE_BINARY.
        int type = (image instanceof BufferedImage ? ((BufferedImage) image).getType() : BufferedImage.TYPE_INT_ARGB);
        if (type == BufferedImage.TYPE_CUSTOM) {
            type = BufferedImage.TYPE_INT_ARGB;
        } else if (type >= BufferedImage.TYPE_BYTE_BINARY) {
            type = BufferedImage.TYPE_INT_RGB;
        }
        return type;
    }

    /**
     * Passt das bild an
     *
     * @param width
     * @param height
     * @param image
     * @return
     */
    protected Image scaleInternImage(int width, int height, Image image) {

        // The image is halved until neither side is more than twice the target, and the two sides
        // are checked together. A 1000 x 600 image with target 200 x 200 becomes 500 x 300 and
        // then 250 x 150, which is within 400 x 400, so the loop stops with a height below the
        // target.
        while (image.getWidth(null) > width * 2 || image.getHeight(null) > height * 2) {
            try {
                // Each step works like the halving step in scaleImage but leaves the graphics
                // transform untouched, since the destination size already sets the drawn size.
                BufferedImage newImage = new BufferedImage(image.getWidth(null) / 2, image.getHeight(null) / 2, redrawType(image));
                Graphics2D imageGraphics = (Graphics2D) newImage.getGraphics();

                imageGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                imageGraphics.drawImage(image, 0, 0, newImage.getWidth(), newImage.getHeight(), null);

                image = newImage;
            } catch (OutOfMemoryError e) {

                // If memory runs out, the AWT scaled instance at half size is used, and the loop
                // keeps checking the same size condition on it.
                image = image.getScaledInstance(image.getWidth(null) / 2, image.getHeight(null) / 2, Image.SCALE_SMOOTH);
            }

        }

        return image;
    }

    /**
     * Writes the Command to {@link DataOutput} to save it
     *
     * @param out
     *            saving command
     * @throws IOException
     */
    public void writeTo(DataOutput out) throws IOException {
        // A null output writes nothing at all, not even the tag.
        if (out == null) {
            return;
        }
        // A SET_TRANSFORM record whose id returns false from ee() is dropped entirely, tag
        // included.
        if (methodName == MethodNames.SET_TRANSFORM && !((GraphicsObjectID) params[0]).ee()) {
            return;
        }
        // Each record starts with the tag ordinal. The payload after it has no length prefix, so a
        // reader has to know each tag's layout to find where the next record begins.
        out.writeInt(methodName.ordinal());
        int index = 0;
        switch (methodName) {
            case SET_COLOR:
            case SET_BACKGROUND:
            case SET_XOR_MODE:
                // A color is written as the single packed ARGB int from getRGB.
                this.writeColor(out, (Color) params[index]);
                break;
            case SET_COMPOSITE:

                this.writeComposite(out, (Composite) params[index]);
                break;
            case ADD_RENDERING_HINTS:
            case SET_RENDERING_HINTS:
                writeRenderingHints(out, (Map<?, ?>) params[index]);
                break;
            case SET_RENDERING_HINT:
                // The single hint is written in the same layout as a hint map with one entry.
                writeRenderingHint(out);
                break;
            case CLIP:
            case DRAW:
            case FILL:
                writeShape(out, (Shape) params[index]);
                break;
            case SET_STROKE:
                // Only BasicStroke can be written; any other Stroke throws ClassCastException
                // here.
                writeStroke(out, (BasicStroke) params[index]);
                break;
            case TRANSFORM:
                this.writeTransform(out, (AffineTransform) params[index]);
                break;
            case SHEAR:
            case SCALE:
            case TRANSLATE_WITH_DOUBLE:
                // Two doubles from slots 0 and 1, in call order.
                out.writeDouble((Double) params[index]);
                out.writeDouble((Double) params[++index]);
                break;
            case SETPAINT:
                Color col = (Color) params[index];
                // SETPAINT is written as a plain ARGB int, so its paint has to be a Color;
                // gradient, texture and custom paints have their own tags.
                out.writeInt(col.getRGB());
                break;
            case SET_TRANSFORM:
                // Only the int value of the id is written.
                out.writeInt(((GraphicsObjectID) params[0]).intValue());
                break;
            case DRAW_STRING_WITH_INT:
                // The string is followed by the int x and y from slots 1 and 2. writeUTF throws
                // UTFDataFormatException for a string whose modified UTF-8 form is longer than
                // 65535 bytes.
                out.writeUTF((String) params[index]);
                writeIntParams(2, 1, params, out);
                break;
            case DRAW_STRING_WITH_FLOAT:
                out.writeUTF((String) params[index]);
                // x and y are written as floats from slots 1 and 2.
                out.writeFloat((Float) params[++index]);
                out.writeFloat((Float) params[++index]);
                break;
            case TRANSLATE_WITH_INT:
                writeIntParams(2, 0, params, out);
                break;
            case ROTATE:
                out.writeDouble((Double) params[index]);
                break;
            case SET_CLIP_WITH_SHAPE:
                // The flag is written first so a reader knows whether an int id or a shape
                // follows.
                boolean intParam = (Boolean) params[index];
                out.writeBoolean(intParam);

                if (intParam == true) {
                    out.writeInt((Integer) params[++index]);
                } else {
                    writeShape(out, (Shape) params[++index]);
                }
                break;
            case DRAW_IMAGE_WITH_SIZE_AND_BG:
            case DRAW_IMAGE_WITH_CORNER_AND_BG:
            case DRAW_IMAGE_WITH_SIZE:
            case DRAW_IMAGE_WITH_CORNER:
            case DRAW_IMAGE_WITH_BG:
            case DRAW_IMAGE_WITH_OBS:
            case DRAW_IMAGE_WITH_BUFF_IMG:
            case DRAW_RENDERED_IMAGE:
            case DRAW_RENDERABLE_IMAGE:
            case DRAW_IMAGE_WITH_XFORM:

                // image
                writeImage(out, (Image) params[index]);

                if (methodName == MethodNames.DRAW_IMAGE_WITH_BUFF_IMG) {
                    // After the image, DRAW_IMAGE_WITH_BUFF_IMG writes x and y from slots 2 and 3;
                    // the BufferedImageOp in slot 1 is not written.
                    writeIntParams(2, 2, params, out);
                } else if (methodName == MethodNames.DRAW_RENDERED_IMAGE || methodName == MethodNames.DRAW_RENDERABLE_IMAGE
                        || methodName == MethodNames.DRAW_IMAGE_WITH_XFORM) {
                    // These three tags keep their transform in slot 1.
                    writeTransform(out, (AffineTransform) params[1]);
                } else if (methodName == MethodNames.DRAW_IMAGE_WITH_OBS || methodName == MethodNames.DRAW_IMAGE_WITH_BG) {

                    // x and y from slots 1 and 2; the observer of an image call is never written
                    // for any image tag.
                    writeIntParams(2, 1, params, out);
                }
                if (methodName == MethodNames.DRAW_IMAGE_WITH_SIZE || methodName == MethodNames.DRAW_IMAGE_WITH_SIZE_AND_BG) {
                    // draw with size
                    writeIntParams(4, 1, params, out);
                    if (methodName == MethodNames.DRAW_IMAGE_WITH_SIZE_AND_BG) {
                        writeColor(out, (Color) params[5]);
                    }
                } else if (methodName == MethodNames.DRAW_IMAGE_WITH_CORNER || methodName == MethodNames.DRAW_IMAGE_WITH_CORNER_AND_BG) {
                    // Eight ints are written: the destination corners from slots 1 to 4 and the
                    // source corners from slots 5 to 8, then the color in slot 9 for the BG
                    // variant.
                    writeIntParams(8, 1, params, out);
                    if (methodName == MethodNames.DRAW_IMAGE_WITH_CORNER_AND_BG) {
                        writeColor(out, (Color) params[9]);
                    }
                } else if (methodName == MethodNames.DRAW_IMAGE_WITH_BG) {
                    // The BG variant of the x/y draw keeps its color in slot 3.
                    writeColor(out, (Color) params[3]);
                }
                break;
            case DRAW_POLYGON:
            case DRAW_POLYLINE:
            case FILL_POLYGON:
                // The x array and then the y array are each written as a length followed by the
                // values, then the point count from slot 2. A triangle writes 3, x0, x1, x2, 3,
                // y0, y1, y2, 3.
                for (int i = 0; i < 2; i++) {
                    int[] points = (int[]) params[i];
                    out.writeInt(points.length);
                    for (int point : points) {
                        out.writeInt(point);
                    }
                }
                out.writeInt((Integer) params[2]);
                break;
            case SET_FONT:
                // Only the name, style and integer size are written, so font attributes that run's
                // string helpers read, such as SUPERSCRIPT, STRIKETHROUGH or BACKGROUND, are not
                // part of the record.
                writeFont(out, (Font) params[0]);
                break;
            case GET_CLIP:
                // The Integer clip id from slot 0.
                out.writeInt((Integer) params[index]);
                break;
            case COPY_AREA:
            case DRAW_ARC:
            case DRAW_ROUND_RECT:
            case FILL_ARC:
            case FILL_ROUND_RECT:
                // Six ints from slots 0 to 5, in call order.
                writeIntParams(6, 0, params, out);
                break;
            case CLEAR_RECT:
            case CLIP_RECT:
            case DRAW_LINE:
            case DRAW_OVAL:
            case FILL_OVAL:
            case FILL_RECT:
            case SET_CLIP:
                // Four ints from slots 0 to 3, in call order.
                writeIntParams(4, 0, params, out);
                break;
            case CREATE:
            case DISPOSE:
            case GET_TRANSFORM:
            case SET_PAINT_MODE:
            case DRAWLAYER:
                // These tags carry nothing after the ordinal, and for GET_TRANSFORM that means the
                // id argument is not written.
                break;
            case HIT:
                Rectangle rect = (Rectangle) params[index];
                // The rectangle is written as four ints, followed by the shape and the onStroke
                // flag.
                out.writeInt(rect.x);
                out.writeInt(rect.y);
                out.writeInt(rect.width);
                out.writeInt(rect.height);
                writeShape(out, (Shape) params[++index]);
                boolean param1 = (Boolean) params[++index];
                out.writeBoolean(param1);
                break;
            case ROTATE_WITH_COORDS:
                out.writeDouble((Double) params[index]);
                out.writeDouble((Double) params[++index]);
                out.writeDouble((Double) params[++index]);
                break;

            case SET_GRADIENT_PAINT: {
                GradientPaint gradientPaint = (GradientPaint) params[index];
                // Layout: first point as two floats, first color as ARGB int, second point, second
                // color, then the cyclic flag.
                Point2D point = gradientPaint.getPoint1();
                out.writeFloat((float) point.getX());
                out.writeFloat((float) point.getY());
                Color color = gradientPaint.getColor1();
                out.writeInt(color.getRGB());
                point = gradientPaint.getPoint2();
                out.writeFloat((float) point.getX());
                out.writeFloat((float) point.getY());
                color = gradientPaint.getColor2();
                out.writeInt(color.getRGB());
                out.writeBoolean(gradientPaint.isCyclic());
                break;
            }

            case SET_RADIAL_GRADIENT_PAINT: {
                // Layout: center, radius, focus point, fraction array, color array and the cycle
                // method ordinal; the color space and the gradient transform are not written for
                // radial gradients.
                RadialGradientPaint paint = (RadialGradientPaint) params[index];
                Point2D point = paint.getCenterPoint();
                out.writeFloat((float) point.getX());
                out.writeFloat((float) point.getY());
                out.writeFloat(paint.getRadius());
                point = paint.getFocusPoint();
                out.writeFloat((float) point.getX());
                out.writeFloat((float) point.getY());
                writeFloatArray(out, paint.getFractions());
                writeColorArray(out, paint.getColors());
                out.writeInt(paint.getCycleMethod().ordinal());
                break;
            }

            case SET_LINEAR_GRADIENT_PAINT: {
                // Layout: start and end points, fraction array, color array, cycle method ordinal,
                // color space ordinal, then the gradient transform as six doubles.
                LinearGradientPaint paint = (LinearGradientPaint) params[index];
                Point2D point = paint.getStartPoint();
                out.writeFloat((float) point.getX());
                out.writeFloat((float) point.getY());
                point = paint.getEndPoint();
                out.writeFloat((float) point.getX());
                out.writeFloat((float) point.getY());
                writeFloatArray(out, paint.getFractions());
                writeColorArray(out, paint.getColors());
                out.writeInt(paint.getCycleMethod().ordinal());
                out.writeInt(paint.getColorSpace().ordinal());
                writeTransform(out, paint.getTransform());
                break;
            }

            case SET_PAINT_CUSTOM: {
                // Any other paint goes through Java serialization with a length prefix; a paint
                // that is not Serializable makes writeSerialized throw IllegalArgumentException.
                writeSerialized(out, params[index]);
                break;
            }

            case SET_TEXTURE_PAINT: {
                TexturePaint texturePaint = (TexturePaint) params[index];
                // The texture image is written as PNG, followed by the anchor rectangle as four
                // floats.
                writeImage(out, texturePaint.getImage());
                Rectangle2D anchorRect = texturePaint.getAnchorRect();
                out.writeFloat((float) anchorRect.getX());
                out.writeFloat((float) anchorRect.getY());
                out.writeFloat((float) anchorRect.getWidth());
                out.writeFloat((float) anchorRect.getHeight());
                break;
            }

            case ADDLAYER:
                // The two flags from slots 0 and 1 come before the composite in slot 2.
                out.writeBoolean((Boolean) params[0]);
                out.writeBoolean((Boolean) params[1]);
                this.writeComposite(out, (Composite) params[2]);
                break;
            case INITIALIZE:
                // The bounds are written as x, y, width and height doubles, followed by the
                // transform's six doubles.
                Rectangle2D bounds = (Rectangle2D) params[index++];
                AffineTransform transform = (AffineTransform) params[index++];
                out.writeDouble(bounds.getX());
                out.writeDouble(bounds.getY());
                out.writeDouble(bounds.getWidth());
                out.writeDouble(bounds.getHeight());
                writeTransform(out, transform);
                break;
            default:
                // Tags with no case, for example the getters other than GET_TRANSFORM and
                // GET_CLIP, or GRAPHICS_SWITCH and END_FLAG, throw here after their ordinal int
                // has already been written.
                throw new IllegalStateException("Kein Methodenname gefunden:" + methodName.toString());

        }
    }

    /**
     * Write any {@link java.io.Serializable} to the {@link DataOutput}
     *
     * @param out
     *            to spay the {@link java.io.Serializable}
     * @param serializable
     *            to write in out
     */
    private void writeSerialized(DataOutput out, Object serializable) {
        try {
            // The object is serialized into memory first so that its byte length can be written
            // before the bytes.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(serializable);
            oos.close();
            // The length is read after close so that all data flushed by the stream is counted.
            out.writeInt(bos.size());
            out.write(bos.toByteArray());
        } catch (IOException ex) {
            // Any IOException, including one from the DataOutput itself, is reported as
            // IllegalArgumentException.
            throw new IllegalArgumentException("Kann nicht serialisieren:" + serializable.getClass().getName(), ex);
        }
    }

    /**
     * Writes the {@link Composite}
     *
     * @param out
     * @param composite
     * @throws IOException
     */
    protected void writeComposite(DataOutput out, Composite composite) throws IOException {
        // Each composite starts with a type byte: 0 for AlphaComposite, followed by the rule as
        // int and the alpha as float, and 1 for BlendComposite. For any other composite nothing is
        // written, so the record ends right after its ordinal.
        if (composite instanceof AlphaComposite) {
            AlphaComposite acomp = (AlphaComposite) params[0];
            out.writeByte(0);
            int rule = acomp.getRule();
            out.writeInt(rule);
            float alpha = acomp.getAlpha();
            out.writeFloat(alpha);
        } else if (composite instanceof BlendComposite) {
            BlendComposite bcomp = (BlendComposite) composite;
            out.writeByte(1);
            // An int 0 sits where the AlphaComposite layout has its rule, so both layouts begin
            // with a type byte, an int and a float.
            out.writeInt(0);
            out.writeFloat(bcomp.getAlpha());
            // The mode id is written as one byte, then a flag tells whether a PNG mask image
            // follows.
            out.writeByte(bcomp.getMode().getId());
            boolean writeMask = bcomp.getMask() != null;
            out.writeBoolean(writeMask);
            if (writeMask) {
                writeImage(out, bcomp.getMask());
            }
        }
    }

    /**
     * Writes a {@link BasicStroke} to {@link DataOutput}
     *
     * @param out
     * @param stroke
     * @throws IOException
     */
    private void writeStroke(DataOutput out, BasicStroke stroke) throws IOException {
        // Fields in order: line width, end cap, line join, miter limit, dash count, dash values
        // and dash phase.
        out.writeFloat(stroke.getLineWidth());
        out.writeInt(stroke.getEndCap());
        out.writeInt(stroke.getLineJoin());
        out.writeFloat(stroke.getMiterLimit());
        float[] dashArray = stroke.getDashArray();
        // -1 marks a stroke without dashes
        int dashCount = dashArray == null ? -1 : dashArray.length;
        out.writeInt(dashCount);
        // With a count of -1 the loop body never runs, so no dash values follow.
        for (int i = 0; i < dashCount; i++) {
            out.writeFloat(dashArray[i]);
        }
        out.writeFloat(stroke.getDashPhase());
    }

    private void writeFloatArray(DataOutput out, float[] array) throws IOException {
        // The length comes first and then each float, so an empty array writes only 0.
        out.writeInt(array.length);
        for (int i = 0; i < array.length; i++) {
            out.writeFloat(array[i]);
        }
    }

    private void writeColorArray(DataOutput out, Color[] array) throws IOException {
        // The length comes first and then each color as a packed ARGB int.
        out.writeInt(array.length);
        for (int i = 0; i < array.length; i++) {
            out.writeInt(array[i].getRGB());
        }
    }

    private void writeRenderingHint(DataOutput out) throws IOException {
        // The key is in slot 0 and the value in slot 1.
        Map<?, ?> rh = Collections.singletonMap((RenderingHints.Key) params[0], params[1]);
        writeRenderingHints(out, rh);
    }

    private void writeRenderingHints(DataOutput out, Map<?, ?> hints) throws IOException {
        // Writes the entry count, then a key code and a value code for each entry. Keys 0 to 9 are
        // the standard RenderingHints keys in the order tested below and 10 is the LowerImage key;
        // value codes follow the order of the constants in each branch, with -1 for a value the
        // branch does not know. Unknown keys and non-Key objects write -1 twice, so every entry is
        // exactly two ints and the count stays correct.
        Set<?> keys = hints.keySet();
        out.writeInt(keys.size());
        for (Object keyObj : keys) {
            // Entries are written in the order the map iterates them.
            Object value = hints.get(keyObj);
            if (keyObj instanceof RenderingHints.Key) {
                if (RenderingHints.KEY_ANTIALIASING.equals(keyObj)) {
                    out.writeInt(0);
                    if (RenderingHints.VALUE_ANTIALIAS_ON.equals(value)) {
                        out.writeInt(0);
                    } else if (RenderingHints.VALUE_ANTIALIAS_OFF.equals(value)) {
                        out.writeInt(1);
                    } else if (RenderingHints.VALUE_ANTIALIAS_DEFAULT.equals(value)) {
                        out.writeInt(2);
                    } else {
                        out.writeInt(-1);
                    }
                } else if (RenderingHints.KEY_RENDERING.equals(keyObj)) {
                    out.writeInt(1);
                    if (RenderingHints.VALUE_RENDER_SPEED.equals(value)) {
                        out.writeInt(0);
                    } else if (RenderingHints.VALUE_RENDER_QUALITY.equals(value)) {
                        out.writeInt(1);
                    } else if (RenderingHints.VALUE_RENDER_DEFAULT.equals(value)) {
                        out.writeInt(2);
                    } else {
                        out.writeInt(-1);
                    }
                } else if (RenderingHints.KEY_DITHERING.equals(keyObj)) {
                    out.writeInt(2);
                    if (RenderingHints.VALUE_DITHER_DISABLE.equals(value)) {
                        out.writeInt(0);
                    } else if (RenderingHints.VALUE_DITHER_ENABLE.equals(value)) {
                        out.writeInt(1);
                    } else if (RenderingHints.VALUE_DITHER_DEFAULT.equals(value)) {
                        out.writeInt(2);
                    } else {
                        out.writeInt(-1);
                    }
                } else if (RenderingHints.KEY_TEXT_ANTIALIASING.equals(keyObj)) {
                    out.writeInt(3);
                    if (RenderingHints.VALUE_TEXT_ANTIALIAS_ON.equals(value)) {
                        out.writeInt(0);
                    } else if (RenderingHints.VALUE_TEXT_ANTIALIAS_OFF.equals(value)) {
                        out.writeInt(1);
                    } else if (RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT.equals(value)) {
                        out.writeInt(2);
                    } else if (RenderingHints.VALUE_TEXT_ANTIALIAS_GASP.equals(value)) {
                        out.writeInt(3);
                    } else if (RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB.equals(value)) {
                        out.writeInt(4);
                    } else if (RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR.equals(value)) {
                        out.writeInt(5);
                    } else if (RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VRGB.equals(value)) {
                        out.writeInt(6);
                    } else if (RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VBGR.equals(value)) {
                        out.writeInt(7);
                    } else {
                        out.writeInt(-1);
                    }
                } else if (RenderingHints.KEY_TEXT_LCD_CONTRAST.equals(keyObj)) {
                    out.writeInt(4);
                    // The contrast is written as the number itself rather than as a code, and a
                    // non-Integer value becomes -1.
                    if (value instanceof Integer) {
                        out.writeInt((Integer) value);
                    } else {
                        out.writeInt(-1);
                    }
                } else if (RenderingHints.KEY_FRACTIONALMETRICS.equals(keyObj)) {
                    out.writeInt(5);
                    if (RenderingHints.VALUE_FRACTIONALMETRICS_OFF.equals(value)) {
                        out.writeInt(0);
                    } else if (RenderingHints.VALUE_FRACTIONALMETRICS_ON.equals(value)) {
                        out.writeInt(1);
                    } else if (RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT.equals(value)) {
                        out.writeInt(2);
                    } else {
                        out.writeInt(-1);
                    }
                } else if (RenderingHints.KEY_INTERPOLATION.equals(keyObj)) {
                    out.writeInt(6);
                    if (RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR.equals(value)) {
                        out.writeInt(0);
                    } else if (RenderingHints.VALUE_INTERPOLATION_BILINEAR.equals(value)) {
                        out.writeInt(1);
                    } else if (RenderingHints.VALUE_INTERPOLATION_BICUBIC.equals(value)) {
                        out.writeInt(2);
                    } else {
                        out.writeInt(-1);
                    }
                } else if (RenderingHints.KEY_ALPHA_INTERPOLATION.equals(keyObj)) {
                    out.writeInt(7);
                    if (RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED.equals(value)) {
                        out.writeInt(0);
                    } else if (RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY.equals(value)) {
                        out.writeInt(1);
                    } else if (RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT.equals(value)) {
                        out.writeInt(2);
                    } else {
                        out.writeInt(-1);
                    }
                } else if (RenderingHints.KEY_COLOR_RENDERING.equals(keyObj)) {
                    out.writeInt(8);
                    if (RenderingHints.VALUE_COLOR_RENDER_SPEED.equals(value)) {
                        out.writeInt(0);
                    } else if (RenderingHints.VALUE_COLOR_RENDER_QUALITY.equals(value)) {
                        out.writeInt(1);
                    } else if (RenderingHints.VALUE_COLOR_RENDER_DEFAULT.equals(value)) {
                        out.writeInt(2);
                    } else {
                        out.writeInt(-1);
                    }
                } else if (RenderingHints.KEY_STROKE_CONTROL.equals(keyObj)) {
                    out.writeInt(9);
                    if (RenderingHints.VALUE_STROKE_DEFAULT.equals(value)) {
                        out.writeInt(0);
                    } else if (RenderingHints.VALUE_STROKE_NORMALIZE.equals(value)) {
                        out.writeInt(1);
                    } else if (RenderingHints.VALUE_STROKE_PURE.equals(value)) {
                        out.writeInt(2);
                    } else {
                        out.writeInt(-1);
                    }
                } else if (RenderingHintLowerImage.KEY.equals(keyObj)) {
                    out.writeInt(10);
                    // The hint value is cast to Integer, so a value of another type throws
                    // ClassCastException.
                    out.writeInt(((Integer) value).intValue());
                } else {
                    out.writeInt(-1);
                    out.writeInt(-1);
                }
            } else {
                out.writeInt(-1);
                out.writeInt(-1);
            }
        }
    }

    /**
     * Writes an int-Param to {@link DataOutput}
     *
     * @param numParams
     *            number of params to write
     * @param index
     *            of the first Param
     * @param param
     *            all params
     * @param out
     *            writing in
     * @throws IOException
     */
    private static void writeIntParams(int numParams, int index, Object[] param, DataOutput out) throws IOException {
        // Writes numParams consecutive Integer slots starting at index; writeIntParams(4, 1, ...)
        // writes slots 1, 2, 3 and 4.
        for (int i = 0; i < numParams; i++) {
            out.writeInt(((Integer) param[i + index]).intValue());
        }
    }

    /**
     * Writes the {@link Color} to {@link DataOutput}
     *
     * @param out
     * @param color
     * @throws IOException
     */
    private final void writeColor(DataOutput out, Color color) throws IOException {
        // getRGB packs alpha, red, green and blue into one int, so the transparency of the color
        // is kept.
        int rgba = color.getRGB();
        out.writeInt(rgba);

    }

    /**
     * Writes a {@link AffineTransform} to {@link DataOutput}
     *
     * @param out
     * @param transform
     * @throws IOException
     */
    private void writeTransform(DataOutput out, AffineTransform transform) throws IOException {
        // The six values follow the flat matrix order of AffineTransform.getMatrix, m00, m10, m01,
        // m11, m02, m12, which the AffineTransform(double[]) constructor takes back.
        out.writeDouble(transform.getScaleX());
        out.writeDouble(transform.getShearY());
        out.writeDouble(transform.getShearX());
        out.writeDouble(transform.getScaleY());
        out.writeDouble(transform.getTranslateX());
        out.writeDouble(transform.getTranslateY());
    }

    /**
     * Writes a {@link Font}
     *
     * @param out
     * @param font
     * @throws IOException
     */
    protected void writeFont(DataOutput out, Font font) throws IOException {
        // The name is written with writeUTF, followed by the style bits and the integer size from
        // getSize, so a fractional size such as the 7.992 used for superscripts is not kept
        // exactly.
        out.writeUTF(font.getName());
        out.writeInt(font.getStyle());
        out.writeInt(font.getSize());
    }

    /**
     * Write a shape as List of path segements to <code>DataOutput</code>
     *
     * @param out
     *            to write in
     * @param shape
     *            to write
     * @throws IOException
     */
    private final void writeShape(DataOutput out, Shape shape) throws IOException {
        // Winding rules are 0 or 1, so a reader can tell a null shape because the int where the
        // rule belongs is -1.
        if (shape == null) {
            out.writeInt(-1);
            return;
        }
        // No transform is given to the iterator, so the shape's own coordinates are written and
        // curves stay as curve segments.
        PathIterator pathIterator = shape.getPathIterator(null);
        out.writeInt(pathIterator.getWindingRule());
        float[] pathSegments = new float[6];
        while (!pathIterator.isDone()) {
            int type = pathIterator.currentSegment(pathSegments);
            // Each segment is its type int followed by two floats per point: none for SEG_CLOSE,
            // two for SEG_MOVETO and SEG_LINETO, four for SEG_QUADTO and six for SEG_CUBICTO.
            out.writeInt(type);
            switch (type) {
                case PathIterator.SEG_CLOSE:
                    break;
                case PathIterator.SEG_CUBICTO:
                    out.writeFloat(pathSegments[0]);
                    out.writeFloat(pathSegments[1]);
                    out.writeFloat(pathSegments[2]);
                    out.writeFloat(pathSegments[3]);
                    out.writeFloat(pathSegments[4]);
                    out.writeFloat(pathSegments[5]);
                    break;
                case PathIterator.SEG_LINETO:
                case PathIterator.SEG_MOVETO:
                    out.writeFloat(pathSegments[0]);
                    out.writeFloat(pathSegments[1]);
                    break;
                case PathIterator.SEG_QUADTO:
                    out.writeFloat(pathSegments[0]);
                    out.writeFloat(pathSegments[1]);
                    out.writeFloat(pathSegments[2]);
                    out.writeFloat(pathSegments[3]);
                    break;
                default:
                    // PathIterator defines only the five segment types handled above, so any other
                    // value stops the write with an exception.
                    throw new RuntimeException("Unknown Shape Segment type:" + type);
            }
            pathIterator.next();
        }
        // -1 is not a segment type, so it marks the end of the path for a reader.
        out.writeInt(-1);
    }

    /**
     * Writes the {@link Image}
     *
     * @param out
     *            to write in
     * @param bufImage
     *            {@link Image} to write
     * @throws IOException
     */
    protected void writeImage(DataOutput out, Image bufImage) throws IOException {
        // Versuch - Lade alle imageDaten in einen Array und schreibe diesen auf
        // out
        byte[] imageData = PNGEncoder.getPNGImageData(bufImage);
        // The image is encoded as PNG in memory and written as its byte length followed by the
        // bytes.
        out.writeInt(imageData.length);
        out.write(imageData);
    }

    /**
     * Returns the id of the {@link LayerGraphics2D}
     *
     * @return the id of the graphics
     */
    public int getId() {
        return graphicsId;
    }

    /**
     * returns the name of the {@link LayerGraphics2D} method
     *
     * @return the name of the method
     */
    public MethodNames getName() {
        return methodName;
    }

    /**
     * An overridden {@link Object#toString()} method.
     *
     * @return a string value that contains this method's parameters.
     */
    @SuppressWarnings("deprecation")
    @Override
    public String toString() {
        // Builds "[id]NAME( arg arg )" text. Strings are quoted, GeneralPath arguments are listed
        // segment by segment, and other objects print as simple class name, colon and toString.
        StringBuilder toReturn = new StringBuilder();
        toReturn.append("[");
        toReturn.append(graphicsId);
        toReturn.append("]");
        toReturn.append(methodName.name());
        toReturn.append("( ");
        if (params == null) {
            // A null array is shown with a marker rather than as an empty list.
            toReturn.append("***NULL PARAMS***");
        } else {
            for (Object param : params) {
                if (param instanceof String) {
                    toReturn.append("\"" + param.toString() + "\"");
                } else if (param instanceof GeneralPath) {
                    GeneralPath path2D = (GeneralPath) param;
                    PathIterator pathIterator = path2D.getPathIterator(null);
                    toReturn.append("windingRule=" + pathIterator.getWindingRule());
                    toReturn.append("(");
                    float[] pathSegments = new float[6];
                    while (!pathIterator.isDone()) {
                        // The type is the PathIterator segment constant, and all six array slots
                        // are printed whatever the segment type.
                        toReturn.append("type=" + pathIterator.currentSegment(pathSegments) + "  ");
                        toReturn.append(Arrays.toString(pathSegments));
                        toReturn.append(",");
                        pathIterator.next();
                    }
                    toReturn.append(")");
                } else if (param instanceof Number || param instanceof Double || param instanceof Paint || param instanceof Shape
                        || param instanceof AffineTransform) {
                    // Numbers, paints, shapes and transforms print their own toString without the
                    // class name; a GeneralPath never reaches this branch because the branch above
                    // takes it.
                    toReturn.append(param.toString());
                } else {
                    // A null argument prints as the word null, so the loop does not fail on empty
                    // slots.
                    toReturn.append(param == null ? "null" : param.getClass().getSimpleName() + ":" + param.toString());
                }
                toReturn.append(" ");
            }
        }
        toReturn.append(")");
        return toReturn.toString();
    }

    /**
     * sets the method
     *
     * @param name
     *            of method
     */
    public void setMethod(MethodNames name) {
        // Only the tag changes and the argument array is kept, so run reads the same slots with
        // the new tag's layout. Unlike the constructor, this method does not check for null.
        this.methodName = name;
    }

    /**
     * Sets the parameter of the method
     *
     * @param idx
     *            the index of the parameter
     * @param object
     *            the object as parameter
     */
    public void setParameter(int idx, Object object) {
        // Replaces one slot in place; an index outside the stored array throws
        // ArrayIndexOutOfBoundsException, and a null array throws NullPointerException.
        params[idx] = object;
    }

    /**
     * Returns the parameters
     *
     * @return parameters
     */
    public Object[] getParameters() {
        // Returns the stored array itself, so changes the caller makes to it also change what run
        // and writeTo see.
        return params;
    }

    /**
     * Checks, if the root {@link Graphics2D} of {@link LayerGraphics2D} is instance of a
     * <code>sun.java2d.SunGraphics2D</code>.
     *
     * @param graphics
     *            The {@link Graphics2D} to check.
     * @return true, if it is instance of a <code>sun.java2d.SunGraphics2D</code>
     */
    @SuppressWarnings("deprecation")
    private static boolean isSunRootGraphics(@Nonnull LayerGraphics2D graphics) {
        // A layer graphics without a root graphics never gets the shrink step.
        if (graphics.getRootGraphics() == null) {
            return false;
        }
        // The exact class name is compared, so a subclass of SunGraphics2D does not match, and the
        // code needs no compile-time reference to the sun class.
        return graphics.getRootGraphics().getClass().getName().equals("sun.java2d.SunGraphics2D");
    }
}
