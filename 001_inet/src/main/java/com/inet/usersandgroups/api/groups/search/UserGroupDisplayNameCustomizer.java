/*
 * Builds a search result's display name from the "groupname" tag alone, and reports that tag as
 * the only field it used.
 */
package com.inet.usersandgroups.api.groups.search;

import com.inet.search.DisplayNameCustomizer;
import com.inet.search.DisplayNameWithListOfIncludedFields;
import com.inet.search.SearchTag;
import com.inet.search.index.SearchTagProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Returns the displayname with the right order and the displayfields
 *
 */
public class UserGroupDisplayNameCustomizer implements DisplayNameCustomizer
{

    /** 
     * {@inheritDoc} 
     */
    @Override
    public DisplayNameWithListOfIncludedFields getDisplayNameAndListOfIncludedFieldsFor( SearchTagProvider searchTags,
                                                                                         Map<String, Object> values )
    {
        SearchTag groupName = searchTags.getTag( "groupname" );
        if (groupName == null) {
            // Without a registered group name tag there is nothing to show, so the result is an
            // empty name with no included fields.
            return new DisplayNameWithListOfIncludedFields("", Collections.emptyList());
        }

        final List<String> includedTags = new ArrayList<>();
        includedTags.add( groupName.getTag() );
        // The cache entry stores the group ID string under this tag, and the tag's getDisplayValue
        // turns that stored text into what is shown.
        String displayName = groupName.getDisplayValue( values.get( groupName.getTag() ).toString() );
        return new DisplayNameWithListOfIncludedFields(displayName, includedTags);
    }

}
