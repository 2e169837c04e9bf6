package com.inet.usersandgroups.api;

import com.inet.field.Field;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A field of a user account.
 * <p>
 * <b>Note:</b> This class extends the {@link Field} implementation. For information e.g. how to implement a field,
 * refer to the {@link Field} class documentation.
 */
public abstract class UserField<VALUE> extends Field<VALUE> {

    /**
     * User field that does not support defaults.
     *
     * @param key to access the field
     */
    public UserField( String key ) {
        // No default value, and the search tag is disabled.
        this( key, null, FieldTypeFactory.auto().withoutSearchTag() );
    }

    /**
     * @param key to access the field
     * @param defaultValue the default value for the field
     */
    public UserField( String key, VALUE defaultValue ) {
        this( key, defaultValue, FieldTypeFactory.auto().withoutSearchTag() );
    }

    /**
     * User field that does not support defaults.
     *
     * @param key to access the field
     * @param factory a TypeFactory
     */
    public UserField( String key, FieldTypeFactory factory ) {
        this( key, null, factory );
    }

    /**
     * @param key to access the field
     * @param defaultValue the default value for the field
     * @param factory a TypeFactory
     */
    public UserField( String key, VALUE defaultValue, FieldTypeFactory factory ) {
        // The definition lookup runs inside the supplier, not in this constructor.
        super( key, defaultValue, factory.withIsInTextSearchEnabled( includeInTextSearchDependingOnFieldAvailability( key ) ) );
    }

    /**
     * Convenience constructor for subclasses that allows explicitly setting the concrete field value type.
     *
     * @param key to access the field
     * @param defaultValue the default value for the field
     * @param factory a TypeFactory
     * @param valueType the type of the field value
     */
    protected UserField( @Nonnull String key, @Nullable VALUE defaultValue, FieldTypeFactory factory, @Nonnull Class<VALUE> valueType ) {
        super( key, defaultValue, factory.withIsInTextSearchEnabled( includeInTextSearchDependingOnFieldAvailability( key ) ), valueType );
    }

    /**
     * Implementation of an {@link BooleanSupplier} that determines whether a field is included in text searches.
     *
     * @param key The key for which the {@link UserFieldDefinition} should be found.
     * @return false if there is no field definition for the key, true if there is no current user, otherwise whether
     *         the field definition is available.
     */
    public static BooleanSupplier includeInTextSearchDependingOnFieldAvailability( String key ) {
        return () -> {
            // A key without a user field definition is never included in text search.
            UserFieldDefinition fieldDefinition = UsersAndGroups.getUserFieldDefinitionByKey( key );
            if( fieldDefinition == null ) {
                return false;
            }

            // With no current user, the field is included regardless of the definition's
            // availability.
            if( UserManager.getInstance().getCurrentUserAccountID() == null ) {
                return true;
            }
            // Availability is checked with a null argument.
            return fieldDefinition.isAvailable( null );
        };
    }

    /**
     * @return true if this is a custom field
     */
    public boolean isCustomField() {
        // Subclasses override this to return true for custom fields.
        return false;
    }

    /**
     * {@inheritDoc}
     * <p>
     * The label that should be displayed in the ui for this field.
     */
    @Override
    public String getLabel() {
        // The label is looked up by field key rather than defined by the field.
        return UsersAndGroups.getFieldDisplayName( getKey() );
    }

    /**
     * @return the value for this user field for users with sufficient permissions, e.g. a system administrator.
     */
    public VALUE getValueForPrivilegedUser() {
        // Returns the default value passed through copyValue. Subclasses override to supply
        // another value.
        return copyValue( getDefaultValue() );
    }

    /**
     * @return true if the value of this field should be logged if it changes.
     */
    public boolean isValueChangeLoggable() {
        return true;
    }
}
