package com.inet.usersandgroups.api.ui;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.UserGroupTreeUtils;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Value for the input super group.
 */
@JsonData
public class TargetValue
{

    private List<TargetEntry> targets;

    private List<String> groupTypeKeys;

    /**
     * Deserialize the target value.
     *
     */
    private TargetValue()
    {
        // Private constructor for JSON deserialization.
    }

    /**
     * Set the target value.
     *
     * @param targets of the super group
     */
    public TargetValue( List<TargetEntry> targets )
    {
        this.targets = targets;
        // The group type keys are read from the plugins registered when this constructor runs. The
        // JSON decoding constructor leaves them unset.
        this.groupTypeKeys = getAllGroupTypeKeys();
    }

    /**
     * Get a list of all group types.
     *
     * @return a list of all group types.
     */
    private static List<String> getAllGroupTypeKeys()
    {
        List<String> typeKeys = new ArrayList<>();
        // One key per registered GroupTypeDef, in the order the plugin manager returns them.
        for( GroupTypeDef groupTypeDef : ServerPluginManager.getInstance().get( GroupTypeDef.class ) )
        {
            typeKeys.add( groupTypeDef.getGroupType().getName() );
        }
        return typeKeys;
    }

    /**
     * Get the list of targets
     *
     * @return list of targets
     */
    public List<TargetEntry> getTargets()
    {
        return targets;
    }

    /**
     * Create a TargetValue for a group.
     *
     * @param preSelected Groups or Users as members
     * @return the target values.
     */
    public static @Nonnull TargetValue getValue( Map<Type, Set<@Nonnull GUID>> preSelected )
    {
        List<TargetEntry> targetEntries = new ArrayList<TargetEntry>();

        // A type absent from the map means no entries of that type, so both lookups may return
        // null.
        Set<GUID> presentUsers = preSelected.get( Type.user );
        Set<GUID> presentGroups = preSelected.get( Type.group );

        if( presentUsers != null )
        {
            final UserManager userManager = UserManager.getInstance();
            for( GUID guid : presentUsers )
            {
                UserAccount account = userManager.getUserAccount( guid );
                // Users that no longer resolve are dropped, so one stale GUID does not fail the
                // whole value.
                if( account == null )
                {
                    continue;
                }
                // The account type enum name is the type key, the same form the user field panels
                // pass as their typeKey.
                TargetEntry targetEntry = new TargetEntry( guid, Type.user, account.getAccountType().name(),
                                                           account.getDisplayName() );
                targetEntries.add( targetEntry );
            }
        }

        if( presentGroups != null )
        {
            UserGroupManager ugm = UserGroupManager.getInstance();
            // All groups are fetched once and reused for every descendant lookup in the loop.
            Set<UserGroupInfo> allGroups = ugm.getAllGroups();
            final Iterator<GUID> iterator = presentGroups.iterator();
            while( iterator.hasNext() )
            {
                GUID guid = iterator.next();
                UserGroupInfo group = ugm.getGroup( guid );
                // Unknown and inactive groups are left out of the result.
                if( group != null && group.isActive() )
                {
                    TargetEntry targetEntry = new TargetEntry( guid, Type.group, group.getType().getName(),
                                                               group.getDisplayName() );

                    UserGroupTreeUtils.DescendantGroups descendantGroups = UserGroupTreeUtils.findDescendantGroups( group, allGroups );

                    ArrayList<TargetChild> children = new ArrayList<>();
                    for( UserGroupInfo child : descendantGroups.getDescendantGroups() )
                    {
                        children.add( new TargetChild( child.getID(), child.getDisplayName() ) );
                    }
                    targetEntry.setChildren( children );

                    ArrayList<TargetParent> parents = new ArrayList<>();
                    UserGroupInfo parentGroup = group;
                    // Walks upward to the root, inserting each parent at the front, so the list is
                    // ordered root first. For C under B under A this gives [A, B].
                    while( parentGroup.hasParent() )
                    {
                        parentGroup = ugm.getGroup( parentGroup.getParentID() );
                        parents.add( 0, new TargetParent( parentGroup.getID(), parentGroup.getDisplayName() ) );
                    }
                    // For a root group the list is empty and TargetEntry stores null parents,
                    // keeping level 0.
                    targetEntry.setParents( parents );

                    targetEntries.add( targetEntry );
                }
            }
        }

        return new TargetValue( targetEntries );
    }

    /**
     * @param value the value to convert to members
     * @return members
     * @see #getReceivers(TargetValue)
     */
    public static Map<Type, Set<GUID>> getReceivers( String value )
    {
        // Decodes the JSON string into a TargetValue first, then converts it like the overload
        // below.
        return getReceivers( new Json().fromJson( value, TargetValue.class ) );
    }

    /**
     * Get the memberships map of a group from its targetvalues.
     *
     * @param targetValue of one or multiple members of a group.
     * @return map of memberships
     */
    public static Map<Type, Set<GUID>> getReceivers( TargetValue targetValue )
    {
        Map<Type, Set<GUID>> receivers = new HashMap<>();
        Set<GUID> groupTargets = new HashSet<>();
        Set<GUID> userTargets = new HashSet<>();

        for( TargetEntry targetEntry : targetValue.getTargets() )
        {
            // Dummy entries never become receivers.
            if( targetEntry.isDummy() )
            {
                continue;
            }

            if( Type.user == targetEntry.getEntryType() )
            {
                userTargets.add( targetEntry.getGuid() );
            }
            if( Type.group == targetEntry.getEntryType() )
            {
                groupTargets.add( targetEntry.getGuid() );
            }
        }
        // Both keys are always present, even with empty sets, so callers need no null check per
        // type. Duplicate GUIDs collapse in the sets.
        receivers.put( Type.group, groupTargets );
        receivers.put( Type.user, userTargets );
        return receivers;
    }
}
