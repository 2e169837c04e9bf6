package com.inet.font.truetype;

import com.inet.font.FontFamily;
import com.inet.font.FontPool;
import com.inet.font.IRendererPostscript;
import com.inet.font.cache.FontNameProcessor;
import com.inet.font.layout.SoftFontLayoutMap;
import com.inet.font.layout.TTFontLayout;
import com.inet.font.unicode.IUnicodeRange;
import com.inet.font.unicode.UnicodeCharBlock;
import com.inet.logging.LogManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Find the best replacement font for a given unicode character
 */
public class ReplacingFontFinder implements Serializable
{

  /**
   * Kind of output the finder serves; only JAVA is tested, in isJAVA_EXPORT.
   */
  public static enum EMB_FONT_CONSUMER
  {
    JAVA,
    PDF,
    PS
  }

  /**
   * Transient, so the layout cache is not part of the serialized form of the finder.
   */
  private transient SoftFontLayoutMap layoutMap;

  private Map installedFontMap;

  private IRendererPostscript postscript;

  private EMB_FONT_CONSUMER consumer;

  /**
   * Create a font finder to replace unicode characters in embedded fonts
   * 
   * @param ttFontLayouts the map of all embedded fonts
   * @param installedFonts the map of all system fonts
   * @param postscript the generator
   * @param consumer the type of the consumer, e.g. JAVA, PDF or PS
   */
  public ReplacingFontFinder( SoftFontLayoutMap ttFontLayouts,
                              Map installedFonts,
                              IRendererPostscript postscript,
                              EMB_FONT_CONSUMER consumer )
  {
    this.layoutMap = ttFontLayouts;
    this.installedFontMap = installedFonts;
    this.postscript = postscript;
    this.consumer = consumer;
  }

  /**
   * Determine the layout for an unicode character within a given font
   * 
   * @param codePoint the unicode character
   * @param baseTTFont the parent font, used to determine the preferred font type and excluded from the replacements
   * @param style the font style
   * @param size the font size
   * @return the matching layout, or null if nothing is found
   */
  @Nullable
  TTFontLayout getLayout( int codePoint, InstalledFontTT baseTTFont, int style, int size )
  {
    // Layouts are cached in layoutMap by font file name, style and size. A new layout is stored on
    // a miss, so later calls for the same triple reuse it.
    TTFontLayout newLayout = null;
    // baseTTFont must not be null, because its font type and file name are read during the search.
    InstalledFontTT tTFont = findFontForCodePoint( codePoint, baseTTFont, style );
    if( tTFont != null )
    {
      newLayout = (TTFontLayout)layoutMap.get( tTFont.filenameOfTTFont(), style, size );
      if( newLayout == null )
      {
        newLayout = new TTFontLayout( tTFont, tTFont.filenameOfTTFont(), style, size );
        layoutMap.put( newLayout );
      }
    }
    return newLayout;
  }

  public Map getInstalledFontMap()
  {
    return installedFontMap;
  }

  public SoftFontLayoutMap getFontLayoutMap()
  {
    return layoutMap;
  }

  /**
   * The criteria are applied in the order given, and the first one that tells two families apart
   * decides.
   */
  private static Comparator<FontFamily> createComparator( String reqType,
                                                          int style,
                                                          Map installedFontMap,
                                                          SortCriterion... sortBy )
  {
    return new FontFamilyComparator( reqType, style, installedFontMap, sortBy );
  }

  /**
   * The order of the constants is the sort priority, because findFamilyForRange passes values()
   * unchanged. Reordering them changes which replacement font wins.
   */
  private enum SortCriterion
  {
    SORT_BY_LAYOUT_TYPE, 
    SORT_BY_FONTFAMILY_TYPE, 
    SORT_BY_RANK,
    SORT_BY_STYLE,
    SORT_BY_USED_OR_NOT_YET_USED
  }

  /**
   * Orders families so the preferred replacement comes first. Criteria that cannot tell two
   * families apart fall through to the next, and the name order breaks the final tie.
   */
  private static class FontFamilyComparator implements Comparator
  {
    private SortCriterion[] sortCriteria;

    private String fontFamilyClass;

    private int fontStyle;

    private Map installedFontMap;

    private FontFamilyComparator( String reqType, int style, Map installedFontMap, SortCriterion[] sortBy )
    {
      this.fontFamilyClass = reqType;
      this.fontStyle = style;
      this.sortCriteria = sortBy;
      this.installedFontMap = installedFontMap;
    }

    public int compareFamilies( FontFamily fontFamily1, FontFamily fontFamily2 )
    {
      int result;
      for( SortCriterion sortCriterium : sortCriteria )
      {
        switch( sortCriterium )
        {
          case SORT_BY_LAYOUT_TYPE:
            boolean is1 = fontFamily1.isType1();
            boolean is2 = fontFamily2.isType1();
            if( is1 != is2 )
            {
              // Non-Type1 families sort before Type1 families.
              return is1 ? 1 : -1;
            }
            break;
          case SORT_BY_FONTFAMILY_TYPE:
            String f1ClassName = fontFamily1.getFontType();
            String f2ClassName = fontFamily2.getFontType();
            // A family whose type is the requested type sorts first. If both or neither match, the
            // next criterion decides.
            if( f1ClassName.equals( fontFamilyClass ) )
            {
              if( f2ClassName.equals( fontFamilyClass ) )
              {
                break;
              }
              return -1;
            }
            if( f2ClassName.equals( fontFamilyClass ) )
            {
              return 1;
            }
            break;
          case SORT_BY_RANK:
            // Lower rank sorts first.
            result = fontFamily1.getFontRank() - fontFamily2.getFontRank();
            if( result != 0 )
            {
              return result;
            }
            break;
          case SORT_BY_STYLE:
            int style1 = fontFamily1.getStyle();
            int style2 = fontFamily2.getStyle();
            // A family with exactly the requested style sorts first.
            if( style1 == fontStyle )
            {
              if( style2 == fontStyle )
              {
                break;
              }
              return -1;
            }
            if( style2 == fontStyle )
            {
              return 1;
            }
            break;
          case SORT_BY_USED_OR_NOT_YET_USED:
            // Both lookups use the requested style, not the family's own style. A family already
            // loaded into installedFontMap sorts first, so loaded fonts are reused before new ones
            // are loaded.
            String name = FontNameProcessor.getCompositeName( fontFamily1.getName(), fontStyle );
            Object alreadyUsedFont = installedFontMap.get( name );
            String refName = FontNameProcessor.getCompositeName( fontFamily2.getName(), fontStyle );
            Object referenceFont = installedFontMap.get( refName );
            if( alreadyUsedFont != null )
            {
              if( referenceFont == null )
              {
                return -1;
              }
              break;
            }
            if( referenceFont != null )
            {
              return 1;
            }
            break;
        }
      }
      // The name tie-break gives a deterministic order when every criterion is equal.
      return fontFamily1.getName().compareTo( fontFamily2.getName() );
    }

    @Override
    public int compare( Object o1, Object o2 )
    {
      return compareFamilies( (FontFamily)o1, (FontFamily)o2 );
    }

  }


  /**
   * Find font in the installed font map
   * 
   * @param name font names will be generated with namme and style
   * @param style
   * @return the installed font
   */
  public @Nullable InstalledFontTT getInstalledFontByNameAndStyle( String name, int style )
  {
    // The cache key joins name and style. Only a non-null result is cached, so a failed lookup is
    // tried again on the next call.
    String newName = FontNameProcessor.getCompositeName( name, style );
    InstalledFontTT subst = (InstalledFontTT)installedFontMap.get( newName );
    if( subst == null )
    {
      subst = InstalledFontTTSupplier.getInstalledFont( name, style, postscript, true, this );
      if( subst != null )
      {
        installedFontMap.put( newName, subst );
      }
    }
    return subst;
  }

  @Nullable
  private FontFamily findFamilyForRange( IUnicodeRange range,
                                         String fontFamilyType,
                                         String baseFontName,
                                         int style,
                                         int codePoint )
  {
    List fonts = FontPool.getFontInstalled();
    // Runs backwards so that removing entry i does not shift the entries still to be visited. The
    // list is filtered in place.
    for( int i = fonts.size() - 1; i >= 0; i-- )
    {
      FontFamily fontEntry = (FontFamily)fonts.get( i );
      if( fontEntry.isSymbolicFont() )
      {
        // remove symbol fonts
        fonts.remove( i );
      }
      else if( baseFontName != null && baseFontName.equals( fontEntry.getName() ) )
      {
        // skip the base font itself
        fonts.remove( i );
      }
      else
      {
        // the font must cover the unicode range
        List ranges = fontEntry.getUnicodeCharBlocks();
        // A family without a char block list is dropped, just like one that lacks the block.
        if( ranges != null )
        {
          // check if the font could display the whole range
          if( ranges.contains( range ) )
          {
            continue;
          }
        }
        fonts.remove( i );
      }
    }
    // now we sort by font type, rank and style
    fonts.sort( createComparator( fontFamilyType, style, installedFontMap, SortCriterion.values() ) );

    // Walks the filtered families in sorted order.
    for( int i = 0; i < fonts.size(); i++ )
    {
      FontFamily fontEntry = (FontFamily)fonts.get( i );
      // A negative code point accepts the first sorted family without loading or testing any font.
      if( codePoint < 0 )
      {
        return fontEntry;
      }
      String lookupName = FontNameProcessor.getCompositeName( fontEntry.getName(), style );
      InstalledFontTT tTFont = (InstalledFontTT)installedFontMap.get( lookupName );
      if( tTFont == null )
      {
        tTFont = InstalledFontTTSupplier.getInstalledFont( fontEntry.getName(), style, postscript, true, this );
      }
      if( tTFont != null && tTFont.canDisplay( codePoint ) )
      {
        // cache the installed font
        installedFontMap.put( lookupName, tTFont );
        return fontEntry;
      }
    }
    // Fallback over every installed family, in list order. Symbolic fonts, the base name and the
    // block filter are not applied here.
    if( codePoint >= 0 )
    {
      // try again with all installed fonts
      List fonts2 = FontPool.getFontInstalled();
      for( int i = 0; i < fonts2.size(); i++ )
      {
        FontFamily fontEntry = (FontFamily)fonts2.get( i );
        String lookupName = FontNameProcessor.getCompositeName( fontEntry.getName(), style );
        InstalledFontTT tTFont = (InstalledFontTT)installedFontMap.get( lookupName );
        if( tTFont == null )
        {
          tTFont = InstalledFontTTSupplier.getInstalledFont( fontEntry.getName(), style, postscript, true, this );
        }
        if( tTFont != null && tTFont.canDisplay( codePoint ) )
        {
          // cache the installed font
          installedFontMap.put( lookupName, tTFont );
          return fontEntry;
        }
      }
    }
    return null;
  }

  private InstalledFontTT findFontForCodePoint( int codePoint, InstalledFontTT baseTTFont, int style )
  {
    InstalledFontTT returnValue = null;
    // The base font's type becomes the preferred type. Null is allowed and only logged.
    String fontFamilyType = baseTTFont.getFontType();
    if( fontFamilyType == null )
    {
      // only log the missing font type, the search continues without a preferred type
      if( LogManager.getApplicationLogger().isDebug() )
      {
        LogManager.getApplicationLogger().debug(
                                                 "-------Font type for " + baseTTFont.filenameOfTTFont()
                                                     + " is not found" );
      }
    }
    // The first search accepts only families that cover the whole Unicode block of the code point.
    FontFamily fontEntry = findFamilyForRange( UnicodeCharBlock.getUnicodeBlock( codePoint ),
                                               fontFamilyType,
                                               baseTTFont.filenameOfTTFont(),
                                               style,
                                               codePoint );
    // Only code points above 0xFFFF, outside the Basic Multilingual Plane, get the second search.
    if( fontEntry == null && codePoint > 0xffff )
    {
      // perhaps there is a font for a different range and only one supplementary range addon fits
      fontEntry = findFamilyForRange( UnicodeCharBlock.NON_PLAIN_0,
                                      fontFamilyType,
                                      baseTTFont.filenameOfTTFont(),
                                      style,
                                      codePoint );
    }
    if( fontEntry != null )
    {
      // The chosen family is loaded in the requested style and cached under its composite name.
      String name = FontNameProcessor.getCompositeName( fontEntry.getName(), style );
      returnValue = (InstalledFontTT)installedFontMap.get( name );
      if( returnValue == null )
      {
        returnValue = InstalledFontTTSupplier.getInstalledFont( fontEntry.getName(), style, postscript, true, this );
        installedFontMap.put( name, returnValue );
      }
    }
    return returnValue;
  }

  /**
   * Get the used postscript generator
   * 
   * @return the postscript generator
   */
  public IRendererPostscript getPostscript()
  {
    return postscript;
  }

  /**
   * Get a font family with unicode support
   * 
   * @param range a unicode range
   * @param desiredFontClass the preferred font type
   * @param style the preferred font style
   * @param character a representative unicode character or a negative value to accept the first matching family
   * @return the font
   */
  public @Nullable FontFamily getReplacingFontFamily( IUnicodeRange range,
                                                      String desiredFontClass,
                                                      int style,
                                                      int character )
  {
    // No base font is excluded here.
    return findFamilyForRange( range, desiredFontClass, null, style, character );
  }

  /**
   * Get the consumer type
   * 
   * @return true if the generation is only for Java2d
   */
  public boolean isJAVA_EXPORT()
  {
    // True only for JAVA. PDF and PS return false.
    return consumer == EMB_FONT_CONSUMER.JAVA;
  }

  /**
   * Get a list of Fonts of the given Class
   * 
   * @return FontName as list of String
   */
  public static List<String> getFontNameList( @Nullable String fontClass )
  {
    List<String> resultList = new ArrayList<String>();

    List<FontFamily> fonts = FontPool.getFontInstalled();

    // Null returns every installed family name. Otherwise only families whose type equals
    // fontClass are returned, in pool order.
    if( fontClass == null )
    {
      resultList = fonts.stream().map( f -> f.getName() ).collect( Collectors.toList() );
    }
    else
    {
      resultList = fonts.stream().filter( f -> fontClass.equals( f.getFontType() ) ).map( f -> f.getName() )
          .collect( Collectors.toList() );
    }

    return resultList;
  }
}
