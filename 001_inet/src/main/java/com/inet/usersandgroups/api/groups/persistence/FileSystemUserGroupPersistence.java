/*
 * Stores each group as one JSON unit under its ID below usersandgroups/groups and its binary data
 * as separate entries in the group's directory. Every change goes through updateUnit: read the
 * stored unit, build a new unit with one part replaced, write it unless PersistenceUtils reports
 * read-only mode, and return a UserGroupInfo rebuilt from the new unit. init must be called with
 * the group type definitions before groups are read or changed, because toInfo and updateMembers
 * resolve the stored type name through that map and throw for unknown types. In read-only mode the
 * methods still return the changed group, but nothing is written or deleted.
 */
package com.inet.usersandgroups.api.groups.persistence;

import com.inet.error.PersistenceException;
import com.inet.id.GUID;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.Json;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociationMap;
import com.inet.usersandgroups.api.FileSystemPersistenceDirectoryStructure;
import com.inet.usersandgroups.api.PersistenceUtils;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupMembership;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This {@link UserGroupPersistence} stores every group as {@link UserGroupPersistenceUnit} in the JSON file
 * {@code usersandgroups/groups/_<first 3 characters of the ID>/<ID>/<ID>.json} of the given {@link Persistence}, its
 * binary data beside it as {@code <key>.binary}.
 */
public class FileSystemUserGroupPersistence implements UserGroupPersistence
{

    /**
     * Maps a group ID to its directory and to the JSON data file inside it.
     */
    private final FileSystemPersistenceDirectoryStructure directoryStructure;

    /**
     * group type name to definition, set by init
     */
    private Map<String, GroupTypeDef> groupTypes = Collections.emptyMap();

    /**
     * Creates a new instance that saves its data in the given persistence.
     *
     * @param persistence the persistence where the data is saved
     */
    public FileSystemUserGroupPersistence( @Nonnull Persistence persistence )
    {
        directoryStructure = new FileSystemPersistenceDirectoryStructure( persistence.resolve( "usersandgroups/groups" ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( @Nonnull Set<GroupTypeDef> groupTypeDefs )
    {
        // A new map replaces the old one instead of merging, so a second call drops types from the
        // first; of two definitions with the same type name, the one iterated last wins.
        Map<String, GroupTypeDef> map = new HashMap<>();
        for( GroupTypeDef def : groupTypeDefs )
        {
            map.put( def.getGroupType().getName(), def );
        }
        groupTypes = map;
    }

    /**
     * {@inheritDoc} Groups that can not be read are logged and skipped.
     */
    @Override
    public @Nonnull Iterator<UserGroupInfo> getUserGroupInfoIterator()
    {
        // All groups are read eagerly into a list, so read errors are handled here and the
        // returned iterator is a snapshot that later changes do not affect.
        List<UserGroupInfo> groups = new ArrayList<>();
        Set<GUID> ids = new HashSet<>();
        for( Iterator<GUID> it = directoryStructure.getNodeIdIterator( null ); it.hasNext(); )
        {
            GUID id = it.next();
            // IDs reported more than once by the directory iterator are read only once, so each
            // group appears at most once.
            if( ids.add( id ) )
            {
                try
                {
                    // Any exception for one group, such as an unknown type, invalid members or
                    // unreadable JSON, is logged and that group skipped, so one bad group does not
                    // stop the others from loading.
                    groups.add( toInfo( id, readUnit( id ) ) );
                }
                catch( Exception e )
                {
                    UsersAndGroups.LOGGER.error( "Could not read persisted group data of group with ID " + id );
                    UsersAndGroups.LOGGER.error( e );
                }
            }
        }
        return groups.iterator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull UserGroupInfo saveNew( @Nonnull GUID groupID, @Nullable GUID parentID, @Nonnull String groupName,
                                           @Nonnull GroupType groupType, long lastModified,
                                           @Nonnull MutableUserGroupData groupData )
    {
        // A new group always starts active, with no members and no permissions.
        byte[] bytes = UserGroupPersistenceUnit.toJsonizedPersistenceUnit( parentID, groupName, groupType.getName(), lastModified,
                                                                           true, new UserGroupMembership( Collections.emptySet() ),
                                                                           groupData, Collections.emptySet() );
        try
        {
            if( !PersistenceUtils.isReadOnly() )
            {
                directoryStructure.getJsonDataFile( groupID ).setBytes( bytes );
            }
            // The bytes just built are parsed back, so the returned group reflects exactly what
            // was serialized, even when read-only mode skipped the write.
            return toInfo( groupID, new Json().fromJson( bytes, UserGroupPersistenceUnit.class ) );
        }
        catch( Exception e )
        {
            throw new PersistenceException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull UserGroupInfo setParentGroup( @Nonnull GUID groupID, @Nullable GUID parentID, long lastModified )
    {
        // A null parentID makes the group a top level group; all other stored parts are carried
        // over unchanged.
        return updateUnit( groupID, old -> new UserGroupPersistenceUnit( parentID, old.getGroupName(), old.getGroupType(), lastModified,
                                                                         old.isActive(), old.getMembers(), old.getFields(),
                                                                         old.getPermissions() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull UserGroupInfo setGroupName( @Nonnull GUID groupID, @Nonnull String groupName, long lastModified )
    {
        return updateUnit( groupID, old -> new UserGroupPersistenceUnit( old.getParentID(), groupName, old.getGroupType(), lastModified,
                                                                         old.isActive(), old.getMembers(), old.getFields(),
                                                                         old.getPermissions() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    public @Nonnull UserGroupInfo updateGroupData( @Nonnull GUID groupID, long lastModified,
                                                   @Nonnull MutableUserGroupData groupData )
    {
        return updateUnit( groupID, old -> {
            // Fields not included in groupData keep their stored values. Example: stored {a, b}
            // and groupData {b: null, c: v} give stored {a, c: JSON of v}.
            HashMap<String, String> fields = old.getFields();
            for( UserGroupField field : groupData.getIncludedFields() )
            {
                Object value = groupData.get( field );
                if( value == null )
                {
                    // A null value removes the stored key, so after reading, the field comes back
                    // as if it had never been set.
                    fields.remove( field.getKey() );
                }
                else
                {
                    fields.put( field.getKey(), new Json().toJson( value ) );
                }
            }
            return new UserGroupPersistenceUnit( old.getParentID(), old.getGroupName(), old.getGroupType(), lastModified,
                                                 old.isActive(), old.getMembers(), fields, old.getPermissions() );
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull UserGroupInfo updateMembers( @Nonnull GUID groupID, long lastModified,
                                                 @Nonnull Map<GUID, Set<MembershipType>> membersToAdd,
                                                 @Nonnull Map<GUID, Set<MembershipType>> membersToRemove )
    {
        return updateUnit( groupID, old -> {
            HashMap<GUID, Set<String>> members = old.getMembers();
            // If this throws, nothing is written, because updateUnit runs the update function
            // before it writes.
            UserGroupPersistenceUtils.updateMembersMapAndThrowIfInvalid( groupID, members, membersToAdd, membersToRemove,
                                                                         getGroupTypeDef( old ).getMemberToTypeCardinality() );
            return new UserGroupPersistenceUnit( old.getParentID(), old.getGroupName(), old.getGroupType(), lastModified,
                                                 old.isActive(), members, old.getFields(), old.getPermissions() );
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull UserGroupInfo updatePermissions( @Nonnull GUID groupID, long lastModified,
                                                     @Nonnull Set<String> permissionsToAdd,
                                                     @Nonnull Set<String> permissionsToRemove )
    {
        return updateUnit( groupID, old -> {
            // Additions are applied before removals, so a key in both sets ends up removed.
            // Example: stored {a}, add {b, c}, remove {c} gives {a, b}.
            Set<String> permissions = new HashSet<>( old.getPermissions() );
            permissions.addAll( permissionsToAdd );
            permissions.removeAll( permissionsToRemove );
            return new UserGroupPersistenceUnit( old.getParentID(), old.getGroupName(), old.getGroupType(), lastModified,
                                                 old.isActive(), old.getMembers(), old.getFields(), permissions );
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull UserGroupInfo deactivate( @Nonnull GUID groupID, boolean unlinkMembers, long lastModified )
    {
        // With unlinkMembers the members are replaced by an empty map; otherwise they are kept, so
        // a later reactivate brings the group back with its members.
        return updateUnit( groupID, old -> new UserGroupPersistenceUnit( old.getParentID(), old.getGroupName(), old.getGroupType(), lastModified,
                                                                         false, unlinkMembers ? new HashMap<>() : old.getMembers(),
                                                                         old.getFields(), old.getPermissions() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull UserGroupInfo reactivate( @Nonnull GUID groupID, long lastModified )
    {
        // Members removed by deactivate with unlinkMembers are not restored here.
        return updateUnit( groupID, old -> new UserGroupPersistenceUnit( old.getParentID(), old.getGroupName(), old.getGroupType(), lastModified,
                                                                         true, old.getMembers(), old.getFields(), old.getPermissions() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete( @Nonnull GUID groupID )
    {
        if( !PersistenceUtils.isReadOnly() )
        {
            // Deletes the whole group directory, which also removes its binary entries.
            directoryStructure.getNodeDirectory( groupID ).deleteTree();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable InputStream loadBinaryData( @Nonnull GUID groupID, @Nonnull String key )
    {
        PersistenceEntry entry = getBinaryEntry( groupID, key );
        try
        {
            // A missing entry gives null instead of an exception; the caller owns and must close a
            // returned stream.
            return entry.exists() ? entry.getInputStream() : null;
        }
        catch( Exception e )
        {
            throw new PersistenceException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull UserGroupInfo saveBinaryData( @Nonnull GUID groupID, @Nonnull String key, @Nonnull InputStream data,
                                                  int length, long lastModified )
    {
        try
        {
            if( !PersistenceUtils.isReadOnly() )
            {
                getBinaryEntry( groupID, key ).setInputStream( data );
            }
        }
        catch( Exception e )
        {
            throw new PersistenceException( e );
        }
        // Only reached after the stream was stored, so a failed write leaves the stored timestamp
        // unchanged.
        return touch( groupID, lastModified );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull UserGroupInfo deleteBinaryData( @Nonnull GUID groupID, @Nonnull String key, long lastModified )
    {
        try
        {
            if( !PersistenceUtils.isReadOnly() )
            {
                getBinaryEntry( groupID, key ).deleteValue();
            }
        }
        catch( Exception e )
        {
            throw new PersistenceException( e );
        }
        // Like saveBinaryData, the timestamp is updated only after the deletion succeeded.
        return touch( groupID, lastModified );
    }

    /**
     * Sets the time of the last modification.
     *
     * @param groupID the ID of the group
     * @param lastModified the time of the change
     * @return the changed group
     */
    private UserGroupInfo touch( GUID groupID, long lastModified )
    {
        // Only lastModified changes; every other stored part is carried over.
        return updateUnit( groupID, old -> new UserGroupPersistenceUnit( old.getParentID(), old.getGroupName(), old.getGroupType(), lastModified,
                                                                         old.isActive(), old.getMembers(), old.getFields(),
                                                                         old.getPermissions() ) );
    }

    /**
     * The key is lowered with the default locale, so keys differing only in case address the same
     * entry.
     */
    private PersistenceEntry getBinaryEntry( GUID groupID, String key )
    {
        // the key is lower-cased like the binary data of the users
        return directoryStructure.getNodeDirectory( groupID ).resolve( key.toLowerCase() + ".binary" );
    }

    /**
     * Reads the stored data of a group, applies the update and stores the result.
     *
     * @param groupID the ID of the group
     * @param updateFunction creates the new data from the stored data
     * @return the group as it is stored afterwards
     */
    private UserGroupInfo updateUnit( GUID groupID, Function<UserGroupPersistenceUnit, UserGroupPersistenceUnit> updateFunction )
    {
        // The update function runs before any write, so an exception thrown inside it leaves the
        // stored data unchanged.
        UserGroupPersistenceUnit unit = updateFunction.apply( readUnit( groupID ) );
        try
        {
            if( !PersistenceUtils.isReadOnly() )
            {
                directoryStructure.getJsonDataFile( groupID ).setBytes( PersistenceUtils.toByteArray( unit ) );
            }
        }
        catch( Exception e )
        {
            throw new PersistenceException( e );
        }
        // Built from the new unit in memory instead of reading it back, so a result is returned
        // even when read-only mode skipped the write.
        return toInfo( groupID, unit );
    }

    /**
     * @param groupID the ID of the group
     * @return the stored data of the group
     * @throws PersistenceException if the group does not exist or can not be read
     */
    private UserGroupPersistenceUnit readUnit( GUID groupID )
    {
        PersistenceEntry entry = directoryStructure.getJsonDataFile( groupID );
        if( !entry.exists() )
        {
            // A missing file is reported as PersistenceException, the same exception type as a
            // read failure, with an IllegalArgumentException cause.
            throw new PersistenceException( new IllegalArgumentException( "no stored data of group with ID " + groupID ) );
        }
        // try-with-resources closes the reader, and with it the stream, even when parsing fails.
        try( Reader reader = new EncodedReader( entry.getInputStream() ) )
        {
            return new Json().fromJson( reader, UserGroupPersistenceUnit.class );
        }
        catch( Exception e )
        {
            throw new PersistenceException( e );
        }
    }

    private GroupTypeDef getGroupTypeDef( UserGroupPersistenceUnit unit )
    {
        // Before init the map is empty, so every lookup fails and no group can be read or changed.
        GroupTypeDef def = groupTypes.get( unit.getGroupType() );
        if( def == null )
        {
            throw new PersistenceException( new IllegalStateException( "unknown group type: " + unit.getGroupType() ) );
        }
        return def;
    }

    /**
     * Builds the group from its stored data.
     *
     * @param groupID the ID of the group
     * @param unit the stored data
     * @return the group
     */
    private UserGroupInfo toInfo( GUID groupID, UserGroupPersistenceUnit unit )
    {
        // The type definition is resolved first because both the member check and the set of
        // fields for the type depend on it; the stored fields are converted against the fields
        // associated with that type, and the permissions from their stored keys.
        GroupTypeDef def = getGroupTypeDef( unit );
        GroupType type = def.getGroupType();
        UserGroupMembership membership =
            UserGroupPersistenceUtils.convertToUserGroupMembershipOrThrowIfInvalid( groupID, def, unit.getMembers() );
        MutableUserGroupData data = UserGroupPersistenceUtils
            .convertToMutableUserGroupData( groupID, FieldAndGroupTypeAssociationMap.getFieldsFor( type ), unit.getFields() );
        return new UserGroupInfo( groupID, unit.getParentID(), unit.getGroupName(), type, unit.getLastModified(), unit.isActive(),
                                  membership, data, UserGroupPersistenceUtils.convertKeysToPermissions( unit.getPermissions() ) );
    }
}
