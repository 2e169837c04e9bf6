package com.inet.permissions;

import com.inet.classloader.LoaderUtils;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.i18n.DisplayableKey;
import com.inet.lib.i18n.DisplayableMapCache;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Describes an Permission with key and display name.
 */
public class Permission implements DisplayableKey<String>, Serializable{

    /**
     * Holds every permission built by the full constructor, by key. Instances from
     * Permission(String) are never added, so values() and valueOf() do not see them.
     */
    private static final ConcurrentHashMap<String, Permission> registry = new ConcurrentHashMap<>();

    /**
     * Store categories for permissions
     */
    private static final ConcurrentHashMap<String, PermissionCategory> categories = new ConcurrentHashMap<String, PermissionCategory>() {
        {
            // DEFAULT is present from the start, so the category key of a Permission(String)
            // instance always resolves.
            put(PermissionCategory.DEFAULT.getKey(), PermissionCategory.DEFAULT);
        }
    };

    private String key;

    private int sortId;

    private boolean plusLicense;

    private final String categoryKey;

    private final String parentKey;

    private final String resourceBundleName;

    /**
     * Transient, so after deserialization it is null and getDisplayName falls back to the key.
     */
    private final transient Object caller;

    /**
     * Administration permission to change the server configuration.
     */
    @Nonnull
    public static final Permission CONFIGURATION = new Permission("configuration", "administration",
                                                                  null, 6500, false, "com.inet.permissions.i18n.Translations",
                                                                  Permission.class);

    private Permission() {
        this("");
    }
    
    /**
     * Create a new permission entry
     * 
     * @param key key for this permission
     */
    public Permission(final String key) {
        this.key = key;
        this.categoryKey = PermissionCategory.DEFAULT.getKey();
        this.parentKey = null;
        this.resourceBundleName = null;
        this.caller = null;
        // Same default sort id that SystemPermissionManager.add uses when none is given.
        this.sortId = 10000;
    }

    /**
     * Create an new permission.
     * 
     * @param key unique Key for this permission.
     * @param categoryKey the Category key defined with {@link SystemPermissionManager#add(String, String, boolean, Class)}
     * @param parentKey parent permission
     * @param sortId id for sorting
     * @param isPlusLicense TRUE if this permission is only usable with a plus license
     * @param resourceBundleName resource bundle to lookup display names via key "Permissions.{key}"
     * @param caller class for creating the resource bundle
     */
    Permission(final String key, final String categoryKey, final String parentKey, int sortId, final boolean isPlusLicense,
               final String resourceBundleName, final Object caller) {

        // Keys are unique: a second registration fails instead of replacing the shared instance.
        if (registry.containsKey(key)) {
            throw new IllegalStateException("Key already exists: " + key);
        }

        if (key == null) {
            throw new IllegalArgumentException("Key cannot be null");
        }

        if (key.contains("\"") || key.contains(",")) {
            throw new IllegalArgumentException("Key must not contain \" or ,");
        }

        // An unknown category is created on the fly from this permission's bundle and caller. A
        // later createCategory with the same key replaces it.
        if (!categories.containsKey(categoryKey)) {
            PermissionCategory category = new PermissionCategory(categoryKey, resourceBundleName, caller);
            categories.put(category.getKey(), category);
        }

        registry.put(key, this);
        this.key = key;
        this.categoryKey = categoryKey;
        this.parentKey = parentKey;
        this.sortId = sortId;
        this.plusLicense = isPlusLicense;
        this.resourceBundleName = resourceBundleName;
        this.caller = caller;
    }

    /**
     * Get an array with all registered permissions.
     * 
     * @return array
     */
    public static @Nonnull Permission[] values() {
        // Snapshot of the registry. The order is the hash map's, not the sort id.
        return registry.values().toArray(new Permission[0]);
    }

    /**
     * Get a existing permission by key.
     * 
     * @param key
     *            to find
     * @return the shared instance
     * @exception IllegalArgumentException
     *                if no permission for given key exist
     */
    public static @Nonnull Permission valueOf(final String key) throws IllegalArgumentException {
        Permission permission = registry.get(key);
        if (permission == null) {
            throw new IllegalArgumentException("No Permission " + key);
        }
        return permission;
    }

    /**
     * Gets an existing {@link Permission} or creates a new one if permission is not available.
     * @param key the key for the permission
     * @return a permission
     */
    public static @Nonnull Permission valueOfExistingOrCreate(final String key) {
        final Permission permission = registry.get(key);
        if (permission == null) {
            // Unregistered and new on each call. It still equals a registered permission with the
            // same key, because equals and hashCode use only the key.
            return new Permission(key);
        }
        return permission;
    }

    @Override
    public String getDisplayName() {
        // Without a bundle or caller, or when the bundle lacks the entry, the key itself is shown.
        if (resourceBundleName == null || caller == null) {
            return key;
        }
        try {
            // Looks up "Permissions.<key>" in the current thread's client locale.
            return LoaderUtils.getBundle(resourceBundleName,
                                         ClientLocale.getThreadLocale(),
                                         caller).getString("Permissions." + key);
        } catch (MissingResourceException ignored) {
            return key;
        }
    }

    /**
     * This returns all permissions with display names.
     * 
     * @return all permission
     */
    public static Map<String, String> getDisplayNameMap() {
        return DisplayableMapCache.getMap(registry.values(), Permission.class, registry.size());
    }

    /**
     * Get the category key
     * 
     * @return the category key
     */
    public String getCategoryKey() {
        return categoryKey;
    }

    /**
     * Get the category for the permission
     * @return the category or null
     */
    public PermissionCategory getCategory() {
        return categories.get(categoryKey);
    }

    /**
     * Get the parent permission
     *
     * @return the parentKey
     */
    public String getParentKey() {
        return parentKey;
    }

    /**
     * Display name of the category
     *
     * @return the name
     */
    public String getCategoryDisplayName() {
        return categories.get(categoryKey).getDisplayName();
    }

    /**
     * Returns true if this permission is available via plus license only
     *
     * @return true, if it is a plus feature
     */
    public boolean isPlusLicense() {
        return plusLicense;
    }

    @Override
    public String getKey() {
        return key;
    }

    /**
     * Gets the sort id.
     * 
     * @return the sort id
     */
    public int getSortId() {
        return sortId;
    }

    @Override
    public String toString() {
        return key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a Permission.
        if (obj.getClass() != getClass()) {
            return false;
        }
        return key.equals(((Permission)obj).key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /**
     * Creates a category with given key
     * @param categoryKey the key
     * @param orderId the order id
     * @param plugin the caller
     */
    public static void createCategory(final String categoryKey, final int orderId, @Nonnull final Class<?> plugin) {
        final String className = plugin.getName();
        // The bundle name comes from the plugin's package: a.b.Plugin gives
        // a.b.structure.i18n.ConfigStructure. A class in the default package gives
        // structure.i18n.ConfigStructure.
        createCategory(categoryKey, orderId, className.substring(0, className.lastIndexOf('.') + 1) + "structure.i18n.ConfigStructure", plugin);
    }

    /**
     * Creates a category with given key
     * @param categoryKey the key
     * @param orderId the order id
     * @param pluginResourceBundle the resource bundle to load translations from
     * @param plugin caller the caller
     */
    public static void createCategory(final String categoryKey, final int orderId, final String pluginResourceBundle, @Nonnull final Class<?> plugin) {
        if (categoryKey == null) {
            throw new IllegalArgumentException("Key cannot be null");
        }

        if (categoryKey.contains("\"") || categoryKey.contains(",")) {
            throw new IllegalArgumentException("categoryKey must not contain \" or ,");
        }

        PermissionCategory category = new PermissionCategory(categoryKey, orderId, pluginResourceBundle, plugin);
        // Replaces any category already stored under this key, including one created implicitly by
        // a permission.
        categories.put(category.getKey(), category);
    }

    /**
     * Filter out all permissions that contain any permission that has any parent permission that is not included in the permission list.
     * 
     * @param permissions to be filtered
     * @return a set that only contains permissions with permissions in their tree.
     */
    public static Set<Permission> filterOutPermissionsWithoutGrantedAncestorPermissions(final Set<Permission> permissions) {
        final Set<Permission> result = new HashSet<>();
        Permission permission;
        // Each permission needs its whole ancestor chain in the same set. Example: for {c, b},
        // where c's parent is b and b's parent is a, both are dropped because a is missing.
        for (Permission perm : permissions) {
            permission = perm;
            boolean skip = false;
            String parentKey = permission.getParentKey();
            while (parentKey != null) {
                // A parent key with no registered permission still compares by key.
                permission = valueOfExistingOrCreate(parentKey);
                if (!permissions.contains(permission)) {
                    skip = true;
                    break;
                }
                parentKey = permission.getParentKey();
            }
            // Add only if all parents are granted
            if (!skip) {
                result.add(perm);
            }
        }
        return result;
    }
}
