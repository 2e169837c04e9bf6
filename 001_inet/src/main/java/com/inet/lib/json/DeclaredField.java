package com.inet.lib.json;

import com.inet.annotations.JsonExcludeNull;
import com.inet.annotations.JsonField;

import java.lang.reflect.Field;

/**
 * Descibes a field the Json module uses. If the field has a {@link JsonField} then the provided name is used otherwise
 * the field name is used. It is also possible to define a {@link JsonExcludeNull} which exclude this field if it is
 * null.
 */
public class DeclaredField
{

    private final Field field;

    private final boolean excludeNull;

    private final String name;

    DeclaredField( Field field )
    {
        this.field = field;
        // Evaluated once here. The writer filters read it through isExcludeNull.
        excludeNull = null != field.getAnnotation( JsonExcludeNull.class );
        JsonField jsonfield = field.getAnnotation( JsonField.class );
        // The JsonField name replaces the Java name both for writing and for findField lookups.
        name = jsonfield != null ? jsonfield.name() : field.getName();
    }

    /**
     * Get the {@link Field} represented by this {@link DeclaredField}.
     * 
     * @return the field
     */
    public Field getField()
    {
        return field;
    }

    /**
     * Get the name of this {@link Field}. It respects the {@link JsonField} settings.
     * 
     * @return the name of the field.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Check if null values should be exclude from writing to the Json String.
     * 
     * @return true if null values should be ignored.
     */
    public boolean isExcludeNull()
    {
        return excludeNull;
    }

}
