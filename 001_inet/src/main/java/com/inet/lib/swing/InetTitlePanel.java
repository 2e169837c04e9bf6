package com.inet.lib.swing;

import com.inet.lib.swing.gradient.ColorGradientPanel;
import com.inet.lib.swing.gradient.LimitedBorderGradientPosition;
import com.inet.lib.util.SwingFunctions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Panel to render title information with a white background.
 */
public class InetTitlePanel extends JPanel {

    private static final int DEFAULT_WIDTH = 500;
    private ColorGradientPanel gradientPanel;

    private JLabel titleLabel;
    private JLabel descriptionLabel;
    private JLabel iconLabel;
    private int panelWidth;
    private int minimumHeight = 65;

    /**
     * Creates an InetTitlePanel with the width DEFAULT_WIDTH=500. Use {@link InetTitlePanel#InetTitlePanel(int)} if you need a
     * different width.
     */
    public InetTitlePanel()
    {
        // -1 selects DEFAULT_WIDTH.
        this(-1);
    }

    /**
     * Creates an {@link InetTitlePanel} and sets the properties. Description is a HTML text and only the width is defined. The height
     * grows/shrinks with given text.
     *
     * @param title       the title text for the panel.
     * @param description the description (HTML without width/height) text.
     * @param icon        the icon to use for the title panel.
     */
    public InetTitlePanel( String title, String description, Icon icon )
    {
        this(-1);
        setTitle( title );
        setDescription( description );
        setIcon( icon );
    }

    /**
     * Creates an empty InetTitlePanel.
     *
     * @param panelWidth Width of the InetTitlePanel
     */
    @SuppressWarnings("javadoc")
    public InetTitlePanel( int panelWidth )
    {
        super( new BorderLayout() );

        // Zero or negative widths fall back to 500.
        this.panelWidth = ( panelWidth <= 0 ? DEFAULT_WIDTH : panelWidth );
        gradientPanel = new ColorGradientPanel( Color.white, LaF.CLR_GRADIENT, new LimitedBorderGradientPosition( 1, 2, 170));
        titleLabel = new JLabel();
        descriptionLabel = new JLabel();
        iconLabel = new JLabel();

        titleLabel.setName( "InetTitlePanel.Title" );
        descriptionLabel.setName( "InetTitlePanel.Description" );

        setBackground( Color.white );
        add( gradientPanel, BorderLayout.CENTER );
        gradientPanel.setLayout( new GridBagLayout() );

        titleLabel.setFont( titleLabel.getFont().deriveFont( Font.BOLD ) );
        descriptionLabel.setVerticalAlignment( SwingConstants.TOP );

        gradientPanel.add( titleLabel, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, new Insets( 5, 10, 5, 2 ), 0, 0 ) );
        gradientPanel.add( descriptionLabel, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, new Insets( 2, 20, 5, 5 ), 0, 0 ) );
        // The icon spans both rows at the right. The description takes all extra space through its
        // weights of 1.
        gradientPanel.add( iconLabel, new GridBagConstraints( 1, 0, 1, 2, 0, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH,
            new Insets( 10, 37, 10, 10 ), 0, 0 ) );

        gradientPanel.setBorder( SwingFunctions.createSideBorder( 1 ) );
    }

    /**
     * Set the title of the panel.
     *
     * @param title the title text display in BOLD size.
     */
    public void setTitle( String title )
    {
        if( title == null ) {
            // A null title shows as an empty label.
            title = "";
        }
        titleLabel.setText( title );
    }

    /**
     * Sets the {@link Icon} which is displayed on the right side.
     *
     * @param icon the icon to use
     */
    public void setIcon( Icon icon )
    {
        if( icon == null ) {
            // A transparent 32 x 32 placeholder keeps the icon column's space when no icon is
            // given.
            icon = new ImageIcon(new BufferedImage( 32, 32, BufferedImage.TYPE_INT_ARGB ));
        }
        iconLabel.setIcon( icon );
    }

    /**
     * @param description the text as HTML; only the width of the {@link JLabel} is defined. The panel height grows/shrinks with the
     *          displayed text.
     */
    public void setDescription( String description )
    {
        if( description == null ) {
            description = "";
        }

        // The width is given both as a style and as an attribute. The label is laid out at
        // panelWidth to measure the wrapped height of the description.
        descriptionLabel.setText( "<html><div style='width=" + panelWidth + "' width='" + panelWidth + "'>" + description + "</div></html>" );
        Dimension preferredSize = descriptionLabel.getUI().getPreferredSize( descriptionLabel );
        // the size is computed from the text with a fixed width; afterwards the text is set again without the width
        descriptionLabel.setPreferredSize( preferredSize );
        descriptionLabel.setText( "<html>" + description + "</html>" );
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension d = super.getPreferredSize();
        // The height only grows. It starts at 65 and keeps the largest preferred height seen, so
        // the panel never shrinks after the description gets shorter.
        minimumHeight = Math.max( minimumHeight, d.height );
        d.height = minimumHeight;
        return d;
    }
}
