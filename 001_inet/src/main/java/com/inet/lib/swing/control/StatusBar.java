/*
 * Shows the text of the latest Message from status events in a single label. The text is red for
 * errors and in the look and feel's label color otherwise.
 */
package com.inet.lib.swing.control;

import java.awt.BorderLayout;
import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * The status line of a {@link ControlDialog} that shows the current {@link Message}.
 */
public class StatusBar extends JPanel implements PropertyChangeListener {

    /**
     * Starts with a blank, the same value later shown for an empty message.
     */
    private final JLabel label = new JLabel( " " );

    /**
     * Create an empty status bar.
     */
    public StatusBar() {
        super( new BorderLayout() );
        label.setName( "StatusBar.Message" );
        // Two pixels above and below and five left and right keep the text off the edges.
        label.setBorder( BorderFactory.createEmptyBorder( 2, 5, 2, 5 ) );
        add( label, BorderLayout.CENTER );
    }

    /**
     * Set the properties of the dialog. The status bar has no own properties.
     *
     * @param barProperties the properties
     */
    public void setBarProperties( Properties barProperties ) {
        // nothing to configure
    }

    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        // Other property names, and values that are not a Message, leave the label unchanged.
        // Message.NONE, with empty text and type -1, shows a blank in the default color.
        if( ControlManager.PROPERTY_STATUS.equals( evt.getPropertyName() ) && evt.getNewValue() instanceof Message ) {
            Message message = (Message)evt.getNewValue();
            String text = message.getText();
            // a blank keeps the height of the line
            label.setText( text == null || text.isEmpty() ? " " : text );
            // The default color is looked up for each message, so it follows a change of the look
            // and feel.
            label.setForeground( message.getType() == Message.ERROR ? Color.RED : UIManager.getColor( "Label.foreground" ) );
        }
    }
}
