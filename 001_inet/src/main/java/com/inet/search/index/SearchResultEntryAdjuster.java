/*
 * Builds the display data for one search hit: the display name customizer supplies a name and the
 * fields already shown in it, then a key is chosen for the second result line. Suggested tags are
 * computed once at construction in descending priority order. The second-line key is first taken
 * from the left operand of the query's conditions; if that gives no usable value, the first
 * suggested tag with a value outside the display name is used. The name, included fields, key,
 * line factory and cache entry are then all set on the result entry.
 */
package com.inet.search.index;

import com.inet.search.DisplayNameCustomizer;
import com.inet.search.DisplayNameWithListOfIncludedFields;
import com.inet.search.ResultLineFactory;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class SearchResultEntryAdjuster<ID>
{

  private final ResultLineFactory resultLineFactory;

  private final DisplayNameCustomizer displayNameCustomizer;

  private final SearchTagProvider searchTagProvider;

  private final List<String> suggestedTags;

  private final AndSearchExpression searchExpression;

  /**
   * @param resultLineFactory
   * @param displayNameCustomizer
   * @param searchTagProvider
   * @param searchExpression
   */
  public SearchResultEntryAdjuster( @Nonnull ResultLineFactory resultLineFactory, @Nonnull DisplayNameCustomizer displayNameCustomizer,
                                    @Nonnull SearchTagProvider searchTagProvider,
                                    @Nonnull AndSearchExpression searchExpression )
  {
    this.resultLineFactory = resultLineFactory;
    this.displayNameCustomizer = displayNameCustomizer;
    this.searchExpression = searchExpression;
    this.searchTagProvider = searchTagProvider;
    // Cache the suggested tags in sort order.
    List<SearchTag> sortedList = new ArrayList<SearchTag>( searchTagProvider.getTags() );
    // The comparator compares b to a, so priority 5 sorts before 2; Collections.sort is stable, so
    // equal priorities keep the provider's order.
    Collections.sort( sortedList, ( a, b ) -> Integer.compare( b.getPriority(), a.getPriority() ) );
    // Only suggested tags are kept, in priority order; both key searches walk this list, so the
    // first hit is the highest-priority tag.
    suggestedTags = sortedList.stream().filter( SearchTag::isSuggestedTag ).map( SearchTag::getTag ).collect( Collectors.toList() );
  }

  /**
   * adjust the search result entry with the cacheEntry
   * 
   * @param resultEntry
   * @param cacheEntry
   */
  public void processEntry( @Nonnull SearchResultEntry<ID> resultEntry, @Nonnull Map<String, Object> cacheEntry )
  {
    DisplayNameWithListOfIncludedFields nameWithIncludedFields =
                                                               displayNameCustomizer.getDisplayNameAndListOfIncludedFieldsFor( searchTagProvider,
                                                                                                                               cacheEntry );
    List<String> includedFields = nameWithIncludedFields.getIncludedFields();

    String fieldToShowInSecondLine =
                                   findLeftOperandKey( searchExpression, includedFields );
    // Falls back when no condition named a usable suggested tag, or when the entry's value for it
    // is null, an empty collection or an empty string.
    if( fieldToShowInSecondLine == null || !hasValue( cacheEntry.get( fieldToShowInSecondLine ) ) )
      {
        fieldToShowInSecondLine = findSecondLineKey( cacheEntry, resultEntry.getMatchedFields(), includedFields );
      }
    resultEntry.setFieldsInculdeInDisplayName( nameWithIncludedFields.getIncludedFields() );
    resultEntry.setDisplayName( nameWithIncludedFields.getName() );
    resultEntry.setFieldKeyForSecondResultLine( fieldToShowInSecondLine );
    resultEntry.setResultLinesFactory( resultLineFactory );

    // mainly for display name
    resultEntry.setCacheEntry( cacheEntry );
  }

  private String findSecondLineKey( Map<String, Object> cacheEntry, Set<String> matchedFields, List<String> includedFields )
  {
    // first search in tags with higher prio and in the matched fields
    for( String tag : suggestedTags )
      {
        // The first pass only accepts tags that produced a match, so a hit field outranks a
        // higher-priority field that merely has a value.
        if( !includedFields.contains( tag ) && matchedFields.contains( tag ) && hasValue( cacheEntry.get( tag ) ) )
          {
            return tag;
          }
      }
    // next search in all tags not included and not in matched fields.
    // it can be happen that we have a match only in the co title, so we can take another value
    for( String tag : suggestedTags )
      {
        // The second pass covers hits that matched only fields already in the display name; it
        // returns null if every suggested tag is included or empty.
        if( !matchedFields.contains( tag ) && !includedFields.contains( tag ) && hasValue( cacheEntry.get( tag ) ) )
          {
            return tag;
          }
      }
    return null;
  }

  /**
   * A value counts as present only if it is non-null, not an empty collection, and has a non-empty
   * toString; for example 0 gives "0" and counts, while an empty list does not.
   */
  private static boolean hasValue( Object value )
  {
    if( value == null )
      {
        return false;
      }
    if( value instanceof Collection && ( (Collection<?>)value ).isEmpty() )
      {
        return false;
      }
    return !value.toString().isEmpty();
  }

  private String findLeftOperandKey( AndSearchExpression query, List<String> excludeFields )
  {
    // Walks the conditions from last to first, so the last matching condition wins; nested
    // expressions that are not conditions are skipped.
    for( int i = query.size() - 1; i >= 0; i-- )
      {
        SearchExpression exp = query.get( i );
        if( exp instanceof SearchCondition )
          {
            String leftOperand = ( (SearchCondition)exp ).getLeftOperand();
            // A condition without a left operand stops the scan with null, even if an earlier
            // condition would have matched.
            if( leftOperand == null )
              {
                return null;
              }
            if( suggestedTags.contains( leftOperand ) && !excludeFields.contains( leftOperand ) )
              {
                return leftOperand;
              }
          }
      }
    return null;
  }

}
