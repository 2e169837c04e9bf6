package com.inet.usersandgroups.api.groups.persistence;

import com.inet.annotations.JsonData;
import com.inet.error.PersistenceException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.PersistenceUtils;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupMembership;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Data representation of user group data that is persisted
 */
@JsonData
public class UserGroupPersistenceUnit {

    public static final String PROPERTY_PARENTID = "parentID";

    public static final String PROPERTY_GROUPNAME = "groupName";

    public static final String PROPERTY_GROUPTYPE = "groupType";

    public static final String PROPERTY_LASTMODIFIED = "lastModified";

    public static final String PROPERTY_ACTIVE = "active";

    public static final String PROPERTY_MEMBERS = "members";

    public static final String PROPERTY_PERMISSIONS = "permissions";


    /**
     * Holds the fixed group attributes as strings, with members and permissions stored as JSON
     * text under their own keys.
     */
    private HashMap<String, String> properties;

    /**
     * see {@link UserGroupField#getKey()}
     */
    private HashMap<String,String> fields;

    /**
     * Leaves both maps null, so every getter has to tolerate missing maps.
     */
    private UserGroupPersistenceUnit() {
        // used for JSON deserialization and for replacement units
    }

    /**
     * @param parentID parent ID (can be null)
     * @param groupName group name (can be null)
     * @param groupType group type (can be null)
     * @param lastModified last modified timestamp
     * @param isActive is this group active
     * @param members contains the members
     * @param fieldValues contains the field values
     * @param permissions permissions of this group
     * @return group data as JSONized byte array
     */
    public static byte[] toJsonizedPersistenceUnit( @Nullable GUID parentID, //
                                                    String groupName, //
                                                    String groupType, //
                                                    long lastModified, //
                                                    boolean isActive, //
                                                    UserGroupMembership members, //
                                                    MutableUserGroupData fieldValues, //
                                                    Set<String> permissions) {
        try {

            // convert field values to String-based entries
            Set<UserGroupField> userGroupFieldSet = fieldValues.getIncludedFields();
            HashMap<String,String> properties = new HashMap<>(userGroupFieldSet.size());
            for (UserGroupField key : userGroupFieldSet) {
                Object value = fieldValues.get(key);
                // Null values are not stored at all. On reading, an absent key makes the field
                // fall back to its default value.
                if (value == null) {
                    continue;
                }
                // Each field value is JSON-encoded on its own so the map stays String to String.
                // The whole unit is then serialized again below.
                String jsonValue = new Json().toJson(value);
                properties.put(key.getKey(), jsonValue);
            }

            // convert group membership to map
            HashMap<GUID,Set<String>> membersMap = convertToMembersMap(members);

            UserGroupPersistenceUnit persistenceUnit = new UserGroupPersistenceUnit(parentID, groupName, groupType,
                                                                                    lastModified, isActive, membersMap, properties, permissions);

            return PersistenceUtils.toByteArray(persistenceUnit);

        } catch (Exception e) {
            // Any failure, including from the JSON encoding above, reaches the caller as a
            // PersistenceException.
            throw new PersistenceException(e);
        }
    }

    /**
     * Creates a map from the given user group membership in a format that the {@link Json}-serializer is able to process.
     * @param userGroupMembership User group membership to convert.
     * @return Map with member IDs as key and membership type keys assigned for such member.
     */
    private static HashMap<GUID, Set<String>> convertToMembersMap(UserGroupMembership userGroupMembership) {
        HashMap<GUID, Set<String>> convertedMembers = new HashMap<>();

        // A member whose type set is empty is still written, with an empty set.
        for ( GUID memberID : userGroupMembership.getMemberIDs() ) {
            Set<String> membershipTypeKeys = userGroupMembership.getMembershipTypes( memberID ).stream() //
                                                                                              .map( MembershipType::getKey ) //
                                                                                              .collect( Collectors.toSet() );

            convertedMembers.put( memberID, membershipTypeKeys );
        }

        return convertedMembers;
    }

    /**
     *
     * @param parentID parent ID (can be null)
     * @param groupName group name (can be null)
     * @param groupType group type (can be null)
     * @param lastModified last modified timestamp
     * @param isActive is this group active
     * @param members contains the members
     * @param properties contains the field values
     * @param permissions permissions of this group
     */
    public UserGroupPersistenceUnit( @Nullable GUID parentID, //
                                     String groupName, //
                                     String groupType, //
                                     long lastModified, //
                                     boolean isActive, //
                                     HashMap<GUID,Set<String>> members, //
                                     HashMap<String,String> properties, //
                                     Set<String> permissions) {
        this.properties = new HashMap<>();

        // fill data into properties
        if (parentID != null) {
            // With no parent the key is absent, and getParentID then returns null.
            this.properties.put(PROPERTY_PARENTID, parentID.toString());
        }
        this.properties.put(PROPERTY_GROUPNAME, groupName);
        this.properties.put(PROPERTY_GROUPTYPE, groupType);
        // Stored as decimal text, e.g. 42 becomes "42". getLastModified parses it back.
        this.properties.put(PROPERTY_LASTMODIFIED, String.valueOf(lastModified));
        this.properties.put(PROPERTY_ACTIVE, String.valueOf(isActive));

        // add members and permissions in JSON format to properties
        this.properties.put(PROPERTY_MEMBERS, new Json().toJson(members));
        this.properties.put(PROPERTY_PERMISSIONS, new Json().toJson(permissions));
        // The given map is kept as is, not copied, and is what getFields returns.
        this.fields = properties;
    }


    /**
     * In case the persisted {@link UserGroupPersistenceUnit} is non-existent or corrupt, this method is used to create
     * a replacement {@link UserGroupPersistenceUnit} that is inactive.
     *
     * @return never null.
     */
    public static UserGroupPersistenceUnit createReplacementForCorruptedData()
    {
        // Only "active" is set. Name and type read as null, and getLastModified falls back to the
        // current time.
        UserGroupPersistenceUnit persistenceUnit = new UserGroupPersistenceUnit();
        persistenceUnit.properties = new HashMap<>();
        // An explicit false overrides the default of true that isActive applies to a missing
        // property.
        persistenceUnit.properties.put(PROPERTY_ACTIVE, String.valueOf( false ));
        return persistenceUnit;
    }


    public GUID getParentID() {
        String parentID = getProperty(PROPERTY_PARENTID);
        try {
            // Catching Throwable covers both a missing property and a malformed GUID string.
            return new GUID(parentID);
        } catch (Throwable e) {
            return null; // occurs if property is null or GUID has wrong format
        }
    }

    public String getGroupName() {
        return getProperty(PROPERTY_GROUPNAME);
    }

    public String getGroupType() {
        return getProperty(PROPERTY_GROUPTYPE);
    }

    public long getLastModified() {
        try {
            return Long.parseLong(getProperty(PROPERTY_LASTMODIFIED));
        } catch (NumberFormatException e) {
            // A missing or non-numeric value yields the current time, so repeated calls can return
            // different values.
            return System.currentTimeMillis();
        }
    }

    /**
     *
     * @return if the data does not contain this property, the default value is "true".
     */
    public boolean isActive() {
        String propertyIsActive = getProperty(PROPERTY_ACTIVE);

        // Only an absent property means active. Any text other than "true" (ignoring case) parses
        // as false.
        if(propertyIsActive == null) {
            // property not set -> treat group as active
            return true;
        }


        return Boolean.parseBoolean(propertyIsActive);
    }

    public HashMap<GUID, Set<String>> getMembers() {
        try {

            String json = getProperty(PROPERTY_MEMBERS);
            return new Json().fromJson(json,
                    new JsonParameterizedType(Map.class, GUID.class, new JsonParameterizedType(Set.class, String.class)));

        } catch (JsonException e) {
            // Unparsable member JSON yields an empty map instead of an error.
            return new HashMap<>();
        }
    }

    public HashMap<String, String> getFields() {
        // Returns the stored map itself when present. The empty map for the null case is not kept.
        return fields == null ? new HashMap<>() : fields;
    }

    public Set<String> getPermissions() {
        try {
            String json = getProperty(PROPERTY_PERMISSIONS);
            return new Json().fromJson(json, new JsonParameterizedType(Set.class, String.class));
        } catch (JsonException e) {
            return new HashSet<>();
        }
    }

    private String getProperty(String key) {
        return properties == null ? null : properties.get(key);
    }

}
