/*
 * Stand-in for the page of the ad-hoc report engine, which is not part of this tree.
 */
package com.inet.adhoc.base.page;

/**
 * A page of the ad-hoc wizard: what the user chose on it and what the engine shows on it.
 */
public class Page
{
    private final PageType type;

    private final Object   userChoices;

    private final Object   data;

    /**
     * Creates a page.
     *
     * @param type the kind of page
     * @param userChoices what the user chose, null for nothing
     * @param data what the engine shows on the page, null for nothing
     */
    public Page( PageType type, Object userChoices, Object data )
    {
        this.type = type;
        this.userChoices = userChoices;
        this.data = data;
    }

    /**
     * Returns the kind of page.
     *
     * @return the type
     */
    public PageType getType()
    {
        return type;
    }

    /**
     * Returns what the user chose on the page.
     *
     * @return the choices, null for nothing
     */
    public Object getUserChoices()
    {
        return userChoices;
    }

    /**
     * Returns what the engine shows on the page.
     *
     * @return the data, null for nothing
     */
    public Object getData()
    {
        return data;
    }
}
