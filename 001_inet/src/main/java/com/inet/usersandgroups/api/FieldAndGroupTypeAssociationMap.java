/*
 * Keeps a lazily built, class-wide map from each group type to the group fields associated with
 * it. The map joins the UserGroupField extensions with the FieldAndGroupTypeAssociation extensions
 * from the dynamic extension manager. A listener registered in the static initializer drops the
 * map whenever either extension list changes, and getFieldsFor rebuilds it on its next call.
 */
package com.inet.usersandgroups.api;

import com.inet.field.Field;
import com.inet.plugin.DynamicExtensionListener;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * {@link FieldAndGroupTypeAssociation FieldAndGroupTypeAssociations} map generator.
 */
public class FieldAndGroupTypeAssociationMap {

    /**
     * list of not allowed field keys
     */
    public static final List<String> RESERVED_FIELD_KEYS = Collections.unmodifiableList( Arrays.asList( "groupname", "grouptype",
                                                                                                         "memberid", "permissions" ) );

    /**
     * Set to true by getFieldsFor just before a rebuild and to false by the change listener.
     */
    private static boolean fieldCacheValid = false;

    /**
     * Null until first built and again after each invalidation.
     */
    private static Map<GroupType, List<UserGroupField<Object>>> fieldsByGroupType = null;

    static {
        // Both extension types are watched because a change to either one changes which fields a
        // group type gets.
        DynamicExtensionManager dem = DynamicExtensionManager.getInstance();

        // invalidate the cache if fields or associations change
        DynamicExtensionListener fieldChangeListener = el -> {
            fieldsByGroupType = null;
            fieldCacheValid = false;
        };
        dem.registerListener( FieldAndGroupTypeAssociation.class, fieldChangeListener );
        dem.registerListener( UserGroupField.class, fieldChangeListener );
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static @Nonnull Map<GroupType, List<UserGroupField<Object>>> buildFieldsByGroupType() {
        DynamicExtensionManager dem = DynamicExtensionManager.getInstance();
        List<UserGroupField<Object>> groupFields = (List) dem.get( UserGroupField.class );
        List<FieldAndGroupTypeAssociation> associations = (List) dem.get( FieldAndGroupTypeAssociation.class );
        // Validation runs before anything is built. A null list, a null entry, a duplicate field
        // key or a key from RESERVED_FIELD_KEYS makes the build throw, and the cache then stays
        // null, so the next getFieldsFor call tries again.
        UsersAndGroups.throwIfNullOrContainsNull( groupFields, "list \"groupFields\"" );
        UsersAndGroups.throwIfRegisteredFieldsHaveNonUniqueKeys( groupFields, UserGroupField.class );
        UsersAndGroups.throwIfKeysOfRegisteredFieldsCollideWithReservedKeys( RESERVED_FIELD_KEYS,
                groupFields.stream().map( Field::getKey ).collect( Collectors.toList() ), UserGroupField.class );
        UsersAndGroups.throwIfNullOrContainsNull( associations, "list \"associations\"" );

        // key=groupfield.key; map for faster look ups
        Map<String, UserGroupField<Object>> groupFieldsByKey = new HashMap<>();
        groupFields.forEach( gf -> groupFieldsByKey.put( gf.getKey(), gf ) );

        Map<GroupType, List<UserGroupField<Object>>> result = new HashMap<>();
        // Several associations may name the same group type, and their fields are merged into one
        // list without duplicates. For example, (T, {a, b}) and (T, {b, c}) with only a and b
        // registered give T -> [a, b], and c is dropped.
        for( FieldAndGroupTypeAssociation association : associations ) {
            List<UserGroupField<Object>> fields = result.get( association.getGroupType() );
            if( fields == null ) {
                fields = new ArrayList<>();
                result.put( association.getGroupType(), fields );
            }
            // Within one association the order follows the HashSet of keys, so field order in the
            // list is not the order the keys were given in.
            for( String key : association.getFieldKeys() ) {
                UserGroupField<Object> field = groupFieldsByKey.get( key );
                if( field != null && !fields.contains( field ) ) {
                    fields.add( field );
                }
            }
        }
        return result;
    }

    /**
     * Returns all {@link UserGroupField group fields} that are associated with the given {@link GroupType}.
     *
     * @param groupType the {@link GroupType}
     * @return a list of all {@link UserGroupField group fields} applicable for the group type
     */
    public static List<UserGroupField<Object>> getFieldsFor( GroupType groupType ) {
        // The field is read once into a local, so an invalidation that nulls it between the check
        // and the lookup cannot cause a null dereference.
        Map<GroupType, List<UserGroupField<Object>>> cache = fieldsByGroupType;
        if( cache == null || !fieldCacheValid ) {
            // The flag is set before the build. If a change arrives during the build, the listener
            // resets the flag to false, so the next call rebuilds again even though the map stored
            // below is already stale.
            fieldCacheValid = true;
            cache = buildFieldsByGroupType();
            fieldsByGroupType = cache;
        }

        List<UserGroupField<Object>> list = cache.get( groupType );
        // A group type without associations gets an empty list, and callers receive a read-only
        // view of the cached list.
        return list == null ? Collections.emptyList() : Collections.unmodifiableList( list );
    }
}
