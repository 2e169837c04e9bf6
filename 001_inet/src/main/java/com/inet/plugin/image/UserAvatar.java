package com.inet.plugin.image;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.BinaryDataKey;

/**
 * The keys of the avatar image of a user account.
 */
public class UserAvatar
{
    /**
     * The binary data of a user account that holds the avatar image.
     */
    public static final BinaryDataKey       BINARYKEY_USERAVATAR   = new BinaryDataKey( "useravatar", false );

    /**
     * The name of the provider that created the avatar, e.g. from the email address.
     */
    public static final UserField<String>   FIELD_AVATAR_PROVIDER  = new UserField<String>( "avatarprovider", FieldTypeFactory.auto().withoutSearchTag() ) {};

    /**
     * The data of the provider to check whether the avatar is up to date.
     */
    public static final UserField<String>   FIELD_AVATAR_METADATA  = new UserField<String>( "avatarmetadata", FieldTypeFactory.auto().withoutSearchTag() ) {};
}
