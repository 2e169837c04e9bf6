package com.inet.lib.swing.control;

import com.inet.lib.search.Searchable;
import com.inet.lib.search.Searcher;
import com.inet.lib.swing.LaF;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Class to create a dialog with a control manager.
 * 
 */
public class ControlDialog extends JDialog implements PropertyChangeListener {

    /**
     * Property for scrollpane of contents control.
     * 
     * @see Control
     */
    public static final String CONTROL_SCROLLABLE = "CONTROL_SCROLLABLE";

    private ControlDialog( ControlManager manager, Dialog owner, String title, Properties dialogProperties ) {
        //Note: that always default for navigation location is WEST
        this( manager, owner, title, dialogProperties, BorderLayout.WEST );
    }

    private ControlDialog( ControlManager manager, Frame owner, String title, Properties dialogProperties ) {
        //Note: that always default for navigation location is WEST
        this( manager, owner, title, dialogProperties, BorderLayout.WEST );
    }

  private  ControlDialog( ControlManager manager, Dialog owner, String title, Properties dialogProperties, String navigationControlPosition ) {
        super( owner, title, true );
        // Only the four edge positions are accepted, ignoring case; anything else, including
        // CENTER, falls back to WEST. A null position throws here.
        if (navigationControlPosition.equalsIgnoreCase( BorderLayout.WEST ) || 
                navigationControlPosition.equalsIgnoreCase( BorderLayout.EAST )||
                navigationControlPosition.equalsIgnoreCase( BorderLayout.SOUTH )||
                navigationControlPosition.equalsIgnoreCase( BorderLayout.NORTH)) {
            layoutPosition = navigationControlPosition;
        } else {
            layoutPosition = BorderLayout.WEST;
        }
        initialize( manager, dialogProperties );
    }

   private ControlDialog( ControlManager manager, Frame owner, String title, Properties dialogProperties, String navigationControlPosition ) {
        super( owner, title, true );
        
        if (navigationControlPosition.equalsIgnoreCase( BorderLayout.WEST ) || 
            navigationControlPosition.equalsIgnoreCase( BorderLayout.EAST )||
            navigationControlPosition.equalsIgnoreCase( BorderLayout.SOUTH )||
            navigationControlPosition.equalsIgnoreCase( BorderLayout.NORTH)) {
            layoutPosition = navigationControlPosition;
        } else {
            layoutPosition = BorderLayout.WEST;
        }
        
        initialize( manager, dialogProperties );
    }
    
    private void initialize( ControlManager manager, Properties dialogProperties ) {
        Container owner = getParent();
        // The super call makes the dialog application modal. It narrows to document modal only
        // when the owner window is showing and the platform supports that type.
        if( owner.isVisible() && Toolkit.getDefaultToolkit().isModalityTypeSupported( ModalityType.DOCUMENT_MODAL ) ) {
            setModalityType( ModalityType.DOCUMENT_MODAL );
        }
        this.manager = manager;

        titleBar = new TitleBar();
        titleBar.setBarProperties( dialogProperties );
        statusBar = new StatusBar();
        statusBar.setBarProperties( dialogProperties );
        statusBar.addPropertyChangeListener(manager);
        buttonBar = new ButtonBar(manager);
        buttonBar.setBarProperties( dialogProperties );
        buttonBar.registerActions( getRootPane() );
        contentBar = new ContentBar( manager );
        contentBar.setBarProperties( dialogProperties );
        // a navigation bar is only needed for more than one control
        if( manager.getControlCount() > 1 ) {

            // WEST and EAST use the side bar and NORTH and SOUTH the button bar, each with its own
            // border width.
            if( layoutPosition.equalsIgnoreCase(BorderLayout.WEST ) ) {
                navigationBar = new SideNavigationBar( manager );
                navigationBar.setBorder( LaF.getBorder( 10 ) );
            } else if (layoutPosition.equalsIgnoreCase(BorderLayout.EAST)) {
                
                navigationBar = new SideNavigationBar( manager );
                navigationBar.setBorder( LaF.getBorder( 6 ) );

            } else if (layoutPosition.equalsIgnoreCase(BorderLayout.NORTH)) {

                navigationBar = new ButtonNavigationBar( manager );
                navigationBar.setBorder( LaF.getBorder( 2 ) );
                
            }  else if (layoutPosition.equalsIgnoreCase(BorderLayout.SOUTH)){
                navigationBar = new ButtonNavigationBar( manager );
                navigationBar.setBorder( LaF.getBorder( 1 ) );

            }
            navigationBar.setBarProperties( dialogProperties );
            // The bar is wired both ways. The manager broadcasts its state to the bar, and the
            // bar's SELECTED events reach the manager, which resolves the name and selects the
            // control.
            manager.addPropertyChangeListener( navigationBar );
            navigationBar.addPropertyChangeListener( manager );
        }

        manager.addPropertyChangeListener( titleBar );
        manager.addPropertyChangeListener( statusBar );
        manager.addPropertyChangeListener( contentBar );
        manager.addPropertyChangeListener( buttonBar );
        buttonBar.addPropertyChangeListener( manager );
        // The dialog listens for CLOSE to dispose itself. Its own ROLLBACK event from window
        // closing goes to the manager.
        manager.addPropertyChangeListener( this );
        this.addPropertyChangeListener( manager );


        JPanel statusToolbarPanel = new JPanel();
        statusToolbarPanel.setLayout( new BorderLayout() );
        statusToolbarPanel.add( buttonBar, BorderLayout.NORTH);
        statusToolbarPanel.add( statusBar, BorderLayout.SOUTH );

        getContentPane().setLayout( new BorderLayout() );
         
        // layout the client component of the control bar
        JComponent component = (JComponent)dialogProperties.get( CLIENT_BAR_COMPONENT );  
        // The CLIENT_BAR_COMPONENT value must be a JComponent or absent, or the cast above throws.
        // It is placed below the title bar.
        JPanel middlePanel = new JPanel(new BorderLayout());
        JPanel probablyTurendInContent = new JPanel();
        probablyTurendInContent.setLayout( new BorderLayout(0, 0) );
            // Only the Boolean.TRUE constant itself hides the title bar, because this test
            // compares references.
            if( dialogProperties.get( TITLE_BAR_HIDE ) != Boolean.TRUE ) {
                middlePanel.add( titleBar, BorderLayout.CENTER);
            }
            if(component != null){
                middlePanel.add(component, BorderLayout.SOUTH);
            } 
        getContentPane().add(middlePanel, BorderLayout.NORTH);
        
        probablyTurendInContent.add( contentBar, BorderLayout.CENTER);
        
        getContentPane().add( statusToolbarPanel, BorderLayout.SOUTH );
        if( navigationBar != null ) {
            // The navigation bar sits at the chosen edge around the content. With a single control
            // there is no bar and the content fills the area.
            probablyTurendInContent.add( navigationBar.getComponent(), layoutPosition );
        }
        getContentPane().add( probablyTurendInContent , BorderLayout.CENTER);

        // add some spaces
        contentBar.setBorder( LaF.getBorder( 2 ) );
        buttonBar.setBorder( LaF.getBorder( 2 ));

        // closing is handled by the window listener
        setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );

        // Setup the Window Listener
        addWindowListener( new WindowAdapter() {

            @Override
            public final void windowClosing( WindowEvent e ) {
                // Closing the window only requests a rollback. The dialog is disposed only when
                // rollback() returns true and the manager fires CLOSE.
                firePropertyChange( ControlManager.PROPERTY_ROLLBACK, null, ControlManager.VALUE_FIRE );
            }
        } );

        // set the first element
        if( manager.getSelected() != null ) {
            // Re-selecting after all listeners are registered makes every bar show the initial
            // control; done earlier, the event would reach no bar.
            manager.setSelected( manager.getSelected() );
        }

        pack();

        // limit the size of the dialog to be not bigger than the monitor
        Rectangle maxBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // pack() gives the preferred size, and each dimension is then clamped to the usable screen
        // area. For example, a 1400-wide dialog on a 1280-wide area becomes 1280 wide and keeps
        // its height.
        if( getWidth() > maxBounds.width ) {
            setSize( maxBounds.width, getHeight() );
        }
        if( getHeight() > maxBounds.height ) {
            setSize( getWidth(), maxBounds.height );
        }

        setLocationRelativeTo( getOwner() );
    }

    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        if( evt.getPropertyName().equals( ControlManager.PROPERTY_CLOSE ) ) {
            // Disposing releases the native window, which calls removeNotify and drops the
            // listener references.
            dispose();
        }
    }

    /**
     * @see java.awt.Component#removeNotify()
     */
    @Override
    public void removeNotify() {
        // Clears every listener on this dialog, including the manager, so events fired afterwards
        // reach nobody. From then on getControlManager returns null.
        super.removeNotify();

        // remove and cleanup all references in this class
        PropertyChangeListener[] listener = this.getPropertyChangeListeners();
        for( PropertyChangeListener lis : listener ) {
            this.removePropertyChangeListener( lis );
        }
        manager = null;
    }

    /**
     * Get the ControlManager of this dialog.
     * 
     * @return the ControlManager.
     */
    public ControlManager getControlManager() {
        return manager;
    }

    /**
     * Set a Searcher for the complete dialog.
     * 
     * @param searcher the Searcher
     */
    public void setSearcher(Searcher searcher) {
        if( searcher != null ) {
            searcher.setRootComponent( getRootPane() );
            // Only the button navigation bar offers a search field.
            if( navigationBar instanceof ButtonNavigationBar ) {
                ( (ButtonNavigationBar) navigationBar ).addSearchPanel( searcher );
            }
            for( int i = 0; i < manager.getControlCount(); i++ ) {
                if( manager.getControl( i ) instanceof Searchable ) {
                    ( (Searchable) manager.getControl( i ) ).setSearcher( searcher );
                }
            }
            // collect the search entries of the dialog
            searcher.update();
        }
    }

    /**
     * Generates a Control Dialog containing the given Controls
     * 
     * @param manager Control Manager holding the users data of view
     * @param owner Owning component of the dialog
     * @param title Title of the dialog
     * @return ControlDialog new created dialog
     */
    public static ControlDialog create( ControlManager manager, Component owner, String title ) {
        return create( manager, owner, title, new Properties() );
    }

    /**
     * Generates a Control Dialog for the given Controls
     * 
     * @param manager Control Manager holding the users data of view
     * @param owner Owning component of the dialog
     * @param title Title of the dialog
     * @return ControlDialog new created dialog
     */
    public static ControlDialog create( ControlManager manager, Component owner, String title, Properties dialogProperties ) {
        // A component owner is replaced by its enclosing window. A null owner reaches the Frame
        // constructor.
        if( owner == null || owner instanceof Dialog || owner instanceof Frame ) {
            // without owner or frame; nothing to do
        } else {
            // in this case maybe the owner is a component like JButton or a text component
            owner = SwingUtilities.getWindowAncestor( owner );
        }

        if( owner instanceof Dialog ) {
            return new ControlDialog(manager, (Dialog) owner, title, dialogProperties );
        }
        return new ControlDialog(manager, (Frame)owner, title, dialogProperties);
    }
    /**
     * Creates the Control Dialog for the given Controls 
     * @param manager Control Manager holding the users data of view
     * @param owner Owning component of the Dialog
     * @param title Title of the diolog
     * @param navigationControlPosition BorderLayout Position for navigation bar
     */
    public static ControlDialog create( ControlManager manager, Component owner, String title,String navigationControlPosition ) {
        return create( manager, owner, title, new Properties(), navigationControlPosition);
    }
    
    /**
     * Creates the Control Dialog for the given Controls 
     * @param manager Control Manager holding the users data of view
     * @param owner Owning component of the Dialog
     * @param title Title of the diolog
     * @param navigationControlPosition BorderLayout Position for navigation bar
     */
    public static ControlDialog create( ControlManager manager, Component owner, String title, Properties dialogProperties, String navigationControlPosition ) {
        if( owner == null ) {
            // without owner or frame; nothing to do
        } else if( owner instanceof Dialog ) {
            // nothing to do
        } else if( owner instanceof Frame ) {
            // nothing to do
        } else {
            // in this case maybe the owner is a component like JButton or a text component
            owner = SwingUtilities.getWindowAncestor( owner );
        }

        if( owner instanceof Dialog ) {
            return new ControlDialog(manager, (Dialog)owner, title, dialogProperties, navigationControlPosition );
        }
        return new ControlDialog(manager, (Frame)owner, title, dialogProperties, navigationControlPosition );
    }

    /**
     * Property which can hide the titleBar.
     */
    public static final String TITLE_BAR_HIDE = "TITLE_BAR_HIDE";
    public static final String CLIENT_BAR_COMPONENT = "CLIENT_BAR_COMPONENT";

    private TitleBar titleBar;
    private StatusBar statusBar;
    private ButtonBar buttonBar;
    private NavigationBar navigationBar;
    private ContentBar contentBar;
    /**
     * Stores the Navigation Location
     */
    private String layoutPosition;
    /**
     * The controls manager, getting updated by the bars to display the selected control
     */
    private ControlManager manager;

}
