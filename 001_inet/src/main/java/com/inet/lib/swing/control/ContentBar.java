/*
 * Shows one Control at a time in a CardLayout keyed by each control's name. The constructor adds
 * every control the manager holds. propertyChange then follows the manager's select, add and
 * remove events, so hidden controls stay children of the panel.
 */
package com.inet.lib.swing.control;

import java.awt.CardLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Properties;

import javax.swing.JPanel;

/**
 * The area of a {@link ControlDialog} that shows the selected {@link Control}. All controls stay in the area, only the
 * selected one is visible, so the search of the dialog finds the components of every control.
 */
public class ContentBar extends JPanel implements PropertyChangeListener {

    /**
     * Card names are the control names, so show cannot tell apart two controls that share a name.
     */
    private final CardLayout cards = new CardLayout();

    /**
     * Create the area with the controls of the manager.
     *
     * @param manager the manager
     */
    public ContentBar( ControlManager manager ) {
        setLayout( cards );
        for( int i = 0; i < manager.getControlCount(); i++ ) {
            Control control = manager.getControl( i );
            // CardLayout keeps the first added card visible until a selection event arrives.
            add( control, control.getName() );
        }
    }

    /**
     * Set the properties of the dialog. The content has no own properties.
     *
     * @param barProperties the properties
     */
    public void setBarProperties( Properties barProperties ) {
        // nothing to configure
    }

    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        // Events whose new value is not a Control, including a null value, are ignored for every
        // property name.
        if( !( evt.getNewValue() instanceof Control ) ) {
            return;
        }
        Control control = (Control)evt.getNewValue();
        switch( evt.getPropertyName() ) {
            case ControlManager.PROPERTY_SELECTED:
                cards.show( this, control.getName() );
                break;
            case ControlManager.PROPERTY_ADD:
                add( control, control.getName() );
                revalidate();
                break;
            case ControlManager.PROPERTY_REMOVE:
                remove( control );
                revalidate();
                break;
            default:
        }
    }
}
