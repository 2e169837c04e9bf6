package com.inet.usersandgroups.api.ui;

import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import java.util.HashMap;

/**
 * Extend this interface to implement the deactivation of a specific (custom) group type.
 *
 */
public interface GroupDeactivationHandler
{
    /**
     * Deactivates the given group
     *
     * @param group to deactivate
     * @param parameters the parameters during deactivation
     */
    void performDeactivation( UserGroupInfo group, HashMap<String, String> parameters );

    /**
     * Get supported group type for handling group deactivation
     *
     * @return supported {@link GroupType}
     */
    GroupType getGroupType();
}
