package com.inet.usersandgroups.api.user;

import com.inet.cache.MemorySize;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldValidationException;
import com.inet.usersandgroups.api.UserField;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A class representing mutable user data.
 */
public class MutableUserData implements MemorySize
{

    /**
     * Keys are the fields present in this data. A field can map to a null value and still count as
     * contained.
     */
    private Map<UserField<Object>, Object> values = new HashMap<>();

    /**
     * Fields whose stored value has not been validated yet. Every entry here is also a key in
     * values, because the lazy put adds to both and remove clears both.
     */
    private Set<UserField<Object>> lazyFields = new HashSet<>();

    /**
     * Creates the user data from the given values and fills the missing fields with their default values. Invalid
     * values are replaced by their default values. The email field is validated lazily when it is requested.
     * 
     * @param accountID an optional account ID, can be null
     * @param userFields all fields.
     * @param userData map containing the values, never null.
     * @return the new user data
     */
    public static MutableUserData createAndFillWithValidValues( @Nullable GUID accountID,
                                                                List<UserField<Object>> userFields,
                                                                Map<UserField<Object>, Object> userData )
    {
        // Every field in userFields gets an entry. Entries in userData for fields not listed in
        // userFields are dropped.
        MutableUserData data = new MutableUserData();
        for( UserField<Object> key : userFields )
        {
            if( UsersAndGroups.FIELD_EMAIL.equals( key ) )
            {
                // Only copy the email field, it is validated when requested
                if( userData.containsKey( key ) )
                {
                    // The raw email value is stored unvalidated. The accountID is not kept, so the
                    // later validation in get runs without an account ID.
                    data.putValidOrDefaultValueLazily( key, userData.get( key ) );
                }
                else
                {
                    // A missing email gets its default directly and is not marked lazy, so it is
                    // never validated.
                    data.values.put( key, key.getDefaultValue() );
                }
            }
            else
            {
                // validate immediately
                Object value = userData.containsKey( key ) ? key.getValidOrDefaultValue( userData.get( key ), accountID )
                                                           : key.getDefaultValue();
                data.values.put( key, value );
            }
        }

        return data;
    }

    /**
     * Puts a value, throws an exception if the value is not valid.
     * 
     * @param <VALUE> the type of the value
     * @param key the key
     * @param value the value
     */
    public <VALUE> void put( UserField<VALUE> key, VALUE value )
    {
        try
        {
            key.validate( value );
        }
        catch( FieldValidationException e )
        {
            // The message is prefixed with the field key so the caller can tell which field
            // failed. The original exception is kept as the cause.
            throw new FieldValidationException( key.getKey() + ": " + e.getMessage(), e );
        }
        values.put( (UserField<Object>)key, value );
    }

    /**
     * Put an unvalidated value lazily. The stored value is validated, when the value is requested.
     *
     * @param <VALUE> the type of the value
     * @param key the key
     * @param value the value which is validated lazily
     */
    public <VALUE> void putValidOrDefaultValueLazily( UserField<VALUE> key, VALUE value )
    {
        // The value is only checked on the first get. An invalid value then silently becomes the
        // field's default instead of throwing like put does.
        lazyFields.add( (UserField<Object>)key );
        values.put( (UserField<Object>)key, value );
    }

    /**
     * @param <VALUE> the type of the value
     * @param key the key
     * @return the value of the key
     */
    public <VALUE> VALUE get( UserField<VALUE> key )
    {
        // For a field that is not present this is null, the same as a stored null.
        Object value = values.get( key );
        if( lazyFields.contains( key ) )
        {
            // Lazy fields are validated when they are requested, without an account ID.
            value = key.getValidOrDefaultValue( (VALUE)value, null );
            // The validated value is written back and the flag cleared, so each lazily put value
            // is validated at most once. As a result, get can change the stored data.
            values.put( (UserField<Object>)key, value );
            lazyFields.remove( key );
        }
        return (VALUE)value;
    }

    /**
     * Removes a field from the user data if it exists.
     *
     * @param key the key
     */
    public void remove( UserField<?> key )
    {
        values.remove( key );
        lazyFields.remove( key );
    }

    /**
     * Checks whether the given field is contained in the user data. This method should be prefered over running
     * {@link #get(UserField)} followed by {@code != null}, since that methode can be more expensive.
     *
     * @param key key to search for
     * @return true if the key exists. false if it does not.
     */
    public boolean containsField( UserField<?> key )
    {
        // This does not trigger lazy validation, which is why it is cheaper than get.
        return values.containsKey( key );
    }

    /**
     * @return all fields which are included in UserData. A copy of the set is returned.
     */
    public Set<UserField<Object>> getIncludedFields()
    {
        return new HashSet<>( values.keySet() );
    }

    /**
     * @return true if no values are stored
     */
    public boolean isEmpty()
    {
        return values.isEmpty();
    }

    /**
     * Creates a deep copy of this user data.
     * 
     * @return a deep copy of this user data.
     */
    public MutableUserData copy()
    {
        MutableUserData data = new MutableUserData();
        for( Map.Entry<UserField<Object>, Object> entry : values.entrySet() )
        {
            UserField<Object> key = entry.getKey();
            // Lazy values are copied unvalidated. The copy keeps their lazy flags below and
            // validates them on its own first read.
            data.values.put( key, key.copyValue( entry.getValue() ) );
        }
        data.lazyFields.addAll( lazyFields );
        return data;
    }

    /**
     * Copies selected fields only from this user data.
     * 
     * @param fieldsToInclude set of fields to include into the copy.
     * @param insertDefaultValuesForMissingFields when true, default values of fields no present in this user data are
     *            added to the copy.
     * @return copy of this user data, containing only the indicated fields.
     */
    public MutableUserData copyWithSpecifiedFieldsOnly( Collection<UserField<Object>> fieldsToInclude,
                                                        boolean insertDefaultValuesForMissingFields )
    {
        MutableUserData data = new MutableUserData();
        for( UserField<Object> includedField : fieldsToInclude )
        {
            if( containsField( includedField ) )
            {
                Object value = values.get( includedField );
                data.values.put( includedField, includedField.copyValue( value ) );
                // The lazy flag travels with the raw value, so the copy validates it on first
                // read.
                if( lazyFields.contains( includedField ) )
                {
                    data.lazyFields.add( includedField );
                }
            }
            else
            {
                if( insertDefaultValuesForMissingFields )
                {
                    // Defaults inserted here are never marked lazy. When the flag is false, a
                    // missing field is simply absent from the copy.
                    data.values.put( includedField, includedField.getDefaultValue() );
                }
            }
        }
        return data;
    }

    @Override
    public long getSizeInMemory()
    {
        return 32 + MemorySize.getSizeOfMap( values );
    }

    /**
     * Creates a new {@link MutableUserData} object with a single value.
     *
     * @param field The field to set, not null.
     * @param value New value of said field.
     * @return A new {@link MutableUserData} object containing the specified value.
     */
    public static <VALUE> MutableUserData of( @Nonnull UserField<VALUE> field, @Nullable VALUE value )
    {
        MutableUserData newUserData = new MutableUserData();
        // put validates the value, so this throws FieldValidationException when the field rejects
        // the value, including a null it does not accept.
        newUserData.put( field, value );
        return newUserData;
    }

}
