/*
 * Sends the granted permission keys of a user or group together with the descriptions of all
 * permissions; inheritKeys stays null until setInheritKeys is called.
 */
package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.ui.fields.PermissionDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * The permissions of a user or group together with the descriptions of all permissions.
 */
@JsonData
public class PermissionFieldValue extends FieldValue
{

    private ArrayList<String> keys;

    private PermissionDescription[] permissions;

    private String[] inheritKeys;

    /**
     * @param keys the keys of the granted permissions
     * @param permissions the descriptions of all permissions
     */
    public PermissionFieldValue( List<String> keys, PermissionDescription[] permissions )
    {
        super( null );
        // The key list is copied, but the descriptions array here and the inherit keys array in
        // the setter are kept by reference.
        this.keys = new ArrayList<>( keys );
        this.permissions = permissions;
    }

    /**
     * @param inheritKeys the keys of the permissions granted by the groups of the user
     */
    public void setInheritKeys( String[] inheritKeys )
    {
        this.inheritKeys = inheritKeys;
    }
}
