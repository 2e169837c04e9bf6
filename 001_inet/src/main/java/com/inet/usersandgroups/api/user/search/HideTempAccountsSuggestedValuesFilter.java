package com.inet.usersandgroups.api.user.search;

import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *
 * Filter out {@link UserAccountType#Temp} accounts for suggested values.
 *
 */
public class HideTempAccountsSuggestedValuesFilter extends SuggestedValuesFilter<GUID>
{

    /**
     * The accounts to hide are searched once at construction. Accounts that become Temp later are
     * not hidden by this instance.
     */
    private int maxValues;

    private Set<SearchTag> suggestedTags;

    private Set<GUID> hiddenAccountIds;

    /**
     * @param maxValues the maximum number of suggested values
     * @param suggestedTags the tags to suggest values for, or null
     */
    public HideTempAccountsSuggestedValuesFilter( int maxValues, @Nullable Set<SearchTag> suggestedTags )
    {
        super();
        this.maxValues = maxValues;
        // May be null, and getSearchTags then returns null.
        this.suggestedTags = suggestedTags;

        // collect the ids of all temp accounts
        UserManager instance = UserManager.getRecoveryEnabledInstance();
        hiddenAccountIds = instance.getSearchEngine()
                .simpleSearch( new SearchCommand( "useraccounttype", SearchCondition.SearchTermOperator.Equals, UserAccountType.Temp.name() ) );
    }

    /**
     * @see com.inet.search.SuggestedValuesFilter#getMaxValues()
     */
    @Override
    public int getMaxValues()
    {
        return maxValues;
    }

    /**
     * @see com.inet.search.SuggestedValuesFilter#getSearchTags()
     */
    @Override
    public Collection<SearchTag> getSearchTags()
    {
        return suggestedTags;
    }

    /**
     * @see com.inet.search.SuggestedValuesFilter#getCondition()
     */
    @Override
    public @Nonnull Predicate<GUID> getCondition()
    {
        // Keeps every id that was not a Temp account when this filter was created.
        return f -> !hiddenAccountIds.contains( f );
    }

}
