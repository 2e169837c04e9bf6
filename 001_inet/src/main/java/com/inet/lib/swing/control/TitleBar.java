/*
 * Follows selection events and shows the selected control's name as title, together with its icon.
 * The icon is null unless the control overrides getIcon.
 */
package com.inet.lib.swing.control;

import com.inet.lib.swing.InetTitlePanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Properties;

/**
 * The title of a {@link ControlDialog}: the name and icon of the selected {@link Control}.
 */
public class TitleBar extends InetTitlePanel implements PropertyChangeListener {

    /**
     * Set the properties of the dialog. The title bar has no own properties.
     *
     * @param barProperties the properties
     */
    public void setBarProperties( Properties barProperties ) {
        // nothing to configure
    }

    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        // Events for other properties, or with a value that is not a Control, leave the title
        // unchanged.
        if( ControlManager.PROPERTY_SELECTED.equals( evt.getPropertyName() ) && evt.getNewValue() instanceof Control ) {
            Control control = (Control)evt.getNewValue();
            setTitle( control.getName() );
            setIcon( control.getIcon() );
        }
    }
}
