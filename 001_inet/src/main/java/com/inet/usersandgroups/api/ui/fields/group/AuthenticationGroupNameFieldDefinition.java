/*
 * Defines the editable name of an authentication group as a select field that also takes free
 * text. The client sends the chosen option as JSON, convertFromString keeps only its value,
 * validate requires a non-blank name of at most 100 characters, and save stores it as the group
 * name. getOptions puts the typed search text first, then pages through suggestions from
 * AuthGroupManager using lastIndex and count.
 */
package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fieldgroups.GeneralAuthenticationGroupFieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.user.AuthGroupManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The definition of the name field in the {@link GeneralAuthenticationGroupFieldPanelDefinition}.
 */
public class AuthenticationGroupNameFieldDefinition extends SelectGroupFieldDefinition<String>
{

    /**
     * Constructor
     * 
     * @param prio the order priority
     */
    public AuthenticationGroupNameFieldDefinition( int prio )
    {
        super( GeneralAuthenticationGroupFieldPanelDefinition.FIELD_PANEL_KEY, "groupname.authentication", prio );
    }

    @Override
    public String convertFromString( String value )
    {
        if( !StringFunctions.isEmpty( value ) )
        {
            // A non-empty string holds a JSON-serialized SelectOption, and only its value is kept,
            // not its label.
            SelectOption option = new Json().fromJson( value, SelectOption.class );
            return option.getValue();
        }
        // Null or empty input is returned unchanged, so validate later rejects it as a missing
        // name.
        return value;
    }

    @Override
    public String getLabel()
    {
        return UsersAndGroups.getFieldDisplayName( "groupname" );
    }

    @Override
    public void validate( Object value ) throws ClientMessageException
    {
        super.validate( value );
        // This check runs after the superclass field validation, and a name of only whitespace
        // counts as blank.
        if( value == null || ((String)value).trim().isEmpty() )
        {
            throw new ClientMessageException( UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.validation.namenotset" ) );
        }
        try
        {
            // Any failure from the length check is rewrapped, so the client sees its message as a
            // ClientMessageException.
            BasicFieldValidation.throwIfLengthExceedsLimit( (String)value, 100 );
        }
        catch( Throwable e )
        {
            throw new ClientMessageException( e.getMessage() );
        }
    }

    @Override
    public void save( UserGroupInfo userGroup, UserGroupUpdateData userGroupUpdateData, Object value )
    {
        userGroupUpdateData.setName( (String)value );
    }

    @Override
    public SelectOption getValue( UserGroupInfo userGroup )
    {
        String currentValue = "";
        if( userGroup != null )
        {
            currentValue = userGroup.getName();
        }
        // For a new group, both the value and the label are the empty string.
        return new SelectOption( currentValue, currentValue );
    }

    @Override
    public SelectOptionResult getOptions( UserGroupInfo userGroup, String searchText, int lastIndex, int count )
    {
        List<String> suggestions = AuthGroupManager.getInstance().createDisplayValuesIterator( searchText );
        List<SelectOption> options = new ArrayList<>();
        // On the first page, slot 0 holds the raw search text so a custom name can always be
        // picked. lastIndex is then shifted by one, so option index i stands for suggestion i-1.
        if( lastIndex == 0 && count > 0 )
        {
            options.add( new SelectOption( searchText, searchText ) );
            lastIndex++;
        }
        // Example: with lastIndex 0, count 10 and 25 suggestions, lastIndex becomes 1, end =
        // min(10, 25) = 10, and suggestions 0 to 9 follow the search text. With lastIndex 11, end
        // = min(20, 25) = 20, which gives suggestions 10 to 19.
        final int end = Math.min( lastIndex + count - 1, suggestions.size() );
        for( int i = lastIndex - 1; i < end; i++ )
        {
            final String val = suggestions.get( i );
            options.add( new SelectOption( val, val ) );
        }
        // The total adds one for the search-text entry on top of all suggestions.
        return new SelectOptionResult( suggestions.size() + 1, options );
    }

    @Override
    public boolean allowsCustomValue()
    {
        return true;
    }

    @Override
    public boolean isAvailable( UserGroupInfo userAccount )
    {
        return true;
    }

}
