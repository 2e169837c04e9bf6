/*
 * Holds the fixed type and text of a status message, plus the control that reported it. Only type
 * ERROR blocks the commit. The shared NONE constant, with type -1 and empty text, clears the
 * status line.
 */
package com.inet.lib.swing.control;

/**
 * A status message of a dialog, for example the result of {@link Control#verify(boolean)}.
 */
public class Message {

    /**
     * An error: the dialog can not be committed.
     */
    public static final int ERROR = 1;

    /**
     * The empty message that clears the status.
     */
    public static final Message NONE = new Message( -1, "" );

    /**
     * StatusBar compares this only with ERROR: 1 turns the text red, and any other value keeps the
     * default color.
     */
    private final int type;

    private final String text;

    /**
     * Null until setControl is called; the constructor leaves it unset.
     */
    private Control control;

    /**
     * Create a message.
     *
     * @param type {@link #ERROR}, or any other value for a message that does not block the commit
     * @param text the text to show
     */
    public Message( int type, String text ) {
        this.type = type;
        this.text = text;
    }

    /**
     * Get the type of the message.
     *
     * @return {@link #ERROR}, -1 for {@link #NONE} or the type of a message that does not block the commit
     */
    public int getType() {
        return type;
    }

    /**
     * Get the text of the message.
     *
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * Set the control that reported this message.
     *
     * @param control the control
     */
    public void setControl( Control control ) {
        this.control = control;
    }
}
