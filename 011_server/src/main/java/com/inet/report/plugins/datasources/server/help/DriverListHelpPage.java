/*
 * Acts as one virtual help page with the fixed key "datasources-list-of-drivers" and serves as
 * parent of one DriverHelpPage per driver choice. It supplies no resource of its own. Its body is
 * filled in by DriverListHelpContentProcessor, which reacts to the same key. Child pages are
 * created lazily from DriverChoicesHandler for the locale given at construction and are then kept
 * by the instance.
 */
package com.inet.report.plugins.datasources.server.help;

import com.inet.help.api.model.VirtualHelpPage;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.help.HelpPage;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.report.plugins.datasources.server.data.datasource.DatasourceValueHolder;
import com.inet.report.plugins.datasources.server.handler.DriverChoicesHandler;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Contains a DriverHelpPage for every driver.
 */
public class DriverListHelpPage extends VirtualHelpPage
{
  /**
   * Locale used to load the driver choices and to create the child pages.
   */
  private Locale locale;
  /**
   * Stays null until the first getChildPages call.
   */
  private List<? extends HelpPage> childPages = null;

  /**
   * @param locale the client locale
   */
  public DriverListHelpPage( Locale locale )
  {
    this.locale = locale;
  }

  @Nonnull
  @Override
  public String getExtensionName()
  {
    return "datasources-list-of-drivers";
  }

  @Nonnull
  @Override
  public String getKey()
  {
    return "datasources-list-of-drivers";
  }

  @Nonnull
  @Override
  public String getTitle()
  {
    return "datasources-list-of-drivers";
  }

  @Override
  public String getPageKeyForUrl( String key, Locale locale )
  {
    // A key that only contains the fixed key still maps to this page, while isKeyFromPage accepts
    // an exact match only.
    return key.contains( "datasources-list-of-drivers" ) ? "datasources-list-of-drivers" : null;
  }

  @Override
  public boolean isKeyFromPage( @Nonnull String key, Locale locale )
  {
    return "datasources-list-of-drivers".equals( key );
  }

  @Override
  public URL getResourceForName( String resourceName )
  {
    return null;
  }

  @Override
  public VirtualHelpPage getSpecificHelpPage( @Nonnull String key, Locale locale )
  {
    // The key is ignored; a new page is returned for the requested locale, so its child list is
    // built in that locale.
    return new DriverListHelpPage( locale );
  }

  @Override
  public boolean addRootPageToRoots()
  {
    return true;
  }

  @Override
  public <T extends HelpPage> List<T> getChildPages()
  {
    // Built on the first call only; later calls return the same list even if the driver choices
    // change.
    if( childPages == null )
    {
      DriverChoicesHandler handler = new DriverChoicesHandler();
      DatasourceValueHolder holder = handler.getDriverChoices( locale );

      childPages = holder.getValueChoice().stream().map( localizedKey -> {
        return new DriverHelpPage( localizedKey, locale );
      } ).collect( Collectors.toList() );
    }
    // Unchecked cast: the list holds DriverHelpPage objects, so the caller's T must be compatible
    // with them.
    return (List<T>)childPages;
  }

  @Override
  public boolean showInToc()
  {
    // The permission is checked on every call and is not cached.
    return SystemPermissionChecker.checkAccess( DatasourcesServerPlugin.PERMISSION_DATASOURCES );
  }
}
