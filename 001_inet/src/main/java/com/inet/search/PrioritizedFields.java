package com.inet.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Object that holds a list of prioritized fields. Those are used to determine, which field is most relevant for the
 * search result.
 */
public class PrioritizedFields
{
    /**
     * List order is the priority. Earlier fields win every tie-break below.
     */
    private List<Object> fields;

    /**
     * Checked in order before any field. The first boost that yields a field decides.
     */
    private List<Boost> boosts;

    /**
     * Initialization
     *
     * @param prioritizedFields the fields in order of priority
     * @param boosts the boosts which are checked first
     */
    public PrioritizedFields( List<Object> prioritizedFields, List<Boost> boosts )
    {
        fields = prioritizedFields;
        this.boosts = boosts;
    }

    /**
     * Initialization
     *
     * @param prioritizedFields the fields in order of priority
     */
    public PrioritizedFields( List<Object> prioritizedFields )
    {
        // With no boosts the result comes from the fallback alone.
        this( prioritizedFields, new ArrayList<>() );
    }

    /**
     * Get the {@link Object} with the highest boost for field and value of the search match.
     *
     * @param cacheEntry Map containing all values of the current entry with field names as keys
     * @param matchedElements Map containing names of all matched fields (key) and the matching words (value)
     * @param fieldsWhichAreIncludedInFirstLine the fields which are already included in the first line
     * @return field with the highest boost
     */
    public Object getFieldWithHighestPriority( Map<Object, Object> cacheEntry, Map<Object, List<String>> matchedElements,
                                               List<Object> fieldsWhichAreIncludedInFirstLine )
    {
        // A field boost names a field directly. A value boost picks a field whose matched words
        // contain that value.
        for( Boost parameterToCheck : boosts )
        {
            if( parameterToCheck.isField() )
            {
                Object field = parameterToCheck.get();
                // A field boost wins as soon as its field is not already in the first line,
                // whether or not it matched or has content.
                if( !fieldsWhichAreIncludedInFirstLine.contains( field ) )
                {
                    return field;
                }
            }
            else
            {
                String value = parameterToCheck.get().toString();

                // fields which are a matching for the current value boost
                List<Object> sameMatchingListForValueBoost = new ArrayList<>();
                // find all fields which are a matching for the current value boost
                String searchValue = value.toLowerCase();
                // Matched words are compared with the lowercased boost value, so matchedElements
                // must hold lowercase words.
                for( Object field : fields )
                {
                    boolean isFieldMatching = matchedElements.get( field ) != null
                        && matchedElements.get( field ).contains( searchValue );
                    boolean fieldIsNecessary = !fieldsWhichAreIncludedInFirstLine.contains( field );
                    if( isFieldMatching && fieldIsNecessary )
                    {
                        sameMatchingListForValueBoost.add( field );
                    }
                }

                Object highBoostField = null;
                for( Object field : sameMatchingListForValueBoost )
                {
                    // Each matching field must hold a non-null String in cacheEntry, or the cast
                    // or toLowerCase throws.
                    String fieldContent = (String)cacheEntry.get( field );
                    String fieldContentLower = fieldContent.toLowerCase();
                    // Example: for value "ab" with fields [title, name], title "xab" and name
                    // "Abc" both matched, name wins by its prefix. Without a prefix match, title
                    // would win as the first listed.
                    if( fieldContentLower.startsWith( searchValue ) )
                    {
                        // if the field start with the value, take this field
                        highBoostField = field;
                        break;
                    }
                }
                if( highBoostField == null && !sameMatchingListForValueBoost.isEmpty() )
                {
                    highBoostField = sameMatchingListForValueBoost.get( 0 );
                }
                if( highBoostField != null )
                {
                    return highBoostField;
                }
            }
        }

        // fall back to the first available field, preferring a matched one
        return chooseFallbackField( cacheEntry, new ArrayList<>( matchedElements.keySet() ),
                                    fieldsWhichAreIncludedInFirstLine );
    }

    /**
     * Picks the first non-empty field not in the first line, preferring one in matchedFields. At
     * least one such field must exist, or get(0) throws IndexOutOfBoundsException.
     */
    private Object chooseFallbackField( Map<Object, Object> cacheEntry, List<Object> matchedFields,
                                        List<Object> fieldsWhichAreIncludedInFirstLine )
    {
        List<Object> availableFields = new ArrayList<>();
        Object resultObject = null;

        for( Object field : fields )
        {
            Object fieldContent = cacheEntry.get( field );
            boolean fieldIsAvailable = fieldContent != null && !fieldContent.toString().isEmpty();
            boolean fieldIsNecessary = !fieldsWhichAreIncludedInFirstLine.contains( field );
            if( fieldIsAvailable && fieldIsNecessary )
            {
                availableFields.add( field );
            }
        }
        for( Object field : availableFields )
        {
            if( matchedFields.contains( field ) )
            {
                resultObject = field;
                break;
            }
        }
        if( resultObject == null )
        {
            resultObject = availableFields.get( 0 );
        }
        return resultObject;
    }

    /**
     * @param object can be field name or value
     * @param isField true if object is a field name - otherwise false
     * @return a new Boost instance
     */
    public static Boost newBoost( Object object, boolean isField )
    {
        return new Boost( object, isField );
    }

    /**
     * holds an object and the information whether it is a field or value
     */
    public static class Boost
    {
        private Object value;

        private boolean field;

        /**
         * initialization
         * 
         * @param object can be field name or value
         * @param isField true if object is a field name - otherwise false
         */
        public Boost( Object object, boolean isField )
        {
            this.value = object;
            this.field = isField;
        }

        /**
         * @return the object value
         */
        public Object get()
        {
            return value;
        }

        /**
         * @return true if the boost holds a field, otherwise false
         */
        public boolean isField()
        {
            return field;
        }

    }
}
