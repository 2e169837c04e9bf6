/*
 * Stand-in for the message dialog of the Echo2 part of the web GUI host (plugin "remotegui"), which is not part of
 * this tree.
 */
package com.inet.remote.gui.dialogs;

import com.inet.remote.gui.style.AdHocStyles;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.WindowPane;

/**
 * A modal window with a message and an OK button. It shows itself in the main window of the active application.
 */
public class MessageDialog extends WindowPane
{
    /**
     * Shows a message.
     *
     * @param title the title of the window
     * @param message the message
     * @param type the kind of message, 2 for an error; every kind is shown alike
     */
    public MessageDialog( String title, String message, int type )
    {
        this( title, message, null, type );
    }

    /**
     * Shows a message with the error that caused it.
     *
     * @param title the title of the window
     * @param message the message
     * @param cause the error, its text is shown below the message; null for none
     * @param type the kind of message, 2 for an error; every kind is shown alike
     */
    public MessageDialog( String title, String message, Throwable cause, int type )
    {
        setStyleName( AdHocStyles.windowDialog.getName() );
        setTitle( title );
        setModal( true );
        setWidth( new Extent( 400 ) );
        Column column = new Column();
        column.setInsets( new Insets( 10 ) );
        column.setCellSpacing( new Extent( 5 ) );
        column.add( new Label( message ) );
        if( cause != null )
        {
            column.add( new Label( cause.toString() ) );
        }
        Button ok = new Button( "OK" );
        ok.setStyleName( AdHocStyles.buttonSmall.getName() );
        ok.addActionListener( e -> userClose() );
        column.add( ok );
        add( column );
        ApplicationInstance.getActive().getDefaultWindow().getContent().add( this );
    }
}
