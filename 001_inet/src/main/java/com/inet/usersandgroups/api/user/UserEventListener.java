package com.inet.usersandgroups.api.user;

import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Listener interface for receiving user account events.
 */
public interface UserEventListener
{

    /**
     * Fired on user creation.
     * 
     * @param userAccount new created user account, never null.
     */
    public void userAccountCreated( @Nonnull UserAccount userAccount );

    /**
     * Fired immediately before an user is updated.
     * 
     * @param beforeData user data from the last update, never null.
     */
    public void userAccountBeforeUpdate( @Nonnull UserAccount beforeData );

    /**
     * Fired on user update.
     *
     * @param beforeData user data before update, never null.
     * @param afterData user data after update, never null.
     */
    public void userAccountUpdated( @Nonnull UserAccount beforeData, @Nonnull UserAccount afterData );

    /**
     * Fired instead of {@link #userAccountDeleted(UserAccount)} on user deactivation.
     *
     * @param userAccount deactivated user account, never null.
     */
    public void userAccountDeactivated( @Nonnull UserAccount userAccount );

    /**
     * Fired when an user account is activated.
     * 
     * @param userAccount activated user account, never null
     */
    public void userAccountReactivated( @Nonnull UserAccount userAccount );

    /**
     * Fired immediately before an user account is deleted.
     *
     * @param userAccount deleted user account, never null.
     */
    public void userAccountBeforeDeleted( @Nonnull UserAccount userAccount );

    /**
     * Fired on user delete.
     * 
     * @param userAccount deleted user account, never null.
     */
    public void userAccountDeleted( @Nonnull UserAccount userAccount );

    /**
     * Fired before storing information like avatars or other user dependent data.
     *
     * @param userAccount updated or created user account, never null.
     * @param binaryDataKey key of the binary data.
     */
    default public void beforeStoreBinaryData( @Nonnull UserAccount userAccount, BinaryDataKey binaryDataKey )
    {
        // optional
    }

    /**
     * Fired before the deletion of information like avatars or other user dependent data.
     *
     * @param userAccount deleted user account, never null.
     * @param binaryDataKey key of the binary data.
     */
    default public void beforeDeleteBinaryData( @Nonnull UserAccount userAccount, BinaryDataKey binaryDataKey )
    {
        // optional
    }

    /**
     * Fires before a user search is performed.
     *
     * @param phrase raw search phrase.
     * @param additionalExpressions additional expressions to be used in the main search.
     * @param boostingExpressions additional expressions to increase the score of matches.
     * @param maxResults current maxResults value.
     * @param searchID ID of the current search.
     */
    default public void beforeUserSearch( String phrase,
                                          List<SearchExpression> additionalExpressions,
                                          List<SearchExpression> boostingExpressions,
                                          int maxResults,
                                          @Nullable SearchID searchID )
    {
        // optional
    }

}
