package com.inet.plugin.image;

import com.inet.usersandgroups.api.user.BinaryDataKey;

/**
 * The keys of the avatar image of a user group.
 */
public class GroupAvatar
{
    /**
     * The binary data of a group that holds the avatar image.
     */
    public static final BinaryDataKey BINARYKEY_GROUPAVATAR = new BinaryDataKey( "groupavatar", false );
}
