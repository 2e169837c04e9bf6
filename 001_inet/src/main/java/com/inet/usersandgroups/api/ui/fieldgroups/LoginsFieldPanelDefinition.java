package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.base.LoginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * {@link FieldPanelDefinition} for the logins panel.
 */
public class LoginsFieldPanelDefinition extends FieldPanelDefinition
{

    /** general panel key */
    public static final String FIELD_PANEL_KEY = "logins";

    /**
     * Create {@link FieldPanelDefinition} for standard user type.
     */
    public LoginsFieldPanelDefinition()
    {
        // Defaults to the standard account type.
        this( UserAccountType.Standard );
    }

    /**
     * Create {@link FieldPanelDefinition} for the given user type.
     * 
     * @param accountType account type of this panel
     */
    public LoginsFieldPanelDefinition( UserAccountType accountType )
    {
        // Priority 150. The permission flag is false, but both permission getters are overridden
        // below, so it has no effect on them.
        super( Type.user, accountType.name(), FIELD_PANEL_KEY, 150, true, false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEmptyHint()
    {
        return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.logins.emptyHint" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.logins.name" );
    }

    /**
     * Available if any authentication other than guest exists.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable()
    {
        // Returns true on the first authentication that is not guest, compared ignoring case. With
        // none, or only guest, the panel is unavailable.
        for( AuthenticationDescription desc : LoginManager.getAllAuthenticationDescriptions() )
        {
            if( !"guest".equalsIgnoreCase( desc.getName() ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRequiredPermissionForViewing( boolean showingOwnUserData )
    {
        // Own logins need no permission to view. Another user's logins need UP_CREATEUSER.
        return showingOwnUserData ? UP_NONE : UP_CREATEUSER;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRequiredPermissionForEditing( boolean showingOwnUserData )
    {
        // Own logins need no permission to edit. Another user's logins need UP_ADMIN.
        return showingOwnUserData ? UP_NONE : UP_ADMIN;
    }

}
