package com.inet.usersandgroups.api;

import com.inet.field.Field;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;

/**
 * A user group field extension registers a custom attribute of a group.
 * <p>
 * <b>Note:</b> This class extends the {@link Field} implementation. For information e.g. how to implement a field,
 * refer to the {@link Field} class documentation.
 * <p>
 * To associate a field with a group type, a {@link FieldAndGroupTypeAssociation} must be registered referring to the
 * {@link #getKey() key of this field}.
 */
public abstract class UserGroupField<VALUE> extends Field<VALUE> {

    /**
     * Group field that does not support defaults.
     *
     * @param key to access the field
     */
    public UserGroupField( String key ) {
        // No default value, and the search tag is disabled.
        this( key, null, FieldTypeFactory.auto().withoutSearchTag() );
    }

    /**
     * @param key to access the field
     * @param defaultValue the default value for the field
     * @param factory a TypeFactory
     */
    public UserGroupField( String key, VALUE defaultValue, FieldTypeFactory factory ) {
        // Unlike UserField, there is no current-user check. Only the group field definition and
        // its availability decide.
        super( key, defaultValue, factory.withIsInTextSearchEnabled( () -> {
            GroupFieldDefinition fieldDefinition = UsersAndGroups.getUserGroupFieldDefinitionByKey( key );
            if( fieldDefinition == null ) {
                return false;
            }

            return fieldDefinition.isAvailable( null );
        } ) );
    }

    /**
     * {@inheritDoc}
     * <p>
     * Returns a placeholder label that contains the class name of this field.
     */
    @Override
    public String getLabel() {
        // The label includes the class so an unlabelled field is easy to trace. Subclasses
        // override it to show a real label.
        return "<no UG label> in " + getClass();
    }

    /**
     * @return true if the value of this field should be logged if it changes.
     */
    public boolean isValueChangeLoggable() {
        return true;
    }
}
