/*
 * Sends a layer's drawing straight onto one or two existing Graphics2D objects instead of into an
 * offscreen image, so it can act as the bottom layer that other GraphicLayer instances are merged
 * into. The inner CompositeGraphics2D repeats every state change and drawing call on each wrapped
 * graphics in list order, while queries are answered by the first graphics alone. This layer owns
 * no image, so asking it for its current state or merged image throws. Child layers are drawn into
 * it through drawLayer, which blends their images against what the target graphics already hold.
 * The wrapper keeps the clip present at construction as a base clip that later clip calls are
 * combined with.
 */
package com.inet.shared.utils;

import com.inet.logging.LogManager;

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
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.LinkedList;
import java.util.Map;

public class GraphicLayerNormal extends GraphicLayer
{

  /**
   * Receives every call made on this layer. It is replaced by branchGraphics and returned
   * unchanged from getLayerGraphics whatever the backdrop flag is.
   */
  private CompositeGraphics2D layerWrapper;

  /**
   * Set only by the two-graphics constructor; it stays null for the one-graphics constructor and
   * for layers made by copy.
   */
  private Graphics2D targetGraphics;

  /**
   * The bounds passed to the base are an empty rectangle, and the layer is neither knockout nor
   * isolated. The wrapper's base clip is the clip of the given graphics at this moment. Its
   * transformation field refers to the same AffineTransform object as this layer's, so both share
   * one copy of the graphics' transform.
   */
  GraphicLayerNormal( Graphics2D graphics )
  {
    super( new Rectangle2D.Double(), false, false );
    this.transformation = graphics.getTransform();
    layerWrapper = new CompositeGraphics2D( graphics );

    layerWrapper.baseClip = graphics.getClip();
    layerWrapper.transformation = transformation;
  }

  /**
   * Works like the one-graphics constructor, but calls are mirrored to both graphics in the order
   * given. Queries, the base clip and the transformation come from the first graphics, while the
   * second is also kept as the target graphics.
   */
  GraphicLayerNormal( Graphics2D graphics, Graphics2D secondGraphics )
  {
    super( new Rectangle2D.Double(), false, false );
    this.transformation = graphics.getTransform();

    this.targetGraphics = secondGraphics;
    layerWrapper = new CompositeGraphics2D( graphics, secondGraphics );

    layerWrapper.baseClip = graphics.getClip();
    layerWrapper.transformation = transformation;
  }

  public Graphics2D getTargetGraphics()
  {
    return targetGraphics;
  }

  /**
   * Returns a fresh NORMAL composite on every call, so changes made to the returned object, such
   * as setting a backdrop, are not seen by later calls.
   */
  @Override
  public BlendComposite getComposite2()
  {
    return new BlendComposite( BlendComposite.BlendingMode.NORMAL );
  }

  @Override
  void setComposite( Composite comp )
  {
    layerWrapper.setComposite( comp );
  }

  /**
   * No offscreen image exists for this layer, so this always throws. As a result,
   * GraphicLayer.drawLayer, which starts by calling getCurrentState on the layer it draws, cannot
   * take this layer as its argument.
   */
  @Override
  BufferedImage getCurrentState()
  {
    throw new IllegalArgumentException( "Darf nicht auftreten" );
  }

  /**
   * Throws for the same reason. Unlike GraphicLayer.drawLayer, the override below installs no
   * backdrop provider that would call this method.
   */
  @Override
  BufferedImage getMergedImage()
  {
    throw new IllegalArgumentException( "Darf nicht auftreten" );
  }

  @Override
  Graphics2D getLayerGraphics( boolean withBackdrop )
  {
    return layerWrapper;
  }

  /**
   * The child's image is drawn at 0,0 in device space. The transform is cancelled by applying its
   * inverse, and the clip is mapped through the same transform so it still covers the same pixels.
   * If the transform cannot be inverted, the error is logged and the image is drawn under the
   * untouched transform and clip.
   */
  @Override
  void drawLayer( GraphicLayer layer )
  {
    BufferedImage c = layer.getCurrentState();

    Graphics2D g = getLayerGraphics( true );

    Shape clip = g.getClip();

    AffineTransform mainTransform = g.getTransform();
    try
    {
      g.transform( mainTransform.createInverse() );
      g.setClip( mainTransform.createTransformedShape( clip ) );
    }
    catch( NoninvertibleTransformException e )
    {
      LogManager.getApplicationLogger().error( e );
    }

    Composite oldComposite = g.getComposite();

    // This layer has no merged image: the child blends against the pixels of the target graphics, what lies beneath it.
    layer.getComposite2().setBackdrop( null );
    g.setComposite( layer.getComposite2() );

    g.drawImage( c, 0, 0, null );

    // Applied on top of the identity left by the inverse, the saved transform is restored.
    g.transform( mainTransform );

    // The clip is restored after the transform, so the saved user-space clip is read in the
    // original user space.
    g.setClip( clip );

    g.setComposite( oldComposite );
  }

  /**
   * The copy wraps a new wrapper whose graphics are created from the current ones, so later state
   * changes on either side stay apart. Its base clip is the clip at copy time, and it has no
   * target graphics.
   */
  @Override
  GraphicLayer copy()
  {
    return new GraphicLayerNormal( (Graphics2D)layerWrapper.create() );
  }

  /**
   * Creates a copy of the origin graphics2d
   */
  @Override
  void branchGraphics()
  {
    // Replaces the wrapper with one made by create(); see create() for what the branch does not
    // carry over.
    layerWrapper = (CompositeGraphics2D)layerWrapper.create();
  }

  @Override
  public String toString()
  {
    return "GraphicLayerNormal";
  }

  /**
   * Setters and drawing calls reach every graphics in list order. Getters read only the head of
   * the list via peek, which matches the other graphics only as long as all of them are changed
   * through this wrapper.
   */
  private class CompositeGraphics2D extends Graphics2D
  {

    private LinkedList<Graphics2D> graphicsList = new LinkedList<>();

    private Graphics2D lastGraphics;

    /**
     * The clip of the first graphics when the layer was built; while it is null, clip() passes
     * shapes straight through.
     */
    private Shape baseClip = null;

    private AffineTransform transformation = new AffineTransform();

    /**
     * Used by create(). The given list is taken as is, without the empty check, and lastGraphics
     * and baseClip stay unset.
     */
    private CompositeGraphics2D( LinkedList<Graphics2D> graphicsList )
    {
      this.graphicsList = graphicsList;
    }

    /**
     * Throws IllegalArgumentException when no graphics are given. The argument order becomes the
     * call order, and the first argument answers all queries.
     */
    public CompositeGraphics2D( Graphics2D... graphics )
    {
      if( graphics.length == 0 )
      {
        throw new IllegalArgumentException( "It must contain minimum 1 graphics" );
      }
      for( Graphics2D g : graphics )
      {
        graphicsList.add( g );
      }

      this.lastGraphics = graphicsList.getLast();
    }

    @Override
    public void draw( Shape s )
    {
      for( Graphics2D g : graphicsList )
      {
        g.draw( s );
      }
    }

    /**
     * Each graphics draws the image, but only the last graphics' result is returned, so a false
     * from an earlier one does not show.
     */
    @Override
    public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs )
    {
      boolean returnValue = false;
      for( Graphics2D g : graphicsList )
      {
        returnValue = g.drawImage( img, xform, obs );
      }
      return returnValue;
    }

    @Override
    public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y )
    {
      for( Graphics2D g : graphicsList )
      {
        g.drawImage( img, op, x, y );
      }
    }

    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform )
    {
      for( Graphics2D g : graphicsList )
      {
        g.drawRenderedImage( img, xform );
      }
    }

    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform xform )
    {
      for( Graphics2D g : graphicsList )
      {
        g.drawRenderableImage( img, xform );
      }
    }

    @Override
    public void drawString( String str, int x, int y )
    {
      for( Graphics2D g : graphicsList )
      {
        g.drawString( str, x, y );
      }
    }

    @Override
    public void drawString( String str, float x, float y )
    {
      for( Graphics2D g : graphicsList )
      {
        g.drawString( str, x, y );
      }
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y )
    {
      for( Graphics2D g : graphicsList )
      {
        g.drawString( iterator, x, y );
      }
    }

    /**
     * As with the transform overload, the returned flag comes from the last graphics in the list.
     */
    @Override
    public boolean drawImage( Image img, int x, int y, ImageObserver observer )
    {
      boolean returnValue = false;
      for( Graphics2D g : graphicsList )
      {
        returnValue = g.drawImage( img, x, y, observer );
      }
      return returnValue;
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer )
    {
      boolean returnValue = false;
      for( Graphics2D g : graphicsList )
      {
        returnValue = g.drawImage( img, x, y, width, height, observer );
      }
      return returnValue;
    }

    @Override
    public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer )
    {
      boolean returnValue = false;
      for( Graphics2D g : graphicsList )
      {
        returnValue = g.drawImage( img, x, y, bgcolor, observer );
      }
      return returnValue;
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer )
    {
      boolean returnValue = false;
      for( Graphics2D g : graphicsList )
      {
        returnValue = g.drawImage( img, x, y, width, height, bgcolor, observer );
      }
      return returnValue;
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
        ImageObserver observer )
    {
      boolean returnValue = false;
      for( Graphics2D g : graphicsList )
      {
        returnValue = g.drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer );
      }
      return returnValue;
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
        Color bgcolor, ImageObserver observer )
    {
      boolean returnValue = false;
      for( Graphics2D g : graphicsList )
      {
        returnValue = g.drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer );
      }
      return returnValue;
    }

    /**
     * Disposes every wrapped graphics, including both graphics given to the two-graphics
     * constructor.
     */
    @Override
    public void dispose()
    {
      for( Graphics2D g : graphicsList )
      {
        g.dispose();
      }
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y )
    {
      for( Graphics2D g : graphicsList )
      {
        g.drawString( iterator, x, y );
      }
    }

    @Override
    public void drawGlyphVector( GlyphVector glyphVector, float x, float y )
    {
      for( Graphics2D g : graphicsList )
      {
        g.drawGlyphVector( glyphVector, x, y );
      }
    }

    @Override
    public void fill( Shape s )
    {
      for( Graphics2D g : graphicsList )
      {
        g.fill( s );
      }
    }

    /**
     * Hit testing uses only the head graphics' clip and transform.
     */
    @Override
    public boolean hit( Rectangle rect, Shape s, boolean onStroke )
    {
      return graphicsList.peek().hit( rect, s, onStroke );
    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration()
    {
      return graphicsList.peek().getDeviceConfiguration();
    }

    @Override
    public void setComposite( Composite comp )
    {
      for( Graphics2D g : graphicsList )
      {
        g.setComposite( comp );
      }
    }

    @Override
    public void setPaint( Paint paint )
    {
      for( Graphics2D g : graphicsList )
      {
        g.setPaint( paint );
      }
    }

    @Override
    public void setStroke( Stroke s )
    {
      for( Graphics2D g : graphicsList )
      {
        g.setStroke( s );
      }
    }

    @Override
    public void setRenderingHint( RenderingHints.Key hintKey, Object hintValue )
    {
      for( Graphics2D g : graphicsList )
      {
        g.setRenderingHint( hintKey, hintValue );
      }
    }

    @Override
    public Object getRenderingHint( RenderingHints.Key hintKey )
    {
      return graphicsList.peek().getRenderingHint( hintKey );
    }

    @Override
    public void setRenderingHints( Map<?, ?> hints )
    {
      for( Graphics2D g : graphicsList )
      {
        g.setRenderingHints( hints );
      }
    }

    @Override
    public void addRenderingHints( Map<?, ?> hints )
    {
      for( Graphics2D g : graphicsList )
      {
        g.addRenderingHints( hints );
      }
    }

    @Override
    public RenderingHints getRenderingHints()
    {
      return graphicsList.peek().getRenderingHints();
    }

    /**
     * Each graphics is copied with its own create() in the same order. The new wrapper has no base
     * clip and an identity transformation field, so clip() on it passes shapes straight through.
     */
    @Override
    public Graphics create()
    {
      LinkedList<Graphics2D> newGraphicsList = new LinkedList<>();
      for( Graphics2D g : graphicsList )
      {
        newGraphicsList.add( (Graphics2D)g.create() );
      }
      return new CompositeGraphics2D( newGraphicsList );
    }

    @Override
    public void translate( int x, int y )
    {
      for( Graphics2D g : graphicsList )
      {
        g.translate( x, y );
      }
    }

    @Override
    public Color getColor()
    {
      return graphicsList.peek().getColor();
    }

    @Override
    public void setColor( Color c )
    {
      for( Graphics2D g : graphicsList )
      {
        g.setColor( c );
      }
    }

    @Override
    public void setPaintMode()
    {
      for( Graphics2D g : graphicsList )
      {
        g.setPaintMode();
      }
    }

    @Override
    public void setXORMode( Color c1 )
    {
      for( Graphics2D g : graphicsList )
      {
        g.setXORMode( c1 );
      }
    }

    @Override
    public Font getFont()
    {
      return graphicsList.peek().getFont();
    }

    @Override
    public void setFont( Font font )
    {
      for( Graphics2D g : graphicsList )
      {
        g.setFont( font );
      }
    }

    @Override
    public FontMetrics getFontMetrics( Font f )
    {
      return graphicsList.peek().getFontMetrics( f );
    }

    @Override
    public Rectangle getClipBounds()
    {
      return graphicsList.peek().getClipBounds();
    }

    /**
     * Goes through clip(Shape) so the base clip is applied, unlike setClip(int, int, int, int),
     * which replaces the clip on every graphics directly.
     */
    @Override
    public void clipRect( int x, int y, int width, int height )
    {
      this.clip( new Rectangle2D.Double( x, y, width, height ) );
    }

    @Override
    public void setClip( int x, int y, int width, int height )
    {
      this.setClip( new Rectangle2D.Double( x, y, width, height ) );
    }

    @Override
    public Shape getClip()
    {
      return graphicsList.peek().getClip();
    }

    /**
     * Replaces each graphics' clip without looking at the base clip; passing null removes the clip
     * entirely.
     */
    @Override
    public void setClip( Shape clip )
    {
      for( Graphics2D g : graphicsList )
      {
        g.setClip( clip );
      }
    }

    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy )
    {
      for( Graphics2D g : graphicsList )
      {
        g.copyArea( x, y, width, height, dx, dy );
      }
    }

    @Override
    public void drawLine( int x1, int y1, int x2, int y2 )
    {
      for( Graphics2D g : graphicsList )
      {
        g.drawLine( x1, y1, x2, y2 );
      }
    }

    @Override
    public void fillRect( int x, int y, int width, int height )
    {
      for( Graphics2D g : graphicsList )
      {
        g.fillRect( x, y, width, height );
      }
    }

    @Override
    public void clearRect( int x, int y, int width, int height )
    {
      for( Graphics2D g : graphicsList )
      {
        g.clearRect( x, y, width, height );
      }
    }

    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
      for( Graphics2D g : graphicsList )
      {
        g.drawRoundRect( x, y, width, height, arcWidth, arcHeight );
      }
    }

    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
      for( Graphics2D g : graphicsList )
      {
        g.fillRoundRect( x, y, width, height, arcWidth, arcHeight );
      }
    }

    @Override
    public void drawOval( int x, int y, int width, int height )
    {
      for( Graphics2D g : graphicsList )
      {
        g.drawOval( x, y, width, height );
      }
    }

    @Override
    public void fillOval( int x, int y, int width, int height )
    {
      for( Graphics2D g : graphicsList )
      {
        g.fillOval( x, y, width, height );
      }
    }

    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
      for( Graphics2D g : graphicsList )
      {
        g.drawArc( x, y, width, height, startAngle, arcAngle );
      }
    }

    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
      for( Graphics2D g : graphicsList )
      {
        g.fillArc( x, y, width, height, startAngle, arcAngle );
      }
    }

    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints )
    {
      for( Graphics2D g : graphicsList )
      {
        g.drawPolyline( xPoints, yPoints, nPoints );
      }
    }

    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints )
    {
      for( Graphics2D g : graphicsList )
      {
        g.drawPolygon( xPoints, yPoints, nPoints );
      }
    }

    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints )
    {
      for( Graphics2D g : graphicsList )
      {
        g.fillPolygon( xPoints, yPoints, nPoints );
      }
    }

    /**
     * Each graphics applies the translation to its own transform, so graphics that started with
     * different transforms keep differing.
     */
    @Override
    public void translate( double tx, double ty )
    {
      for( Graphics2D g : graphicsList )
      {
        g.translate( tx, ty );
      }
    }

    @Override
    public void rotate( double theta )
    {
      for( Graphics2D g : graphicsList )
      {
        g.rotate( theta );
      }
    }

    @Override
    public void rotate( double theta, double x, double y )
    {
      for( Graphics2D g : graphicsList )
      {
        g.rotate( theta, x, y );
      }
    }

    @Override
    public void scale( double sx, double sy )
    {
      for( Graphics2D g : graphicsList )
      {
        g.scale( sx, sy );
      }
    }

    @Override
    public void shear( double shx, double shy )
    {
      for( Graphics2D g : graphicsList )
      {
        g.shear( shx, shy );
      }
    }

    @Override
    public void transform( AffineTransform tx )
    {
      for( Graphics2D g : graphicsList )
      {
        g.transform( tx );
      }
    }

    @Override
    public void setTransform( AffineTransform tx )
    {
      for( Graphics2D g : graphicsList )
      {
        g.setTransform( tx );
      }
    }

    /**
     * The head's transform; for the two-graphics wrapper this is the transform of the first
     * graphics.
     */
    @Override
    public AffineTransform getTransform()
    {
      return graphicsList.peek().getTransform();
    }

    @Override
    public Paint getPaint()
    {
      return graphicsList.peek().getPaint();
    }

    @Override
    public Composite getComposite()
    {
      return graphicsList.peek().getComposite();
    }

    @Override
    public void setBackground( Color color )
    {
      for( Graphics2D g : graphicsList )
      {
        g.setBackground( color );
      }
    }

    @Override
    public Color getBackground()
    {
      return graphicsList.peek().getBackground();
    }

    @Override
    public Stroke getStroke()
    {
      return graphicsList.peek().getStroke();
    }

    @Override
    public void clip( Shape clip )
    {
      // combine the new clip with the base clip of the layer if one is set
      Shape alter = getClip();
      // Without a base clip, the given shape, or null, is passed to clip() on every graphics as is.
      if( baseClip != null )
      {
        // A null shape does not clear the clip, as Graphics2D.clip(null) would. Instead it resets
        // the clip to the base clip, mapped through the head's current transform.
        if( clip == null )
        {
          clip = getTransform().createTransformedShape( baseClip );
        }
        else
        {
          Area area = new Area( clip );
          // When there is no current clip, the base clip, untransformed, bounds the new shape
          // instead.
          if( alter == null )
          {
            alter = baseClip;
          }
          // Example: with a base clip set, a current clip of 0,0,100,100 and a new shape of
          // 50,50,100,100 give the area 50,50,50,50, which is then set on every graphics.
          area.intersect( new Area( alter ) );
          // The exact intersection is kept, so non-rectangular shapes stay as they are.
          clip = area;
        }
      }

      for( Graphics2D g : graphicsList )
      {
        // With a base clip the result replaces each graphics' clip; without one it is intersected.
        if( baseClip == null )
        {
          g.clip( clip );
        }
        else
        {
          g.setClip( clip );
        }
      }
    }

    /**
     * Text measurement uses only the head graphics' render context.
     */
    @Override
    public FontRenderContext getFontRenderContext()
    {
      return graphicsList.peek().getFontRenderContext();
    }
  }
}
