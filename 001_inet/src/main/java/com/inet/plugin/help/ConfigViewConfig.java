/*
 * Holds one flag, false in a new instance, that says whether the configuration GUI shows its
 * advanced settings.
 */
package com.inet.plugin.help;

import com.inet.annotations.JsonData;

/**
 * The view settings of the configuration GUI of a user, stored as JSON in the user account.
 */
@JsonData
public class ConfigViewConfig
{
    private boolean advanced;

    /**
     * @return true if the advanced settings are shown
     */
    public boolean isAdvanced()
    {
        return advanced;
    }

    /**
     * @param advanced true to show the advanced settings
     */
    public void setAdvanced( boolean advanced )
    {
        this.advanced = advanced;
    }
}
