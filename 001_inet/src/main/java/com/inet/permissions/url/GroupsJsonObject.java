package com.inet.permissions.url;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Helper object to store Role and permissions.
 */
@JsonData
class GroupsJsonObject
{

    GUID id;

    private Set<String> permissions = new HashSet<>();

    /**
     * Returns the permission mask of this group.
     * @return the combined permission flags
     */
    public int getPermission()
    {
        int p = 0;
        for( String per : permissions )
        {
            // Names are stored in lowercase and uppercased for the enum lookup. An unknown name
            // makes valueOf throw. For example, {"read","write"} gives 4|2 = 6.
            p |= PermissionJsonUtils.PermissionFlag.valueOf( per.toUpperCase( Locale.ROOT ) ).getMask();
        }
        return p;
    }

    /**
     * Adds the permissions contained in the given mask.
     * @param permission the permission mask
     */
    public void setPermission( int permission )
    {
        // Only adds names and never clears them, so flags already present stay set. Bits outside
        // 0x7 are dropped.
        if( (permission & FilePermissions.TYPE_READ) == FilePermissions.TYPE_READ )
        {
            permissions.add( PermissionJsonUtils.PermissionFlag.READ.name().toLowerCase() );
        }

        if( (permission & FilePermissions.TYPE_WRITE) == FilePermissions.TYPE_WRITE )
        {
            permissions.add( PermissionJsonUtils.PermissionFlag.WRITE.name().toLowerCase() );
        }

        if( (permission & FilePermissions.TYPE_EXECUTE) == FilePermissions.TYPE_EXECUTE )
        {
            permissions.add( PermissionJsonUtils.PermissionFlag.EXECUTE.name().toLowerCase() );
        }
    }

}
