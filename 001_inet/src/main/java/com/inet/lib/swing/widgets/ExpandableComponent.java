package com.inet.lib.swing.widgets;

import java.awt.Component;

/**
 * A collapsible section with a title and a content that is only visible when the section is expanded.
 */
public interface ExpandableComponent {

    /**
     * Get the content of the section.
     *
     * @return the content
     */
    Component getContent();

    /**
     * Get the title of the section that is always visible.
     *
     * @return the title
     */
    Component getTitle();

    /**
     * Expand or collapse the section.
     *
     * @param expanded true to show the content
     */
    void setExpanded( boolean expanded );
}
