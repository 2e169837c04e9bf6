/*
 * Stand-in for the style names of the Echo2 part of the web GUI host (plugin "remotegui"), which is not part of this
 * tree. The style sheet of the application gives them their looks.
 */
package com.inet.remote.gui.style;

/**
 * The names of the Echo2 styles of the ad-hoc module.
 */
public enum AdHocStyles
{
    /** a dialog window */
    windowDialog,
    /** a selection box */
    defaultSelect,
    /** the background of a page */
    pageBackground,
    /** a split pane */
    splitDefault,
    /** a label on the background of a page */
    labelOnPageBG,
    /** a small button */
    buttonSmall,
    /** a button in the header of a table */
    buttonInTableHeader,
    /** the table of an upload */
    tableUpload;

    /**
     * Returns the name of the style.
     *
     * @return the name
     */
    public String getName()
    {
        return name();
    }
}
