/*
 * Holds a mutable map from user group fields to values, filled either field by field through put,
 * which rejects invalid values, or in one pass by createAndFillWithValidValues, which replaces
 * invalid values with defaults. get and containsField tell an absent field apart from one stored
 * with null. copyWithSpecifiedFieldsOnly projects the data onto a subset of fields and copies each
 * present value through the field's copyValue.
 */
package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.FieldValidationException;
import com.inet.usersandgroups.api.UserGroupField;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The field values of a user group that can be changed.
 */
public class MutableUserGroupData
{

    /**
     * Keys are the fields present in this data. A field can map to a null value and still count as contained.
     */
    private final Map<UserGroupField<Object>, Object> values = new HashMap<>();

    /**
     * Creates the group data from the given values and fills the missing fields with their default values. Invalid
     * values are replaced by their default values.
     *
     * @param groupID an optional group ID, can be null
     * @param groupFields all fields
     * @param groupData map containing the values, never null
     * @return the new group data
     */
    public static MutableUserGroupData createAndFillWithValidValues( @Nullable GUID groupID,
                                                                     List<UserGroupField<Object>> groupFields,
                                                                     Map<UserGroupField<Object>, Object> groupData )
    {
        MutableUserGroupData data = new MutableUserGroupData();
        // Only fields listed in groupFields end up in the result, and each of them always gets an
        // entry; entries of groupData for other fields are dropped. Example: fields [a, b] and
        // groupData {a: x, c: y} give a: x or its default if x is invalid, b: its default, and no
        // c.
        for( UserGroupField<Object> key : groupFields )
        {
            // containsKey rather than a null check, so an explicit null in groupData still goes
            // through getValidOrDefaultValue with the group ID instead of going straight to the
            // default.
            Object value = groupData.containsKey( key ) ? key.getValidOrDefaultValue( groupData.get( key ), groupID )
                                                        : key.getDefaultValue();
            data.values.put( key, value );
        }
        return data;
    }

    /**
     * Puts a value, throws an exception if the value is not valid.
     *
     * @param <VALUE> the type of the value
     * @param key the field
     * @param value the value
     * @throws FieldValidationException if the value is not valid for the field
     */
    @SuppressWarnings( "unchecked" )
    public <VALUE> void put( UserGroupField<VALUE> key, VALUE value )
    {
        try
        {
            key.validate( value );
        }
        catch( FieldValidationException e )
        {
            // The message is prefixed with the field key so it names the failing field, and the
            // original is kept as cause; nothing is stored on failure, so any earlier value of the
            // field stays.
            throw new FieldValidationException( key.getKey() + ": " + e.getMessage(), e );
        }
        // The cast is unchecked at runtime; the VALUE type parameter ties the value to the field's
        // type only at compile time.
        values.put( (UserGroupField<Object>)key, value );
    }

    /**
     * @param <VALUE> the type of the value
     * @param key the field
     * @return the value of the field, null if not contained
     */
    @SuppressWarnings( "unchecked" )
    public <VALUE> VALUE get( UserGroupField<VALUE> key )
    {
        // Returns null both for an absent field and for a field stored with null; containsField
        // tells the two apart.
        return (VALUE)values.get( key );
    }

    /**
     * @param key the field
     * @return true if the field is contained, even with a null value
     */
    public boolean containsField( UserGroupField<?> key )
    {
        return values.containsKey( key );
    }

    /**
     * @return a copy of the set of the fields contained in this data
     */
    @SuppressWarnings( "rawtypes" )
    public Set<UserGroupField> getIncludedFields()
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
     * Copies selected fields only from this data.
     *
     * @param fieldsToInclude the fields to include into the copy
     * @param insertDefaultValuesForMissingFields when true, the default values of the fields not present in this data
     *            are added to the copy
     * @return the copy containing only the given fields
     */
    public MutableUserGroupData copyWithSpecifiedFieldsOnly( Collection<UserGroupField<Object>> fieldsToInclude,
                                                             boolean insertDefaultValuesForMissingFields )
    {
        MutableUserGroupData data = new MutableUserGroupData();
        for( UserGroupField<Object> field : fieldsToInclude )
        {
            // A field stored with null counts as present here, so its null is passed to copyValue
            // instead of being replaced by the default.
            if( values.containsKey( field ) )
            {
                data.values.put( field, field.copyValue( values.get( field ) ) );
            }
            else if( insertDefaultValuesForMissingFields )
            {
                // Defaults are stored as returned by getDefaultValue, without going through
                // copyValue.
                data.values.put( field, field.getDefaultValue() );
            }
        }
        return data;
    }
}
