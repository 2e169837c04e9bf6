package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.BooleanFieldValue;

import java.util.List;

/**
 * Special implementation of {@link BooleanGroupFieldDefinition} to deal with fields that have a single bit of a bitmask
 * value as they value.
 */
public abstract class SingleBitFromBitMaskGroupFieldDefinition extends BooleanGroupFieldDefinition
{

    private final UserGroupField<Integer> bitMaskField;

    protected final int bitValue;

    /**
     * @param groupKey A unique key for the group of these fields, such as the plugin key that contains the fields.
     * @param prio the priority in the group.
     * @param field the field with a bitmask value.
     * @param bitValue the flag value. This field controls if this bit is set in the bitmask
     *            {@link UserGroupField}.
     */
    public SingleBitFromBitMaskGroupFieldDefinition( String groupKey, int prio, UserGroupField<Integer> field,
            int bitValue )
    {
        // Each bit gets its own key from the mask key plus the bit value, e.g. "flags" and 4 give
        // "flags4".
        super( groupKey, field.getKey() + bitValue, "fieldtype_boolean", prio );
        this.bitMaskField = field;
        this.bitValue = bitValue;
    }

    @Override
    public List<String> getAssociatedFieldKeys()
    {
        // The stored value lives in the shared bitmask field, not under this definition's own key.
        return List.of( bitMaskField.getKey() );
    }

    @Override
    public BooleanFieldValue getFieldValue( UserGroupInfo group )
    {
        Integer value = null;
        if( group != null )
        {
            value = group.getValue( bitMaskField );
        }
        if( value == null )
        {
            value = bitMaskField.getDefaultValue();
        }
        if( value == null )
        {
            value = 0;
        }
        boolean isUsed = isBitSet( value, bitValue );
        return new BooleanFieldValue( Boolean.toString( isUsed ), getLabel() );
    }

    @Override
    public void save( UserGroupInfo group, UserGroupUpdateData userUpdateData, Object value )
    {
        boolean isUsed = ((Boolean)value).booleanValue();
        MutableUserGroupData data = userUpdateData.getUserGroupData();
        // Pending update data is read first so that several bit fields of the same mask saved in
        // one update build on each other's changes instead of overwriting them.
        Integer fieldValue = data.get( bitMaskField );
        if( fieldValue == null && group != null )
        {
            fieldValue = group.getValue( bitMaskField );
        }
        if( fieldValue == null )
        {
            fieldValue = bitMaskField.getDefaultValue();
        }
        if( fieldValue == null )
        {
            fieldValue = 0;
        }

        boolean add = isUsed && !isBitSet( fieldValue, bitValue );
        boolean remove = !isUsed && isBitSet( fieldValue, bitValue );
        if( add )
        {
            // Adding or subtracting only after the bit check acts like setting or clearing one
            // bit: 5 with bit 2 gives 7, and 7 clearing bit 2 gives 5.
            data.put( bitMaskField, fieldValue + bitValue );
        }
        else if( remove )
        {
            data.put( bitMaskField, fieldValue - bitValue );
        }
    }

    @Override
    public void validate( Object value ) throws ClientMessageException
    {
        try
        {
            boolean isUsed = (Boolean)value;
            // Only this bit on its own (bitValue or 0) is validated, not the combined mask.
            int fieldValue = isUsed ? bitValue : 0;
            bitMaskField.validate( fieldValue );
        }
        catch( Throwable e )
        {
            // Any failure, including a null or non-Boolean value, is reported as a client message.
            throw new ClientMessageException( e.getMessage() );
        }
    }

    /**
     * The second argument is a mask, not a bit index: every bit in it must be set.
     */
    private boolean isBitSet( int number, int position )
    {
        return (number & position) == position;
    }
}
