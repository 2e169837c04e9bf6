/*
 * Carries what the client needs to place one permission in a category and in its parent tree, as a
 * JSON data object that is not changed after construction. The constructor stores all values. Only
 * the two sort positions and the key have getters; the other fields are read only through the JSON
 * form.
 */
package com.inet.usersandgroups.api.ui.fields;

import com.inet.annotations.JsonData;

/**
 * The description of a permission for the client that shows and edits the permissions of users and groups.
 */
@JsonData
public class PermissionDescription
{

    private String categoryKey;

    private String categoryDisplayName;

    private int categorySortId;

    /**
     * Null for a permission at the top of its tree, as the constructor's parameter allows.
     */
    private String parentKey;

    /**
     * the keys of the ancestors, the root first
     */
    private String[] parentKeyChain;

    private String key;

    private String displayName;

    /**
     * Orders the permission inside its category; categorySortId orders the categories themselves.
     */
    private int sortId;

    /**
     * @param categoryKey the key of the category
     * @param categoryDisplayName the name of the category
     * @param categorySortId the position of the category
     * @param parentKey the key of the parent permission or null
     * @param parentKeyChain the keys of the ancestors, the root first
     * @param key the key of the permission
     * @param displayName the name of the permission
     * @param sortId the position of the permission in its category
     */
    public PermissionDescription( String categoryKey, String categoryDisplayName, int categorySortId, String parentKey,
                                  String[] parentKeyChain, String key, String displayName, int sortId )
    {
        this.categoryKey = categoryKey;
        this.categoryDisplayName = categoryDisplayName;
        this.categorySortId = categorySortId;
        this.parentKey = parentKey;
        // The array is kept by reference, not copied, so changing it afterwards also changes this
        // description.
        this.parentKeyChain = parentKeyChain;
        this.key = key;
        this.displayName = displayName;
        this.sortId = sortId;
    }

    /**
     * @return the position of the category
     */
    public int getCategorySortId()
    {
        return categorySortId;
    }

    /**
     * @return the key of the permission
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the position of the permission in its category
     */
    public int getSortId()
    {
        return sortId;
    }
}
