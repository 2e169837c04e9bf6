package com.inet.lib.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Special alternative to {@link InetTitlePanel} to create smaller titles the {@link javax.swing.BorderFactory#createTitledBorder(String)}
 * to use. The panel beside the text contains a painted line.
 */
public class InetTitleLine extends JPanel
{
    private JLabel textLabel;

    private JPanel decorationPanel = new JPanel()
    {
        @Override
        public final void paintComponent( Graphics g0 )
        {
            super.paintComponent( g0 );
            g0.setColor( InetLookAndFeel.ILNF_BUTTON_COLOR );
            // Draws a 4 pixel bar centred vertically, starting 5 pixels in and ending 2 pixels
            // before the right edge. With a height of 20 it fills rows 8 to 11. The white line on
            // row 9 adds a highlight, and the black outline over the same rectangle reaches row
            // 12.
            g0.fillRect( 5, getHeight() / 2 - 2, getWidth() - 7, 4 );

            g0.setColor( Color.WHITE );
            g0.drawLine( 5, getHeight() / 2 - 1, getWidth() - 3, getHeight() / 2 - 1 );

            g0.setColor( Color.BLACK );
            g0.drawRect( 5, getHeight() / 2 - 2, getWidth() - 7, 4 );
        }
    };

    /**
     * Craete with title text
     * @param title the title text to add to the panel.
     */
    public InetTitleLine(String title) {
        setLayout( new BorderLayout() );

        textLabel = new JLabel(title) {
            @Override
            public final Dimension getPreferredSize()
            {
                Dimension ps = super.getPreferredSize();
                // 5 extra pixels keep the text clear of the bar.
                return new Dimension( ps.width + 5, ps.height );
            }
        };
        textLabel.setFont( textLabel.getFont().deriveFont( Font.BOLD ) );

        add( textLabel, BorderLayout.WEST );

        add( decorationPanel, BorderLayout.CENTER );
    }

    /**
     * Create with the title text and a left inset.
     * @param title the title text to add to the panel.
     * @param inset the left inset to use befire the text.
     */
    public InetTitleLine(String title, int inset) {
        this(title);
        // Replaces any border on the label with an empty one that only indents the text.
        textLabel.setBorder( BorderFactory.createEmptyBorder( 0, inset, 0, 0 ) );
    }

    /**
     * Sets the title text.
     * @param text the new title text
     */
    public void setText( String text )
    {
        textLabel.setText( text );
    }

    /**
     * @return the label that shows the title text.
     */
    public JLabel getTextLabel()
    {
        return textLabel;
    }
}
