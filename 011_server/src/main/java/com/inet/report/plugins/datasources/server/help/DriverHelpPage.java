package com.inet.report.plugins.datasources.server.help;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.help.api.model.VirtualHelpPage;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.report.config.datasource.widget.DriverProperty;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.report.plugins.datasources.server.utils.DatasourceConfigUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Help page for database driver.
 */
public class DriverHelpPage extends VirtualHelpPage
{
  /**
   * Holds the stylesheet GUID as a string. Only the default constructor stores something else
   * here: the key prefix.
   */
  private String sheetId;
  private String title = "datasources-driver-helppage-";
  private Locale locale;
  private URLStreamHandler streamHandler;
  private String html;

  /**
   * Default Constructor
   */
  public DriverHelpPage()
  {
    // With the prefix as sheetId, getKey() of this instance repeats the prefix twice.
    this("datasources-driver-helppage-", Locale.getDefault());
  }

  /**
   * @param sheetId the uuid of a stylesheet
   * @param locale the locale for which the page is to be displayed
   */
  public DriverHelpPage( final String sheetId, Locale locale )
  {
    this.sheetId = sheetId;
    this.locale = locale;
  }

  /**
   * @param key the localized key containing the help page information
   * @param locale {@link Locale} the client locale
   */
  public DriverHelpPage( LocalizedKey key, Locale locale )
  {
    // The LocalizedKey key is used as the sheet id, and its display name replaces the prefix as
    // the title.
    this( key.getKey(), locale );
    this.title = key.getDisplayName();
  }

  @Nonnull
  @Override
  public String getExtensionName()
  {
    return getKey();
  }

  @Nonnull
  @Override
  public String getKey()
  {
    return keyFor( sheetId );
  }

  /**
   * creates a help key from uuid String
   *
   * @param sheetId the help page id as a string
   * @return help page key
   */
  public static String keyFor( String sheetId )
  {
    return "datasources-driver-helppage-" + sheetId;
  }

  @Nonnull
  @Override
  public String getTitle()
  {
    return title;
  }

  @Override
  public String getUrl()
  {
    return getKey();
  }

  @Override
  public String getPageKeyForUrl( String key, Locale locale )
  {
    // Any key that contains this page's key, such as a longer URL path, is answered with the
    // page's own key.
    return key.contains( getKey() ) ? getKey() : null;
  }

  @Override
  public boolean isKeyFromPage( @Nonnull String key, Locale locale )
  {
    // Matches every driver page key, not only this sheet's key, so a single instance can answer
    // for all drivers.
    return key.startsWith( "datasources-driver-helppage-" );
  }

  @Override
  public URL getResourceForName( String resourceName )
  {
    try
    {
      return getKey().equals( resourceName ) ? new URL( new URL( "file://" ), sheetId, getStreamHandler() ) : null;
    }
    catch( MalformedURLException e )
    {
      return null;
    }
  }

  /**
   * Creates a {@link URLStreamHandler}
   *
   * @return a custom {@link URLStreamHandler}
   */
  private URLStreamHandler getStreamHandler()
  {
    // Created on first use and reused for every URL this page returns.
    if( streamHandler == null )
    {
      streamHandler = new URLStreamHandler()
      {
        @Override
        protected URLConnection openConnection( URL url ) throws IOException
        {
          return new URLConnection( url )
          {

            @Override
            public InputStream getInputStream() throws IOException
            {
              // Every stream opened here gets the same cached bytes once buildHtml has succeeded.
              return new ByteArrayInputStream( buildHtml() );
            }

            // Nothing to connect to, because the content is produced in memory when getInputStream
            // is called.
            @Override
            public void connect() throws IOException
            {

            }
          };
        }
      };
    }
    return streamHandler;
  }

  /**
   * This method builds a html string using the given sheetId and {@link Locale}. If the html has not been built
   * {@link #html} will be null.
   *
   * @return a byte array of the created html string
   * @throws ClientMessageException if the style sheet or the template is missing
   */
  private byte[] buildHtml()
  {
    // Built once per instance for the locale fixed at construction. Later calls reuse the string,
    // so later stylesheet changes are not picked up.
    if( html == null )
    {
      StringBuilder content = new StringBuilder();
      DriverStyleSheetFactory factory = DriverStyleSheetFactory.getInstance( locale );
      // sheetId must be a GUID string for GUID.valueOf.
      DriverStyleSheet sheet = DatasourceConfigUtils.findStyleSheet( GUID.valueOf( sheetId ), factory );
      if( sheet == null )
      {
        throw new ClientMessageException( DatasourcesServerPlugin.MSG.getMsg( "datasources.missing" ) );
      }
      content.append( "<h1>" ).append( sheet.getDisplayName() ).append( "</h1>" );
      content.append( "<div class=\"level1\">" );
      content.append( "<p>" ).append( sheet.getDescription() ).append( "</p>" );
      content.append( "</div>" );

      String currentGroup = null;

      for( int i = 0; i < sheet.getPropertyCount(); i++ )
      {

        DriverProperty property = sheet.getDriverProperty( i );

        // properties of type 9 are not listed
        if( property.getType() != 9 )
        {
          String propertyKey = property.getName();
          String displayName = property.getDisplayName();
          // A null or empty display name falls back to the translated property name. If no
          // translation exists, the raw name is used.
          if( displayName == null || displayName.length() == 0 )
          {
            displayName = translate( propertyKey );
          }

          // new group
          if( !Objects.equals( currentGroup, property.getGroup() ) )
          {
            // close the old table
            if( currentGroup != null )
            {
              content.append( "</tbody></table></div></div>" );
            }
            currentGroup = property.getGroup();
            String groupDisplayName = property.getGroupDisplayName();
            if( groupDisplayName == null || groupDisplayName.length() == 0 )
            {
              groupDisplayName = translate( currentGroup );
            }
            content.append( "<h3>" ).append( groupDisplayName ).append( "</h3><div class=\"level3\">" );
            content.append( "<div class=\"table\">" );
            content.append( "<table class=\"inline\">" ).append( "<thead>" );
            content.append( "<tr>" ).append( "<th>" ).append( DatasourcesServerPlugin.CONFIG_MSG.getMsg( "property.name" ) ).append( "</th>" );
            content.append( "<th>" ).append( DatasourcesServerPlugin.CONFIG_MSG.getMsg( "property.description" ) ).append( "</th>" );
            content.append( "</tr>" ).append( "</thead><tbody>" );
          }

          // new table row
          content.append( "<tr>" ).append( "<th valign=\"top\">" );

          content.append( displayName ).append( "</th>" ).append( "<td valign=\"top\">" );

          content.append( property.getHelp() ).append( "</td>" ).append( "</tr>" );
        }
      }
      // Closes the table of the last group.
      content.append( "</tbody></table></div></div>" );

      try
      {
        // The template is loaded from the classpath relative to this class's package. A null
        // charset lets Jsoup detect the encoding, and the base URI is empty.
        Document document = Jsoup.parse(
                                        DriverHelpPage.class.getResourceAsStream( "template/driver-template.html" ),
                                        null,
                                        "" );
        document.outputSettings().escapeMode( Entities.EscapeMode.extended );
        // With the ASCII charset, Jsoup writes every non-ASCII character as an HTML entity. The
        // later getBytes() therefore gives the same bytes under any ASCII-compatible default
        // charset.
        document.outputSettings().charset( "ASCII" ); // ensure we use html escape codes

        {
          outer:
          for( final Element element : document.getElementsByTag( "abbr" ) )
            {

              // Every abbr in the template needs at least one child node, or childNode(0) throws.
              Node child = element.childNode( 0 );
              // This is an exact class match, so TextNode subclasses such as CDataNode are not
              // treated as the placeholder.
              if( child.getClass().equals( TextNode.class ) )
              {
                TextNode node = (TextNode)child;
                if( node.text().trim().equals( "DATASOURCE-LIST-OF-DRIVERS" ) )
                {
                  Element contentSection = Jsoup.parseBodyFragment( content.toString() );
                  element.replaceWith( contentSection.childNode( 0 ) );
                  // html is assigned only when the placeholder is found. Only the first
                  // placeholder is replaced.
                  html = document.html();
                  break outer;
                }
              }
            }
        }

      }
      catch( IOException e )
      {
        // An unreadable template is reported with the same message as a missing stylesheet.
        throw new ClientMessageException( DatasourcesServerPlugin.MSG.getMsg( "datasources.missing" ) );
      }
    }

    return html.getBytes();
  }

  /**
   * Translates key or display name of enum to a display name to read
   *
   * @param keyName the key
   * @return a translated string
   */
  @Nonnull
  private static String translate( String keyName )
  {
    // A missing translation yields null, and in that case the key itself is shown.
    String name = DatasourcesServerPlugin.CONFIG_MSG.getMsgAllowMissing( keyName );
    return name == null ? keyName : name;
  }

  @Override
  public VirtualHelpPage getSpecificHelpPage( @Nonnull String key, Locale locale )
  {
    // the key is the page key, the sheet id follows the prefix
    return new DriverHelpPage( key.substring( keyFor( "" ).length() ), locale );
  }

  @Override
  public boolean addRootPageToRoots()
  {
    return true;
  }

  @Override
  public boolean showInToc()
  {
    // Listed in the table of contents only for users with the datasources permission.
    return SystemPermissionChecker.checkAccess( DatasourcesServerPlugin.PERMISSION_DATASOURCES );
  }

}
