package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.field.ConfigurableDefaultValue;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.field.SelectableField;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.SelectFieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A UserFieldDefinition for Fields which support select option
 *
 * @param <T> the value type for this user field definition
 */
public abstract class SelectUserFieldDefinition<T> extends UserFieldDefinition<T> implements ConfigurableDefaultValue, SelectableField
{

    /**
     * Creates a new instance of SelectUserFieldDefinition
     *
     * @param groupKey the group key of this field
     * @param uf the field that should managed by this definition
     * @param sortPrio the sort priority of this field relative to the user group
     */
    public SelectUserFieldDefinition( String groupKey, UserField<T> uf, int sortPrio )
    {
        super( groupKey, "fieldtype_select", sortPrio, uf );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SelectFieldValue getFieldValue( UserAccount ua )
    {
        // The label stays empty when nothing is selected, which hides the field in the preview.
        String label = "";
        SelectOption v = getValue( ua );
        String jsonValue;
        if( v == null || v.getValue() == null )
        {
            // With no selection, an option with an empty value and label is sent, so the client
            // always receives an object.
            jsonValue = new Json().toJson( new SelectOption( "", "" ) );
        }
        else
        {
            jsonValue = new Json().toJson( v );
            // Preview visibility depends on the option value, not on its label.
            label = v.getValue();
        }
        SelectFieldValue fv = new SelectFieldValue( getGroupingType(), getGroupKey(), getFieldKey(), jsonValue, allowsCustomValue() );
        fv.setVisibleInPreview( label != null && !label.isEmpty() );
        fv.setAllowsMultipleValues( allowsMultipleValues() );
        fv.setEnabled( isEnabled() );
        return fv;
    }

    /**
     * Get the current selected value for a given user account
     * @param ua the user account the get the value for, or <code>null</code> if it is for a user account that does not
     *           yet exist (e.g. adding a new account)
     * @return the current or selected value
     */
    public abstract SelectOption getValue( UserAccount ua );

    /**
     * Get the options for this field
     * <p>The <code>search</code> parameter should filter the values, if provided. A <code>null</code> value will not
     * assume a filter. An empty string will filter but the effect will be that all values match it (eg
     * <code>"".contains("")</code> is <code>true</code>).
     * </p>
     * <p>
     * <code>limit</code> and <code>page</code> could be used to implement pagination.
     * </p>
     * @param ua the user account to provide the options for or <code>null</code>, if the user account does not yet exist (e.g. adding a new one)
     * @param search a string to filter the possible options
     * @param limit page size
     * @param page the page to display
     * @return the options
     */
    public abstract SelectOptionResult getOptions( UserAccount ua, String search, int limit, int page );

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowsCustomValue()
    {
        return false;
    }

    @Override
    public boolean allowsMultipleValues()
    {
        return false;
    }

    /**
     * Sets the default value for this field. Since the field allows to return
     * an id and a label, the label ist set to a empty string. The id is
     * taken from the specified value.
     *
     * @param dv the default value, which is specified by the string
     */
    @Override
    public void setDefaultValue( String dv )
    {
        // The plain default string becomes the value of an option with an empty label. "x" is
        // stored as the JSON of SelectOption("x", "").
        dv = new Json().toJson( new SelectOption( dv, "" ) );
        super.setDefaultValue( dv );
    }

    @Nullable
    @Override
    public Object valueFromDisplayValue( @Nonnull String displayValue )
    {
        // An empty display value means no selection.
        if( displayValue.isEmpty() )
        {
            return null;
        }
        try
        {
            // Options are requested as for an account not yet created, with an empty search
            // string, which by the getOptions contract matches all values.
            SelectOptionResult options = getOptions( null, "", Integer.MAX_VALUE, 0 );
            if( options != null && options.getOptions() != null )
            {
                for( SelectOption option : options.getOptions() )
                {
                    // Labels must match exactly, including case. The first matching option wins.
                    if( displayValue.equals( option.getLabel() ) )
                    {
                        return option.getValue();
                    }
                }
            }
        }
        catch( Exception e )
        {
            // ignore exceptions in this case
        }
        // If no label matches or the lookup failed, the display value itself is taken as the
        // value.
        return displayValue;
    }
}
