package com.inet.usersandgroups;

import com.inet.classloader.I18nMessages;
import com.inet.classloader.translations.TranslationKey;
import com.inet.field.Field;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.field.fieldtypes.FieldTypeString;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.notification.search.NotificationSettingsSearchTag;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.InetcoreServerPlugin;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.FieldDisplayNameProvider;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.PredefinedUserGroup;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.EmailUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.StringUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UF_Visibility;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.CoreStringUserFieldDefinition;
import com.inet.usersandgroups.api.user.fields.FieldEmail;
import com.inet.usersandgroups.api.user.fields.FieldFirstName;
import com.inet.usersandgroups.api.user.fields.FieldLastName;
import com.inet.usersandgroups.api.user.fields.FieldNote;
import com.inet.usersandgroups.api.user.fields.FieldTelephone;
import com.inet.usersandgroups.api.user.fields.FieldUserBlockingNotice;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Class of static constants of Inetcore related to users and groups
 */
public class UsersAndGroups
{

    /**
     * Permission to manage users and groups
     */
    public static final Permission PERMISSION_USERS_AND_GROUPS_MANAGER = SystemPermissionManager
            .add( "userManager", "administration", null, 6400, false, InetcoreServerPlugin.class );

    /**
     * Permission to allow the creation of new users
     */
    public static final Permission PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS = SystemPermissionManager.add(
            "userManagerCreateUsers", "administration", "userManager", 6405, false,
            InetcoreServerPlugin.class );

    /**
     * Permission to allow edit admin users
     */
    public static final Permission PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN = SystemPermissionManager.add(
            "userManagerAdmin", "administration", "userManagerCreateUsers", 6410,
            false, InetcoreServerPlugin.class );

    /**
     * Logger Users And Groups
     */
    public static final Logger LOGGER = LogManager.getLogger( "Users And Groups" );

    /**
     * Messages related to users and groups
     */
    public static final I18nMessages MSG =
            new I18nMessages( "com.inet.usersandgroups.i18n.ConfigStructure", UsersAndGroups.class );

    /**
     * Usergroup type that includes all users
     */
    @Nonnull
    public static final GroupType GROUPTYPE_ALLUSERS = GroupType.of( "*" );

    /**
     * Usergroup type for administration
     */
    @Nonnull
    public static final GroupType GROUPTYPE_ADMIN = GroupType.of( "administration" );

    /**
     * Usergroup type for authentication
     */
    @Nonnull
    public static final GroupType GROUPTYPE_AUTH = GroupType.of( "authentication" );

    /**
     * Standard Usergroup type
     */
    @Nonnull
    public static final GroupType GROUPTYPE_STANDARD = GroupType.of( "standard" );

    /**
     * unique id for the All Users group
     * (SYS00*   system key   00 GUID per definition   'paaukvarqba17x9hxc09'  value)
     */
    @Nonnull
    public static final GUID GROUPID_ALLUSERS = GUID.valueOf( "sys00paaukvarqba17x9hxc09" );

    /**
     * unique id for the administration group
     * (SYS01*   system key   01 GUID per definition   'og8a626ajrepb47rblh0'  value)
     */
    @Nonnull
    public static final GUID GROUPID_ADMIN = GUID.valueOf( "sys01og8a626ajrepb47rblh0" );

    /**
     * Implementation for the all users type
     *
     * @see #GROUPTYPE_ALLUSERS
     */
    public static final GroupTypeDef GROUPTYPEDEF_ALLUSERS = new GroupTypeDef( 10, UsersAndGroups.GROUPTYPE_ALLUSERS,
                                                                               GroupTypeDef.GroupTypeRestrictions.PreventCreation,
                                                                               GroupTypeDef.GroupTypeRestrictions.PreventMembershipEditing,
                                                                               GroupTypeDef.GroupTypeRestrictions.PreventRenaming,
                                                                               GroupTypeDef.GroupTypeRestrictions.PreventRemoval )
    {

        @Override
        public String getDisplayName()
        {
            // The message key is built from the group type name, so a bundle entry must exist for
            // each type name.
            return UsersAndGroups.MSG.getMsg( "grouptype." + getGroupType().getName() );
        }

        @Override
        public String getDescription()
        {
            return UsersAndGroups.MSG.getMsg( "grouptype." + getGroupType().getName() + ".description" );
        }

        @Override
        public URL getIconURL( int size )
        {
            // Sizes up to 32 get the 32 image and anything larger gets the 96 image. For example,
            // 48 yields allusers_96.png.
            if( size <= 32 )
            {
                return getClass().getResource( "/com/inet/usersandgroups/images/allusers_32.png" );
            }
            return getClass().getResource( "/com/inet/usersandgroups/images/allusers_96.png" );
        }

        @Override
        public boolean isSystemGroup()
        {
            // Of the four definitions here, only the all users and administration types override
            // this to return true.
            return true;
        }

    };

    /**
     * Implementation for the Administration group type
     *
     * @see #GROUPTYPE_ADMIN
     */
    public static final GroupTypeDef GROUPTYPEDEF_ADMIN = new GroupTypeDef( 20, UsersAndGroups.GROUPTYPE_ADMIN,
                                                                            GroupTypeDef.GroupTypeRestrictions.PreventCreation,
                                                                            GroupTypeDef.GroupTypeRestrictions.PreventPermissionEditing,
                                                                            GroupTypeDef.GroupTypeRestrictions.PreventRenaming,
                                                                            GroupTypeDef.GroupTypeRestrictions.PreventRemoval,
                                                                            GroupTypeDef.GroupTypeRestrictions.PreventDeactivation )
    {

        @Override
        public String getDisplayName()
        {
            // Same key scheme as the all users type: grouptype. plus the type name.
            return UsersAndGroups.MSG.getMsg( "grouptype." + getGroupType().getName() );
        }

        @Override
        public String getDescription()
        {
            return UsersAndGroups.MSG.getMsg( "grouptype." + getGroupType().getName() + ".description" );
        }

        @Override
        public URL getIconURL( int size )
        {
            // Same cutoff: 32 or less selects the small icon.
            if( size <= 32 )
            {
                return getClass().getResource( "/com/inet/usersandgroups/images/admingroups_32.png" );
            }
            return getClass().getResource( "/com/inet/usersandgroups/images/admingroups_96.png" );
        }

        @Override
        public boolean isSystemGroup()
        {
            return true;
        }
    };

    /**
     * Groups of the authentication type
     *
     * @see #GROUPTYPE_AUTH
     */
    public static final GroupTypeDef GROUPTYPEDEF_AUTH = new GroupTypeDef( 200, UsersAndGroups.GROUPTYPE_AUTH,
                                                                           GroupTypeDef.GroupTypeRestrictions.PreventMembershipEditing,
                                                                           GroupTypeDef.GroupTypeRestrictions.PreventDeactivation )
    {

        @Override
        public String getDisplayName()
        {
            return UsersAndGroups.MSG.getMsg( "grouptype." + getGroupType().getName() );
        }

        @Override
        public String getDescription()
        {
            return UsersAndGroups.MSG.getMsg( "grouptype." + getGroupType().getName() + ".description" );
        }

        @Override
        public String getCreateLabel()
        {
            // Only the two types that do not carry PreventCreation supply a create label.
            return UsersAndGroups.MSG.getMsg( "grouptype." + getGroupType().getName() + ".createlabel" );
        }

        @Override
        public URL getIconURL( int size )
        {
            if( size <= 32 )
            {
                return getClass().getResource( "/com/inet/usersandgroups/images/authgroups_32.png" );
            }
            return getClass().getResource( "/com/inet/usersandgroups/images/authgroups_96.png" );
        }
    };

    /**
     * Groups defined by user
     *
     * @see #GROUPTYPE_STANDARD
     */
    public static final GroupTypeDef GROUPTYPEDEF_STANDARD = new GroupTypeDef( 100, UsersAndGroups.GROUPTYPE_STANDARD )
    {

        @Override
        public String getDisplayName()
        {
            // The product title is passed as a message argument, so the shown name includes the
            // running application's title.
            String software = ApplicationDescription.get().getRemoteGuiInformation().getProductTitle();
            return UsersAndGroups.MSG.getMsg( "grouptype." + getGroupType().getName(), software );
        }

        @Override
        public String getDescription()
        {
            // User-defined groups have no description. Callers must accept null.
            return null;
        }

        @Override
        public String getCreateLabel()
        {
            // The product title is inserted here as well, as in getDisplayName.
            String software = ApplicationDescription.get().getRemoteGuiInformation().getProductTitle();
            return UsersAndGroups.MSG.getMsg( "grouptype." + getGroupType().getName() + ".createlabel", software );
        }

        @Override
        public URL getIconURL( int size )
        {
            if( size <= 32 )
            {
                return getClass().getResource( "/com/inet/usersandgroups/images/usergroups_32.png" );
            }
            return getClass().getResource( "/com/inet/usersandgroups/images/usergroups_96.png" );
        }

    };


    //--- Fixed Default Group Keys ----------------------------------------------------------------------------------------------------------------------

    /**
     * [GroupKey] Usergroup that includes all users
     */
    @Nonnull
    public static final UserGroupKey GROUP_ALLUSERS = UserGroupKey.of( "*", GROUPTYPE_ALLUSERS );

    /**
     * [GroupKey] Usergroup for administration
     */
    @Nonnull
    public static final UserGroupKey GROUP_ADMINISTRATORS = UserGroupKey.of( "Administrators", GROUPTYPE_ADMIN );


    //--- Generic fields for the connection of the inetcore or other server plugins -----------------------------------------------------------------

    /**
     * User first name
     */
    @Nonnull
    public static final FieldFirstName FIELD_FIRSTNAME = new FieldFirstName();

    /**
     * User last name
     */
    @Nonnull
    public static final FieldLastName FIELD_LASTNAME = new FieldLastName();

    /**
     * User Email
     */
    @Nonnull
    public static final FieldEmail FIELD_EMAIL = new FieldEmail();

    /**
     * Field that represents the notes (not visible for normal users)
     */
    @Nonnull
    public static final FieldNote FIELD_NOTE = new FieldNote();

    /**
     * User telephone
     */
    @Nonnull
    public static final FieldTelephone FIELD_TELEPHONE = new FieldTelephone();

    /**
     * Field that holds the blocking notice of a user.
     */
    @Nonnull
    public static final FieldUserBlockingNotice FIELD_USER_LOCKED = new FieldUserBlockingNotice();

    /**
     * User field for the view configuration, without a search tag
     */
    @Nonnull
    public static final UserField<String> USERFIELD_CONFIG_VIEWCONFIG =
            new UserField<String>( "config_viewconfig", FieldTypeFactory.auto().withoutSearchTag() ) {};

    /**
     * Notification settings of user. Use a search tag that allows to search for notifications
     */
    public static final UserField<String> FIELD_NOTIFICATIONSETTINGS =
            new UserField<String>( "notificationsettings", FieldTypeFactory.custom() )
            {
                @Override
                public @Nonnull
                FieldType<String> createFieldType()
                {
                    // A custom field type is used only to replace the search tag. The label is
                    // read through the supplier each time it is needed, not when the field type is
                    // created.
                    return new FieldTypeString( getKey(), () -> getLabel() )
                    {

                        @Override
                        public SearchTag createSearchTag( Supplier<String> displayname, FieldTypeFactory fieldTypeFactory )
                        {
                            // Both arguments are ignored. Every call returns a new
                            // notification-specific tag instead of the default tag for strings.
                            return new NotificationSettingsSearchTag();
                        }
                    };
                }
            };


    //--- Generic Definitions ---------------------------------------------------------------------------------------------------------------------------

    /**
     * Field definition that represents the master data of a user
     */
    public static final StringUserFieldDefinition FIELD_DEF_FIRSTNAME =
            new CoreStringUserFieldDefinition( "user.masterdata", 100, FIELD_FIRSTNAME );

    /**
     * Field definition that represents the master data of a user
     */
    public static final StringUserFieldDefinition FIELD_DEF_LASTNAME =
            new CoreStringUserFieldDefinition( "user.masterdata", 110, FIELD_LASTNAME );

    /**
     * Field definition that represents the master data of a user
     */
    public static final EmailUserFieldDefinition FIELD_DEF_EMAIL =
            new EmailUserFieldDefinition( "user.masterdata", FIELD_EMAIL.getKey(), 160 );

    /**
     * Field definition that represents the comment field of a user
     */
    public static final StringUserFieldDefinition FIELD_DEF_NOTE =
            new CoreStringUserFieldDefinition( "user.masterdata", 300, FIELD_NOTE )
            {

                {
                    // The instance initializer runs during construction, so the note is restricted
                    // before the definition is registered anywhere.
                    setVisibility( UF_Visibility.VISIBLE_ONLY_FOR_USER_MANAGER );
                }

                @Override
                public boolean isBatchEditable()
                {
                    // Among the definitions here, only note and telephone override this to return
                    // true.
                    return true;
                }

                @Override
                public String getDisplayType()
                {
                    return "fieldtype_multiline";
                }
            };

    /**
     * Field definition that represents the telephone field of a user
     */
    public static final StringUserFieldDefinition FIELD_DEF_TELEPHONE =
            new CoreStringUserFieldDefinition( "user.masterdata", 130, FIELD_TELEPHONE )
            {
                @Override
                public boolean isBatchEditable()
                {
                    return true;
                }
            };

    /**
     *
     * @return default user fields for registration
     */
    public static @Nonnull
    List<UserField<?>> getFieldsForRegistration()
    {
        // A new mutable list is built on every call, in the order shown, so callers may change it
        // without affecting other calls.
        List<UserField<?>> list = new ArrayList<>();
        list.add( FIELD_FIRSTNAME );
        list.add( FIELD_LASTNAME );
        list.add( FIELD_EMAIL );
        list.add( FIELD_NOTE );
        list.add( FIELD_TELEPHONE );
        list.add( FIELD_USER_LOCKED );
        list.add( USERFIELD_CONFIG_VIEWCONFIG );
        list.add( FIELD_NOTIFICATIONSETTINGS );
        return list;
    }

    /**
     *
     * @return default GroupTypeDefs for registration
     */
    public static Set<GroupTypeDef> getGroupTypeDefinitionsForRegistration()
    {
        // A HashSet: iteration order is unspecified and must not be relied on for display order.
        Set<GroupTypeDef> list = new HashSet<>();
        list.add( GROUPTYPEDEF_ALLUSERS );
        list.add( GROUPTYPEDEF_ADMIN );
        list.add( GROUPTYPEDEF_AUTH );
        list.add( GROUPTYPEDEF_STANDARD );
        return list;
    }

    /**
     *
     * @return predefined user groups to registrate.
     */
    public static Set<PredefinedUserGroup> getPredefinedUserGroupsForRegistration()
    {
        Set<PredefinedUserGroup> list = new HashSet<>();
        // Each predefined group pairs a fixed key with a fixed GUID. The anonymous subclass
        // translates the display name on each call instead of storing it.
        list.add( new PredefinedUserGroup( GROUP_ALLUSERS, GROUPID_ALLUSERS, new MutableUserGroupData() )
        {
            @Override
            public @Nonnull
            String getDisplayName()
            {
                return MSG.getMsg( "group.allusers" );
            }
        } );
        // Same pattern for the administrators group with its own fixed GUID.
        list.add( new PredefinedUserGroup( GROUP_ADMINISTRATORS, GROUPID_ADMIN, new MutableUserGroupData() )
        {
            @Override
            public @Nonnull
            String getDisplayName()
            {
                return MSG.getMsg( "group.administrators" );
            }
        } );
        return list;
    }

    /**
     * Get the display name for a field key
     *
     * @param fieldKey the field key without prefix
     * @return the display name
     */
    public static String getFieldDisplayName( String fieldKey )
    {
        // Looks the key up in this class's message bundle.
        return FieldDisplayNameProvider.getDisplayNameFor( MSG, fieldKey );
    }

    /**
     * Get the display name for a field key as a translation key.
     *
     * @param fieldKey the field key without prefix
     * @return the corresponding translation key
     */
    public static TranslationKey getFieldDisplayNameKey( String fieldKey )
    {
        // The language comes from the current thread's client locale, so the same field yields
        // different keys per request language. For example, the key note becomes field.note.
        return new TranslationKey( "inetcore", MSG.getBundle().getBaseBundleName(), ClientLocale.getThreadLocale().getLanguage(),
                                   "field." + fieldKey );
    }

    /**
     * Get the display description for a field key
     *
     * @param fieldKey the field key without prefix
     * @return the description
     */
    public static String getFieldDisplayDescription( String fieldKey )
    {
        // The message key is field. plus the key plus .description. For example, note becomes
        // field.note.description, resolved for the thread's client locale.
        return MSG.getMsg_( ClientLocale.getThreadLocale(), "field." + fieldKey + ".description", true );
    }

    /**
     * Validates if a list of fields that are registered for a type have valid keys.
     * Field keys must be unique in the list of fields.
     *
     * @param <T> The type of fields (e.g. {@link UserField} or {@link UserGroupField})
     * @param registeredFields The list of fields registered for a type ((e.g. the list of fields that are registered as UserFields)
     * @param fieldType The class of the fields contained in the list (e.g. {@link UserField}
     */
    public static <T extends Field> void throwIfRegisteredFieldsHaveNonUniqueKeys( List<? extends T> registeredFields, Class<T> fieldType )
    {
        // The check is case-sensitive. For example, keys [a, b, a] give 3 entries but 2 distinct
        // ones, so this throws and lists all three. The keys A and a count as distinct and pass.
        List<String> keysOfRegisteredFields = registeredFields //
                                                               .stream() //
                                                               .map( Field::getKey ) //
                                                               .collect( Collectors.toList() );

        long numberOfDistinctFieldKeys = keysOfRegisteredFields.stream().distinct().count();
        // An empty list passes, because 0 entries equal 0 distinct keys.
        if( keysOfRegisteredFields.size() != numberOfDistinctFieldKeys )
        {
            String message = String.format( "Fields registered for type %s must have unique keys: %s", fieldType.getSimpleName(),
                                            keysOfRegisteredFields );
            throw new IllegalArgumentException( message );
        }
    }

    /**
     * Validate if the list of keys of fields that are registered for a type do not collide with any key of reserved fields.
     *
     * @param <T> The type of fields (e.g. {@link UserField} or {@link UserGroupField})
     * @param reservedFieldKeys The list of reserved field keys (e.g. the list of keys reserved by predefined fields)
     * @param registeredFields The list of keys of the fields registered for a type
     * @param fieldType The class of the fields contained in the list (e.g. {@link UserField}
     */
    public static <T extends Field> void throwIfKeysOfRegisteredFieldsCollideWithReservedKeys( List<String> reservedFieldKeys,
                                                                                               List<String> registeredFields,
                                                                                               Class<T> fieldType )
    {
        List<String> collisionKeys = new ArrayList<>();
        List<String> keysOfRegisteredFields = registeredFields;
        for( String reservedKey : reservedFieldKeys )
        {
            // Only the lower-cased form of each reserved key is looked up. For example, the
            // reserved key Email collides with a registered key email but not with a registered
            // key Email.
            if( keysOfRegisteredFields.contains( reservedKey.toLowerCase() ) )
            {
                // The reserved key is reported in its original spelling, not lower-cased.
                collisionKeys.add( reservedKey );
            }
        }

        // All collisions are collected first, so one exception names every offending key.
        if( !collisionKeys.isEmpty() )
        {
            String message = String.format( "Fields registered for type %s may not have keys that are reserved: %s",
                                            fieldType.getSimpleName(), collisionKeys );
            throw new IllegalArgumentException( message );
        }
    }

    /**
     * Checks if a collection of values to add is not <code>null</code> and does not contain any <code>null</code> values.
     *
     * @param <T> The type of the values to check
     * @param toCheck The list of values to check
     * @param name The name of the collection to add to display in the exception (only if error is thrown)
     */
    public static <T> void throwIfNullOrContainsNull( Collection<T> toCheck, String name )
    {
        // A null collection fails with IllegalArgumentException and its name, not with
        // NullPointerException.
        if( toCheck == null )
        {
            throw new IllegalArgumentException( String.format( "%s must not be null", name ) );
        }
        try
        {
            // Some collection types throw NullPointerException from contains(null). The catch
            // below treats that as proof that no null is present.
            if( toCheck.contains( null ) )
            {
                throw new IllegalArgumentException( String.format( "%s must not contain null", name ) );
            }
        }
        catch( NullPointerException npe )
        {
            // the toCheck collection does not allow null values, so we can't call contains. But as it does not contain null we do not have to throw.
        }
    }

    /**
     * Tries to find a registered {@link UserField} by the key.
     *
     * @param <T> type of the value of the user field
     * @param key The key of the user field to search for
     * @return the field or <code>null</code> if not field with the key was found.
     */
    public static <T> UserField<T> getFieldByKey( String key )
    {
        // Linear scan over all registered user fields on each call. The first exact,
        // case-sensitive key match wins. A null key never matches and yields null.
        for( UserField<?> f : DynamicExtensionManager.getInstance().get( UserField.class ) )
        {
            if( f.getKey().equals( key ) )
            {
                // The caller's T is not verified. A wrong T fails only later, where a value is
                // used, with ClassCastException.
                @SuppressWarnings("unchecked")
                UserField<T> f2 = (UserField<T>)f;
                return f2;
            }
        }
        return null;
    }

    /**
     * Tries to find a registered {@link UserGroupField} by the key.
     *
     * @param <T> type of the value of the group field
     * @param key The key of the group field to search for
     * @return the field or <code>null</code> if not field with the key was found.
     */
    public static <T> UserGroupField<T> getGroupFieldByKey( String key )
    {
        // Same lookup as getFieldByKey, over registered group fields.
        for( UserGroupField<?> f : DynamicExtensionManager.getInstance().get( UserGroupField.class ) )
        {
            if( f.getKey().equals( key ) )
            {
                @SuppressWarnings("unchecked")
                UserGroupField<T> f2 = (UserGroupField<T>)f;
                return f2;
            }
        }
        return null;
    }

    /**
     * Tries to find a registered {@link UserFieldDefinition} by the key.
     *
     * @param <T> type of the value of the field
     * @param key The key of the field to search for
     * @return the field or <code>null</code> if not field with the key was found.
     */
    public static <T> UserFieldDefinition<T> getUserFieldDefinitionByKey( String key )
    {
        for( FieldDefinition def : DynamicExtensionManager.getInstance().get( FieldDefinition.class ) )
        {
            // The grouping type is tested first. A null key then throws NullPointerException at
            // the first definition of the user type, unlike getFieldByKey.
            if( def.getGroupingType() == Type.user && key.equals( def.getFieldKey() ) )
            {
                // Every definition grouped as user is assumed to be a UserFieldDefinition. Any
                // other class fails here with ClassCastException.
                @SuppressWarnings("unchecked")
                UserFieldDefinition<T> def2 = (UserFieldDefinition<T>)def;
                return def2;
            }
        }
        return null;
    }

    /**
     * Tries to find a registered {@link GroupFieldDefinition} by the key.
     *
     * @param <T> type of the value of the field
     * @param key The key of the field to search for
     * @return the field or <code>null</code> if not field with the key was found.
     */
    public static <T> GroupFieldDefinition<T> getUserGroupFieldDefinitionByKey( String key )
    {
        for( FieldDefinition def : DynamicExtensionManager.getInstance().get( FieldDefinition.class ) )
        {
            // Same lookup and null-key behaviour as getUserFieldDefinitionByKey, restricted to
            // group definitions.
            if( def.getGroupingType() == Type.group && key.equals( def.getFieldKey() ) )
            {
                @SuppressWarnings("unchecked")
                GroupFieldDefinition<T> def2 = (GroupFieldDefinition<T>)def;
                return def2;
            }
        }
        return null;
    }

    /**
     * Get the full display name of the usergroup.
     * 
     * @param group the group
     * @return the full name not null
     */
    public static @Nonnull
    String getFullGroupDisplayName( @Nonnull UserGroupInfo group )
    {
        // Delegates to the UserGroupManager instance that is current at call time.
        return UserGroupManager.getInstance().getFullDisplayName( group );
    }
}
