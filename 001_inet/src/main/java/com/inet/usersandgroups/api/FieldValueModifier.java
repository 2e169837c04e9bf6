package com.inet.usersandgroups.api;

import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Map;

/**
 * A generic service interface that can be used to exert control over the value a certain user or group field has
 * during "ui-related" value propagation. The value returned by this service will be displayed in the ui tables instead
 * of the originally propagated value.
 *
 */
public interface FieldValueModifier {

    /**
     * The provided map of user field values can be modified to contain alternative values for any propagated user field
     * of the provided user account. Be careful that the resulting fields list does not contain {@code null} values.
     * <p>
     * <b>Note:</b> A collection associates a {@link String} key, which is the {@link Field#getKey() field key}, to a {@link FieldValue}
     * object, which holds the field type independent value, meta data, and the display name of the field.
     *
     * @param user The user account for which the field values should be modified.
     * @param fieldValues The collection of user field values the user account currently has. Any returned field that
     *            is first modified and then registered under the same key or a new key will be used as an alternate
     *            value for the field and will overwrite/replace the original value under the registered key.
     */
    void modifyUserFieldValues( UserAccount user, Map<String, FieldValue> fieldValues );

    /**
     * The provided map of group field values can be modified to contain alternative values for any propagated group
     * field of the provided user group. Be careful that the resulting fields list does not contain {@code null} values.
     * <p>
     * <b>Note:</b> A collection associates a {@link String} key, which is the {@link Field#getKey() field key}, to a {@link FieldValue}
     * object, which holds the field type independent value, meta data, and the display name of the field.
     *
     * @param group The user group for which the field values should be modified.
     * @param fieldValues The collection of group field values for which any field that is first modified and then
     *            returned under the same key or a new key will be used as an alternate value for the field and will
     *            overwrite/replace the original value under the registered key.
     */
    void modifyGroupFieldValues( UserGroupInfo group, Map<String, FieldValue> fieldValues );
}
