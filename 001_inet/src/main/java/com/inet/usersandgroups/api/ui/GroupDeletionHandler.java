package com.inet.usersandgroups.api.ui;

import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Extend this interface to implement the deletion of a specific (custom) group type.
 *
 */
public interface GroupDeletionHandler
{

    /**
     * Exception to be thrown in performDeletion if group is still associated with other entries.
     */
    final class DeletionConflictException extends RuntimeException
    {
        /**
         * Creates a new instance
         *
         * @param message the exception cause
         */
        public DeletionConflictException( @Nonnull String message )
        {
            // Being a RuntimeException, it need not be declared, so callers of performDeletion are
            // not forced to catch it. The message is handed to the superclass unchanged and
            // becomes the exception message.
            super( message );
        }
    }

    /**
     * Resource delete including data and references to other group types
     *
     * @param group to delete
     * @param parameters the parameters during delete
     * @throws DeletionConflictException if the group could not be deleted since it is still in use
     */
    void performDeletion( UserGroupInfo group, HashMap<String, String> parameters );

    /**
     * Get supported group type for handling group deletion
     *
     * @return supported {@link GroupType}
     */
    GroupType getGroupType();
}
