package com.inet.lib.swing.control;

import java.beans.PropertyChangeListener;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * A bar of a {@link ControlDialog} to select the shown {@link Control}. It fires {@link ControlManager#PROPERTY_SELECTED}
 * with the name of the chosen control and follows the events of the {@link ControlManager}.
 */
public interface NavigationBar extends PropertyChangeListener {

    /**
     * Set the properties of the dialog.
     *
     * @param barProperties the properties
     */
    void setBarProperties( Properties barProperties );

    /**
     * Get the component that is added to the dialog.
     *
     * @return the component
     */
    JComponent getComponent();

    /**
     * Set the border of the bar.
     *
     * @param border the border
     */
    void setBorder( Border border );

    /**
     * Add a listener for the selection events of this bar.
     *
     * @param listener the listener
     */
    void addPropertyChangeListener( PropertyChangeListener listener );
}
