package com.inet.usersandgroups.api;

import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Dynamic factory to create the {@link UserGroupManager}.
 */
public interface UserGroupManagerFactory {

    /**
     * Creates the user group manager.
     *
     * @param originalInRecoveryMode if true then the recovery instance has to be returned.
     * @param vetoIndexing an optional object that allows to veto the search indexing. Can be null.
     * @return the UserGroupManager
     */
    @Nonnull
    UserGroupManager createManager( boolean originalInRecoveryMode, @Nullable SearchIndexVeto vetoIndexing );

}
