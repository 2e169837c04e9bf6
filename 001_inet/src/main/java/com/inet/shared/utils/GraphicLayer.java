package com.inet.shared.utils;

import com.inet.logging.LogManager;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Every {@link GraphicLayer} contains its own graphics. It is merged with the layer below when
 * the layer is drawn.
 */
public class GraphicLayer
{

  /**
   * Copies take the same bounds object; the mask itself is scaled from the constructor argument.
   */
  private final Rectangle2D imgBounds;

  private final boolean knockout;

  private final boolean isolate;

  /**
   * The merged background of the layer
   */
  private BufferedImage backdrop;

  /**
   * The {@link Graphics2D} of the layer
   */
  private Graphics2D layerGraphics;

  /**
   * The {@link BlendComposite} the layer is drawn with
   */
  private BlendComposite composite;

  /**
   * The current {@link Graphics2D} that is used as a base for the {@link #layerGraphics}
   */
  private Graphics2D baseGraphics;

  /**
   * The {@link BufferedImage} that is drawn by the {@link #layerGraphics}
   */
  private BufferedImage layerImage;

  /**
   * Built anew on every request that is neither knockout nor isolated.
   */
  private BufferedImage mergedImage;

  /**
   * The current {@link AffineTransform} (alternativ to {@link Graphics2D#getTransform()}) only used internally
   */
  AffineTransform transformation = new AffineTransform();

  /**
   * Creates a {@link GraphicLayer} with empty {@link BufferedImage}s
   *
   * @param bounds  the bounds of the layer
   * @param knockout if true only the backdrop is used as the merged image
   * @param isolate if true the layer image is used as the merged image
   */
  GraphicLayer( Rectangle2D bounds, boolean knockout, boolean isolate )
  {
    this.imgBounds = bounds;
    this.knockout = knockout;
    this.isolate = isolate;
  }

  /**
   * Create a new {@link GraphicLayer} with initial backgroundimage and a blendcomposite to draw with
   *
   * @param background the background image that will lay beneath the {@link #layerImage} of the layer
   * @param composite the initial blendcomposite to draw
   * @param originGraphic the graphic to copy for the graphics of the layer
   * @param bounds the bounds of the layer
   * @param knockout if true only the backdrop is used as the merged image
   * @param isolate if true the layer image is used as the merged image
   * @param currentMask the transformation passed on to the mask creation
   */
  GraphicLayer( BufferedImage background, BlendComposite composite, Graphics2D originGraphic, Rectangle2D bounds, boolean knockout,
                boolean isolate, AffineTransform currentMask )
  {
    this( bounds, knockout, isolate );
    // A separate copy of the origin graphics; it only supplies the rendering settings for the
    // lazily created layer graphics.
    this.baseGraphics = (Graphics2D)originGraphic.create();
    // Graphics2D.getTransform returns a copy, so later changes on the origin graphics do not move
    // this layer.
    this.transformation = originGraphic.getTransform();
    this.backdrop = background;
    this.composite = composite;
    // The backdrop is set before the mask check so that applyMask can carry it into the
    // replacement composite.
    this.composite.setBackdrop( background );

    // If the composite has a mask, scale it to the bounds of the layer
    if( composite.getMask() != null )
    {
      // The caller's composite keeps its unscaled mask; this layer works with the scaled
      // replacement.
      this.composite = applyMask( composite, bounds, originGraphic, currentMask );
    }
  }

  /**
   * Get the current {@link AffineTransform} of the layer
   *
   * @return the current AffineTransform of the layer
   */
  public AffineTransform getTransformation()
  {
    // Returns a copy so callers cannot change the layer's transformation.
    return new AffineTransform( transformation );
  }

  /**
   * Create a new {@link BlendComposite} with a correspondend mask image
   *
   * @param composite the old composite to base the new one - cannot be null
   * @param bounds    the bounds of the layer
   * @param origin    the origin graphics (currently not used)
   * @param transform transformationmatrix (currently not used)
   * @return the new composite
   */
  private static BlendComposite applyMask( BlendComposite composite, Rectangle2D bounds, Graphics2D origin,
                                           AffineTransform transform )
  {
    if( composite.getMask() != null )
    {
      // Sizes are rounded, e.g. bounds of 100.4 x 50.6 give a 100 x 51 mask. Bounds that round to
      // zero or less make the BufferedImage constructor throw.
      BufferedImage maskImg =
          new BufferedImage( (int)Math.round( bounds.getWidth() ), (int)Math.round( bounds.getHeight() ),
                             BufferedImage.TYPE_INT_ARGB );
      Graphics2D maskGraphics2D = maskImg.createGraphics();

      // Stretches the mask over the unrounded bounds, e.g. a 200 x 100 mask on 100 x 50 bounds is
      // drawn at 0.5 x 0.5.
      maskGraphics2D.scale( bounds.getWidth() / composite.getMask().getWidth(),
                            bounds.getHeight() / composite.getMask().getHeight() );

      maskGraphics2D.drawImage( composite.getMask(), 0, 0, null );

      maskGraphics2D.dispose();

      // Only mode, alpha and the scaled mask carry over, plus the backdrop on the next line.
      BlendComposite newComposite = new BlendComposite( composite.getMode(), composite.getAlpha(), maskImg );
      newComposite.setBackdrop( composite.getBackdrop() );

      return newComposite;
    }
    else
    {
      return composite;
    }
  }

  /**
   * Get the current {@link BlendComposite} of the layer.
   *
   * @return the current {@link BlendComposite} of the layer.
   */
  public BlendComposite getComposite2()
  {
    return composite;
  }

  /**
   * Sets the {@link BlendComposite} the layer will be drawn with
   *
   * @param comp sets the raw composite for the {@link #layerGraphics}
   */
  void setComposite( Composite comp )
  {
    if( comp instanceof BlendComposite )
    {
      ( (BlendComposite)comp ).setBackdrop( backdrop );
    }
    // Creates the layer image on first use, so the backdrop must already be set.
    getLayerGraphics( false ).setComposite( comp );
  }

  /**
   * Returns the {@link #layerImage} of this {@link GraphicLayer}
   *
   * @return the {@link #layerImage} of this {@link GraphicLayer}
   */
  BufferedImage getCurrentState()
  {
    // Points the composite back at the plain backdrop every time the layer image is read.
    composite.setBackdrop( backdrop );
    return layerImage;
  }

  /**
   * Returns the {@link #layerImage} merged with the {@link #backdrop}
   *
   * @return the {@link #layerImage} merged with the {@link #backdrop}
   */
  BufferedImage getMergedImage()
  {
    // Knockout wins when both flags are set.
    if( knockout )
    {
      return backdrop;
    }
    else if( isolate )
    {
      return layerImage;
    }
    mergedImage = new BufferedImage( backdrop.getWidth(), backdrop.getHeight(), BufferedImage.TYPE_INT_ARGB );

    Graphics2D g = mergedImage.createGraphics();

    g.setColor( new Color( 0, 0, 0, 0 ) );
    g.fillRect( 0, 0, backdrop.getWidth(), backdrop.getHeight() );
    // Order matters: the backdrop goes down first and the layer image is painted over it.
    g.drawImage( backdrop, 0, 0, null );
    g.drawImage( getCurrentState(), 0, 0, null );

    g.dispose();
    return mergedImage;
  }

  /**
   * Returns the {@link #layerGraphics} of this layer
   *
   * @param withBackdrop set the merged image as backdrop provider of the current {@link BlendComposite}
   *
   * @return the {@link #layerGraphics} of this layer
   */
  Graphics2D getLayerGraphics( boolean withBackdrop )
  {
    if( layerGraphics == null )
    {
      // The layer image takes the size of the backdrop, not of the bounds.
      layerImage = new BufferedImage( backdrop.getWidth(), backdrop.getHeight(), BufferedImage.TYPE_INT_ARGB );
      layerGraphics = layerImage.createGraphics();

      LayerGraphics2D.setGraphicSettings( LayerGraphics2D.getGraphicSettings( baseGraphics ), layerGraphics );
    }
    // The provider is a lambda, so the merged image is only built when the composite asks for it.
    if( withBackdrop && layerGraphics.getComposite() instanceof BlendComposite )
    {
      ( (BlendComposite)layerGraphics.getComposite() ).setBackdropProvider( () -> getMergedImage() );
    }

    return layerGraphics;
  }

  /**
   * Merges the given layer into the current layer
   *
   * @param layer the given layer that draws its own {@link #layerImage} into this layer
   */
  void drawLayer( GraphicLayer layer )
  {
    BufferedImage c = layer.getCurrentState();

    Graphics2D g = getLayerGraphics( true );

    Shape clip = g.getClip();

    // The inverse transform moves drawing into device space so the child image lands pixel for
    // pixel at 0,0. The clip is mapped the same way, e.g. a 10 x 10 clip under a 2x scale becomes
    // 20 x 20.
    AffineTransform mainTransform = g.getTransform();
    try
    {
      g.transform( mainTransform.createInverse() );
      g.setClip( mainTransform.createTransformedShape( clip ) );
    }
    catch( NoninvertibleTransformException e )
    {
      // On a non-invertible transform the image is drawn with the original transform and clip.
      LogManager.getApplicationLogger().error( e );
    }

    Composite oldComposite = g.getComposite();

    // The child blends against this layer's merged image rather than its plain backdrop.
    layer.getComposite2().setBackdropProvider( () -> getMergedImage() );

    g.setComposite( layer.getComposite2() );

    g.drawImage( c, 0, 0, null );

    g.setTransform( mainTransform );

    g.setClip( clip );

    g.setComposite( oldComposite );
  }

  /**
   * Copys this {@link GraphicLayer} without any possible unshared changes
   *
   * @return a copy of this {@link GraphicLayer}
   */
  GraphicLayer copy()
  {
    GraphicLayer layer = new GraphicLayer( imgBounds, knockout, isolate );

    // The copy shares backdrop, layer image and composite, so its drawing lands in the same image;
    // only the graphics state is its own. Setting layerGraphics here means the copy never needs
    // baseGraphics.
    layer.layerGraphics = (Graphics2D)getLayerGraphics( false ).create();

    layer.backdrop = this.backdrop;
    layer.layerImage = this.layerImage;
    layer.composite = this.composite;

    return layer;
  }

  /**
   * Creates a copy of the origin graphics2d
   */
  void branchGraphics()
  {
    // Requires the layer graphics to exist already. The old graphics is no longer referenced by
    // this layer.
    layerGraphics = (Graphics2D)layerGraphics.create();
  }

  @Override
  public String toString()
  {
    // Calling getLayerGraphics here creates the layer image if it does not exist yet.
    return "GraphicLayer{" + "imgBounds=" + imgBounds + ", knockout=" + knockout + ", isolate=" + isolate
        + ", composite=" + composite + ", transformation=" + getLayerGraphics( false ).getTransform() + '}';
  }
}
