/*
 * JSON data holding one page of a select field's options and the number of all matching options.
 */
package com.inet.field;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A page of the options of a select field and the total number of options.
 */
@JsonData
public class SelectOptionResult
{

    /**
     * Counts all matches, so it can exceed options.size(), e.g. 120 matches sent as a page of 20.
     */
    private int                totalCount;

    private List<SelectOption> options;

    /**
     * Create a result
     *
     * @param totalCount the number of all matching options
     * @param options the options of the requested page
     */
    public SelectOptionResult( int totalCount, @Nonnull List<SelectOption> options )
    {
        this.totalCount = totalCount;
        // Stored as passed, not copied, so later changes to the list show through getOptions.
        this.options = options;
    }

    /**
     * @return the options of the requested page
     */
    public List<SelectOption> getOptions()
    {
        return options;
    }
}
