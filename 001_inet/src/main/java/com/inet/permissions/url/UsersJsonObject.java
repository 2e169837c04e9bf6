/*
 * Holds a user GUID and that user's permissions as lowercase flag names for JSON. It converts
 * between those names and an int mask in which read is 4, write is 2 and execute is 1.
 */
package com.inet.permissions.url;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Used to de-/serialize the JSON object.
 */
@JsonData
class UsersJsonObject {

    /**
     * GUID of the user.
     */
    GUID id;

    /**
     * Permission of a user.
     */
    private Set<String> permissions;

    /**
     * Initialize
     */
    UsersJsonObject() {
        // Starts empty, so getPermission returns 0 until flags are added.
        permissions = new HashSet<>();
    }

    public int getPermission() {
        int permission = 0;
        for (String type : permissions) {
            // Names are uppercased to match the enum constants. An unknown name makes valueOf
            // throw IllegalArgumentException.
            permission |= PermissionJsonUtils.PermissionFlag.valueOf(type.toUpperCase(Locale.ROOT)).getMask();
        }
        return permission;
    }

    /**
     * Only adds names and never removes existing ones. For example, mask 5 adds "read" and
     * "execute".
     */
    public void setPermission(int mask) {
        if ((mask & 4) == 4) {
            this.permissions.add(PermissionJsonUtils.PermissionFlag.READ.name().toLowerCase());
        }
        if ((mask & 2) == 2) {
            this.permissions.add(PermissionJsonUtils.PermissionFlag.WRITE.name().toLowerCase());
        }
        if ((mask & 1) == 1) {
            this.permissions.add(PermissionJsonUtils.PermissionFlag.EXECUTE.name().toLowerCase());
        }
    }
}
