package com.inet.usersandgroups.api.takeout;

import com.inet.usersandgroups.api.user.UserAccount;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides the personal data that is stored about a user, for a takeout of the data. Register it as extension.
 */
public interface TakeoutDataProvider
{

    /**
     * Returns the data stored about the given user.
     *
     * @param userAccount the user
     * @return the data, null if there is none
     */
    @Nullable
    List<TakeoutData> getTakeoutData( @Nonnull UserAccount userAccount );

    /**
     * @return the position of the data of this provider in the takeout, lower first
     */
    int getPriority();
}
