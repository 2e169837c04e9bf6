/*
 * Builds the right-aligned OK, Cancel, Apply and Help buttons of a dialog and turns their clicks
 * into property change events for whoever listens to this panel. The bar also listens itself. A
 * commit property with VALUE_ENABLE or VALUE_DISABLE switches the OK button, and a help property
 * carrying a URL string opens that page in the system browser. registerActions must be called with
 * the dialog's root pane to make OK the default button and bind Escape to Cancel.
 */
package com.inet.lib.swing.control;

import com.inet.lib.i18n.Msg;

import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * The buttons of a {@link ControlDialog}. A click fires {@link ControlManager#PROPERTY_COMMIT},
 * {@link ControlManager#PROPERTY_ROLLBACK}, {@link ControlManager#PROPERTY_APPLY} or {@link ControlManager#PROPERTY_HELP}
 * with the value {@link ControlManager#VALUE_FIRE}.
 */
public class ButtonBar extends JPanel implements PropertyChangeListener {

    /**
     * OK and Cancel are kept in fields because propertyChange and registerActions need them later;
     * Apply and Help are not.
     */
    private final JButton okButton = createButton( "ControlDialog.ok", ControlManager.PROPERTY_COMMIT );

    private final JButton cancelButton = createButton( "ControlDialog.cancel", ControlManager.PROPERTY_ROLLBACK );

    /**
     * Create the buttons.
     *
     * @param manager the manager of the dialog
     */
    public ButtonBar( ControlManager manager ) {
        super( new FlowLayout( FlowLayout.RIGHT ) );
        add( okButton );
        add( cancelButton );
        add( createButton( "ControlDialog.apply", ControlManager.PROPERTY_APPLY ) );
        add( createButton( "ControlDialog.help", ControlManager.PROPERTY_HELP ) );
    }

    /**
     * Create a button that fires the property.
     *
     * @param key the key of the button text
     * @param property the property to fire
     * @return the button
     */
    private JButton createButton( String key, final String property ) {
        // The action's name is the localized text from Msg, and it becomes the button label.
        JButton button = new JButton( new AbstractAction( Msg.getMsg( key ) ) {
            @Override
            public void actionPerformed( ActionEvent e ) {
                // The old value null never equals VALUE_FIRE, so the event is delivered on every
                // click, including repeated ones.
                ButtonBar.this.firePropertyChange( property, null, ControlManager.VALUE_FIRE );
            }
        } );
        // The component name is the message key, not the translated text.
        button.setName( key );
        return button;
    }

    /**
     * Set the properties of the dialog. The button bar has no own properties.
     *
     * @param barProperties the properties
     */
    public void setBarProperties( Properties barProperties ) {
        // nothing to configure
    }

    /**
     * Make OK the default button of the dialog and let Escape cancel it.
     *
     * @param rootPane the root pane of the dialog
     */
    public void registerActions( JRootPane rootPane ) {
        rootPane.setDefaultButton( okButton );
        // Escape anywhere in the window maps to the rollback key. The action map binds that key to
        // the Cancel button's action, so Escape fires the same event as a click on Cancel.
        rootPane.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), ControlManager.PROPERTY_ROLLBACK );
        rootPane.getActionMap().put( ControlManager.PROPERTY_ROLLBACK, cancelButton.getAction() );
    }

    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        Object value = evt.getNewValue();
        if( ControlManager.PROPERTY_COMMIT.equals( evt.getPropertyName() ) ) {
            // a message of type error disables the commit
            if( ControlManager.VALUE_ENABLE.equals( value ) || ControlManager.VALUE_DISABLE.equals( value ) ) {
                // Other values of the commit property, such as VALUE_FIRE from this bar's own OK
                // click, leave the button as it is.
                okButton.setEnabled( ControlManager.VALUE_ENABLE.equals( value ) );
            }
        } else if( ControlManager.PROPERTY_HELP.equals( evt.getPropertyName() ) && value instanceof String && !ControlManager.VALUE_FIRE.equals( value ) ) {
            // the manager answers the help request with the URL of the help page
            try {
                // The VALUE_FIRE check above keeps this bar's own help event from being taken as a
                // URL. A malformed URI, or a browser call that fails or is not supported, is
                // rethrown as an IllegalStateException.
                Desktop.getDesktop().browse( new URI( (String)value ) );
            } catch( Exception ex ) {
                throw new IllegalStateException( ex );
            }
        }
    }
}
