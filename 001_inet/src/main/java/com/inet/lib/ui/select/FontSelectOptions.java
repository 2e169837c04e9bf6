/*
 * Lists the installed font families from the `FontProvider` singleton as select options and
 * returns one page of them per request, filtered by a case-insensitive search term. `convertValue`
 * turns a stored font value back into an option. Each option's icon URL carries `NAME` and an icon
 * name chosen by `getIconName`. `getIcon` later resolves that icon name to an SVG resource beside
 * this class. The icon names that `getIconName` returns must therefore stay in step with the cases
 * `getIcon` accepts.
 */
package com.inet.lib.ui.select;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.font.FontFamily;
import com.inet.font.FontProvider;
import com.inet.lib.ui.SelectOptionsRequest;
import com.inet.lib.ui.UISelectOptions;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Provides a font selection implementation for user interface select options.
 */
public class FontSelectOptions implements UISelectOptions {

  /**
   * Identifier of this select options.
   */
  public static final String NAME = "options.font";

  @Nonnull
  @Override
  public String getExtensionName() {
    return NAME;
  }

  @Override
  public SelectOption convertValue( Object obj ) {
    // A null value has no option, so callers get null instead of a placeholder entry.
    if (obj == null) {
      return null;
    }
    // Any failure while looking up fonts, including errors from the provider, yields null instead
    // of propagating.
    try {
      String font = obj.toString();
      var fonts = FontProvider.getInstance();
      for ( var fontFamily : fonts.getAvailableFonts() ) {
        // A value matches a family by either its internal or its localized name, ignoring case.
        // The first matching family in provider order wins.
        if ( !fontFamily.getName().equalsIgnoreCase( font ) && !fontFamily.getLocalizedName().equalsIgnoreCase( font ) ) {
          continue;
        }
        // The URL names this select options and the icon, so the icon request can be routed back
        // to `getIcon` here.
        String imageLocation = "?method=settingsui.icon&selectoptions=" + NAME + "&name=" + getIconName( fonts, fontFamily );
        return new SelectOption( fontFamily.getName(), fontFamily.getLocalizedName(), imageLocation, 0, false, false, null );
      }
      // A font that is not installed still yields an option, with the raw string as both value and
      // label, so a stored value stays visible.
      return new SelectOption( font, font );
    } catch (Throwable e) {
      return null;
    }
  }

  @Nonnull
  @Override
  public SelectOptionResult getSelectValues( @Nonnull SelectOptionsRequest request ) {
    FontProvider fontProvider = FontProvider.getInstance();
    var fontFamiles = fontProvider.getAvailableFonts();
    String filter = request.getSearchTerm();
    // A null search term is treated as empty, and every family then passes the filter.
    if ( filter == null ) {
      filter = "";
    }
    filter = filter.toLowerCase();

    List<FontFamily> filteredFonts = new ArrayList<>();
    for ( var fontFamily : fontFamiles ) {
      // Only the localized name is searched here, whereas `convertValue` also accepts the internal
      // name.
      if ( filter.isEmpty() || fontFamily.getLocalizedName().toLowerCase().contains( filter ) ) {
        filteredFonts.add( fontFamily );
      }
    }

    List<SelectOption> options = new ArrayList<>();
    for ( var fontFamily : filteredFonts ) {
      String imageLocation = "?method=settingsui.icon&selectoptions=" + NAME + "&name=" + getIconName( fontProvider, fontFamily );
      options.add( new SelectOption( fontFamily.getName(), fontFamily.getLocalizedName(), imageLocation, 0, false, false, null ) );
    }

    // Paging slices from `currentSize` to `currentSize` plus `chunkSize`, with both ends clamped
    // to the list size. With 25 options, `currentSize` 20 and chunk 10, the slice is items 20 to
    // 24. With `currentSize` 30 it is empty. The total count is still 25.
    List<SelectOption> chunk = options.subList( Math.min( request.getCurrentSize(), options.size() ),
                                                Math.min( request.getCurrentSize() + request.getChunkSize(), options.size() ) );
    return new SelectOptionResult( options.size(), chunk );
  }

  /**
   * Gets the icon name for a given font family, depending on its type and embedding status.
   *
   * @param fontProvider the {@link FontProvider} instance.
   * @param fontFamily the {@link FontFamily} to determine the icon name for.
   * @return the name of the icon corresponding to the font family.
   */
  private static String getIconName( FontProvider fontProvider, FontFamily fontFamily ) {
    // The embedded check takes precedence over the Java check. An embedded-provider font flagged
    // as embedded gives "font_open" when it is Type1 and "font_embedded" otherwise. An unflagged
    // embedded-provider font gives "transparent". A Java font gives "font_logic". Anything else
    // gives "transparent".
    boolean embeddedFont = fontProvider.isEmbeddedFont( fontFamily );
    boolean javaFont = fontProvider.isJavaFont( fontFamily );
    if (embeddedFont) {
      if (fontFamily.isEmbedded()) {
        if (fontFamily.isType1()) {
          return "font_open";
        }
        return "font_embedded";
      } else {
        return "transparent";
      }
    } else if (javaFont) {
      return "font_logic";
    } else {
      return "transparent";
    }
  }

  @Override
  public URL getIcon( @Nonnull String name ) {
    // Only the names `getIconName` can produce map to an SVG resource, and any other name returns
    // null.
    switch( name ) {
      case "font_open":
      case "font_embedded":
      case "font_logic":
      case "transparent":
        return FontSelectOptions.class.getResource( name + ".svg" );

      default:
        return null;
    }
  }

}
