package com.inet.usersandgroups.api.ui.details;

import javax.annotation.Nullable;

/**
 * A user detail extension that supports a statistic with a limit like a license count
 */
public interface StatisticalUserDetails
{

    /**
     * Returns maximum value for progress indicator
     * 
     * @return maximum
     */
    public int getMaximumNumber();

    /**
     * Returns the the title for the progressbar
     * 
     * @return the title
     */
    public String getAdditionalCategoryTitle();

    /**
     * Gets the tooltip of the additional category
     * 
     * @return a string representing the category tooltip or null
     */
    public default @Nullable String getAdditionalCategoryTooltip()
    {
        // Null by default, so callers must accept a missing tooltip. Implementations override this
        // only to supply one.
        return null;
    }

    /**
     * Returns the maximum number for the additional category like protocol
     * 
     * @return maximum
     */
    public int getMaxCategoryNumber();

    /**
     * Returns the progresspar value
     * 
     * @return current number
     */
    public int getCategoryCount();

    /**
     * Indicates that the user counts as an active user e.g. is not deactivated.
     * 
     * @return true for an active user
     */
    public boolean isActive();

}
