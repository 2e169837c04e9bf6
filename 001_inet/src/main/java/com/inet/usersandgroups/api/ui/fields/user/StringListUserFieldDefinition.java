package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A UserFieldDefinition for Fields which provide a string list
 */
public abstract class StringListUserFieldDefinition extends UserFieldDefinition<List<String>>
{

    /**
     * Creates a new instance of StringListUserFieldDefinition
     *
     * @param groupKey the group key of this field
     * @param uf       the field that should managed by this definition
     * @param sortPrio the sort priority of this field relative to the user group
     */
    public StringListUserFieldDefinition( String groupKey, UserField<List<String>> uf, int sortPrio )
    {
        super( groupKey, "fieldtype_string_list", sortPrio, uf );
    }

    /**
     * Creates a new instance of StringListUserFieldDefinition
     *
     * @param groupKey the group key of this field
     * @param key the field key of this field
     * @param type the type of this field
     * @param sortPrio the sort priority of this field relative to the user group
     */
    public StringListUserFieldDefinition( String groupKey, String key, String type, int sortPrio )
    {
        super( groupKey, key, type, sortPrio );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue( UserAccount ua )
    {
        // A null account gives "[]", which parses to an empty list and hides the field in the
        // preview.
        String list = "[]";
        if( ua != null )
        {
            list = ua.getValue( UserManager.getRecoveryEnabledInstance().getField( getFieldKey() ) );
        }
        List<String> v = convertFromString( list );
        FieldValue fv = new FieldValue( new Json().toJson( v ) );
        // Shown in the preview only when the list has at least one entry.
        fv.setVisibleInPreview( v != null && v.size() > 0 );
        fv.setEnabled( isEnabled() );
        return fv;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> convertFromString( String value )
    {
        // The stored value is a JSON array of strings.
        return new Json().fromJson( value, ArrayList.class, String.class );
    }

    @Nullable
    @Override
    public Object valueFromDisplayValue( @Nonnull String displayValue )
    {
        if( displayValue.isEmpty() )
        {
            // An empty display value gives an empty list rather than null.
            return new ArrayList<String>();
        }
        List<String> list = new ArrayList<>();
        if( !displayValue.trim().isEmpty() )
        {
            // Entries are separated by commas, trimmed, and blanks are dropped. " a, ,b " gives
            // [a, b]. A comma inside an entry cannot be expressed.
            String[] entries = displayValue.split( "," );
            for( String e : entries )
            {
                e = e.trim();
                if( !e.isEmpty() )
                {
                    list.add( e );
                }
            }
        }
        return list;
    }
}
