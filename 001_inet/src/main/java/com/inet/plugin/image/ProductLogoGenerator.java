/*
 * Builds PNG logo bytes for the GUI, either a bare icon or an icon followed by the product title
 * drawn as text. getLogo turns a caller string or the configured logo setting into a URL, trying a
 * persistence key, persistence-relative paths and files on disk, and returns null when nothing is
 * found and no fallback is wanted. It then hands off to generateProductLogo, which fills in
 * missing URL and title from the application's GUI information, asks an optional themed provider
 * for an image, renders and encodes the picture, and stores the result in static caches. Those
 * caches and the remembered title, URL and icon flag are shared by all calls.
 */
package com.inet.plugin.image;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.RemoteGuiInformation;
import com.inet.plugin.ServerPluginManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import javax.annotation.SuppressFBWarnings;
import javax.imageio.ImageIO;

/**
 * Generates Icon and Logo image to use within the GUI either with or without text.
 *
 */
public class ProductLogoGenerator {

    /**
     * Configured logo location; read only when the caller passes no logo string.
     */
    private static final ConfigValue<String>  configLogoUrl        = new ConfigValue<>( ConfigKey.IMPRINT_LOGO_URL );

    /**
     * When false, a cached default logo (no caller string) is forced to icon-only in getLogo.
     */
    private static final ConfigValue<Boolean> configLogoWithText   = new ConfigValue<>( ConfigKey.IMPRINT_LOGO_WITH_TEXT );

    /**
     * Logo-with-text results keyed by target height, negated when the text is black, so both
     * colour variants can sit in the map together.
     */
    private static HashMap<Integer, byte[]>   productLogoCache     = new HashMap<>();

    /**
     * Used instead of productLogoCache for vendor logos, with the same signed-height keys.
     */
    private static HashMap<Integer, byte[]>   vendorLogoCache      = new HashMap<>();

    /**
     * Icon results keyed by target height alone, so text colour and the vendor flag do not
     * separate entries.
     */
    private static HashMap<Integer, byte[]>   iconLogoCache        = new HashMap<>();

    /**
     * Title, URL string and icon flag of the last cached call; a change in any of them clears the
     * caches that depend on it in generateProductLogo.
     */
    private static String                     cachedTitle          = null;

    private static String                     cachedLogoUrl        = null;

    private static Boolean                    cachedIconOnly       = null;

    /**
     * Message Access
     */
    public static final I18nMessages          MSG                  = new I18nMessages(
                                                                                      "com.inet.plugin.i18n.PluginCategories",
                                                                                      ProductLogoGenerator.class );

    /**
     * Searches the logo url (either from config or passed in) returns a logo based on {@code icononly}.
     * 
     * @param logoString The Logo URL
     * @param productTitle the title of the product
     * @param targetHeight the target height of the logo
     * @param icononly icon only or logo with text
     * @param inverseTextColor inverse the color of the text (true == BLACK, false == WHITE)
     * @param vendorLogo if set to true, the method differentiates vendor logo caches from product logo caches
     * @param fallbackToGenerated if set to true it creates a new logo if no logo was found, if false return NULL otherwise
     * @param cacheLogo if set to true, will cache the generated logo. Caution: changes to the productTitle or the logo
     *            url will invalidate the entire cache
     * @return logo in PNG format or null if no logo is configured and no fallback should be used
     * @throws ClientMessageException
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    public static byte[] getLogo( String logoString, String productTitle, int targetHeight, boolean icononly, boolean inverseTextColor,
                                  boolean vendorLogo, boolean fallbackToGenerated, boolean cacheLogo,
                                  boolean includePadding ) throws ClientMessageException {
        // Stays null for vendor logos, so generateProductLogo falls back to the GUI information's
        // logo URL.
        URL logoURL = null;
        if( !vendorLogo ) {
            String configuredLogoURL = logoString != null ? logoString : configLogoUrl.get();
            // Changing the local parameter sends the default, cached logo down the icon branch
            // when the setting disables text.
            if( logoString == null && !icononly && cacheLogo && !configLogoWithText.get().booleanValue() ) {
                icononly = true;
            }
            if( !StringFunctions.isEmpty( configuredLogoURL ) ) {
                URL logoURLFromConfig = IOFunctions.getURLFromString( configuredLogoURL );
                // Only http, https and file URLs are taken directly, plus data URLs whose file
                // part starts with "image"; other schemes may still resolve as a path below.
                if( "http".equals( logoURLFromConfig.getProtocol() ) || "https".equals( logoURLFromConfig.getProtocol() )
                    || "file".equals( logoURLFromConfig.getProtocol() ) || ( "data".equals( logoURLFromConfig.getProtocol() )
                                                                             && logoURLFromConfig.getFile().toString()
                                                                                                 .startsWith( "image" ) ) ) {
                    logoURL = logoURLFromConfig;
                }

                // This exact marker value means the logo is stored in recovery-enabled persistence
                // under "config_logo_file"; any failure to read or parse it is logged and reported
                // to the user as file-not-found.
                if( "data:dummy".equals( logoURLFromConfig.toString() ) ) {
                    try {
                        String cfgLogoFile = Persistence.getRecoveryEnabledInstance().resolve( "config_logo_file" )
                                                        .getString();
                        logoURL = new URL( cfgLogoFile );
                    } catch( Exception e ) {
                        LogManager.getApplicationLogger().warn( e );
                        String message = MSG.getMsg( "productlogogenerator.filenotfound" );
                        throw new ClientMessageException( message );
                    }
                } else {
                    // A relative value is looked up in persistence and used only if that entry
                    // exists; an absolute value must exist on disk. Exceptions here, such as a URL
                    // string that is not a valid path, are ignored so the next fallback can run.
                    try {
                        // allow relative paths to persistence
                        Path pathFromConfig = Paths.get( configuredLogoURL );
                        if( !pathFromConfig.isAbsolute() ) {
                            PersistenceEntry persistenceEntry = Persistence.getInstance().resolve( configuredLogoURL );
                            if( persistenceEntry.exists() ) {
                                logoURL = persistenceEntry.toURL();
                            }
                        } else if( pathFromConfig.toFile().exists() ) {
                            logoURL = pathFromConfig.toUri().toURL();
                        }
                    } catch( Exception exc ) {
                        // ignore: not a resolvable path
                    }
                }

                // allow absolute paths as file URLs
                try {
                    // Last attempt: any value naming an existing regular file becomes a file URL.
                    // This also overrides nothing, since it runs only while logoURL is still null.
                    if( logoURL == null && Paths.get( configuredLogoURL ).toFile().isFile() ) {
                        logoURL = IOFunctions.getFileURL( configuredLogoURL );
                    }
                } catch( IOException e ) {
                    LogManager.getApplicationLogger().debug( e );
                }
            }

            // Return null to signal caller that no appropriate logo is configured.
            if( logoURL == null && !fallbackToGenerated ) {
                // With fallbackToGenerated set, execution continues with a null URL and the
                // generator uses the built-in logo instead.
                return null;
            }
        }
        return ProductLogoGenerator.generateProductLogo( logoURL, productTitle, targetHeight, icononly, inverseTextColor,
                                                         vendorLogo, cacheLogo, includePadding );
    }

    /**
     * Generates an icon or logo with text based on {@code icononly}.
     *
     * @param logoURL The Logo URL
     * @param productTitle the title of the product
     * @param targetHeight the target height of the logo
     * @param icononly icon only or logo with text
     * @param inverseTextColor inverse the color of the text (true == BLACK, false == WHITE)
     * @param vendorLogo if set to true, the application name is used as title and a separate vendor logo cache is used
     * @param cacheLogo if set to true, will cache the generated logo. Caution: changes to the productTitle or the logo
     *            url will invalidate the entire cache
     * @return logo in PNG format, or null if no logo URL is available for a logo with text
     * @throws ClientMessageException if there is an error while generating
     */
    public static byte[] generateProductLogo( URL logoURL, String productTitle, int targetHeight, boolean icononly,
                                              boolean inverseTextColor, boolean vendorLogo, boolean cacheLogo,
                                              boolean includePadding ) throws ClientMessageException {
        try {
            ServerPluginManager pluginManager = ServerPluginManager.getInstance();
            ApplicationDescription appDescription = ApplicationDescription.get();
            RemoteGuiInformation guiInformation = appDescription.getRemoteGuiInformation();

            // Recorded before the fallback below, so a themed provider is consulted only when the
            // caller supplied no URL.
            boolean hasLogoFromConfig = logoURL != null;

            if( logoURL == null ) {
                logoURL = guiInformation.getLogoURL();
            }
            if( productTitle == null ) {
                productTitle = guiInformation.getTitle();
            }
            // Covers both a missing GUI title and an empty one.
            if( StringFunctions.isEmpty( productTitle ) ) {
                productTitle = appDescription.getApplicationName();
            }

            HashMap<Integer, byte[]> theCache = productLogoCache;
            if( cacheLogo ) {
                // Cache invalidation must run before any lookup. A title change clears only the
                // product cache, while a URL change or an icon-only toggle clears both the product
                // and icon caches. Because the URL is compared after the fallback, switching
                // between a caller URL and the default URL also invalidates.
                if( cachedTitle == null || !cachedTitle.equals( productTitle ) ) {
                    productLogoCache.clear();
                    cachedTitle = productTitle;
                }
                if( logoURL != null && (cachedLogoUrl == null || !cachedLogoUrl.equals( logoURL.toString() )) ) {
                    productLogoCache.clear();
                    iconLogoCache.clear();
                    cachedLogoUrl = logoURL.toString();
                }
                if( cachedIconOnly == null || cachedIconOnly.booleanValue() != icononly ) {
                    productLogoCache.clear();
                    iconLogoCache.clear();
                    cachedIconOnly = Boolean.valueOf( icononly );
                }
            }

            // vendor logo needs only the vendor title (even if product title from request needs something else)
            if( vendorLogo ) {
                // Replaced after the cache check, so cachedTitle tracks the requested title, not
                // the application name.
                productTitle = appDescription.getApplicationName();
                theCache = vendorLogoCache;
            }

            // the logo takes 75% of the target height, or the full height for an icon without padding
            int logoHeight = (int)Math.floor( ((!includePadding && icononly) ? 1f : 0.75f) * targetHeight );

            BufferedImage themedIcon = null;
            ProductLogoProvider themedProductLogoProvider = pluginManager.getOptionalInstance( ProductLogoProvider.class );
            // The provider returns an image already sized to logoHeight; its width is used as is.
            if( themedProductLogoProvider != null && !hasLogoFromConfig ) {
                themedIcon = themedProductLogoProvider.provideLogo( productTitle, logoHeight, icononly, inverseTextColor );
            }
            // A themed image always takes the icon branch, even when text was requested, because
            // the provider handles icononly itself.
            if( (logoURL != null && icononly) || themedIcon != null ) {
                byte[] iconLogo = cacheLogo ? iconLogoCache.get( Integer.valueOf( targetHeight ) ) : null;
                if( iconLogo != null ) {
                    // logo already exists, no need to generate icon again
                    return iconLogo;
                }

                Image logo = null;
                int logoWidth;
                if( themedIcon != null ) {
                    logo = themedIcon;
                    logoWidth = themedIcon.getWidth();
                } else {
                    // ImageIO.read returns null when no installed reader supports the format,
                    // which is turned into an unsupported-file message.
                    BufferedImage imageIcon = ImageIO.read( logoURL );
                    if( imageIcon == null ) {
                        String message = MSG.getMsg( "productlogogenerator.unsupportedFile" );
                        throw new ClientMessageException( message );
                    }

                    // logo width keeping the aspect ratio
                    logoWidth = (int)Math.round( (double)imageIcon.getWidth() / imageIcon.getHeight() * logoHeight );

                    // find logo scaling: keep logo aspect while scaling is similar all around
                    logo = imageIcon.getScaledInstance( logoWidth, logoHeight, Image.SCALE_SMOOTH );
                }

                // create a buffered iconImage and draw the icon
                // logo is centered vertically, horizontally it is padded to the left
                int offset = (targetHeight - logoHeight) / 2;
                // Example: targetHeight 40 and logoHeight 30 give offset 5; a 200×100 source
                // scales to 60×30 and sits on a 70×40 canvas. Without padding the offset is 0 and
                // the canvas matches the scaled logo.
                BufferedImage iconImage = createImage( logoWidth + 2 * offset, targetHeight );
                Graphics2D logoGraphic = (Graphics2D)iconImage.getGraphics();
                applyRenderingHints( logoGraphic );
                logoGraphic.drawImage( logo, offset, offset, logoWidth, logoHeight, null );

                ByteArrayOutputStream logoImageStream = new ByteArrayOutputStream();
                ImageIO.write( iconImage, "PNG", logoImageStream );
                iconLogo = logoImageStream.toByteArray();

                if( cacheLogo ) {
                    iconLogoCache.put( targetHeight, iconLogo );
                }
                return iconLogo;
            } else { // logo with text
                // Example: height 40 with black text gives key −40 and with white text gives key
                // 40.
                Integer i = Integer.valueOf( targetHeight * (inverseTextColor ? -1 : 1) );

                byte[] productLogo = cacheLogo ? theCache.get( i ) : null;
                // Without any logo URL nothing is drawn, and null (or a cached value) is returned.
                if( productLogo == null && logoURL != null ) {
                    // Scratch canvas, seven times as wide as it is high, used only to measure the
                    // text against a width budget.
                    BufferedImage imageText = createImage( 7 * targetHeight, targetHeight );

                    Graphics2D logoGraphic = (Graphics2D)imageText.getGraphics();
                    applyRenderingHints( logoGraphic );

                    Font font = logoGraphic.getFont().deriveFont( Font.BOLD | Font.ITALIC );
                    TextLayout layout = new TextLayout( productTitle, font, logoGraphic.getFontRenderContext() );
                    Rectangle2D bounds = layout.getBounds();
                    // Seeding the measured size with the full canvas size makes the loop below run
                    // at least once, because the height test always holds at first.
                    double widthText = imageText.getWidth( null );
                    double heightText = imageText.getHeight( null );
                    // Shrinks the font by one point per pass, starting at min(height, logoHeight),
                    // until the text is narrower than 95% of the width left after one targetHeight
                    // for the logo, and lower than 80% of the height. Example, targetHeight 40:
                    // width must drop below (280 − 40) × 0.95 = 228 and height below 32.
                    float fontSize = Math.min( imageText.getHeight(), logoHeight );
                    while( widthText >= (imageText.getWidth( null ) - targetHeight) * 0.95 /* 5 % logo padding */
                           || heightText >= imageText.getHeight( null ) * 0.80 /* 10 % text padding */ ) {
                        font = font.deriveFont( --fontSize );
                        layout = new TextLayout( productTitle, font, logoGraphic.getFontRenderContext() );
                        bounds = layout.getBounds();
                        // TextLayout.getBounds() and the item drawn by TextLayout.draw(Graphics g, float x, float y)
                        // start at the baseline, eg. the bounds start at a negative y-position.
                        // move the bounds to a position starting at zero and extending down
                        bounds = new Rectangle2D.Float( 0, (-layout.getAscent() - 2 * layout.getLeading()),
                                                        layout.getAdvance(),
                                                        (layout.getAscent() + layout.getDescent()
                                                                + 2 * layout.getLeading()) )
                                                                                            .createUnion( bounds );
                        // The measurements come from the union box, so the height always includes
                        // full ascent, descent and leading, even for titles without tall or
                        // descending glyphs.
                        widthText = bounds.getWidth();
                        heightText = bounds.getHeight();
                    }

                    // Read only after the text is measured; the logo is scaled with the same
                    // aspect-ratio rule as in the icon branch.
                    BufferedImage imageIcon = ImageIO.read( logoURL );
                    if( imageIcon == null ) {
                        String message = MSG.getMsg( "productlogogenerator.unsupportedFile" );
                        throw new ClientMessageException( message );
                    }
                    // logo width keeping the aspect ratio
                    int logoWidth = (int)Math.round( (double)imageIcon.getWidth() / imageIcon.getHeight() * logoHeight );

                    // find logo scaling: keep logo aspect while scaling is similar all around
                    Image logo = imageIcon.getScaledInstance( logoWidth, logoHeight, Image.SCALE_SMOOTH );

                    int offset = (targetHeight - logoHeight) / 2;
                    // Example: a 60 px logo, text 190 px wide and offset 5 give ceil(60 + 190 /
                    // 0.95 + 10) = 270 px.
                    int width = (int)Math.ceil( logoWidth + widthText / 0.95 + 2 * offset );
                    BufferedImage combinedImage = createImage( width, targetHeight );
                    logoGraphic = (Graphics2D)combinedImage.getGraphics();
                    applyRenderingHints( logoGraphic );

                    logoGraphic.drawImage( logo, offset, offset, logoWidth, logoHeight, null );

                    logoGraphic.setFont( font );
                    // vertically center the bounds of the text to targetHeight
                    int y = (int)(combinedImage.getHeight( null ) / 2 + heightText / 2 - layout.getDescent()
                                  - 2 * layout.getLeading());
                    logoGraphic.setColor( inverseTextColor ? Color.BLACK : Color.WHITE );
                    // Text starts right after the logo and its padding on both sides.
                    logoGraphic.drawString( productTitle, logoWidth + 2 * offset, y );

                    ByteArrayOutputStream logoImageStream = new ByteArrayOutputStream();
                    ImageIO.write( combinedImage, "PNG", logoImageStream );
                    productLogo = logoImageStream.toByteArray();
                    if( cacheLogo ) {
                        theCache.put( i, productLogo );
                    }
                }
                return productLogo;
            }
        } catch( ClientMessageException e ) {
            // Messages meant for the user pass through unchanged and are logged only at debug
            // level.
            LogManager.getApplicationLogger().debug( e );
            throw e;
        } catch( Throwable t ) {
            // Anything else, including errors, is logged as a warning and wrapped in a
            // user-friendly ClientMessageException, so callers only ever see that exception type.
            LogManager.getApplicationLogger().warn( t );
            throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( t ) );
        }
    }

    /**
     * Creates a buffered image with the given size and the TYPE_INT_ARGB parameter
     * 
     * @param width the width of the generated image
     * @param height the height of the generated image
     * @return the createed image
     */
    private static BufferedImage createImage( int width, int height ) {
        // ARGB keeps pixels that are not drawn transparent in the PNG output.
        return new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
    }

    /**
     * Apply the standard rendering hints to the graphics.
     * 
     * @param g the graphics to apply
     */
    private static void applyRenderingHints( Graphics2D g ) {
        // Bilinear interpolation affects drawImage when it scales the logo to its target width and
        // height; the antialiasing hints smooth the drawn title.
        g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        g.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
    }
}
