package com.inet.usersandgroups.api.groups;

import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.search.veto.UserSearchIndexVetoPower;
import com.inet.usersandgroups.api.DefaultUserGroupManagerFactory;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.UserGroupManagerFactory;
import com.inet.usersandgroups.api.UserManagerFactory;
import com.inet.usersandgroups.api.user.BinaryDataKey;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages user groups.
 * <p>
 * Use {@code getInstance()} or {@code getRecoveryEnabledInstance()} to get a reference to an instance of this class.
 * <p>
 * The instances are created by the {@link UserGroupManagerFactory} provided by a plugin. If no plugin provides
 * such a factory, the {@link DefaultUserGroupManagerFactory} is used.
 */
public abstract class UserGroupManager {

	/**
	 * Whether the {@link UserManagerFactory} has already been looked up once, so that plugin provided
	 * factories are loaded before the first instance is returned.
	 */
	private static boolean pluginsLoaded;

	/**
	 * Lazily creates the normal and the recovery enabled instance depending on the current server mode.
	 */
	private static class InstanceHolder {

		/**
		 * Creates the instance for the current server mode.
		 *
		 * @param recoveryEnabled whether the recovery enabled instance is created
		 * @return the manager instance
		 */
		private static @Nonnull UserGroupManager createInstance(boolean recoveryEnabled) {
			// In help center mode the recovery enabled instance is the same object as the normal
			// one, and the normal one is a default manager that ignores plugins. Returning
			// `instance` here depends on `instance` being declared, and so initialized, before
			// `recoveryEnabledInstance`. Swapping the two fields would make this return null.
			if (ConfigurationManager.isHelpCenterMode()) {
				return recoveryEnabled ? instance : createDefaultManager();
			}
			// In recovery mode only the recovery enabled instance comes from a plugin factory. The
			// normal instance falls back to the default factory.
			if (ConfigurationManager.isRecoveryMode()) {
				if (recoveryEnabled) {
					return createPluginManager(recoveryEnabled);
				} else {
					return createDefaultManager();
				}
			} else {
				// Outside both special modes one plugin-provided manager serves as both the normal
				// and the recovery enabled instance. This relies on the same declaration order as
				// the help center branch.
				return recoveryEnabled ? instance : createPluginManager(recoveryEnabled);
			}

		}

		/**
		 * The default manager is created with recovery disabled and without the search index veto.
		 */
		private static @Nonnull UserGroupManager createDefaultManager() {
			UserGroupManagerFactory fac = new DefaultUserGroupManagerFactory();
			return fac.createManager(false, null);
		}

		/**
		 * Uses the {@link UserGroupManagerFactory} of a plugin, or the {@link DefaultUserGroupManagerFactory}
		 * if no plugin provides one.
		 */
		private static @Nonnull UserGroupManager createPluginManager(boolean recoveryEnabled) {
			// The factory is looked up on every call. Both instances are created only once, when
			// this holder class is initialized.
			UserGroupManagerFactory fac = ServerPluginManager.getInstance().getOptionalInstance(UserGroupManagerFactory.class);
			if (fac == null) {
				fac = new DefaultUserGroupManagerFactory();
			}
			// Only managers created through this method get the shared veto. `searchIndexVeto` is
			// already set here because the outer class is initialized before any path can reach
			// this holder.
			return fac.createManager(recoveryEnabled, searchIndexVeto);
		}

		/**
		 * Both fields are created together the first time either one is read. The declaration
		 * order matters, see `createInstance`.
		 */
		@Nonnull
		private static UserGroupManager instance = createInstance(false);
		@Nonnull
		private static UserGroupManager recoveryEnabledInstance = createInstance(true);
	}

	/**
	 * One veto is shared by the veto power and by every plugin-created manager.
	 */
	@Nonnull
	private static SearchIndexVeto searchIndexVeto = new SearchIndexVeto("User Group Search Index");
	@Nonnull
	private static UserSearchIndexVetoPower vetoPower = new UserSearchIndexVetoPower(searchIndexVeto, () -> {
		getInstance();
		getRecoveryEnabledInstance();
	});

	/**
	 * Get the veto power for the user group search index.
	 *
	 * @return the veto power
	 */
	public static @Nonnull UserSearchIndexVetoPower getVetoPower() {
		return vetoPower;
	}

	/**
	 * Resolves plugin factories once before the first instance is handed out. The returned factory
	 * is discarded, so only the side effect of the lookup counts. The flag is neither volatile nor
	 * synchronized, so concurrent first calls may each perform the lookup.
	 */
	private static void ensurePluginsLoaded() {
		if (pluginsLoaded) {
			return;
		}

		ServerPluginManager.getInstance().getOptionalInstance(UserManagerFactory.class);
		pluginsLoaded = true;
	}

	/**
	 * Get the UserGroupManager instance.
	 *
	 * @return instance
	 */
	public static @Nonnull UserGroupManager getInstance() {
		// Must run before `InstanceHolder` is touched. Once that holder is initialized, the chosen
		// managers are fixed and a later plugin load does not replace them.
		ensurePluginsLoaded();
		return InstanceHolder.instance;
	}

	/**
	 * Gets the instance of this {@link UserGroupManager} which is used in recovery mode.
	 *
	 * @return the recovery enabled instance of the {@code UserGroupManager}.
	 */
	public static @Nonnull UserGroupManager getRecoveryEnabledInstance() {
		ensurePluginsLoaded();
		return InstanceHolder.recoveryEnabledInstance;
	}

	/**
	 * Creates a group.
	 *
	 * @param name the name of the group
	 * @param groupType the type of the group
	 * @param data the group data
	 * @return the ID of the new group
	 */
	public abstract @Nonnull GUID createGroup(@Nonnull String name, @Nonnull GroupType groupType, @Nonnull MutableUserGroupData data);

	/**
	 * Creates a group.
	 *
	 * @param parent the parent of this new user group or null, if there will be no parent
	 * @param name the name of the group
	 * @param groupType the type of the group
	 * @param data the group data
	 * @return the ID of the new group
	 */
	public abstract @Nonnull GUID createGroup(@Nullable GUID parent, @Nonnull String name, @Nonnull GroupType groupType, @Nonnull MutableUserGroupData data);

	/**
	 * Sets the parent group for the given group.
	 *
	 * @param groupID The ID of the group to change the parent for
	 * @param parentID The ID of the parent group to set for the given group, a
	 *        {@code null} parent removes the existing parent
	 */
	public abstract void setParentGroup(@Nonnull GUID groupID, @Nullable GUID parentID);

	/**
	 * Deletes the given group.
	 *
	 * @param groupID the identifier of the group
	 */
	public abstract void deleteGroup(@Nonnull GUID groupID);

 	/**
 	 * Retrieve binary data for the given group with the given key.
 	 *
 	 * @param groupID the group id
 	 * @param key the binary key
 	 * @return an {@link InputStream} or {@code null} if no data available
 	 */
 	public abstract @Nullable InputStream getBinaryData(@Nonnull GUID groupID,  @Nonnull BinaryDataKey key);

 	/**
 	 * Store binary data for the given group with the given key.
 	 *
 	 * @param groupID the group id
 	 * @param key the binary key
 	 * @param data the data to store
 	 * @param length the number of bytes to store
 	 */
 	public abstract void storeBinaryData(@Nonnull GUID groupID,  @Nonnull BinaryDataKey key, @Nonnull InputStream data, int length);

 	/**
 	 * Delete binary data for the given group with the given key.
 	 *
 	 * @param groupID the group id
 	 * @param key the binary key
 	 */
 	public abstract void deleteBinaryData(@Nonnull GUID groupID,  @Nonnull BinaryDataKey key);

	/**
	 * Deactivates a group.
	 *
	 * @param groupID the identifier of the group to deactivate
	 * @param moveSubGroups whether the child groups of this group are moved
	 */
	public abstract void deactivateGroup(@Nonnull GUID groupID, boolean moveSubGroups);

	/**
	 * Reactivates a group.
	 *
	 * @param groupID the identifier of the group
	 */
	public abstract void reactivateGroup(@Nonnull GUID groupID);

	/**
	 * Reactivates the specified group.
	 *
	 * @param groupID the identifier of the group to reactivate
	 * @param recursive whether related groups are reactivated as well
	 */
	public abstract void reactivateGroup(@Nonnull GUID groupID, boolean recursive);

	/**
	 * Checks whether inactive descendant groups exist for the specified group. This default
	 * implementation always returns {@code false}.
	 *
	 * @param groupID the identifier of the group to check on
	 * @return {@code true} if at least one inactive descendant group exists
	 */
	public boolean hasInactiveDescendants(@Nonnull GUID groupID) {
		// Subclasses that support reactivation of descendants have to override this. Otherwise
		// callers never see inactive descendants.
		return false;
	}

	/**
	 * Renames a group.
	 *
	 * @param groupID the identifier of the group to rename
	 * @param name the new name
	 */
	public abstract void renameGroup(@Nonnull GUID groupID, @Nonnull String name);

	/**
	 * Adds the given user to the group.
	 *
	 * @param userID the identifier of the user to add to the specified group
	 * @param groupID the identifier of the group to add the specified user to
	 * @param membershipTypes the types of membership, see {@link MembershipType}
	 */
	public abstract void addUserToGroup(@Nonnull GUID userID, @Nonnull GUID groupID, @Nonnull MembershipType... membershipTypes);

	/**
	 * Removes the given user from the given group.
	 *
	 * @param userID the identifier of the user to remove from the given group
	 * @param groupID the identifier of the group to remove the given user from
	 * @param membershipTypes the types of membership, see {@link MembershipType}
	 */
	public abstract void removeUserFromGroup(@Nonnull GUID userID, @Nonnull GUID groupID, @Nonnull MembershipType... membershipTypes);

	/**
	 * Updates group data.
	 *
	 * @param groupID the ID of the group to be updated
	 * @param data an instance of {@link MutableUserGroupData} containing the
	 *        fields that need to be updated
	 */
	public abstract void updateGroupData(@Nonnull GUID groupID, @Nonnull MutableUserGroupData data);

	/**
	 * Adds and/or removes users to/from a group with the given group ID.
	 *
	 * @param groupID the ID of the group to be updated
	 * @param membersToAdd map with user IDs to add to the group, mapped to the membership types
	 *          assigned to the user
	 * @param membersToRemove map with user IDs to remove from the group, mapped to the membership
	 *          types removed from the user
	 */
	public abstract void updateGroupMembers(@Nonnull GUID groupID, @Nonnull Map<@Nonnull GUID, @Nonnull Set<@Nonnull MembershipType>> membersToAdd, @Nonnull Map<@Nonnull GUID, @Nonnull Set<@Nonnull MembershipType>> membersToRemove);

	/**
	 * Adds and/or removes a user to/from groups with the given user ID.
	 *
	 * @param userID the ID of the user
	 * @param groupsToAdd map with group IDs to add the user to, mapped to the membership types
	 *          assigned to the user
	 * @param groupsToRemove map with group IDs to remove the user from, mapped to the membership
	 *          types removed from the user
	 */
	public abstract void updateUserGroupMembership(@Nonnull GUID userID, @Nonnull Map<@Nonnull GUID, @Nonnull Set<@Nonnull MembershipType>> groupsToAdd, @Nonnull Map<@Nonnull GUID, @Nonnull Set<@Nonnull MembershipType>> groupsToRemove);

	/**
	 * Updates the group's permissions. The given permissions are added to or removed from
	 * the current set of permissions.
	 *
	 * @param groupID the group id to update
	 * @param permissionsToAdd the set of permissions to be added
	 * @param permissionsToRemove the set of permissions to be removed
	 */
	public abstract void updateGroupPermissions(@Nonnull GUID groupID, @Nonnull Set<@Nonnull Permission> permissionsToAdd, @Nonnull Set<@Nonnull Permission> permissionsToRemove);

	/**
	 * Removes the given user from all groups at once.
	 *
	 * @param userID the identifier of the user to remove
	 */
	public abstract void removeUserFromAllGroups(@Nonnull GUID userID);

	/**
	 * Returns the display names of all user groups.
	 *
	 * @return the map of the display names
	 */
	public abstract @Nonnull Map<String, String> getAllGroupDisplayNames();

	/**
	 * Returns all groups that are not deactivated.
	 *
	 * @see UserGroupManager#getAllGroupsIncludingDeactivated()
	 * @return the set of groups
	 */
	public abstract @Nonnull Set<@Nonnull UserGroupInfo> getAllGroups();

	/**
	 * Returns all groups, including deactivated ones.
	 *
	 * @see UserGroupManager#getAllGroups()
	 * @return the set of groups
	 */
	public abstract @Nonnull Set<@Nonnull UserGroupInfo> getAllGroupsIncludingDeactivated();

	/**
	 * Returns all groups of the specified type that are not deactivated.
	 *
	 * @see UserGroupManager#getGroupsIncludingDeactivated(GroupType)
	 * @param type the type of the user group
	 * @return the set of groups
	 */
	public abstract @Nonnull Set<@Nonnull UserGroupInfo> getGroups(@Nonnull GroupType type);

	/**
	 * Returns all groups of the specified type, including deactivated ones.
	 *
	 * @see UserGroupManager#getGroups(GroupType)
	 * @param type the type of the user group
	 * @return the set of groups
	 */
	public abstract @Nonnull Set<@Nonnull UserGroupInfo> getGroupsIncludingDeactivated(@Nonnull GroupType type);

	/**
	 * Returns all groups that are not deactivated for the specified user ID, including inherited ones.
	 *
	 * @see UserGroupManager#getGroupsForUserIncludingDeactivated(GUID)
	 * @param userAccountID the identifier of the user to return the groups for
	 * @return the set of groups
	 */
	public @Nonnull Set<@Nonnull UserGroupInfo> getGroupsForUser(@Nonnull GUID userAccountID) {
		// Returns only active groups, including inherited ones.
		return getGroupsForUser(userAccountID, false, true);
	}

	/**
	 * Returns all groups for the specified user ID, including deactivated and inherited ones.
	 *
	 * @see UserGroupManager#getGroupsForUser(GUID)
	 * @param userAccountID the identifier of the user to return the groups for
	 * @return the set of groups
	 */
	public @Nonnull Set<@Nonnull UserGroupInfo> getGroupsForUserIncludingDeactivated(@Nonnull GUID userAccountID) {
		// Returns active and deactivated groups, including inherited ones.
		return getGroupsForUser(userAccountID, true, true);
	}

	/**
	 * Returns all groups for the specified user ID, optionally including
	 * deactivated ones.
	 *
	 * @see UserGroupManager#getGroupsForUserIncludingDeactivated(GUID)
	 * @see UserGroupManager#getGroupsForUser(GUID)
	 * @param userAccountID the identifier of the user to return the groups for
	 * @param includeDeactivated {@code true} to also include deactivated groups, {@code false} to return only active ones
	 * @param includeInherited {@code true} to include inherited groups, {@code false} to return only directly assigned groups
	 * @return the set of groups
	 */
	public abstract @Nonnull Set<@Nonnull UserGroupInfo> getGroupsForUser(@Nonnull GUID userAccountID, boolean includeDeactivated, boolean includeInherited);

	/**
	 * Returns the user group information for the given group ID.
	 *
	 * @param groupID the identifier of the user group
	 * @return the group or {@code null}
	 */
	public abstract @Nullable UserGroupInfo getGroup(@Nonnull GUID groupID);

	/**
	 * Returns the user group information for the given group name and group type.
	 *
	 * @param groupName the name of the user group
	 * @param groupType the type of the group
	 * @return the group or {@code null}
	 */
	public abstract @Nullable UserGroupInfo getGroup(@Nonnull String groupName, @Nonnull GroupType groupType);

	/**
	 * Returns the user group information object for the given group key.
	 *
	 * @param groupKey the key of the group
	 * @return the group or {@code null}
	 */
	public @Nullable UserGroupInfo getGroup(@Nonnull UserGroupKey groupKey) {
		// A key resolves by name and type only, so it finds the same group as `getGroup(String,
		// GroupType)`.
		return getGroup(groupKey.getName(), groupKey.getType());
	}

	/**
	 * Registers a listener for user group events.
	 *
	 * @param l the event listener
	 */
	public abstract void registerListener(@Nonnull UserGroupEventListener l);

	/**
	 * Unregisters a previously registered listener.
	 *
	 * @param l the event listener previously registered
	 */
	public abstract void unregisterListener(@Nonnull UserGroupEventListener l);

	/**
	 * Gets all {@link UserGroupField}s supported by this {@link UserGroupManager}.
	 *
	 * @return a list of all fields
	 */
	public abstract @Nonnull List<UserGroupField<?>> getAllFields();

	/**
	 * Gets the {@link UserGroupField} with the given field id.
	 *
	 * @param fieldId The field id
	 * @return the {@link UserGroupField}, or {@code null} if the field could not be found.
	 */
	public abstract <T> @Nullable UserGroupField<T> getField(@Nonnull String fieldId);

	/**
	 * Searches for user groups.
	 *
	 * @param searchString the search string
	 * @param expressions the search expressions
	 * @param sortExpressions the expressions that define the sort order of the result
	 * @param maxResults the maximum number of results
	 * @param searchID the search id or {@code null}
	 * @param searchTags the search tags
	 * @param matchers additional token matchers or {@code null}
	 * @return the IDs of the found groups
	 */
	public abstract @Nonnull SearchResult<GUID> search(@Nonnull String searchString,
	        @Nonnull List<SearchExpression> expressions,
	        @Nonnull List<SearchExpression> sortExpressions,
	        int maxResults,
	        @Nullable SearchID searchID,
	        @Nonnull Set<SearchTag> searchTags,
	        @Nullable List<TokenMatcher<GUID>> matchers);

	/**
	 * Searches for user groups.
	 *
	 * @param searchString the search string
	 * @param expressions the search expressions
	 * @param sortExpression the expressions that define the sort order of the result
	 * @param maxResults the maximum number of results
	 * @param id the search id or {@code null}
	 * @return the IDs of the found groups
	 */
	public abstract @Nonnull SearchResult<GUID> search(@Nonnull String searchString,
	        @Nonnull List<SearchExpression> expressions, @Nonnull List<SearchExpression> sortExpression,
	        int maxResults, @Nullable SearchID id);

	/**
	 * Returns the search engine for user groups.
	 *
	 * @return the search engine
	 */
	public abstract @Nonnull IndexSearchEngine<GUID> getSearchEngine();

	/**
	 * Returns the number of IDs stored in the index of the search engine.
	 *
	 * @return The number of entries in the index
	 */
	public int getIndexCount() {
		// Counts IDs in the search index, which may differ from the number of stored groups.
		return getSearchEngine().getIndexCountOfIDs();
	}

	/**
	 * Completely resets the user groups. Not supported by default.
	 *
	 * @throws IOException caused on failures during reset
	 * @throws UnsupportedOperationException if not supported
	 */
	public void hardReset() throws IOException {
		// Subclasses that can reset must override this. Callers have to handle the unchecked
		// exception.
		throw new UnsupportedOperationException();
	}

	/**
	 * Calculates full display name of subgroup by ancestors. It is the full display name of
	 * parent followed by "/", then followed by this group's display name.<br>
	 * For groups without an existing parent, this equals {@link UserGroupInfo#getDisplayName()}.
	 *
	 * @param groupInfo the group
	 * @return full display name
	 */
	public @Nonnull String getFullDisplayName(@Nonnull UserGroupInfo groupInfo) {
		// Builds the name recursively from the top ancestor down. For example, "Sales" with child
		// "EMEA" and grandchild "Berlin" gives "Sales/EMEA/Berlin". The chain stops at a parent ID
		// that `getGroup` cannot resolve, and that group's own display name becomes the first
		// segment.
		GUID parentID = groupInfo.getParentID();
		UserGroupInfo parentGroup = parentID == null ? null : getGroup(parentID);
		return parentGroup == null ? groupInfo.getDisplayName() : getFullDisplayName(parentGroup) + "/" + groupInfo.getDisplayName();
	}


}
