package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.permissions.Permission;
import com.inet.permissions.PermissionCategory;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.ui.fields.PermissionDescription;
import com.inet.usersandgroups.api.ui.fields.PermissionPatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

/**
 * A helper to generate a list of permissions from a
 * Permission-Set and a List of permissions to enable
 */
public class PermissionDefinitionHelper
{

    /**
     * Generate the needed lists to generate a Permission-Textfield
     *
     * @param value      the permission list, which are enabled
     * @param groupKey   the groupKey of the field, to get the correct patches
     * @param pvalues    the return value, to get all Permissions and Ancestors to get a label
     * @param lvalues    the return infos, about the selected lines
     */
    public static void createPermissionDefinition( Set<Permission> value, String groupKey, ArrayList<PermissionDescription> pvalues, ArrayList<String> lvalues )
    {

        // add all available permissions to map
        for( Permission p : Permission.values() )
        {
            // Permissions without a category get sort id 10000, so they sort after every category
            // whose sort id is below that.
            PermissionCategory category = p.getCategory();
            // Ancestor keys, root first, so the client can build the label path of each
            // permission.
            String[] parentKeyChain = getParentKeys( p );
            pvalues.add( new PermissionDescription( p.getCategoryKey(), p.getCategoryDisplayName(),
                                                    category == null ? 10000 : category.getSortId(),
                                                    p.getParentKey(), parentKeyChain, p.getKey(), p.getDisplayName(), p.getSortId() ) );
        }

        // add all permissions of the user to list
        for( Permission p : value )
        {
            // Only keys go into lvalues. An empty permission set gives an empty list.
            lvalues.add( p.getKey() );

        }

        // patches the current list of displayable permissions
        for( PermissionPatcher pp : ServerPluginManager.getInstance().get( PermissionPatcher.class ) )
        {
            // A patcher with a null group key applies to every permission field. Otherwise it
            // applies only to the field of its own group.
            String patchGroupKey = pp.getGroupKey();
            if( patchGroupKey == null || patchGroupKey.equals( groupKey ) )
            {
                // Patchers change pvalues and lvalues in place, so they must run after both lists
                // are filled.
                pp.patchGetFields( pvalues, lvalues );
            }
        }

        // Sorting comes after patching, so entries added by patchers are ordered too.
        Collections.sort( lvalues );
        // The list must hold only PermissionDescription objects, or the cast in compare throws
        // ClassCastException. Order is category sort id, then permission sort id, then key
        // ignoring case.
        Collections.sort( pvalues, new Comparator<Object>()
        {
            private int compareDescriptions( PermissionDescription d1, PermissionDescription d2 )
            {
                int categorySortId1 = d1.getCategorySortId();
                int categorySortId2 = d2.getCategorySortId();
                if( categorySortId1 != categorySortId2 )
                {
                    // Values are compared directly rather than subtracted, so large or negative
                    // sort ids cannot overflow into the wrong sign.
                    return categorySortId1 < categorySortId2 ? -1 : 1;
                }
                int sortId1 = d1.getSortId();
                int sortId2 = d2.getSortId();
                if( sortId1 != sortId2 )
                {
                    return sortId1 < sortId2 ? -1 : 1;
                }
                return d1.getKey().compareToIgnoreCase( d2.getKey() );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public int compare( Object o1, Object o2 )
            {
                return compareDescriptions( (PermissionDescription)o1, (PermissionDescription)o2 );
            }
        } );
    }

    /**
     * Returns the ancestor keys of a permission, root first. If C has parent B and B has parent A,
     * the result is [A, B]. The result is empty when there is no parent. The loop ends only when
     * an ancestor reports a null parent key.
     */
    private static String[] getParentKeys( Permission p )
    {
        ArrayList<String> chain = new ArrayList<String>();
        String superKey = p.getParentKey();
        while( superKey != null )
        {
            // Inserting at index 0 puts the root at the start although the walk goes upward.
            chain.add( 0, superKey );
            superKey = Permission.valueOfExistingOrCreate( superKey ).getParentKey();
        }

        return chain.toArray( new String[chain.size()] );
    }
}
