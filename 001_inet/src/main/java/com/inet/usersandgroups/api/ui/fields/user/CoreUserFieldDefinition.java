package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.classloader.translations.TranslationKey;
import com.inet.field.ConfigurableField;
import com.inet.usersandgroups.UsersAndGroups;

/**
 * This is a ConfigurableField that should be used by the core users and groups implementations to provide a
 * label and description from the resources bundle of the core.
 */
public interface CoreUserFieldDefinition extends ConfigurableField
{
    @Override
    default TranslationKey getLabelTranslationKey()
    {
        // Both label and description are looked up by the field key, so renaming a key changes
        // which texts are found.
        return UsersAndGroups.getFieldDisplayNameKey( getFieldKey() );
    }

    @Override
    default String getDescription()
    {
        return UsersAndGroups.getFieldDisplayDescription( getFieldKey() );
    }
}
