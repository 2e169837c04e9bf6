/*
 * Presents the system permissions as an editable item list, where each row is a user or role with
 * the permissions granted to it. The constructor passes the parent class the current rows, built
 * by getObjectListValue, and two row actions from getRowAction. getObjectListValue reads pending
 * JSON from the settings or else the stored permission value. The row actions define the forms for
 * adding a user row or a role row. convertToSystemPermission turns the JSON row list back into a
 * SystemPermissions object. In both forms each permission is a checkbox keyed "permission." plus
 * its key, and a select-all button can tick them all.
 */
package com.inet.config.structure.core.systempermissions;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigKey;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.permissions.Permission;
import com.inet.permissions.PermissionHolder;
import com.inet.permissions.SystemPermissionParser;
import com.inet.permissions.SystemPermissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This property hold all system permission.
 *
 */
@JsonData
public class SystemPermissionsConfigProperty extends ItemListConfigProperty {

    /**
     * The action to create a new user authorization
     */
    public static final String ACTION_CREATE_USER_PERMISSION                     = "permission.user.new";

    //--- user categories --------------------------------------------------//
    public static final String GROUP_CREATE_USER_PERMISSION_PERMISSIONS          = "group.permission.user.permissions";
    /**
     * The name group holds the name and type fields, and the two column groups split the
     * permission checkboxes of the new-user form. Each constant keys both a property group and its
     * entry in the group-to-properties map built in getRowAction.
     */
    public static final String GROUP_CREATE_USER_PERMISSION_NAME                 = "group.permission.user.name";
    public static final String GROUP_CREATE_USER_PERMISSION_COLUMN1              = "group.permission.user.column1";
    public static final String GROUP_CREATE_USER_PERMISSION_COLUMN2              = "group.permission.user.column2";

    /**
     * The action to create a new role authorization
     */
    public static final String ACTION_CREATE_ROLE_PERMISSION                     = "permission.role.new";

    //--- role categories --------------------------------------------------//
    public static final String GROUP_CREATE_ROLE_PERMISSION_PERMISSIONS          = "group.permission.role.permissions";
    /**
     * Role counterparts of the user group keys, used the same way for the new-role form.
     */
    public static final String GROUP_CREATE_ROLE_PERMISSION_NAME                 = "group.permission.role.name";
    public static final String GROUP_CREATE_ROLE_PERMISSION_COLUMN1              = "group.permission.role.column1";
    public static final String GROUP_CREATE_ROLE_PERMISSION_COLUMN2              = "group.permission.role.column2";

    /**
     * @param settings the structure settings
     */
    public SystemPermissionsConfigProperty(ConfigStructureSettings settings)
    {
        // Order 100, and a type name made of "ItemList" plus the config key. The row list and both
        // row actions come from static helpers, because arguments to super cannot touch instance
        // state.
        super(100, ConfigKey.SYSTEMPERMISSIONS.getKey(), "ItemList" + ConfigKey.SYSTEMPERMISSIONS.getKey(),
                getObjectListValue(settings), CoreSystemStructureProvider.INSTANCE.translate(settings, "permission.action.new"),
                getRowAction(settings));
    }

    /**
     * Builds a field of the given type and label with order 0, passing null for the two trailing
     * constructor arguments.
     */
    private static ConfigProperty propWith(String typename, String label, String key, String value)
    {
        return new ConfigProperty(0, key, typename, label, value, null, null);
    }

    /**
     * Returns the rows shown in the list. Non-empty JSON under the property key is parsed and
     * returned as it is, unsorted and unfiltered. Only when that value is missing, or the values
     * are null or an empty string, are rows rebuilt from the stored permission value.
     */
    private static Object getObjectListValue(ConfigStructureSettings settings)
    {
        Properties values = settings.getValues();
        if (values != null)
        {
            String jsonValue = values.getProperty(ConfigKey.SYSTEMPERMISSIONS.getKey());
            if (jsonValue != null && jsonValue.length() > 0)
            {
                return new Json().fromJson(jsonValue, new JsonParameterizedType(ArrayList.class, SystemPermissionEntry.class));
            }
        }
        ArrayList<SystemPermissionEntry> list = new ArrayList<>();
        // Fallback path: the stored value is parsed into holders and their permission sets, and
        // each holder can become one row.
        SystemPermissions permissions = SystemPermissionParser.readPermissions(settings.getValue(ConfigKey.SYSTEMPERMISSIONS));
        for (Map.Entry<PermissionHolder, HashSet<Permission>> entry : permissions.getPermissions().entrySet())
        {
            SystemPermissionEntry permissionEntry = new SystemPermissionEntry(entry.getKey().getName(), entry.getKey().getType(), entry.getValue());

            // A holder with an empty permission set gets no row, so nothing granted means no entry
            // in the list.
            if (permissionEntry.getPermissions().size() > 0)
            {
                // Each rebuilt row starts with the select-all flag at false, matching the default
                // value of the button field in the row forms.
                permissionEntry.put("permissionbutton.select.all", "false");
                list.add(permissionEntry);
            }
        }
        // Roles sort before users. Within a type, the "*" holder comes first, then names in
        // case-insensitive order. For example, roles "Editor", "*" and "admin" sort as "*",
        // "admin", "Editor", all ahead of any user row.
        Collections.sort(list, new Comparator()
        {
            public int compare(Object obj1, Object obj2)
            {
                return compare((SystemPermissionEntry)obj1, (SystemPermissionEntry)obj2);
            }

            private int compare(SystemPermissionEntry entry1, SystemPermissionEntry entry2)
            {
                if (entry1.getType() == entry2.getType())
                {
                    if ("*".equals(entry1.getName()))
                    {
                        return -1;
                    }
                    else if ("*".equals(entry2.getName()))
                    {
                        return 1;
                    }
                    return entry1.getName().compareToIgnoreCase(entry2.getName());
                }
                // The types differ here, so a ROLE first entry sorts before and any other type
                // sorts after.
                if (entry1.getType() == PermissionHolder.TYPE.ROLE)
                {
                    return -1;
                }
                return 1;
            }
        });

        return list;
    }

    /**
     * Convert the json format to system permissions.
     *
     * @param jsonConfigValue the value of this config property
     * @return SystemPermissions
     */
    public static SystemPermissions convertToSystemPermission(String jsonConfigValue)
    {
        // Null or empty input yields an empty SystemPermissions with no holders.
        SystemPermissions permissions = new SystemPermissions();
        if (jsonConfigValue != null && jsonConfigValue.length() > 0)
        {
            // The JSON holds a list of SystemPermissionEntry rows, the same shape
            // getObjectListValue returns.
            ArrayList<SystemPermissionEntry> list = (ArrayList<SystemPermissionEntry>)new Json().fromJson(jsonConfigValue, new JsonParameterizedType(ArrayList.class, SystemPermissionEntry.class));
            for (SystemPermissionEntry entry : list)
            {
                // One holder is built per row from its name and type.
                PermissionHolder permissionHolder = new PermissionHolder(entry.getName(), entry.getType());
                // A holder with no ticked permission is kept with an empty set, so the merge does not take the stored
                // permissions back over.
                if (permissions.getPermissions(permissionHolder) == null)
                {
                    permissions.setPermissions(permissionHolder, new HashSet<>());
                }
                // Each permission listed in the row is added to that holder's set.
                for (Permission permission : entry.getPermissions())
                {
                    permissions.addPermission(permissionHolder, permission);
                }
            }
        }
        return permissions;
    }

    /**
     * Get the row actions for this property.
     *
     * @param settings the structure settings
     * @return the row actions
     */
    private static ConfigRowAction[] getRowAction(ConfigStructureSettings settings)
    {
        // With no permissions defined, a two-slot array with both slots null is returned, so
        // neither the add-user nor the add-role form is built.
        Permission[] allPermissions = Permission.values();
        if (allPermissions.length == 0)
        {
            return new ConfigRowAction[2];
        }

        // Sorting by display name, case-insensitively, fixes the checkbox order used by both forms
        // and by the condition and action loops below.
        List<Permission> permissions = Arrays.asList(allPermissions);
        Collections.sort(permissions, new Comparator()
        {

            @Override
            public int compare(Object obj1, Object obj2)
            {
                Permission permission1 = (Permission)obj1;
                Permission permission2 = (Permission)obj2;

                return permission1.getDisplayName().compareToIgnoreCase(permission2.getDisplayName());
            }
        });

        // Translated actions that open the new-user and new-role forms.
        ConfigAction newUserAction =
            new ConfigAction(ACTION_CREATE_USER_PERMISSION, CoreSystemStructureProvider.INSTANCE.translate(settings, "permission.user.new"));
        ConfigAction newRoleAction =
            new ConfigAction(ACTION_CREATE_ROLE_PERMISSION, CoreSystemStructureProvider.INSTANCE.translate(settings, "permission.role.new"));

        ConfigRowAction actions[] = new ConfigRowAction[2];

        ConditionGenerator actionUtil = new ConditionGenerator();
        // A single button field instance is placed in the second column of both forms. Its key
        // matches the flag put on each rebuilt row.
        ConfigProperty selectAllPermissions = propWith("Button",
                CoreSystemStructureProvider.INSTANCE.translate(settings.getLocale(), "permissionbutton.select.all"),
                "permissionbutton.select.all",
                Boolean.FALSE.toString());

        // One condition per permission, true while that checkbox holds false.
        List<ConfigCondition> createUserConditions = new ArrayList<>();
        for (Permission permission : permissions)
        {
            createUserConditions.add(actionUtil.createCondition().property("permission." + permission.getKey())
                    .equals().value(Boolean.FALSE));
        }
        // The OR of those conditions enables the select-all button while at least one permission
        // is still unticked.
        ConfigConditionAction createUserConditionActionCheckAll = actionUtil.enableActionFor(
                actionUtil.createCondition().or(createUserConditions.toArray(new ConfigCondition[createUserConditions.size()])),
                "permissionbutton.select.all");

        List<ConfigProperty> createUserGroupUserNameColumnProperties = new ArrayList<>();
        List<ConfigProperty> createUserGroupColumn1Properties = new ArrayList<>();
        List<ConfigProperty> createUserGroupColumn2Properties = new ArrayList<>();

        // Name and type fields of the new-user form. The type field is preset to USER, the value
        // the user row action's condition compares against.
        createUserGroupUserNameColumnProperties.add(propWith("SelectEdit", "Name", "UserName", ""));
        createUserGroupUserNameColumnProperties.add(propWith("SimpleText", "Type", "type", PermissionHolder.TYPE.USER.name()));
        // Half the permissions, rounded up, go to the first column. With 5 permissions,
        // columnCount is ceil(2.5) = 3, so the first three land in column one and the last two in
        // column two.
        int columnCount = (int)Math.ceil(permissions.size() / 2.0);
        int column = 0;
        for (Permission permission : permissions)
        {
            // column++ counts permissions, not fields, so a permission's checkbox and label always
            // land in the same column.
            List<ConfigProperty> createUserGroupColumnProperties = column++ < columnCount ? createUserGroupColumn1Properties : createUserGroupColumn2Properties;
            // Each permission adds a Boolean checkbox defaulting to false, plus a Hidden field
            // keyed "permissionlabel." plus the key that carries its display name.
            createUserGroupColumnProperties.add(propWith("Boolean", permission.getDisplayName(), "permission." + permission.getKey(), Boolean.FALSE.toString()));
            createUserGroupColumnProperties.add(propWith("Hidden", permission.getDisplayName(), "permissionlabel." + permission.getKey(), permission.getDisplayName()));
        }
        // The select-all button goes after the last permission in the second column.
        createUserGroupColumn2Properties.add(selectAllPermissions);

        List<ConfigProperty> createRoleGroupRoleNameColumnsProperties = new ArrayList<>();
        List<ConfigProperty> createRoleGroupColumn1Properties = new ArrayList<>();
        List<ConfigProperty> createRoleGroupColumn2Properties = new ArrayList<>();

        // The new-role form repeats the user layout, with a RoleName field and the type preset to
        // ROLE.
        createRoleGroupRoleNameColumnsProperties.add(propWith("SelectEdit", "Name", "RoleName", ""));
        createRoleGroupRoleNameColumnsProperties.add(propWith("SimpleText", "Type", "type", PermissionHolder.TYPE.ROLE.name()));
        // Reset so the role form splits the permissions at the same columnCount.
        column = 0;
        for (Permission permission : permissions)
        {
            List<ConfigProperty> createRoleGroupColumnProperties = column++ < columnCount ? createRoleGroupColumn1Properties : createRoleGroupColumn2Properties;
            createRoleGroupColumnProperties.add(propWith("Boolean", permission.getDisplayName(), "permission." + permission.getKey(), Boolean.FALSE.toString()));
            createRoleGroupColumnProperties.add(propWith("Hidden", permission.getDisplayName(), "permissionlabel." + permission.getKey(), permission.getDisplayName()));
        }
        createRoleGroupColumn2Properties.add(selectAllPermissions);

        // Each row action carries a condition on the "type" field: USER for the user action, ROLE
        // for the role action.
        ConfigCondition createUserCondition = new ConfigCondition(ConfigCondition.Operation.Equals, "type", PermissionHolder.TYPE.USER.name());
        ConfigCondition createRoleCondition = new ConfigCondition(ConfigCondition.Operation.Equals, "type", PermissionHolder.TYPE.ROLE.name());

        // Both categories share order 100 and the same icon name; only their key and translated
        // label differ.
        ConfigCategory createUserCategories = new ConfigCategory(100, ACTION_CREATE_USER_PERMISSION,
            CoreSystemStructureProvider.INSTANCE.translate(settings, "permission.user.new.categorylabel"), "security-system-permissions");
        ConfigCategory createRoleCategories = new ConfigCategory(100, ACTION_CREATE_ROLE_PERMISSION,
            CoreSystemStructureProvider.INSTANCE.translate(settings, "permission.role.new.categorylabel"), "security-system-permissions");

        ArrayList<ConfigPropertyGroup> createUserCategoryProperties = new ArrayList<>();
        // Groups in order 100 to 400: the name fields, a translated permissions heading, then the
        // two permission columns set to the two-column layout.
        createUserCategoryProperties.add(new ConfigPropertyGroup(100, GROUP_CREATE_USER_PERMISSION_NAME));
        createUserCategoryProperties.add(new ConfigPropertyGroup(200, GROUP_CREATE_USER_PERMISSION_PERMISSIONS,
            CoreSystemStructureProvider.INSTANCE.translate(settings, GROUP_CREATE_USER_PERMISSION_PERMISSIONS)));
        ConfigPropertyGroup columnGroup = new ConfigPropertyGroup(300, GROUP_CREATE_USER_PERMISSION_COLUMN1);
        columnGroup.setColumnSet(ConfigPropertyGroup.COLUMN_SET.twoColumns);
        createUserCategoryProperties.add(columnGroup);
        columnGroup = new ConfigPropertyGroup(400, GROUP_CREATE_USER_PERMISSION_COLUMN2);
        columnGroup.setColumnSet(ConfigPropertyGroup.COLUMN_SET.twoColumns);
        createUserCategoryProperties.add(columnGroup);
        // Sorted by the groups' natural ordering; they were added in ascending order values.
        Collections.sort(createUserCategoryProperties);

        ArrayList<ConfigPropertyGroup> createRoleCategoryProperties = new ArrayList<>();
        createRoleCategoryProperties.add(new ConfigPropertyGroup(100, GROUP_CREATE_ROLE_PERMISSION_NAME));
        createRoleCategoryProperties.add(new ConfigPropertyGroup(200, GROUP_CREATE_ROLE_PERMISSION_PERMISSIONS,
            CoreSystemStructureProvider.INSTANCE.translate(settings, GROUP_CREATE_ROLE_PERMISSION_PERMISSIONS)));
        columnGroup = new ConfigPropertyGroup(300, GROUP_CREATE_ROLE_PERMISSION_COLUMN1);
        columnGroup.setColumnSet(ConfigPropertyGroup.COLUMN_SET.twoColumns);
        createRoleCategoryProperties.add(columnGroup);
        columnGroup = new ConfigPropertyGroup(400, GROUP_CREATE_ROLE_PERMISSION_COLUMN2);
        columnGroup.setColumnSet(ConfigPropertyGroup.COLUMN_SET.twoColumns);
        createRoleCategoryProperties.add(columnGroup);
        Collections.sort(createRoleCategoryProperties);

        HashMap<String, List<ConfigProperty>> createUserGroupProperties = new HashMap<>();
        createUserGroupProperties.put(GROUP_CREATE_USER_PERMISSION_NAME, createUserGroupUserNameColumnProperties);
        // The permissions heading group gets an empty list, so it holds no fields and only its
        // translated label is set.
        createUserGroupProperties.put(GROUP_CREATE_USER_PERMISSION_PERMISSIONS, new ArrayList<>());
        createUserGroupProperties.put(GROUP_CREATE_USER_PERMISSION_COLUMN1, createUserGroupColumn1Properties);
        createUserGroupProperties.put(GROUP_CREATE_USER_PERMISSION_COLUMN2, createUserGroupColumn2Properties);

        HashMap<String, List<ConfigProperty>> createRoleGroupProperties = new HashMap<>();
        createRoleGroupProperties.put(GROUP_CREATE_ROLE_PERMISSION_NAME, createRoleGroupRoleNameColumnsProperties);
        createRoleGroupProperties.put(GROUP_CREATE_ROLE_PERMISSION_PERMISSIONS, new ArrayList<>());
        createRoleGroupProperties.put(GROUP_CREATE_ROLE_PERMISSION_COLUMN1, createRoleGroupColumn1Properties);
        createRoleGroupProperties.put(GROUP_CREATE_ROLE_PERMISSION_COLUMN2, createRoleGroupColumn2Properties);

        ArrayList<ConfigConditionAction> visibilityActionsUser = new ArrayList<>();
        // Makes the type field visible under the condition that type equals the empty string.
        visibilityActionsUser.add(actionUtil.visibleActionFor(new ConfigCondition(ConfigCondition.Operation.Equals,
            "type", ""), "type"));
        ArrayList<ConfigConditionAction> visibilityActionsRole = new ArrayList<>();
        visibilityActionsRole.add(actionUtil.visibleActionFor(new ConfigCondition(ConfigCondition.Operation.Equals,
            "type", ""), "type"));

        ConfigConditionAction checkPermissions;
        // For each permission, a set-value action ticks its checkbox once the select-all field
        // equals "true". The same action objects go into both forms, which both use identical
        // permission keys.
        for (Permission permission : permissions)
        {
            checkPermissions = actionUtil.setValueActionFor(new ConfigCondition(ConfigCondition.Operation.Equals,
                "permissionbutton.select.all", Boolean.TRUE.toString()), "permission." + permission.getKey(), Boolean.TRUE.toString());
            visibilityActionsUser.add(checkPermissions);
            visibilityActionsRole.add(checkPermissions);
        }
        // The select-all enable action built from the user conditions is reused for roles, since
        // the checkbox keys are the same in both forms.
        visibilityActionsUser.add(createUserConditionActionCheckAll);
        visibilityActionsRole.add(createUserConditionActionCheckAll);

        ConfigRowAction createUserRowAction = new ConfigRowAction(newUserAction, createUserCondition, createUserCategories,
                    createUserCategoryProperties, createUserGroupProperties, visibilityActionsUser);
        ConfigRowAction createRoleRowAction = new ConfigRowAction(newRoleAction, createRoleCondition, createRoleCategories,
                    createRoleCategoryProperties, createRoleGroupProperties, visibilityActionsRole);
        // Slot 0 holds the user action and slot 1 the role action.
        actions[0] = createUserRowAction;
        actions[1] = createRoleRowAction;
        return actions;
    }

}
