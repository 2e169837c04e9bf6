package com.inet.permissions;

import javax.annotation.Nonnull;

/**
 * Registers system permissions.
 */
public class SystemPermissionManager {

    /**
     * Not instantiable.
     */
    private SystemPermissionManager() {
    }

    /**
     * Adds a new Permission into the registry that is linked with the given plugin.
     * 
     * @param key key for the system permission
     * @param isPlusFeature true if the permission is only usable with a plus license
     * @param plugin the plugin to register for
     * 
     * @return the new permission.
     */
    public static Permission add(final String key, final boolean isPlusFeature, @Nonnull final Class<?> plugin) {
        // Registers into the default category.
        return add(key, PermissionCategory.DEFAULT.getKey(), isPlusFeature, plugin);
    }

    /**
     * Adds a new Permission into the registry that is linked with the given plugin.
     * 
     * @param key key for the system permission
     * @param categoryKey key for the {@link Permission#getCategory()}
     * @param isPlusFeature true if the permission is only usable with a plus license
     * @param plugin the plugin to register for
     * 
     * @return the new permission.
     */
    public static Permission add(final String key, final String categoryKey, final boolean isPlusFeature, @Nonnull final Class<?> plugin) {
        return add(key, categoryKey, null, isPlusFeature, plugin);
    }

    /**
     * Adds a new Permission into the registry that is linked with the given plugin. And that is granted
     * only if this parent permission is granted as well.
     * 
     * @param key key for the system permission
     * @param categoryKey key for the {@link Permission#getCategory()}
     * @param parentKey the parent permission
     * @param isPlusFeature true if the permission is only usable with a plus license
     * @param plugin the plugin to register for
     * 
     * @return the new permission.
     * @see Permission#getParentKey()
     */
    public static Permission add(final String key,
                                 final String categoryKey,
                                 final String parentKey,
                                 final boolean isPlusFeature,
                                 @Nonnull final Class<?> plugin) {
        // 10000 matches the default sort id of Permission(String).
        return add(key, categoryKey, parentKey, 10000, isPlusFeature, plugin);
    }

    /**
     * Adds a new Permission into the registry that is linked with the given plugin. And that is only
     * granted if this parent permission is granted as well.
     * 
     * @param key key for the system permission
     * @param categoryKey key for the {@link Permission#getCategory()}
     * @param parentKey the parent permission
     * @param sortId id to sort the list of all permissions
     * @param isPlusFeature true if the permission is only usable with a plus license
     * @param plugin the plugin to register for
     * 
     * @return the new permission.
     * @see Permission#getParentKey()
     */
    public static Permission add(final String key,
                                 final String categoryKey,
                                 final String parentKey,
                                 final int sortId,
                                 final boolean isPlusFeature,
                                 @Nonnull final Class<?> plugin) {
        // The bundle name comes from the plugin's package: a.b.Plugin gives
        // a.b.structure.i18n.ConfigStructure.
        final String className = plugin.getName();
        // Throws IllegalStateException if the key is already registered, and
        // IllegalArgumentException if it contains a double quote or a comma.
        return new Permission(key,
                              categoryKey,
                              parentKey,
                              sortId,
                              isPlusFeature,
                              className.substring(0, className.lastIndexOf('.') + 1) + "structure.i18n.ConfigStructure", plugin);
    }

    /**
     * Gets or add a new {@link Permission}.
     * 
     * @param key key for the system permission
     * @param categoryKey key for the {@link Permission#getCategory()}
     * @param parentKey the parent permission
     * @param sortId id to sort the list of all permissions
     * @param isPlusFeature true if the permission is only usable with a plus license
     * @param plugin the plugin to register for
     * @return the existing permission or the new permission
     */
    public static Permission getOrAdd(final String key,
                                      final String categoryKey,
                                      final String parentKey,
                                      final int sortId,
                                      final boolean isPlusFeature,
                                      @Nonnull final Class<?> plugin) {
        try {
            // An existing permission is returned unchanged. The category, parent, sort id, license
            // flag and plugin given here are then ignored.
            return Permission.valueOf(key);
        } catch (IllegalArgumentException ignore) {
            // Reached only for a key that is not registered yet.
            return add(key, categoryKey, parentKey, sortId, isPlusFeature, plugin);
        }
    }
}
