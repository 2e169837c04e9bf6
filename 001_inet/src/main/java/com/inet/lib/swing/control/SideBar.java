/*
 * Vertical panel that wraps its content in a borderless scroll pane that scrolls only vertically.
 * Horizontal scrolling is off, so checkSize widens the pane to the content width plus the vertical
 * scroll bar. The content is then not cut off at the side when the bar appears.
 */
package com.inet.lib.swing.control;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * A vertical bar that scrolls its content if it is higher than the bar.
 */
public abstract class SideBar extends JPanel {

    private final JScrollPane scrollPane = new JScrollPane( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );

    /**
     * Create an empty bar.
     */
    protected SideBar() {
        super( new BorderLayout() );
        scrollPane.setBorder( null );
        add( scrollPane, BorderLayout.CENTER );
    }

    /**
     * Set the content of the bar.
     *
     * @param content the content
     */
    public void setContent( JComponent content ) {
        scrollPane.setViewportView( content );
        checkSize();
    }

    /**
     * Adapt the width of the bar to the content after the content has changed, leaving room for the scroll bar.
     */
    public void checkSize() {
        Component view = scrollPane.getViewport().getView();
        if( view != null ) {
            Dimension size = view.getPreferredSize();
            // Example: content 180 pixels wide with a 15 pixel scroll bar asks for 195 pixels, and
            // the height stays that of the content.
            size.width += scrollPane.getVerticalScrollBar().getPreferredSize().width;
            scrollPane.setPreferredSize( size );
        }
        // Runs even without a view, so the layout is redone after the content was cleared.
        revalidate();
    }
}
