/*
 * Describes one field of a data object: its key, a mutable default value and the value type, which
 * the public constructor reads by reflection from the type argument fixed by the concrete
 * subclass. The FieldType that parses, shows and searches values is made lazily by the
 * FieldTypeFactory, which receives this field, the key and a label supplier. The search tag is
 * derived from that field type on its first request. Both lazy getters lock on the field, so each
 * object is built only once. Subclasses adjust validate, copyValue and getLabel, and the
 * createFieldType hooks throw unless they are overridden.
 */
package com.inet.field;

import com.inet.classloader.I18nMessages;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.id.GUID;
import com.inet.search.SearchTag;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A field of a data object, for example of a user account: its key, the type of its values, its default value and the
 * {@link FieldType} that parses, displays and searches the values.
 * <p>
 * To implement a field, extend a subclass such as a user field with the value type as type argument, pass a key, the
 * default value and a {@link FieldTypeFactory}, and return the label. The factory {@link FieldTypeFactory#auto()}
 * selects the field type from the value type; with {@link FieldTypeFactory#custom()} the field implements
 * {@link #createFieldType()}.
 *
 * @param <VALUE> the type of the values
 */
public abstract class Field<VALUE>
{

    /** The messages of the fields and field types. */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.field.i18n.Field", Field.class );

    /**
     * Not checked here; throwIfInvalidKey is the separate check for null or blank keys.
     */
    @Nonnull
    private final String              key;

    @Nullable
    private VALUE                     defaultValue;

    @Nonnull
    private final FieldTypeFactory    factory;

    /**
     * The full type with its arguments, e.g. List<String> for a Field<List<String>>, while
     * valueType holds only List.class.
     */
    @Nonnull
    private final Type                genericType;

    @Nonnull
    private final Class<VALUE>        valueType;

    private FieldType<VALUE>          fieldType;

    private SearchTag                 searchTag;

    /**
     * Needed because a null searchTag is a valid result for a field that isn't searchable; without
     * the flag, every call would ask the field type again.
     */
    private boolean                   searchTagCreated;

    /**
     * Create a field whose value type is the type argument of the subclass.
     *
     * @param key the unique key
     * @param defaultValue the default value
     * @param factory creates the field type
     */
    public Field( @Nonnull String key, @Nullable VALUE defaultValue, @Nonnull FieldTypeFactory factory )
    {
        this.key = key;
        this.defaultValue = defaultValue;
        this.factory = factory;
        // getClass() is the runtime subclass, so the argument that it or a superclass fixes is
        // found. An instance of a still-generic class, such as new MyField<String>(), resolves to
        // Object because that argument isn't kept in the class.
        this.genericType = resolveValueType( getClass() );
        this.valueType = rawClass( genericType );
    }

    /**
     * Create a field with the given value type.
     *
     * @param key the unique key
     * @param defaultValue the default value
     * @param factory creates the field type
     * @param valueType the type of the values
     */
    protected Field( @Nonnull String key, @Nullable VALUE defaultValue, @Nonnull FieldTypeFactory factory, @Nonnull Class<VALUE> valueType )
    {
        this.key = key;
        this.defaultValue = defaultValue;
        this.factory = factory;
        // The given class serves as both the generic and the raw type, so no type arguments are
        // known.
        this.genericType = valueType;
        this.valueType = valueType;
    }

    /**
     * Returns the type argument of Field along the class hierarchy, or Object if it is not declared.
     */
    private static Type resolveValueType( Class<?> cls )
    {
        // Maps each superclass's type parameter to the argument fixed for it one level below,
        // filled from the subclass upward.
        Map<TypeVariable<?>, Type> arguments = new HashMap<>();
        while( cls != null && cls != Field.class )
        {
            Type superType = cls.getGenericSuperclass();
            Class<?> superClass = cls.getSuperclass();
            if( superType instanceof ParameterizedType )
            {
                Type[] actual = ((ParameterizedType)superType).getActualTypeArguments();
                TypeVariable<?>[] params = superClass.getTypeParameters();
                for( int i = 0; i < params.length; i++ )
                {
                    Type arg = actual[i];
                    // An argument that is itself a type variable is replaced by what was recorded
                    // for it below. Example: B extends A<String> records A's T as String, then A
                    // extends Field<T> records VALUE as String; an unrecorded variable becomes
                    // Object.
                    arguments.put( params[i], arg instanceof TypeVariable ? arguments.getOrDefault( arg, Object.class ) : arg );
                }
            }
            cls = superClass;
        }
        // A class that extends Field raw records nothing, so the result is Object.
        return arguments.getOrDefault( Field.class.getTypeParameters()[0], Object.class );
    }

    /**
     * Returns the class of a type.
     */
    @SuppressWarnings( "unchecked" )
    private static <V> Class<V> rawClass( Type type )
    {
        if( type instanceof Class )
        {
            return (Class<V>)type;
        }
        if( type instanceof ParameterizedType )
        {
            return rawClass( ((ParameterizedType)type).getRawType() );
        }
        if( type instanceof GenericArrayType )
        {
            // Resolves the component first and turns it back into an array class, e.g.
            // List<String>[] gives List[].class.
            return (Class<V>)rawClass( ((GenericArrayType)type).getGenericComponentType() ).arrayType();
        }
        // Any other Type, such as a type variable used as an array component, gives Object.
        return (Class<V>)Object.class;
    }

    /**
     * @return the unique key
     */
    public @Nonnull String getKey()
    {
        return key;
    }

    /**
     * @return the default value
     */
    public @Nullable VALUE getDefaultValue()
    {
        return defaultValue;
    }

    /**
     * @param defaultValue the new default value
     */
    public void setDefaultValue( @Nullable VALUE defaultValue )
    {
        this.defaultValue = defaultValue;
    }

    /**
     * @return the class of the values
     */
    public @Nonnull Class<VALUE> getValueType()
    {
        return valueType;
    }

    /**
     * @return the type of the values with its type arguments, for example to read them from JSON
     */
    public @Nonnull Type getGenericType()
    {
        return genericType;
    }

    /**
     * @return the field type, created by the factory on the first call
     */
    public synchronized FieldType<VALUE> getFieldType()
    {
        if( fieldType == null )
        {
            // The label is passed as a method reference, so getLabel runs each time the field type
            // calls the supplier and isn't fixed now.
            fieldType = factory.create( this, key, this::getLabel );
        }
        return fieldType;
    }

    /**
     * @return the search tag of the field or null if the field is not searchable
     */
    public synchronized @Nullable SearchTag getSearchTag()
    {
        if( !searchTagCreated )
        {
            // Calls getFieldType first, creating the field type if needed; the thread already
            // holds the lock on this field, so entering it again can't deadlock.
            searchTag = getFieldType().createSearchTag( this::getLabel, factory );
            searchTagCreated = true;
        }
        return searchTag;
    }

    /**
     * Creates the field type for {@link FieldTypeFactory#custom()}.
     *
     * @return the field type
     */
    public @Nonnull FieldType<VALUE> createFieldType()
    {
        // Default for fields that don't build their own field type; a subclass must override it
        // whenever its factory relies on it.
        throw new UnsupportedOperationException( "Field " + key + " must implement createFieldType()" );
    }

    /**
     * Creates the field type for {@link FieldTypeFactory#custom(Object)}.
     *
     * @param dependency the object given to the factory
     * @return the field type
     */
    public @Nonnull FieldType<VALUE> createFieldType( Object dependency )
    {
        throw new UnsupportedOperationException( "Field " + key + " must implement createFieldType(Object)" );
    }

    /**
     * Returns a copy of a value that can be changed without changing the given one. The values of the basic types
     * can not be changed, so they are returned as they are.
     *
     * @param value the value
     * @return the copy
     */
    public VALUE copyValue( VALUE value )
    {
        // Returning the same object is only a true copy for immutable values; for a mutable value
        // type both sides share one object.
        return value;
    }

    /**
     * Checks a value.
     *
     * @param value the value
     * @throws RuntimeException if the value is not valid
     */
    public void validate( VALUE value )
    {
        // every value is valid by default
    }

    /**
     * Returns the value if it is valid, else the default value.
     *
     * @param value the value
     * @param id the id of the object of the value or null
     * @return the valid value
     */
    public VALUE getValidOrDefaultValue( VALUE value, @Nullable GUID id )
    {
        try
        {
            // Any RuntimeException from validate, not only IllegalArgumentException, selects the
            // default value; a null default gives null.
            validate( value );
            return value;
        }
        catch( RuntimeException e )
        {
            return getDefaultValue();
        }
    }

    /**
     * Checks a field key.
     *
     * @param key the key
     * @throws IllegalArgumentException if the key is null or empty
     */
    public static void throwIfInvalidKey( String key )
    {
        // trim() makes whitespace-only keys such as "  " fail like empty ones.
        if( key == null || key.trim().isEmpty() )
        {
            throw new IllegalArgumentException( "field key must not be null or empty" );
        }
    }

    /**
     * @return the label that the user interface shows for this field
     */
    public abstract String getLabel();
}
