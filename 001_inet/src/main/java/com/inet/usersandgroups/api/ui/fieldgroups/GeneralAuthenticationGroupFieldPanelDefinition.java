/*
 * Describes the general detail panel for authentication-type groups. The constructor binds it to
 * groups whose type key is the authentication group type's name, and leaves preview visibility and
 * the user-manager permission flag at their default of true. The title and empty hint are
 * localized messages, and the help key points to the members topic. Both permission overrides
 * return fixed levels, whatever showingOwnUserData is.
 */
package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;

/**
 * {@link FieldPanelDefinition} for Authentication group panel.
 */
public class GeneralAuthenticationGroupFieldPanelDefinition extends FieldPanelDefinition
{
    /** General panel key */
    public static String FIELD_PANEL_KEY = "group.authentication.general";

    /**
     * Create {@link FieldPanelDefinition} for Authentication group type.
     */
    public GeneralAuthenticationGroupFieldPanelDefinition()
    {
        super( Type.group, UsersAndGroups.GROUPTYPE_AUTH.getName(), FIELD_PANEL_KEY, 100 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEmptyHint()
    {
        return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.authentication.general.emptyHint" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.authentication.general.name" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHelpKey()
    {
        // Replaces the base default, which would return the panel key
        // "group.authentication.general".
        return "group.members";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRequiredPermissionForEditing( boolean showingOwnUserData )
    {
        return UP_ADMIN;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRequiredPermissionForViewing( boolean showingOwnUserData )
    {
        // Returns UP_CREATEUSER (2) instead of the base class's UP_ADMIN (3), while editing stays
        // at 3.
        return UP_CREATEUSER;
    }
}
