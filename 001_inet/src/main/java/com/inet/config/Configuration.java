/*
 * Interface for one named configuration in a scope, holding string values. Its default methods add
 * typed access by ConfigKey: get falls back to the key's default, getValue converts through the
 * key, and putValue stores strings as they are and other objects as JSON. Comparable is used raw,
 * so no compared type is declared.
 */
package com.inet.config;

import com.inet.lib.json.Json;

import java.util.Map;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

/**
 * A named set of configuration values in a scope.
 */
@SuppressWarnings( "rawtypes" )
public interface Configuration extends Comparable
{

    /**
     * @return the name
     */
    String getName();

    /**
     * @return the scope: 1 System, 2 User, 4 Temp
     */
    int getScope();

    /**
     * @param key the key
     * @return the value or null
     */
    String get( String key );

    /**
     * @param key the key
     * @param def the default
     * @return the value or the default
     */
    String get( String key, String def );

    /**
     * @param key the key
     * @param value the value, null removes it
     */
    void put( String key, String value );

    /**
     * @param properties the values to set
     */
    void putAll( Map properties );

    /**
     * @param properties the values to set
     * @param importDatasources ignored
     * @deprecated use {@link #putAll(Map)}
     */
    @Deprecated
    void putAll( Map properties, boolean importDatasources );

    /**
     * @return a copy of all values
     */
    Properties getProperties();

    /**
     * @return the description
     */
    String getDescription();

    /**
     * @param description the description
     */
    void setDescription( String description );

    /**
     * Removes all values.
     */
    void clear();

    /**
     * @return true, if there are no values
     */
    boolean isEmpty();

    /**
     * Writes the values to the backing store.
     * @throws BackingStoreException if it fails
     */
    void flush() throws BackingStoreException;

    /**
     * Returns the value of the key, or the default of the key.
     * @param key the key
     * @return the value
     */
    default String get( ConfigKey key )
    {
        // The key's default is returned when the configuration has no entry for the key name.
        return get( key.getKey(), key.getDefault() );
    }

    /**
     * @param key the key
     * @param value the value, null removes it
     */
    default void put( ConfigKey key, String value )
    {
        put( key.getKey(), value );
    }

    /**
     * Returns the value of the key converted to the type of the key.
     * @param key the key
     * @return the value or null
     */
    default Object getValue( ConfigKey key )
    {
        String value = get( key );
        // When the value and the default are both missing, null is returned without calling
        // convert.
        return value == null ? null : key.convert( value );
    }

    /**
     * Sets the value of the key. A string is stored as it is, any other object as JSON.
     * @param key the key
     * @param value the value, null removes it
     */
    default void putValue( ConfigKey key, Object value )
    {
        // Example: the String "10" is stored as it is, while an Integer or a list goes through
        // Json. Null is passed on to put and so removes the key.
        put( key, value == null || value instanceof String ? (String)value : new Json().toJson( value ) );
    }
}
