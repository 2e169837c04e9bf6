package com.inet.usersandgroups.api.groups.persistence;

import com.inet.error.PersistenceException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MemberToTypeCardinality;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupMembership;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Utility class for the groups persistency methods.
 *
 */
public class UserGroupPersistenceUtils {

    /**
     * Only the keys of ge are compared, so keys present only in persistence are ignored. A missing
     * key and a null value count as equal. Example: persistence {a=1, b=2} and ge {a=1} give
     * false.
     */
    public static boolean hasDifferencesBetweenValues(Map<String, String> persistence, //
                                                      Map<String, String> ge) {
        for (String key : ge.keySet()) {
            if (!Objects.equals(persistence.get(key), ge.get(key))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts raw, persisted user group data into a MutableUserGroupData object.
     *
     * @param groupID used to generate the warning message on data corruption.
     * @param fieldsToInclude the fields that shall be respected.
     * @param persistedData data content must match the data types specified by the fieldsToInclude param.
     * Data may also contain entries for fields that are not included by the fieldsToInclude parameter, this data will be ignored.
     * The stored data may represent the following states:
     * <ul>
     *  <li>null - in this case the field is set to null</li>
     *  <li>"null" - in this case the field is set to null</li>
     *  <li>otherwise, the value is deserialized and the field is set to that value</li>
     * </ul>
     * In case a persisted value can not be deserialized, a warning is logged and the default value of the field is used.
     *
     * @return a new MutableUserGroupData object initialized with the field values defined in the provided {@code persistedData} parameter or
     * with the default field values in case those fields are not contained in the {@code persistedData} parameter, never <code>null</code>.
     */
    public static MutableUserGroupData convertToMutableUserGroupData( GUID groupID, //
                                                                      List<UserGroupField<Object>> fieldsToInclude, //
                                                                      HashMap<String, String> persistedData ) {

        Json json = new Json();
        Map<UserGroupField<Object>, Object> dataToDeserialize = new HashMap<>();

        for ( UserGroupField userGroupField : fieldsToInclude ) {
            String propertyName = userGroupField.getKey();
            // Fields absent from persistedData get no entry here, so createAndFillWithValidValues
            // applies their defaults. Keys of persistedData for fields not in the list are never
            // read.
            if ( persistedData.containsKey( propertyName ) ) {
                String serializedValue = persistedData.get( propertyName );

                try {
                    Object value;

                    // Both Java null and the text "null" become null without calling the parser.
                    if ( serializedValue == null || "null".equals( serializedValue ) ) {
                        value = null;
                    } else {
                        value = json.fromJson( serializedValue, userGroupField.getGenericType() );
                    }

                    // Reached only when parsing succeeded. A failed field stays absent and later
                    // gets its default value.
                    dataToDeserialize.put( userGroupField, value );

                } catch ( JsonException e ) {
                    // a corrupt value must not stop loading; the default value is used instead

                    String format = "Could not deserialize value of field \"%s\" defined for group with ID \"%s\". " + //
                                    "Default value will be used instead.";

                    String warning = String.format( format, propertyName, groupID );
                    // The message and the exception are logged as two separate warnings.
                    UsersAndGroups.LOGGER.warn( warning );
                    UsersAndGroups.LOGGER.warn( e );
                }
            }
        }

        return MutableUserGroupData.createAndFillWithValidValues( groupID, fieldsToInclude, dataToDeserialize );
    }

    /**
     * Method to create a Set of {@link Permission} objects from JSON representation.
     *
     * @param jsonPermissions Set of permission keys
     * @return Set of Permission objects.
     */
    public static Set<Permission> convertKeysToPermissions( Set<String> jsonPermissions ) {

        Set<Permission> permissionsSetFromJson = new HashSet<>();
        for (String permissionKey : jsonPermissions) {
            permissionsSetFromJson.add(Permission.valueOfExistingOrCreate(permissionKey));
        }

        return permissionsSetFromJson;
    }


    /**
     * Converts the given data into #{@link UserGroupMembership} object, validates correctness of the object and throws
     * an exception if the correctness of the object cannot be proved.
     *
     * @param groupID ID of the group the membership data belongs to, used only for logging and error message.
     * @param groupTypeDef type of the group.
     * @param membersMap Map with member IDs as keys and list of membership type keys as values.
     * @return a valid {@link UserGroupMembership} object, never <code>null</code>.
     *
     * @throws PersistenceException when provided data does not result in a valid {@link UserGroupMembership} object.
     */
    public static UserGroupMembership convertToUserGroupMembershipOrThrowIfInvalid( GUID groupID, //
                                                                                    GroupTypeDef groupTypeDef, //
                                                                                    Map<GUID, Set<String>> membersMap ) {
        // Unknown type keys are dropped with an error log rather than failing here. Only
        // validate() below decides whether the result is rejected.
        Map<GUID, Set<MembershipType>> resolvedMembershipTypes = resolveMembershipTypes( groupID, groupTypeDef, membersMap );

        UserGroupMembership userGroupMembership = new UserGroupMembership( groupTypeDef.getMembershipTypes(), //
                                                                          groupTypeDef.getMemberToTypeCardinality(), //
                                                                          resolvedMembershipTypes ); //

        Optional<String> validationResult = userGroupMembership.validate();

        if ( validationResult.isPresent() ) {
            String errorMessage = validationResult.get();
            // The validation message is wrapped in an IllegalStateException inside the
            // PersistenceException.
            throw new PersistenceException( new IllegalStateException( errorMessage ) );

        } else {
            return userGroupMembership;
        }
    }

    /**
     * Resolves the raw membership data (membership type keys) into actual {@link MembershipType} objects.
     *
     * @param groupID ID of the group, used only for logging.
     * @param groupTypeDef type of the group providing the valid membership types.
     * @param membersMap Map with member IDs as keys and membership type keys as values.
     *
     * @return Map containing the resolved membership types for each member ID, never <code>null</code>.
     */
    private static Map<GUID, Set<MembershipType>> resolveMembershipTypes( GUID groupID, //
                                                                          GroupTypeDef groupTypeDef, //
                                                                          Map<GUID, Set<String>> membersMap ) {
        Map<GUID, Set<MembershipType>> resolvedMembershipTypes = new HashMap<>();

        // Collectors.toMap throws IllegalStateException if two membership types share a key.
        Map<String, MembershipType> availableTypes = groupTypeDef.getMembershipTypes().stream() //
                                                                           .collect( Collectors.toMap( MembershipType::getKey, //
                                                                                                       Function.identity() ) );

        // convert membership type keys into membership type objects
        for ( GUID memberID : membersMap.keySet() ) {
            Set<String> membershipTypeKeys = membersMap.get( memberID );

            // A member with no type keys is kept with an empty set, so validation sees zero types
            // for it.
            if (membershipTypeKeys.isEmpty()) {
                resolvedMembershipTypes.put( memberID, Collections.emptySet() );
                continue;
            }

            Set<MembershipType> typeList = new HashSet<>();

            for ( String typeKey : membershipTypeKeys ) {
                // Stored keys are lower-cased before lookup, so a stored "Owner" resolves to the
                // type with key "owner".
                typeKey = typeKey.toLowerCase();

                MembershipType type = availableTypes.get( typeKey );

                // An unknown key is skipped. If every key of a member is unknown, the member ends
                // up with an empty set.
                if ( type != null ) {
                    typeList.add( type );
                } else {
                    String errorMessage = "Found that invalid membership type is assigned to group member: " + //
                                          "UserAccountID=\"" + memberID + "\", " + //
                                          "GroupID=\"" + groupID + "\", " + //
                                          "KeyOfInvalidMembershipType=\"" + typeKey + "\", " + //
                                          "KeysOfValidMembershipTypes=\"" + availableTypes.keySet() + "\"";

                    UsersAndGroups.LOGGER.error( errorMessage );
                }
            }

            resolvedMembershipTypes.put( memberID, typeList );
        }

        return resolvedMembershipTypes;
    }

    /**
     * Modifies the given member map (MUTATES) based on the given members to add or remove.
     *
     * @param groupID used in the error message.
     * @param membersMap may contain some members or may be empty, must not be <code>null</code>.
     * @param membersToAdd Map containing UserAccounts and MembershipTypes that shall be added to the group, must not be <code>null</code>.
     * @param membersToRemove Map containing UserAccounts and MembershipTypes that shall be removed from the group, must not be <code>null</code>.
     * @param cardinality the {@link MemberToTypeCardinality cardinality} that applies for the given {@link GroupTypeDef group type},
     * it is used in this method to detect errors during modification of the membersMap.
     *
     * @throws IllegalArgumentException in case the result of the modification (add & remove actions) causes the membersMap to be invalid.
     */
    public static void updateMembersMapAndThrowIfInvalid( GUID groupID, //
                                                          Map<GUID, Set<String>> membersMap, //
                                                          Map<GUID, Set<MembershipType>> membersToAdd, //
                                                          Map<GUID, Set<MembershipType>> membersToRemove, //
                                                          MemberToTypeCardinality cardinality ) {

        // Adding runs before removing, so a type named in both maps ends up removed. Example: add
        // {m=[A]} and remove {m=[A]} leave m without A.
        addMembers( membersMap, membersToAdd );
        // When zero types are not acceptable, a member stripped of its last type is dropped
        // entirely rather than left with an empty set that the check below would reject.
        removeMembers( membersMap, membersToRemove, !cardinality.isAcceptableNumberOfTypes( 0 ) );

        // Only members touched by this call are checked. Other members keep whatever state they
        // already had.
        Set<GUID> modifiedUserIDs = new HashSet<>( membersToAdd.keySet() );
        modifiedUserIDs.addAll( membersToRemove.keySet() );

        for ( GUID modifiedUserID : modifiedUserIDs ) {
            Set<String> keysOfAssignedTypes = membersMap.get( modifiedUserID );

            // null means the member was removed, and a removed member is never an error.
            if ( keysOfAssignedTypes != null && !cardinality.isAcceptableNumberOfTypes( keysOfAssignedTypes.size() ) ) {
                String format = "membership data of group with ID %s can not be edited " + //
                                "because number of membership types assigned to member with ID %s would be incorrect";

                String message = String.format( format, groupID, modifiedUserID );
                // membersMap has already been modified when this is thrown.
                throw new IllegalArgumentException( message );
            }
        }
    }

    private static void addMembers( Map<GUID, Set<String>> membersMap, //
                                    Map<GUID, Set<MembershipType>> membersToAdd ) {
        for ( GUID memberToAdd : membersToAdd.keySet() ) {

            if ( !membersMap.containsKey( memberToAdd ) ) {
                // A new member starts with no types, and the types to add are merged into that
                // set.
                membersMap.put( memberToAdd, new HashSet<>() );
            }

            Set<String> membershipTypesForMember = membersMap.get( memberToAdd );

            Set<MembershipType> typesToAdd = membersToAdd.get( memberToAdd );
            // Only type keys are stored, so adding a type the member already has changes nothing.
            typesToAdd.forEach( membershipType -> membershipTypesForMember.add( membershipType.getKey() ) );
        }
    }

    private static void removeMembers( Map<GUID, Set<String>> membersMap, //
                                       Map<GUID, Set<MembershipType>> membersToRemove, //
                                       boolean removeMemberWithoutTypes ) {
        for ( GUID memberToRemove : membersToRemove.keySet() ) {

            if ( !membersMap.containsKey( memberToRemove ) ) {
                continue; // member is already not present -> nothing to do
            }

            Set<MembershipType> typesToRemove = membersToRemove.get( memberToRemove );

            // An empty set of types to remove means the whole member is removed, whatever types it
            // holds.
            if ( typesToRemove.isEmpty() ) {
                // if no explicit types to remove are specified, we interpret it as "remove all types from this member"
                // -> remove this member
                membersMap.remove( memberToRemove );

            } else {
                // otherwise we only remove the explicitly defined types
                Set<String> membershipTypesForMember = membersMap.get( memberToRemove );
                typesToRemove.forEach( membershipType -> membershipTypesForMember.remove( membershipType.getKey() ) );

                if ( removeMemberWithoutTypes && membershipTypesForMember.isEmpty() ) {
                    membersMap.remove( memberToRemove );
                }
            }
        }
    }

}
