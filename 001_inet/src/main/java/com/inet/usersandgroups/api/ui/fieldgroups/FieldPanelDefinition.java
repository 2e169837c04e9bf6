package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Extend this class to append a custom panel in the tree nodes detail view.
 */
public abstract class FieldPanelDefinition
{

    /** The target of the provided entries can be user or group */
    private Type panelType;

    /** The provider key for the details view of a user or group (e.g. 'Internal') */
    private String typeKey;

    /** The key to resolve the panels displayname */
    private String panelKey;

    /** The order of the panel among other panels */
    private int priority;

    /** True by default - will show the panel on the user or group Preview dialog */
    private boolean visibleInPreview;

    /** True by default - control the permission for showing and editing the panel. */
    private boolean userManagerPermissionRequired;

    /** No permission required */
    public static final int UP_NONE = 0;

    /** Permission level for creating users */
    public static final int UP_CREATEUSER = 2;

    /** Permission level for administration */
    public static final int UP_ADMIN = 3;

    /**
     * Create basic field panel definition, {@link #getDisplayName()} and {@link #getEmptyHint()} must be provided.
     * 
     * @param panelType target group or user
     * @param typeKey the user or group typekey
     * @param panelKey the key of the field group
     * @param priority the order in which the field groups are added to the panel
     */
    public FieldPanelDefinition( Type panelType, String typeKey, String panelKey, int priority )
    {
        // Keeps both defaults: visible in preview and protected by the user manager permission.
        this( panelType, typeKey, panelKey, priority, true );
    }

    /**
     * Create basic field panel definition, {@link #getDisplayName()} and {@link #getEmptyHint()} must be provided.
     * 
     * @param panelType target group or user
     * @param typeKey the user or group typekey
     * @param panelKey the key of the field group
     * @param priority the order in which the field groups are added to the panel
     * @param visibleInPreview true if the panel should be rendered in the preview detail view
     */
    public FieldPanelDefinition( Type panelType, String typeKey, String panelKey, int priority,
                                 boolean visibleInPreview )
    {
        // Keeps the user manager permission requirement on by default.
        this( panelType, typeKey, panelKey, priority, visibleInPreview, true );
    }

    /**
     * Create basic field panel definition, {@link #getDisplayName()} and {@link #getEmptyHint()} must be provided.
     * 
     * @param panelType target group or user
     * @param typeKey the user or group typekey
     * @param panelKey the key of the field group
     * @param priority the order in which the field groups are added to the panel
     * @param visibleInPreview true if the panel should be rendered in the preview detail view
     * @param userManagerPermissionRequired true if the field is protected by the Usermanager permission
     */
    public FieldPanelDefinition( Type panelType, String typeKey, String panelKey, int priority, boolean visibleInPreview,
                                 boolean userManagerPermissionRequired )
    {
        // All values are stored unchecked. The typeKey must match the key of the user or group
        // type the panel belongs to, such as an account type name or a group type name.
        this.panelType = panelType;
        this.typeKey = typeKey;
        this.panelKey = panelKey;
        this.priority = priority;
        this.visibleInPreview = visibleInPreview;
        this.userManagerPermissionRequired = userManagerPermissionRequired;
    }

    /**
     * @return the title of the field panel
     */
    public abstract String getDisplayName();

    /**
     * @return the text to show, if there is no data available for a field
     */
    public abstract String getEmptyHint();

    /**
     * The help key of this panel. By default the panel key.
     * 
     * @return null if no help icon should be shown
     */
    public String getHelpKey()
    {
        // Defaults to the panel key. Subclasses may return another shared key, or null to hide the
        // help icon.
        return panelKey;
    }

    /**
     * The type of entries this panel will supply e.g. user or group
     * 
     * @return the type of entry for the panel
     */
    public Type getPanelType()
    {
        return panelType;
    }

    /**
     * The typekey this will supply values for e.g. 'Internal' can only be be used for one group type.
     * 
     * @return the typekey for this panel
     */
    public String getTypeKey()
    {
        return typeKey;
    }

    /**
     * The unique key for this panel
     * 
     * @return the panel key
     */
    public String getPanelKey()
    {
        return panelKey;
    }

    /**
     * The order of the panel among other panels
     * 
     * @return the priority of this panel.
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * True by default - will show the panel on the user or group Preview dialog
     * 
     * @return true to add this to the preview panel
     */
    public boolean isVisibleInPreview()
    {
        return visibleInPreview;
    }

    /**
     * A 'per user' determination of the field may be optional
     * 
     * @param user for whom the panel should be visible
     * @return false if the field panel is not available for this user
     */
    public boolean isAvailable( UserAccount user )
    {
        // By default the per-user check falls back to the general one. An override that filters
        // per user must call isAvailable() itself if the general rule should still apply.
        return isAvailable();
    }

    /**
     * If this panel should be available in general
     * 
     * @return availability
     */
    public boolean isAvailable()
    {
        // Available everywhere unless a subclass overrides this, as the logins panel does.
        return true;
    }

    /**
     * Determines the permission the user that is currently logged in requires to view the panel.
     * 
     * @param showingOwnUserData true if the current user views its own user data
     * @return the permission of the current servlet user that is required to see the panel
     */
    public int getRequiredPermissionForViewing( boolean showingOwnUserData )
    {
        // With the permission flag set, viewing needs UP_ADMIN (3), otherwise UP_NONE (0). The
        // own-data flag is ignored here; only subclasses use it.
        return userManagerPermissionRequired ? UP_ADMIN : UP_NONE;
    }

    /**
     * Determines the permission the user that is currently logged in requires to edit the panel.
     * 
     * @param showingOwnUserData true if the current user views its own user data
     * @return the permission of the current servlet user that is required to edit a panel
     */
    public int getRequiredPermissionForEditing( boolean showingOwnUserData )
    {
        // Same rule as for viewing: UP_ADMIN (3) with the flag set, otherwise UP_NONE (0),
        // whatever data is shown.
        return userManagerPermissionRequired ? UP_ADMIN : UP_NONE;
    }

}
