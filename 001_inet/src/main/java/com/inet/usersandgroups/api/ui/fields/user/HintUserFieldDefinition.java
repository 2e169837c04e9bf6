package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.classloader.translations.TranslationKey;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Hint field.
 * <p>
 * This field will display the hint.
 */
public abstract class HintUserFieldDefinition extends UserFieldDefinition<String>
{

    /**
     * Hint field
     *
     * @param groupKey the group key
     * @param prio the priority in the group
     */
    public HintUserFieldDefinition( String groupKey, int prio )
    {
        // A hint has no field key and stores nothing.
        super( groupKey, null, "fieldtype_hint", prio );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue( UserAccount user )
    {
        String hint = getHint();
        FieldValue fieldValue = new FieldValue( hint );
        // A hint never shows in the preview.
        fieldValue.setVisibleInPreview( false );
        fieldValue.setEnabled( isEnabled() );
        return fieldValue;
    }

    /**
     * Hint
     *
     * @return the hint
     */
    public abstract String getHint();

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertFromString( String value )
    {
        // No conversion: a hint holds display text only.
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel()
    {
        // A label appears only when a subclass overrides showHintLabel to return true; otherwise
        // it is null.
        if( showHintLabel() )
        {
            return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.hint" );
        }
        return null;
    }

    /**
     * If true, the hint field will have the label 'Hint' in front.
     * the default value in this base implementation is false.
     *
     * @return true, if the hint label should be shown.
     */
    public boolean showHintLabel()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TranslationKey getLabelTranslationKey()
    {
        // hint fields has no set label
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        // hint fields has no set description
        return null;
    }
}
