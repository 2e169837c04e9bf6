package com.inet.usersandgroups.api.ui;

import com.inet.annotations.JsonData;

/**
 * Identifies the entry type of an edit field entry.
 */
@JsonData
public enum Type {

    /**
     * group is the default entry type of TargetChild and TargetParent.
     */
    group, user;

}
