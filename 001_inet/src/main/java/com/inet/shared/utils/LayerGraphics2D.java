/*
 * Keeps a stack of drawing layers over one root graphics and forwards every Graphics2D call to the
 * graphics of the layer on top. The stack always holds at least the bottom layer around the root;
 * addLayer pushes a layer backed by a new ARGB image sized from the initial bounds or the device,
 * and paintLastLayer pops the top and hands it to the layer below. setInitialInformation must come
 * before the addLayer calls it should affect, and each layer reaches the one below only through
 * paintLastLayer. GraphicSettings lets callers save and restore the state of a graphics.
 */
package com.inet.shared.utils;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link Graphics2D} with transparency layers. Every call goes to the graphics of the top layer. The bottom layer
 * draws on the root graphics; a layer added with {@link #addLayer(boolean, boolean, BlendComposite)} draws into an
 * image that {@link #paintLastLayer()} blends with its {@link BlendComposite} into the layer below.
 */
public class LayerGraphics2D extends Graphics2D {

    /**
     * The graphics the bottom layer is built on; addLayer also reads its device configuration for
     * the image size when no initial bounds are set.
     */
    private final Graphics2D root;

    /**
     * The layers, the top layer first.
     */
    private final Deque<GraphicLayer> layers;

    /**
     * Null until setInitialInformation; when set, it sizes each new layer image and is handed to
     * the layer instead of the device rectangle.
     */
    @Nullable
    private Rectangle2D initialBounds;

    /**
     * Maps initialBounds to device space for sizing; null means the bounds are taken as already in
     * device coordinates.
     */
    @Nullable
    private AffineTransform initialTransform;

    /**
     * Creates a graphics that draws on the root graphics.
     *
     * @param root the root graphics
     */
    public LayerGraphics2D( @Nonnull Graphics2D root ) {
        this.root = root;
        layers = new ArrayDeque<>();
        // The bottom layer wraps root; paintLastLayer never pops the last layer, so layers.peek()
        // in current() always has a layer to return.
        layers.push( new GraphicLayerNormal( root ) );
    }

    /**
     * Used only by create(): the bounds and transform objects are shared with the source instance,
     * not copied, while the deque holds copies of the layers.
     */
    private LayerGraphics2D( Graphics2D root, Deque<GraphicLayer> layers, Rectangle2D initialBounds, AffineTransform initialTransform ) {
        this.root = root;
        this.layers = layers;
        this.initialBounds = initialBounds;
        this.initialTransform = initialTransform;
    }

    /**
     * The settings of a graphics that a new layer takes over.
     */
    public static class GraphicSettings {

        /**
         * Filled only by getGraphicSettings and read only by setGraphicSettings; the fields hold
         * exactly what the getters returned.
         */
        private Paint paint;

        private Color background;

        private Stroke stroke;

        private Font font;

        private RenderingHints hints;

        private AffineTransform transform;

        private Shape clip;
    }

    /**
     * Get the settings of a graphics: paint, background, stroke, font, rendering hints, transform and clip.
     *
     * @param graphics the graphics
     * @return the settings
     */
    public static GraphicSettings getGraphicSettings( Graphics2D graphics ) {
        // Taking the settings before a change and passing them to setGraphicSettings afterwards
        // restores the graphics; the clip is recorded in the user space of the transform read with
        // it.
        GraphicSettings settings = new GraphicSettings();
        settings.paint = graphics.getPaint();
        settings.background = graphics.getBackground();
        settings.stroke = graphics.getStroke();
        settings.font = graphics.getFont();
        settings.hints = graphics.getRenderingHints();
        settings.transform = graphics.getTransform();
        settings.clip = graphics.getClip();
        return settings;
    }

    /**
     * Set the settings on a graphics.
     *
     * @param settings the settings
     * @param graphics the graphics
     */
    public static void setGraphicSettings( GraphicSettings settings, Graphics2D graphics ) {
        graphics.setPaint( settings.paint );
        graphics.setBackground( settings.background );
        graphics.setStroke( settings.stroke );
        graphics.setFont( settings.font );
        graphics.setRenderingHints( settings.hints );
        // The transform is set before the clip because setClip reads its shape in the current user
        // space; in the opposite order the clip would be placed under the old transform.
        graphics.setTransform( settings.transform );
        graphics.setClip( settings.clip );
    }

    /**
     * Set the area that the graphics draws on.
     *
     * @param bounds the bounds of the area
     * @param transform the transform from the bounds to the device
     */
    public void setInitialInformation( Rectangle2D bounds, AffineTransform transform ) {
        // Only layers added after this call use the new values; layers already on the stack are
        // not touched.
        this.initialBounds = bounds;
        this.initialTransform = transform;
    }

    /**
     * The graphics that the bottom layer draws on.
     *
     * @return the root graphics
     */
    public Graphics2D getRootGraphics() {
        return root;
    }

    /**
     * Add a new top layer. It takes over the settings of the current layer.
     *
     * @param knockout if true only the backdrop is used as the merged image of the layer
     * @param isolate if true only the image of the layer is used as its merged image
     * @param composite the composite that the layer is drawn with into the layer below
     */
    public void addLayer( boolean knockout, boolean isolate, BlendComposite composite ) {
        Rectangle device;
        if( initialBounds != null ) {
            // Example: initial bounds x=10, y=20, width 100, height 50 with no transform give the
            // device rectangle (10, 20, 100, 50); with a scale of 2 they give (20, 40, 200, 100).
            device = ( initialTransform == null ? initialBounds : initialTransform.createTransformedShape( initialBounds ) ).getBounds();
        } else {
            device = root.getDeviceConfiguration().getBounds();
        }
        // The image spans from the device origin to the far corner, so (10, 20, 100, 50) gives 110
        // x 70 pixels and every pixel of the rectangle lies in the image at its own coordinates;
        // Math.max keeps both sizes at least 1, since BufferedImage rejects zero or negative
        // sizes.
        BufferedImage backdrop = new BufferedImage( Math.max( 1, device.x + device.width ), Math.max( 1, device.y + device.height ),
                                                    BufferedImage.TYPE_INT_ARGB );
        // Read before the push, because afterwards current() would return the new layer; base and
        // its transform at this moment are what the new layer is created from.
        Graphics2D base = current();
        // The layer gets the untransformed initial bounds when they are set, otherwise the device
        // rectangle.
        layers.push( new GraphicLayer( backdrop, composite, base, initialBounds != null ? initialBounds : device, knockout, isolate,
                                       base.getTransform() ) );
    }

    /**
     * Remove the top layer and draw it into the layer below. The bottom layer is never removed.
     */
    public void paintLastLayer() {
        // With only the bottom layer left the call does nothing, so unbalanced calls cannot empty
        // the stack.
        if( layers.size() > 1 ) {
            GraphicLayer layer = layers.pop();
            // After the pop, peek() returns the layer below, and the removed layer is passed to
            // its drawLayer; nested layers therefore reach the bottom only through one
            // paintLastLayer each.
            layers.peek().drawLayer( layer );
        }
    }

    /**
     * The graphics of the top layer.
     */
    private Graphics2D current() {
        // Evaluated on every call rather than cached, so after addLayer or paintLastLayer the next
        // call already goes to the new top.
        return layers.peek().getLayerGraphics( true );
    }

    @Override
    public Graphics create() {
        // ArrayDeque iterates from the end that push adds to, so the top comes first, and addLast
        // keeps that order; the copy's top is the copy of this instance's top layer.
        Deque<GraphicLayer> copies = new ArrayDeque<>();
        for( GraphicLayer layer : layers ) {
            copies.addLast( layer.copy() );
        }
        return new LayerGraphics2D( root, copies, initialBounds, initialTransform );
    }

    @Override
    public void dispose() {
        // Only the top layer's graphics is disposed; lower layers and the root graphics are not
        // disposed by this call.
        current().dispose();
    }

    @Override
    public void setComposite( Composite comp ) {
        // Handed to the top layer itself rather than to its graphics, while getComposite reads the
        // layer's graphics, so the two calls take different routes.
        layers.peek().setComposite( comp );
    }

    @Override
    public Composite getComposite() {
        return current().getComposite();
    }

    @Override
    public void draw( Shape s ) {
        // Like every drawing call below, this draws with the state of the top layer's graphics at
        // call time, not with that of the layers beneath.
        current().draw( s );
    }

    @Override
    public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs ) {
        return current().drawImage( img, xform, obs );
    }

    @Override
    public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y ) {
        current().drawImage( img, op, x, y );
    }

    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform ) {
        current().drawRenderedImage( img, xform );
    }

    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform xform ) {
        current().drawRenderableImage( img, xform );
    }

    @Override
    public void drawString( String str, int x, int y ) {
        current().drawString( str, x, y );
    }

    @Override
    public void drawString( String str, float x, float y ) {
        current().drawString( str, x, y );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y ) {
        current().drawString( iterator, x, y );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y ) {
        current().drawString( iterator, x, y );
    }

    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y ) {
        current().drawGlyphVector( g, x, y );
    }

    @Override
    public void fill( Shape s ) {
        current().fill( s );
    }

    @Override
    public boolean hit( Rectangle rect, Shape s, boolean onStroke ) {
        return current().hit( rect, s, onStroke );
    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        // Reports the top layer's configuration, whereas addLayer sizes new images from the root's
        // configuration.
        return current().getDeviceConfiguration();
    }

    @Override
    public void setPaint( Paint paint ) {
        current().setPaint( paint );
    }

    @Override
    public Paint getPaint() {
        return current().getPaint();
    }

    @Override
    public void setStroke( Stroke s ) {
        current().setStroke( s );
    }

    @Override
    public Stroke getStroke() {
        return current().getStroke();
    }

    @Override
    public void setRenderingHint( RenderingHints.Key hintKey, Object hintValue ) {
        current().setRenderingHint( hintKey, hintValue );
    }

    @Override
    public Object getRenderingHint( RenderingHints.Key hintKey ) {
        return current().getRenderingHint( hintKey );
    }

    @Override
    public void setRenderingHints( Map<?, ?> hints ) {
        // Replaces all hints of the top layer's graphics, unlike addRenderingHints, which merges
        // the given hints into the existing ones.
        current().setRenderingHints( hints );
    }

    @Override
    public void addRenderingHints( Map<?, ?> hints ) {
        current().addRenderingHints( hints );
    }

    @Override
    public RenderingHints getRenderingHints() {
        return current().getRenderingHints();
    }

    @Override
    public void translate( int x, int y ) {
        // Transform changes reach only the top layer's graphics; a transform set before addLayer
        // is the one the new layer receives through base.getTransform().
        current().translate( x, y );
    }

    @Override
    public void translate( double tx, double ty ) {
        current().translate( tx, ty );
    }

    @Override
    public void rotate( double theta ) {
        current().rotate( theta );
    }

    @Override
    public void rotate( double theta, double x, double y ) {
        current().rotate( theta, x, y );
    }

    @Override
    public void scale( double sx, double sy ) {
        current().scale( sx, sy );
    }

    @Override
    public void shear( double shx, double shy ) {
        current().shear( shx, shy );
    }

    @Override
    public void transform( AffineTransform tx ) {
        current().transform( tx );
    }

    @Override
    public void setTransform( AffineTransform tx ) {
        current().setTransform( tx );
    }

    @Override
    public AffineTransform getTransform() {
        return current().getTransform();
    }

    @Override
    public void setBackground( Color color ) {
        current().setBackground( color );
    }

    @Override
    public Color getBackground() {
        return current().getBackground();
    }

    @Override
    public void clip( Shape s ) {
        current().clip( s );
    }

    @Override
    public FontRenderContext getFontRenderContext() {
        return current().getFontRenderContext();
    }

    @Override
    public Color getColor() {
        return current().getColor();
    }

    @Override
    public void setColor( Color c ) {
        current().setColor( c );
    }

    @Override
    public void setPaintMode() {
        current().setPaintMode();
    }

    @Override
    public void setXORMode( Color c1 ) {
        current().setXORMode( c1 );
    }

    @Override
    public Font getFont() {
        return current().getFont();
    }

    @Override
    public void setFont( Font font ) {
        current().setFont( font );
    }

    @Override
    public FontMetrics getFontMetrics( Font f ) {
        return current().getFontMetrics( f );
    }

    @Override
    public Rectangle getClipBounds() {
        return current().getClipBounds();
    }

    @Override
    public void clipRect( int x, int y, int width, int height ) {
        current().clipRect( x, y, width, height );
    }

    @Override
    public void setClip( int x, int y, int width, int height ) {
        current().setClip( x, y, width, height );
    }

    @Override
    public Shape getClip() {
        return current().getClip();
    }

    @Override
    public void setClip( Shape clip ) {
        current().setClip( clip );
    }

    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy ) {
        // Reads and writes pixels only through the top layer's graphics.
        current().copyArea( x, y, width, height, dx, dy );
    }

    @Override
    public void drawLine( int x1, int y1, int x2, int y2 ) {
        current().drawLine( x1, y1, x2, y2 );
    }

    @Override
    public void fillRect( int x, int y, int width, int height ) {
        current().fillRect( x, y, width, height );
    }

    @Override
    public void clearRect( int x, int y, int width, int height ) {
        // Clears with the background color of the top layer's graphics, which setBackground on
        // this object sets.
        current().clearRect( x, y, width, height );
    }

    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        current().drawRoundRect( x, y, width, height, arcWidth, arcHeight );
    }

    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        current().fillRoundRect( x, y, width, height, arcWidth, arcHeight );
    }

    @Override
    public void drawOval( int x, int y, int width, int height ) {
        current().drawOval( x, y, width, height );
    }

    @Override
    public void fillOval( int x, int y, int width, int height ) {
        current().fillOval( x, y, width, height );
    }

    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        current().drawArc( x, y, width, height, startAngle, arcAngle );
    }

    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        current().fillArc( x, y, width, height, startAngle, arcAngle );
    }

    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints ) {
        current().drawPolyline( xPoints, yPoints, nPoints );
    }

    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        current().drawPolygon( xPoints, yPoints, nPoints );
    }

    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        current().fillPolygon( xPoints, yPoints, nPoints );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, ImageObserver observer ) {
        return current().drawImage( img, x, y, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer ) {
        return current().drawImage( img, x, y, width, height, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer ) {
        return current().drawImage( img, x, y, bgcolor, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer ) {
        return current().drawImage( img, x, y, width, height, bgcolor, observer );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
                              ImageObserver observer ) {
        return current().drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
                              Color bgcolor, ImageObserver observer ) {
        // The last of the drawImage forms; like the others it returns the result of the top
        // layer's graphics, which is false while the image is still loading.
        return current().drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer );
    }
}
