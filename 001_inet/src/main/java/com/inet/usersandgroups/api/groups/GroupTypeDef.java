/*
 * Base class that an extension subclasses to describe one group type. The constructor fixes the
 * type and the set of forbidden operations. Subclasses must supply the display name, description
 * and icon, and other methods have overridable defaults. The defaults describe a flat type with
 * unique names, no system groups, no inherited memberships, no membership types and cardinality
 * Zero. Callers test restrictions through isRestrictedBy, since the set itself is never exposed.
 */
package com.inet.usersandgroups.api.groups;

import java.net.URL;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The definition of a group type: what may be done with its groups, how they are shown and which memberships they
 * allow. Register it as extension.
 */
public abstract class GroupTypeDef
{

    /**
     * The operations that a group type can forbid for its groups.
     */
    public enum GroupTypeRestrictions
    {
        /** no groups of this type can be created */
        PreventCreation,
        /** the members can not be changed */
        PreventMembershipEditing,
        /** the groups can not be renamed */
        PreventRenaming,
        /** the groups can not be deleted */
        PreventRemoval,
        /** the permissions of the groups can not be changed */
        PreventPermissionEditing,
        /** the groups can not be deactivated */
        PreventDeactivation,
        /** the field data of the groups can not be changed */
        PreventDataEditing
    }

    private final GroupType groupType;

    /**
     * Private and filled only in the constructor, so the restrictions of a definition are fixed
     * after creation.
     */
    private final Set<GroupTypeRestrictions> restrictions;

    /**
     * Creates a group type definition.
     *
     * @param sortPriority the position of this type among the group types; nothing reads it
     * @param groupType the type
     * @param restrictions the operations that are forbidden for groups of this type
     */
    public GroupTypeDef( int sortPriority, @Nonnull GroupType groupType, GroupTypeRestrictions... restrictions )
    {
        this.groupType = groupType;
        // Copies the varargs into an EnumSet, so duplicates collapse, later changes to the
        // caller's array have no effect, no arguments mean no restrictions, and a null element
        // makes EnumSet throw NullPointerException.
        this.restrictions = EnumSet.noneOf( GroupTypeRestrictions.class );
        Collections.addAll( this.restrictions, restrictions );
    }

    /**
     * @return the type this definition is for
     */
    @Nonnull
    public GroupType getGroupType()
    {
        return groupType;
    }

    /**
     * Checks whether an operation is forbidden for groups of this type.
     *
     * @param restriction the restriction to check
     * @return true if the type has this restriction
     */
    public boolean isRestrictedBy( @Nonnull GroupTypeRestrictions restriction )
    {
        // EnumSet lookup, so the check costs the same no matter how many restrictions are set.
        return restrictions.contains( restriction );
    }

    /**
     * @return the localized name of the type
     */
    public abstract String getDisplayName();

    /**
     * @return the localized description of the type, can be null
     */
    @Nullable
    public abstract String getDescription();

    /**
     * @return the localized label for creating a group of this type, null if the type has none
     */
    @Nullable
    public String getCreateLabel()
    {
        return null;
    }

    /**
     * Returns the icon of the type.
     *
     * @param size the wanted size in pixels
     * @return the URL of the icon
     */
    public abstract URL getIconURL( int size );

    /**
     * @return true if the groups of this type are provided by the system
     */
    public boolean isSystemGroup()
    {
        return false;
    }

    /**
     * @return true if several groups of this type can have the same name
     */
    public boolean allowsNonUniqueNames()
    {
        return false;
    }

    /**
     * @return the maximum nesting level of the groups of this type, 1 means no sub groups
     */
    public int getMaxTreeLevel()
    {
        return 1;
    }

    /**
     * @return true if the groups of this type have the members of their parent group too
     */
    public boolean inheritsMembershipsFromParent()
    {
        return false;
    }

    /**
     * @return the membership types the members of the groups of this type can hold
     */
    @Nonnull
    public Set<MembershipType> getMembershipTypes()
    {
        // With the default cardinality Zero, a member holding any membership type fails
        // isAcceptableNumberOfTypes, so overriding this usually means overriding
        // getMemberToTypeCardinality too.
        return Collections.emptySet();
    }

    /**
     * @return how many membership types a member of a group of this type holds
     */
    @Nonnull
    public MemberToTypeCardinality getMemberToTypeCardinality()
    {
        // Zero accepts only a count of 0.
        return MemberToTypeCardinality.Zero;
    }
}
