package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.UserGroupTreeUtils;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A field definition for the selection of the parent group of a group in the
 * {@link com.inet.usersandgroups.api.ui.Type#group} type.
 */
public abstract class ParentIdGroupFieldDefinition extends SelectGroupFieldDefinition<String>
{

    /**
     * The maximum nesting depth of the group hierarchy. 1 means no sub groups are allowed.
     */
    private int maxTreeLevel;

    private GroupType groupType;

    /**
     * Create a new parent id field definition.
     * 
     * @param fieldPanelKey the key of the field panel the field is visible
     * @param fieldKey the key of the field
     * @param prio the order priority of this field inside the field panel
     * @param groupType the group type to show
     * @param maxTreeLevel the maximum group hierarchy nesting level. <code>1</code> means no sub groups.
     */
    public ParentIdGroupFieldDefinition( String fieldPanelKey, String fieldKey, int prio, GroupType groupType, int maxTreeLevel )
    {
        super( fieldPanelKey, fieldKey, prio );
        this.groupType = groupType;
        this.maxTreeLevel = maxTreeLevel;
    }

    @Override
    public SelectOptionResult getOptions( UserGroupInfo userGroup, String searchText, int lastIndex, int count )
    {
        UserGroupManager groupManager = UserGroupManager.getRecoveryEnabledInstance();
        Set<UserGroupInfo> allGroups = groupManager.getAllGroups();
        int treeLevel = 1;
        if( userGroup != null )
        {
            // A new group counts as tree level 1.
            treeLevel = UserGroupTreeUtils.checkTreeLevel( userGroup.getID(), allGroups );
        }
        if( !StringFunctions.isEmpty( searchText ) )
        {
            // The search text is lowercased once, so the match below against the lowercased
            // display name ignores case.
            searchText = searchText.toLowerCase();
        }
        int index = 0;
        // Entries are sorted by path, ignoring case. The path contains group IDs, so groups with
        // the same name do not overwrite each other, and children sort right after their parent.
        TreeMap<String, GroupPathEntry> groups = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
        // The edited group is never offered as its own parent, nor is a group below it.
        List<UserGroupInfo> descendants = userGroup == null ? Collections.emptyList()
                        : UserGroupTreeUtils.findDescendantGroups( userGroup, allGroups ).getDescendantGroups();
        allGroups.remove( userGroup ); // exclude the current user group
        allGroups.forEach( group -> {
            if( group.getType() != groupType || descendants.contains( group ) )
            {
                return;
            }
            GroupPathEntry entry = new GroupPathEntry( group );
            groups.put( entry.path, entry );
        } );
        List<SelectOption> options = new ArrayList<>();
        // Overall index 0 is the empty "no parent" option. It is counted in the total even when it
        // falls outside the requested page.
        if( index >= lastIndex && index < lastIndex + count )
        {
            options.add( new SelectOption( "", "" ) );
        }
        index++;
//      Limit depth of the group hierarchy to maxTreelevel
        if( treeLevel >= maxTreeLevel )
        {
            return new SelectOptionResult( index, options );
        }
        for( Map.Entry<String, GroupPathEntry> entry : groups.entrySet() )
        {
            GroupPathEntry pathEntry = entry.getValue();
            if( StringFunctions.isEmpty( searchText ) || pathEntry.displayName.toLowerCase().contains( searchText ) )
            {
                // level is the number of ancestors. With maxTreeLevel 3 and a group without children,
                // only top-level groups (0) and their direct children (1) can be chosen as parent.
                if( pathEntry.level > maxTreeLevel - treeLevel - 1 )
                {
                    continue;
                }
                // Every match is counted for the total, but only those whose index lies in
                // [lastIndex, lastIndex + count) are returned.
                if( index >= lastIndex && index < lastIndex + count )
                {
                    options.add( new SelectOption( pathEntry.guid.toString(), pathEntry.displayName ) );
                }
                index++;
            }
        }
        return new SelectOptionResult( index, options );
    }

    @Override
    public SelectOption getValue( UserGroupInfo userGroup )
    {
        String currentValue = "";
        String currentLabel = "";
        if( userGroup != null )
        {
            GUID parentID = userGroup.getParentID();
            if( parentID != null )
            {
                UserGroupInfo parent = UserGroupManager.getRecoveryEnabledInstance().getGroup( parentID );
                // A parent that no longer exists is shown as an empty selection.
                if( parent != null )
                {
                    currentValue = parentID.toString();
                    currentLabel = parent.getDisplayName();
                }
            }
        }

        return new SelectOption( currentValue, currentLabel );
    }

    @Override
    public void save( UserGroupInfo userGroup, UserGroupUpdateData userGroupUpdateData, Object value )
    {
        // Non-empty text sets the parent, an empty string clears it, and null leaves the parent
        // unchanged.
        if( !StringFunctions.isEmpty( (String)value ) )
        {
            userGroupUpdateData.setParentID( new GUID( (String)value ) );
            userGroupUpdateData.setParentIdChanged( true );
        }
        else if( value != null )
        {
            userGroupUpdateData.setParentID( null );
            userGroupUpdateData.setParentIdChanged( true );
        }

    }

    @Override
    public String convertFromString( String valueAsString )
    {
        // The value arrives as a JSON SelectOption. Null or empty text becomes null, which save
        // treats as no change.
        if( !StringFunctions.isEmpty( valueAsString ) )
        {
            SelectOption option = new Json().fromJson( valueAsString, SelectOption.class );
            return option.getValue();
        }
        else
        {
            // either null or empty string
            return null;
        }
    }

    @Override
    public void validate( Object value ) throws ClientMessageException
    {
        String guidString = (String)value;
        if( !StringFunctions.isEmpty( guidString ) )
        {
            try
            {
                // The GUID is parsed only to check its format. An empty value, meaning no parent,
                // needs no check.
                GUID guid = new GUID( guidString );
            }
            catch( Throwable e )
            {
                throw new ClientMessageException( e.getMessage() );
            }
        }
    }

    @Override
    public boolean isAvailable( UserGroupInfo userAccount )
    {
        // Always available, with no permission check.
        return true;
    }

    /**
     * Builds the display name, the sort path and the nesting level by walking up the parent chain.
     */
    private static class GroupPathEntry
    {
        private String displayName = "";

        private String path = "";

        private GUID guid;

        private int level;

        public GroupPathEntry( UserGroupInfo group )
        {
            super();
            accumulateHierarchy( group );
            guid = group.getID();
        }

        private void accumulateHierarchy( UserGroupInfo group )
        {

            if( displayName.length() > 0 )
            {
                // Ancestors are prepended, e.g. group B under A is displayed as "A \ B".
                displayName = " \\ " + displayName;
            }
            displayName = group.getDisplayName() + displayName;

            if( path.length() > 0 )
            {
                path = "\\" + path;
            }
            // The path has the form "A\idA\B\idB", so it stays unique and sorts by hierarchy.
            path = group.getDisplayName() + "\\" + group.getID().toString() + path;

            GUID parentID = group.getParentID();

            if( group.getID().equals( parentID ) )
            {
                //Group is it's own parent, avoid endless recursion
                return;
            }
            if( parentID != null )
            {
                UserGroupInfo parent = UserGroupManager.getRecoveryEnabledInstance().getGroup( parentID );
                // A missing parent ends the walk, so level counts only ancestors that could be
                // resolved.
                if( parent != null )
                {
                    level++;
                    accumulateHierarchy( parent );
                }
            }
        }

    }

}
