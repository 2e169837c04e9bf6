package com.inet.config.recovery;

import com.inet.logging.LogManager;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.InputStream;

import javax.swing.JTextArea;

/**
 * Creates an InputStream from a JTextArea
 */
public class TextAreaInputStream extends InputStream implements KeyListener
{
    private JTextArea textArea; // JTextArea to read the input from.
    private String pendingText = null;
    private int pos = 0;

    /**
     * This Constructor creates an InputStream that reads the lines entered in the specified text
     * area.
     * @param textArea The textArea to read the input from.
     */
    public TextAreaInputStream( JTextArea textArea )
    {
        super();
        this.textArea = textArea;
        this.textArea.addKeyListener( this );
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    @Override
    public int read()
    {
        // After a whole line has been read, one -1 is returned as the end of that line, and the
        // next call blocks until Enter is pressed again. For "ab\n" the calls return 'a', 'b',
        // '\n', then -1.
        if( pendingText != null && pos == pendingText.length() )
        {
            pendingText = null;
            return -1;
        }

        // Blocks the reading thread until keyPressed, on the event thread, fills pendingText and
        // wakes it.
        while( pendingText == null || pos >= pendingText.length() )
        {
            try
            {
                synchronized( this )
                {
                    // Checked again under the lock, so an Enter between the check above and the
                    // wait is not missed.
                    if( pendingText == null || pos >= pendingText.length() )
                    {
                        wait();
                    }
                }
            }
            catch( InterruptedException e )
            {
                LogManager.getConfigLogger().error( e );
            }
        }
        return pendingText.charAt( pos++ );
    }

    /* (non-Javadoc)
     * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
     */
    @Override
    public void keyTyped( KeyEvent ev )
    {
        /* not used */
    }

    /* (non-Javadoc)
     * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
     */
    @Override
    public void keyPressed( KeyEvent ev )
    {
        if( ev.getKeyCode() == KeyEvent.VK_ENTER )
        {
            int linefeedPosition = textArea.getCaret().getMark();
            String text = textArea.getText();
            // Takes the text from the last newline before the mark up to the mark. For "x\nab"
            // with the mark at 4 this gives "ab\n".
            int lastTextPosition = text.lastIndexOf( '\n', linefeedPosition - 1 );
            synchronized( this )
            {
                pendingText = text.substring( lastTextPosition + 1, linefeedPosition ) + "\n";
                pos = 0;
                notifyAll();
            }
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
     */
    @Override
    public void keyReleased( KeyEvent ev )
    {
        /* not used */
    }
}
