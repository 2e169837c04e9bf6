package com.inet.lib.json;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * JsonWriterFilter is a feature to change some aspects of the JSON writing operation.
 */
public interface JsonWriterFilter
{

    /**
     * Filter to ignore fields with null values.
     */
    public static JsonWriterFilter EXCLUDE_NULL = new ExcludeNullJsonWriterFilter();

    /**
     * Check if the field should get written to the JSON string or it should be ignored.
     * 
     * @param field the field in a java object
     * @param value the value of the field
     * @return true if it should be ignored
     */
    default boolean fieldShouldBeIgnored( @Nonnull DeclaredField field, @Nullable Object value )
    {
        // By default only fields annotated with JsonExcludeNull drop a null value.
        return value == null && field.isExcludeNull();
    }

    /**
     * Transform the name of the field
     * 
     * @param field the field
     * @return the name to write to Json
     */
    @Nonnull
    default String transformFieldName( @Nonnull DeclaredField field )
    {
        return field.getName();
    }

    /**
     * Transform the value before it is written to the output.
     * 
     * @param field can be used if different values should be handle different
     * @param value the original value
     * @return the value to write
     */
    @Nullable
    default Object transformValue( @Nonnull DeclaredField field, @Nullable Object value )
    {
        return value;
    }

    /**
     * Implementation to skip fields with null values.
     */
    static class ExcludeNullJsonWriterFilter implements JsonWriterFilter
    {

        @Override
        public boolean fieldShouldBeIgnored( @Nonnull DeclaredField field, @Nullable Object value )
        {
            // Drops every null value, whether or not the field is annotated.
            return value == null;
        }

    }

}
