/*
 * Shows one toggle button for each control of a ControlManager in a left-aligned flow panel and
 * keeps the buttons in step with the manager through property change events. Each button stores
 * its control's name as a client property. A click makes the inner listener fire a SELECTED event
 * carrying that name from this bar. In the other direction, propertyChange handles the manager's
 * SELECTED, ADD and REMOVE events by selecting, inserting or removing the button whose name
 * matches. The manager is required at construction, because buildLayout reads its controls at
 * once.
 */
package com.inet.lib.swing.control;

import com.inet.lib.search.SearchPanel;
import com.inet.lib.search.Searchable;
import com.inet.lib.search.Searcher;
import com.inet.lib.swing.ButtonFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Navigation bar based on a button tool bar.
 * 
 */
public class ButtonNavigationBar extends JToolBar implements NavigationBar {

    /**
     * Optional property, to increase the min width if needed for a long title.
     */

    public static final String PROPERTY_MIN_WIDTH = "NavigationBar.MinWidth";
    /**
     * Button name containing manager control name
     */
    private final static String PROPERTY_NAME = "CONTROL_NAME";
    
    /**
     * Set only by the constructor; it supplies the control list for the initial buttons and the
     * index used in each button's component name.
     */
    private ControlManager manager = null;
    private ButtonActionListener actionListener = new ButtonActionListener();
    /**
     * Holds every toggle button, so selecting one deselects the others.
     */
    private ButtonGroup buttonGroup = new ButtonGroup();
    private JToolBar buttonPanel = new JToolBar();

    
    public ButtonNavigationBar(ControlManager controlManager) {
        manager = controlManager;
        buildLayout();
    }

    /**
     * Returns a button already wired to the shared listener and button group, so callers only have
     * to place it in the panel.
     */
    private JToggleButton createButton( Control control ) {
        Icon icon;
        if( control.getIcon() != null ) {
            icon = control.getIcon();
        } else {
            // empty placeholder icon for controls without an icon
            icon = new ImageIcon( new BufferedImage( 32, 32, BufferedImage.TYPE_4BYTE_ABGR ) );
        }
        JToggleButton button = ButtonFactory.createToggleButton( icon, control.getName() );
        button.setSize( 32, 32 );
        if( control instanceof Searchable ) {
            ((Searchable)control).setActivateObjects(button);
        }
        // The suffix is the control's position in the manager when the button is built (for
        // example, the third control gives "ButtonNavigationBar.tab2"); it is not renumbered when
        // controls are added or removed later.
        button.setName("ButtonNavigationBar.tab" + manager.indexOf(control));
        // This name is the only key used to find a button in propertyChange and in
        // findControlName, so matching is by name alone.
        button.putClientProperty( PROPERTY_NAME, control.getName() );
        button.addActionListener(actionListener);
        buttonGroup.add(button);
        return button;
        
    }
    
    private void buildLayout() {

        setLayout(new BorderLayout());
        add(buttonPanel, BorderLayout.CENTER);

        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT,10,10));
        for( int i = 0; i < manager.getControlCount(); i++ ) {
            Control control = manager.getControl( i );
            JToggleButton button = createButton(control);
            buttonPanel.add( button );
        }

        buttonPanel.setFloatable( false );
        buttonPanel.setBorderPainted( false );
        buttonPanel.setOpaque( false );
        setFloatable( false );


    }

    public void addSearchPanel( Searcher searcher ) {
        SearchPanel searchPanel = new SearchPanel();
        searchPanel.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
        searchPanel.setOpaque( false );
        searchPanel.setSearcher( searcher );
        add( searchPanel, BorderLayout.EAST );
    }

    @Override
    public void propertyChange(java.beans.PropertyChangeEvent evt) {

        // simple navigation set action
        if( evt.getPropertyName().equals(ControlManager.PROPERTY_SELECTED) ) {

            // The manager resolves a String name to its Control before firing, so the new value
            // arrives here as a Control.
            Control selectedControls = (Control) evt.getNewValue();
            final String selectedName = selectedControls.getName();

            Component[] comps = buttonPanel.getComponents();
            for( Component comp : comps ) {
                if( comp instanceof AbstractButton ) {
                    final AbstractButton abstractButton = (AbstractButton) comp;
                    Object controlName = abstractButton.getClientProperty( PROPERTY_NAME );
                    if( controlName.equals( selectedName ) ) {
                        // The matching button is selected on a later event-queue pass, while every
                        // other button is deselected immediately during this loop.
                        SwingUtilities.invokeLater( new Runnable() {
                            @Override
                            public final void run() {
                                abstractButton.setSelected(true);
                            }
                        } );
                    } else {
                        abstractButton.setSelected(false);
                    }

                }
            }

        }
        // add a new control to the view
        if( evt.getPropertyName().equals(ControlManager.PROPERTY_ADD) ) {
            Control addedControl = (Control) evt.getNewValue();
            // The manager's add(int, Control) puts the insertion index in the old value; plain add
            // leaves it null, so the button is appended.
            Integer index = (Integer) evt.getOldValue();
            JToggleButton button = createButton(addedControl);
            if( index == null ) {
                buttonPanel.add( button );
                buttonGroup.add(button);
            } else {
                buttonPanel.add( button, index.intValue() );
                buttonGroup.add(button);
            }
            // The component tree changed, so the toolbar must lay out again to show the new
            // button.
            revalidate();
        }
        // remove a  control from view
        if( evt.getPropertyName().equals( ControlManager.PROPERTY_REMOVE ) ) {
            Control removedControl = (Control) evt.getNewValue();
            String controlName = removedControl.getName();

            Component[] comps = buttonPanel.getComponents();
            for( Component comp : comps ) {
                if( !(comp instanceof AbstractButton) ) {
                    continue;
                }
                AbstractButton abstractButton = (AbstractButton) comp;
                Object compName = abstractButton.getClientProperty( PROPERTY_NAME );
                if( compName.equals( controlName ) ) {
                    buttonPanel.remove( abstractButton );
                    buttonGroup.remove(abstractButton);
                    // Stops after the first button with a matching name, so at most one button is
                    // removed per event.
                    break;
                }
            }
            revalidate();
        }

    }

    /* (non-Javadoc)
     * @see com.inet.lib.swing.control.NavigationBar#setBarProperties(java.util.Properties)
     */
    @Override
    public void setBarProperties( Properties barProperties ) {
    }
    
    /* (non-Javadoc)
     * @see com.inet.lib.swing.control.NavigationBar#getComponent()
     */
    @Override
    public JComponent getComponent() {
        return this;
    }


    final class ButtonActionListener implements ActionListener{
        /**
         * Events are fired with the bar as their source; in ControlDialog the manager listens on
         * the bar, so they reach the manager.
         */
        private ButtonNavigationBar owner = ButtonNavigationBar.this;
       
        // find the Control name, note that muliple nested Components can be within the JComponent
        private String findControlName( JComponent button ) {
            String controlName = (String)button.getClientProperty( PROPERTY_NAME);
            // Walks up the parent chain until it finds a component with a non-blank name. It
            // returns null when it reaches a missing or non-JComponent parent.
            while( controlName == null || controlName.trim().length() <= 0 ) {
                Container parent = button.getParent();
                if( parent == null  || !( parent instanceof JComponent )  ) {
                    return null;
                }
                button = (JComponent)parent;
                controlName = (String)button.getClientProperty( PROPERTY_NAME);
            }
            return controlName;
        }
        

        @Override
        public final void actionPerformed( ActionEvent e ) {
            String controlName = null;
            // search for a control name
            if( e.getSource() instanceof JComponent ) {
                controlName = findControlName((JComponent)e.getSource());
                if( controlName == null || controlName.trim().length() <= 0 ) {
                    return;
                }
                // fire a change event
                owner.firePropertyChange( ControlManager.PROPERTY_SELECTED, null, controlName );
            }
        }
    }

}
