package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * {@link FieldPanelDefinition} for the sessions panel.
 * 
 */
public class SessionsFieldPanelDefinition extends FieldPanelDefinition
{

    /** The key of this panel */
    public static final String FIELD_PANEL_KEY = "sessions";

    /**
     * Create {@link FieldPanelDefinition} for sessions panel.
     * 
     * @param accountType the type of users visible by the sessions panel
     */
    public SessionsFieldPanelDefinition( UserAccountType accountType )
    {
        // Priority 160. The permission flag is false, but both permission getters are overridden
        // below.
        super( Type.user, accountType.name(), FIELD_PANEL_KEY, 160, true, false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEmptyHint()
    {
        return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.sessions.emptyHint" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.sessions.name" );
    }

    /**
     * Require admin right for viewing session details, or no permission if viewing own user.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public int getRequiredPermissionForViewing( boolean showingOwnUserData )
    {
        // Viewing another user's sessions needs UP_ADMIN, a higher level than the UP_CREATEUSER
        // the logins panel asks for.
        return showingOwnUserData ? UP_NONE : UP_ADMIN;
    }

    /**
     * Require admin right for editing session details, or no permission if editing own user.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public int getRequiredPermissionForEditing( boolean showingOwnUserData )
    {
        // Own sessions need no permission to edit. Any other user's sessions need UP_ADMIN.
        return showingOwnUserData ? UP_NONE : UP_ADMIN;
    }
}
