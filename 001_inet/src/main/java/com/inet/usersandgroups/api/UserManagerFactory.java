package com.inet.usersandgroups.api;

import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Dynamic factory to create the {@link UserManager}.
 */
public interface UserManagerFactory {

    /**
     * Creates the user manager.
     *
     * @param originalInRecoveryMode if true then the recovery instance has to be returned.
     * @param vetoIndexing an optional object that allows to veto the search indexing. Can be null.
     * @return the UserManager
     */
    @Nonnull
    UserManager createManager( boolean originalInRecoveryMode, @Nullable SearchIndexVeto vetoIndexing );

}
