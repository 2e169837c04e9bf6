package com.inet.search.tokenizers;

import com.inet.search.utils.UmlautsUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * SearchTokenizer implementation to index strings for full text search.
 */
public class TextSearchTokenizer implements SearchTokenizer
{

  private static final Pattern delimiterPattern = Pattern.compile( "" );

  /**
   * a global instance of TextSearchTokenizer.
   */
  @Nonnull
  public static final TextSearchTokenizer DEFAULT = new TextSearchTokenizer();

  /**
   * Create a new object
   */
  protected TextSearchTokenizer()
  {
    super();
  }

  @Override
  @Nonnull
  public Set<String> tokens( @Nullable Object object, int type )
  {
    if( object == null )
    {
      return Collections.emptySet();
    }
    Set<String> result = new HashSet<>();
    addTo( result, object.toString(), type );
    return normalize( result );
  }

  /**
   * Add a text to the token list.
   * 
   * @param result the list of string
   * @param text the text to tokenize
   * @param type mode. Basically is it for searching or terms generation
   */
  public void addTo( @Nonnull Set<String> result, @Nonnull String text, int type )
  {
    String[] token = delimiterPattern.split( text );
    for( String str : token )
    {

      boolean isCompoundWord = false;
      int len = str.length();
      if( len == 0 )
      {
        continue;
      }
      if( (type & 1) > 0 )
      {
        // the word tokens
        int posWordStart = 0;
        for( int i = 0; i < len; i++ )
        {
          char c = str.charAt( i );
          if( isDelimiter( c ) )
          {
            // word tokens
            if( i > posWordStart )
            {
              result.add( str.substring( posWordStart, i ) );
            }
            posWordStart = i + 1;
            if( c == '-' )
            {
              isCompoundWord = true;
            }
          }
        }
        if( posWordStart < len )
        {
          result.add( str.substring( posWordStart, len ) );
        }
      }
      if( (type & 2) > 0 )
      {
        // the full word without leading and trailing delimiters
        int posStart = 0;
        int posEnd = len;
        while( posEnd > 0 && isDelimiter( str.charAt( posEnd - 1 ) ) )
        {
          posEnd--;
        }
        while( posStart < posEnd && isDelimiter( str.charAt( posStart ) ) )
        {
          posStart++;
        }
        if( posStart < posEnd )
        {
          result.add( str.substring( posStart, posEnd ) );
        }
      }
      if( isCompoundWord && type == 3 )
      {
        // compound words are tokenized again in a modified form
        addTo( result, str.replace( "", "" ), type );
      }
    }
  }

  /**
   * Check if the given character is a delimiter.
   *
   * @param chr the character to check
   * @return true, if the character is a delimiter.
   */
  protected boolean isDelimiter( char chr )
  {
    return "".indexOf( chr ) >= 0;
  }

  /**
   * Normalize the token list, generate ANSI text.
   * 
   * @param tokens original tokens
   * @return normalized list
   */
  @Nonnull
  protected Set<String> normalize( Set<String> tokens )
  {
    if( tokens.isEmpty() )
    {
      return tokens;
    }
    Iterator<String> itt = tokens.iterator();
    Set<String> result = new HashSet<>();
    while( itt.hasNext() )
    {
      String token = itt.next().trim();
      if( token.isEmpty() )
      {
        continue;
      }
      result.add( token );
      result.add( UmlautsUtils.flattenToAscii( token ) );
      result.add( UmlautsUtils.replaceUmlauts( token ) );
    }
    return result;
  }

}
