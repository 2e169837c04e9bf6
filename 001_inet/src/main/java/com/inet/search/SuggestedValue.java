package com.inet.search;

import com.inet.lib.i18n.DisplayableKey;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A suggested value for the search, either a field, a field with a value or a value.
 * 
 */
public class SuggestedValue implements DisplayableKey<String>, Comparable<SuggestedValue>
{

    /**
     * The Enum SuggestedValueType.
     */
    public enum SuggestedValueType {
        /** the field. */
        FIELD,
        /** the field and value. */
        FIELDVALUE,
        /** the value. */
        VALUE
    }

    @Nonnull
    private SuggestedValueType type;

    @Nonnull
    private String displayName;

    @Nonnull
    private String key;

    @Nonnull
    private SearchDataType dataType;

    private String tag;

    /**
     * Instantiates a new suggested value.
     *
     * @param displayName to show for this value
     * @param type the type
     * @param dataType the dataType of this entry
     * @param tag the tag
     */
    public SuggestedValue( @Nonnull String displayName, @Nonnull SuggestedValueType type,
                           @Nonnull SearchDataType dataType, String tag )
    {
        // The display name is also used as the key.
        this( displayName, displayName, type, dataType, tag );
    }

    /**
     * Instantiates a new suggested value.
     *
     * @param displayName to show for this value
     * @param key the backing value
     * @param type the type
     * @param dataType the dataType of this entry
     * @param tag the tag
     */
    public SuggestedValue( @Nonnull String displayName, @Nonnull String key, @Nonnull SuggestedValueType type,
                           @Nonnull SearchDataType dataType, String tag )
    {
        this.type = Objects.requireNonNull( type );
        this.displayName = Objects.requireNonNull( displayName );
        // The key carries a type prefix, and FIELD also gets a trailing colon. Example: "status"
        // becomes "field:status:" for FIELD and "value:status" for both FIELDVALUE and VALUE.
        this.key = type == SuggestedValueType.FIELD ? "field:" + key + ':' : "value:" + key;
        this.dataType = Objects.requireNonNull( dataType );
        // The tag may be null.
        this.tag = tag;
    }

    /**
     * Gets the type.
     *
     * @return the type
     */
    public @Nonnull SuggestedValueType getType()
    {
        return type;
    }

    /**
     * Gets the data type.
     *
     * @return the dataType of the suggested value
     */
    public @Nonnull SearchDataType getDataType()
    {
        return dataType;
    }

    /**
     * Checks if is field.
     *
     * @return true, if is field
     * @deprecated will be removed.
     */
    @Deprecated( forRemoval = true )
    public boolean isField()
    {
        // Only the FIELD type produces a key with this prefix.
        return key.startsWith( "field:" );
    }

    /**
     * Get the key that can be found in the search command.
     */
    @Override
    public @Nonnull String getKey()
    {
        return key;
    }

    @Override
    public @Nonnull String getDisplayName()
    {
        return displayName;
    }

    /**
     * Get the tag.
     *
     * @return the tag
     */
    public @Nullable String getTag()
    {
        return tag;
    }

    @Override
    public int compareTo( SuggestedValue o )
    {
        // Sorted by type in declaration order (FIELD, FIELDVALUE, VALUE), then by key ignoring
        // case.
        int diff = type.compareTo( o.type );
        if( diff == 0 )
        {
            diff = key.compareToIgnoreCase( o.key );
        }
        return diff;
    }

    @Override
    public int hashCode()
    {
        return type.hashCode() + key.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        SuggestedValue other = (SuggestedValue)obj;
        // Only type and key count; display name, data type and tag are ignored. compareTo ignores
        // case but equals does not, so "value:A" and "value:a" compare as 0 without being equal.
        return Objects.equals( type, other.type ) && Objects.equals( key, other.key );
    }

}
