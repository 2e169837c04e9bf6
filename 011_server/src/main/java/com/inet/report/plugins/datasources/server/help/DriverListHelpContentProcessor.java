/*
 * Fills the "datasources-list-of-drivers" help page with a bulleted list of links, one per driver
 * choice, by replacing the matching abbr placeholder in the page document. register adds this
 * processor and one DriverListHelpPage for the default locale, and that page's key is the one
 * process checks. The list HTML is built through DriverChoicesHandler once per locale and kept in
 * a static map that all instances share. Each link's href is the key DriverHelpPage.keyFor gives
 * for the driver key, so it points to that driver's own help page.
 */
package com.inet.report.plugins.datasources.server.help;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.api.model.VirtualHelpPage;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;
import com.inet.report.plugins.datasources.server.data.datasource.DatasourceValueHolder;
import com.inet.report.plugins.datasources.server.handler.DriverChoicesHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * The {@link HelpPageContentProcessor} registered for the given {@link DriverListHelpPage#getKey()} (datasources-list-of-drivers)
 */
public class DriverListHelpContentProcessor implements HelpPageContentProcessor
{

  /**
   * DATASOURCE-LIST-OF-DRIVERS key of the abbr node
   */
  private static final String PLACEHOLDER = "DATASOURCE-LIST-OF-DRIVERS";
  /**
   * Generated list HTML per locale. No code here removes entries, so a locale's list stays as it
   * was first built.
   */
  private static Map<Locale, String> descriptionCache = new HashMap<>();

  /**
   * Register help page contents.
   */
  public static void register( ServerPluginManager pluginManager )
  {
    HelpPageContentProcessor.register( new DriverListHelpContentProcessor() );
    pluginManager.register( VirtualHelpPage.class, new DriverListHelpPage( Locale.getDefault() ) );
  }

  @Override
  public void process( @Nonnull String key, @Nonnull Document document, @Nonnull List<HelpPage> childPages, @Nonnull Locale locale )
  {
    // Any other page key leaves the document unchanged.
    if( !"datasources-list-of-drivers".equals( key ) )
    {
      return;
    }

    final Elements elementsByTag = document.getElementsByTag( "abbr" );
    for( final Element element : elementsByTag )
      {

        // Only the first child of each abbr is inspected, and it must be exactly a TextNode (class
        // equality excludes subclasses) whose trimmed text equals PLACEHOLDER.
        Node child = element.childNode( 0 );
        if( child.getClass().equals( TextNode.class ) )
        {
          TextNode node = (TextNode)child;
          if( node.text().trim().equals( PLACEHOLDER ) )
          {
            // build description if necessary
            if( descriptionCache.isEmpty() || !descriptionCache.containsKey( locale ) )
            {
              // Built at most once per locale: the first request for a locale builds and stores
              // the list, and later requests for that locale read it from the map.
              descriptionCache.put( locale, buildDriverListHtml( locale ) );
            }

            StringBuilder builder = new StringBuilder();
            builder.append( "<div class='datasource-drivers'>" );
            builder.append( descriptionCache.get( locale ) );
            builder.append( "</div>" );
            // Parsing the wrapped string as a whole document puts the wrapper div into body, so
            // body's first child node is that div, and it takes the abbr's place.
            Element descriptionHtml = Jsoup.parse( builder.toString() ).getElementsByTag( "body" ).first();

            if( descriptionHtml != null )
            {
              element.replaceWith( descriptionHtml.childNode( 0 ) );
            }
          }
        }
      }
  }

  /**
   * Create the String with links to each driver.
   *
   * @param locale wanted {@link Locale}
   * @return HTML with links to every driver
   */
  private String buildDriverListHtml( Locale locale )
  {
    // Each driver choice becomes one li with an anchor; a choice with key K gets the href
    // "datasources-driver-helppage-K" and its display name as the link text.
    DriverChoicesHandler handler = new DriverChoicesHandler();
    DatasourceValueHolder holder = handler.getDriverChoices( locale );

    StringBuilder builder = new StringBuilder();
    builder.append( "<ul>" );
    for( LocalizedKey driver : holder.getValueChoice() )
    {
      builder.append( "<li><a href=\"" ).append( DriverHelpPage.keyFor( driver.getKey() ) ).append( "\">" );
      builder.append( driver.getDisplayName() ).append( "</a></li>" );
    }
    builder.append( "</ul>" );
    return builder.toString();
  }

}
