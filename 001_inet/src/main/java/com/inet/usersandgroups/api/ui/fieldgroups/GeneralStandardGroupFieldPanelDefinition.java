/*
 * Describes the general detail panel for standard-type groups, built the same way as the
 * authentication panel but keyed to the standard group type's name. Its title and empty hint are
 * localized messages under the standard group keys. The help key is shared with the members panel.
 * Permissions are fixed at create-user level for viewing and admin level for editing, whatever
 * showingOwnUserData is.
 */
package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;

/**
 * {@link FieldPanelDefinition} for Standard group panel
 */
public class GeneralStandardGroupFieldPanelDefinition extends FieldPanelDefinition
{

    /** General panel key */
    public static final String FIELD_PANEL_KEY = "group.standard.general";

    /**
     * Create {@link FieldPanelDefinition} for Standard group type.
     */
    public GeneralStandardGroupFieldPanelDefinition()
    {
        super( Type.group, UsersAndGroups.GROUPTYPE_STANDARD.getName(), FIELD_PANEL_KEY, 100 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEmptyHint()
    {
        return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.standard.general.emptyHint" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.standard.general.name" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHelpKey()
    {
        // Overrides the base default, which would return "group.standard.general", so help opens
        // the members topic instead.
        return "group.members";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRequiredPermissionForEditing( boolean showingOwnUserData )
    {
        // Ignores showingOwnUserData, so even a user viewing their own data needs UP_ADMIN (3) to
        // edit.
        return UP_ADMIN;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRequiredPermissionForViewing( boolean showingOwnUserData )
    {
        return UP_CREATEUSER;
    }
}
