package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.ui.Type;

/**
 * {@link FieldPanelDefinition} for a members panel.
 */
public class MembersFieldPanelDefinition extends FieldPanelDefinition
{

    /**
     * Create FieldPanelDefinition for content type e.g. Roles or Standard group.
     * 
     * @param panelKey for the json representation and translations.
     * @param groupType entries will be members
     * @param priority position of the panel among other panels in detail dialog
     */
    public MembersFieldPanelDefinition( String panelKey, GroupType groupType, int priority )
    {
        // Panel type and type key come from the group type, so each group type needs its own
        // instance. Preview and permission flags keep their defaults.
        super( Type.group, groupType.getName(), panelKey, priority );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEmptyHint()
    {
        // Every members panel uses the standard group message keys, whatever its panelKey.
        return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.standard.members.emptyHint" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.standard.members.name" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHelpKey()
    {
        // Fixed help topic, shared with the general group panels, instead of the panel key.
        return "group.members";
    }

}
