package com.inet.authentication;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A {@link LoginProcessor} that knows the roles of the user.
 */
public interface LoginRoles
{
    /**
     * The roles of the logged in user.
     *
     * @return the role names
     */
    @Nonnull
    Set<String> getRoles();
}
