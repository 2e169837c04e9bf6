package com.inet.lib.swing;

import com.inet.lib.util.SwingFunctions;

import java.awt.Container;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Contains factory methods to create several kinds of {@link JButton} which comply to modern standards
 */
public class ButtonFactory {

    /** MouseAdapter that adds a pressed button border. */
    private static MouseAdapter borderHoverListener = new MouseAdapter() {
        // Shared by every styled button. It reads the button from the event source, so one
        // instance serves all of them.
        @Override
        public final void mouseEntered( MouseEvent ev )
        {
            // A disabled button gets no hover border, so it does not look clickable.
            AbstractButton button = (AbstractButton)ev.getSource();
            if( button.isEnabled() ) {
                button.setBorderPainted( true );
            }
        }

        @Override
        public final void mouseExited( MouseEvent ev )
        {
            AbstractButton button = (AbstractButton)ev.getSource();
            // A selected toggle button keeps its border after the pointer leaves. For toggles
            // selected by a click, this is what keeps the selected state visible.
            if( !( button instanceof JToggleButton && button.getModel().isSelected() ) ) {
                button.setBorderPainted( false );
            }
        }
    };

    /**
     * Create a {@link JToolBar} that automatically adds "toggle buttons" if an {@link Action} is added.
     *
     * @param orientation {@link javax.swing.SwingConstants} orientation
     * @return the created toolbar
     */
    public static JToolBar createFixedToolBar( int orientation )
    {
        // Every Action added through add(Action) becomes a toggle button instead of the default
        // toolbar button.
        JToolBar toolBar = new JToolBar( orientation )
        {
            @Override
            public final JButton add( Action a )
            {
                // The added component is a JToggleButton, which cannot be returned as a JButton.
                super.add( createToggleButton( a, null ) );
                return null;
            }
        };
        // Floating is off, so the toolbar stays fixed in its container.
        toolBar.setFloatable( false );
        toolBar.setRollover( true );
        return toolBar;
    }

    /**
     * Create a plain button with default border.
     *
     * @param icon the {@link Icon} to place on the button.
     * @return the plain {@link JButton}.
     */
    public static JButton createPlainButton( Icon icon )
    {
        return new JButton(icon);
    }

    /**
     * Create a plain button with default border.
     *
     * @param icon the {@link Icon} to place on the button.
     * @param tip the {@link String} to display as tooltip.
     * @return the plain {@link JButton}.
     */
    public static JButton createPlainButton( Icon icon, String tip )
    {
        JButton button = createPlainButton( icon );
        button.setToolTipText(tip);
        return button ;
    }

    /**
     * Create a plain button with default border.
     *
     * @param caption the {@link String} to place on the button.
     * @return the plain {@link JButton}.
     */
    public static JButton createPlainButton( String caption )
    {
        return new JButton(caption);
    }

    /**
     * Create a plain button with default border.
     *
     * @param action the {@link Action}.
     * @return the created button.
     */
    public static JButton createPlainButton( Action action )
    {
        return new JButton(action);
    }

    /**
     * Create a tool bar button.
     *
     * @param action the {@link Action}.
     * @param tip the {@link String} to display as tooltip.
     * @return the created button.
     */
    public static JButton createToolBarButton( Action action, String tip )
    {
        return styleButton( new JButton(action), tip );
    }

    /**
     * Create a tool bar button with text.
     *
     * @param action the {@link Action}.
     * @param tip the {@link String} to display as tooltip.
     * @return the created button.
     */
    public static JButton createToolBarTextButton( Action action, String tip )
    {
        return styleTextButton( new JButton(action), tip );
    }

    /**
     * Create a tool bar button with text.
     *
     * @param caption the {@link String} to place on the button.
     * @param tip the {@link String} to display as tooltip.
     * @return the created button.
     */
    public static JButton createToolBarButton( String caption, String tip )
    {
        return styleTextButton( new JButton(caption), tip );
    }

    /**
     * Create a tool bar button.
     *
     * @param icon the {@link Icon} to place on the button.
     * @param tip the {@link String} to display as tooltip.
     * @return the created button.
     */
    public static JButton createToolBarButton( Icon icon, String tip )
    {
        return styleButton( new JButton(icon), tip );
    }

    /**
     * Create a tool bar button.
     *
     * @param action the {@link Action}.
     * @param tip the {@link String} to display as tooltip.
     * @param margin the margins for the label.
     * @param width width of the button
     * @param height height of the button
     * @return the created button.
     */
    public static JButton createToolBarButton( Action action, String tip, Insets margin, int width, int height )
    {
        return styleFixedButton( new JButton(action), tip, margin, width, height );
    }

    /**
     * Style the button in the default size.
     *
     * @param button the button.
     * @param tip the {@link String} to display as tooltip.
     * @return the button argument.
     */
    private static <T extends AbstractButton> T styleButton( T button, String tip ) {
        // The default tool bar look is a 26 x 26 button with a 2 pixel margin on every side.
        return styleFixedButton( button, tip, new Insets(2, 2, 2, 2), 26, 26 );
    }

    /**
     * Make the button a fixed dimension with the given margin
     *
     * @param button the button.
     * @param tip the {@link String} to display as tooltip.
     * @param margin the intended margin
     * @param width Width
     * @param height Height
     * @return the button argument.
     */
    private static <T extends AbstractButton> T styleFixedButton( T button, String tip, Insets margin, int width, int height ) {
        // A null or empty tip leaves any tooltip the button already has, such as one taken from
        // its Action.
        if(tip != null && !tip.isEmpty()) {
            button.setToolTipText( tip );
        }
        if(margin != null) {
            button.setMargin(margin);
        }
        // Only the icon is shown, even when the Action carries a name.
        button.setHideActionText( true );
        SwingFunctions.setFixedSize( button, width, height );
        // Not opaque and with no border until the pointer enters, so the button blends into the
        // toolbar. The shared listener paints the border on hover.
        button.setOpaque( false );
        button.setBorderPainted( false );
        button.addMouseListener( borderHoverListener );
        return button;
    }

    /**
     * Style the button.
     *
     * @param button the button.
     * @param tip the {@link String} to display as tooltip.
     * @return the button argument.
     */
    private static <T extends AbstractButton> T styleTextButton( T button, String tip ) {
        if(tip != null && !tip.isEmpty()) {
            button.setToolTipText( tip );
        }
        // Unlike the fixed variants, the size follows the text and the action text stays visible.
        button.setMargin( new Insets(2, 2, 2, 2) );
        button.setOpaque( false );
        button.setBorderPainted( false );
        button.addMouseListener( borderHoverListener );
        return button;
    }

    /**
     * Create a small tool bar button.
     *
     * @param action the {@link Action}.
     * @param tip the {@link String} to display as tooltip.
     * @return the created button.
     */
    public static JButton createSmallButton( Action action, String tip )
    {
        // Same styling as the tool bar buttons, but 16 x 16.
        return styleFixedButton( new JButton(action), tip, new Insets(2, 2, 2, 2), 16, 16 );
    }

    /**
     * Create a modified {@link JToggleButton} that paints its border while it is selected.
     *
     * @param action the {@link Action}.
     * @param tip the {@link String} to display as tooltip.
     * @return the created {@link JToggleButton}.
     */
    public static JToggleButton createToggleButton( Action action, String tip )
    {
        JToggleButton button = new JToggleButton(action) {
            @Override
            public final void setSelected( boolean state )
            {
                // The border follows the state set through this method. A user click changes the
                // model rather than calling this method. After a click, the border stays because
                // the hover listener does not hide it for selected toggles.
                super.setSelected( state );
                setBorderPainted( state );
            }
        };

        return styleButton( button, tip );
    }

    /**
     * Create a modified {@link JToggleButton} that propagates the keyboard focus after the button is pressed.
     *
     * @param icon the {@link Icon} to place on the button.
     * @param tip the {@link String} to display as tooltip.
     * @return the created {@link JToggleButton}.
     */
    public static JToggleButton createToggleButton( Icon icon, String tip )
    {
        JToggleButton button = new JToggleButton(icon) {
            @Override
            public final void setSelected( boolean state )
            {
                // The "selected" client property records whether the button was already selected.
                // Selecting it again requests focus for the button itself. The first selection
                // hands focus to the focus cycle root instead.
                if( state ) {
                    if( getClientProperty( "selected" ) != null && ( (Boolean)getClientProperty( "selected" ) ).booleanValue() ) {
                        requestFocus();
                    } else {
                        Container root = getFocusCycleRootAncestor();
                        if( root != null ) {
                            root.requestFocus();
                        }
                    }
                    putClientProperty( "selected", Boolean.TRUE );
                } else {
                    // Deselecting resets the flag, so the next selection counts as a first one
                    // again.
                    putClientProperty( "selected", Boolean.FALSE );
                }

                super.setSelected( state );
                setBorderPainted( state );
            }
        };

        // Styled by hand rather than through styleButton, so no fixed size or margin is applied.
        button.setOpaque( false );
        button.setBorderPainted( false );

        button.addMouseListener( borderHoverListener );

        // Set even when null or empty, which clears any tooltip.
        button.setToolTipText( tip );

        return button;
    }

    /**
     * Integrates two plain buttons (normally with arrow icons) into one button with drop down list
     * @param invocationButton the button to execute the primary {@link Action}
     * @param selectionButton the button to implement the drop down list
     */
    public static void createDropDownButton( final JButton invocationButton, final JButton selectionButton ) {
        // A right margin of 0 on the invocation button and a left margin of 0 on the selection
        // button let the two sit flush as one control.
        styleFixedButton( invocationButton, null, new Insets(2, 2, 2, 0), 26, 26 );

        selectionButton.setHideActionText( true );
        selectionButton.setMargin( new Insets(2, 0, 2, 2) );
        selectionButton.setOpaque( false );
        selectionButton.setBorderPainted( false );

        // The selection button gets its own listener instead of the shared one, because hovering
        // it must also highlight the invocation button.
        selectionButton.addMouseListener( new MouseAdapter() {
            @Override
            public final void mouseEntered( MouseEvent ev )
            {
                AbstractButton button = (AbstractButton)ev.getSource();
                if( button.isEnabled() ) {
                    button.setBorderPainted( true );
                }
                if( invocationButton.isEnabled() ) {
                    //these lines are always needed, because the second button overlaps the first:
                    invocationButton.setBorderPainted( true );
                    invocationButton.getModel().setRollover( true );
                }
            }

            @Override
            public final void mouseExited( MouseEvent ev ) {
                // Exit clears both borders without the enabled check made on entry.
                AbstractButton button = (AbstractButton)ev.getSource();
                button.setBorderPainted( false );
                //here, too; don't think about every single situation
                invocationButton.setBorderPainted( false );
                invocationButton.getModel().setRollover( false );
            }
        } );
    }
}
