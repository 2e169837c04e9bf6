package com.inet.usersandgroups.api;

import com.inet.field.Field;
import com.inet.usersandgroups.api.groups.GroupType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * An association between a {@link GroupType} and a set of {@link UserGroupField} keys.
 */
public class FieldAndGroupTypeAssociation {

    private final GroupType groupType;
    private final Set<String> fieldKeys;

    /**
     * Creates a new association between a group type and a set of field keys.
     *
     * @param groupType the group type, must not be null
     * @param fieldKeys the keys of the fields
     * @throws IllegalArgumentException if the group type is null
     */
    public FieldAndGroupTypeAssociation( GroupType groupType, String... fieldKeys ) {
        // Duplicate keys collapse into the set. A null array throws NullPointerException here,
        // before the IllegalArgumentException checks.
        this( groupType, new HashSet<>( Arrays.asList( fieldKeys ) ) );
    }

    /**
     * Creates a new association between a group type and a set of field keys.
     *
     * @param groupType the group type, must not be null
     * @param fieldKeys the keys of the fields, must not be null
     * @throws IllegalArgumentException if the group type or the set of field keys is null
     */
    public FieldAndGroupTypeAssociation( GroupType groupType, Set<String> fieldKeys ) {
        if( groupType == null ) {
            throw new IllegalArgumentException( "group type must not be null" );
        }
        if( fieldKeys == null ) {
            throw new IllegalArgumentException( "list of field keys must not be null" );
        }
        // Every key is validated before any field is assigned, so one invalid key means no object
        // is created.
        fieldKeys.forEach( Field::throwIfInvalidKey );
        this.groupType = groupType;
        // Later changes to the caller's set are not seen, and callers of getFieldKeys cannot
        // modify the result.
        this.fieldKeys = Collections.unmodifiableSet( new HashSet<>( fieldKeys ) );
    }

    /**
     * @return the group type associated with the fields
     */
    public GroupType getGroupType() {
        return groupType;
    }

    /**
     * @return the set of field keys associated with the group type
     */
    public Set<String> getFieldKeys() {
        return fieldKeys;
    }
}
