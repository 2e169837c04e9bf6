/*
 * Shows one toggle button per Control in a white, padded vertical panel that becomes the SideBar
 * content, and turns clicks into "SELECTED" property changes carrying the control name.
 * ControlButtonBox keeps its entries list in the same order as the button panels in its Box, with
 * a 10 pixel strut between neighbouring panels, and it tracks the selected index. propertyChange
 * is the inbound path: "SELECTED" selects and scrolls to the matching button, while "ADD" and
 * "REMOVE" insert or delete buttons and then revalidate. Button widths are clamped between
 * minWidth and maxWidth.
 */
package com.inet.lib.swing.control;

import com.inet.lib.search.Searchable;
import com.inet.lib.swing.border.GlassButtonBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * <p>
 * This navigation bar shows a vertical list of buttons. Each button represents a {@link Control}.
 * </p>
 */
public class SideNavigationBar extends SideBar implements NavigationBar {

	/**
	 * Property that defines the min width of the NavigationBar. It is read by {@link #setBarProperties(Properties)}.
	 */
	public static final String PROPERTY_MIN_WIDTH = "NavigationBar.MinWidth";

	/**
	 * Client property key under which each button stores its control name; buttons are mapped back
	 * to controls by this name, and with duplicate names the first matching entry wins.
	 */
	private static final String PROPERTY_NAME = "CONTROL_NAME";

	static final class ButtonEntry {
		private JPanel panel;
		private JToggleButton button;
	}

	final class ControlButtonBox {

		private Box box = Box.createVerticalBox();

		/**
		 * Index into entries of the selected button; insertions and removals shift it so it keeps
		 * pointing at the same entry where possible.
		 */
		private int selectedIndex = 0;

		private ArrayList<ButtonEntry> entries = new ArrayList<ButtonEntry>();

		private ButtonGroup group = new ButtonGroup();

		/**
		 * Set once from the control count at construction. When it is true, Searchable controls
		 * get their button as activation object, and later insertions use the same value.
		 */
		private boolean multipleControls;

		ControlButtonBox( JPanel parent, ControlManager manager ) {
			parent.add( box );
			multipleControls = manager.getControlCount() > 1;
			for( int i = 0; i < manager.getControlCount(); i++ ) {
				addControl( manager.getControl( i ) );
			}
			// Attached after the initial buttons are added, so only later additions and removals
			// call checkSize.
			box.addContainerListener( new ContainerAdapter() {

				@Override
				public final void componentAdded( ContainerEvent e ) {
					checkSize();
				}

				@Override
				public final void componentRemoved( ContainerEvent e ) {
					checkSize();
				}
			} );
		}

		final void addControl( Control c ) {
			insertControl( c, entries.size() );
		}

		final void insertControl( Control c, int index ) {
			ButtonEntry e = new ButtonEntry();
			// button width is kept between minWidth and maxWidth
			JToggleButton button = new JToggleButton() {

				private static final long serialVersionUID = 1L;

				@Override
				public final Dimension getPreferredSize() {
					Dimension d = super.getPreferredSize();
					// With the default bounds a natural width of 80 becomes 100 and 300 becomes
					// 250; the bounds are read on every call, so a later minWidth change applies
					// at the next layout.
					return new Dimension( Math.min( maxWidth, Math.max( minWidth, d.width ) ), d.height );
				}

				@Override
				public final Dimension getMinimumSize() {
					Dimension d = super.getMinimumSize();
					return new Dimension( Math.max( minWidth, d.width ), d.height );
				}

				@Override
				public final Dimension getMaximumSize() {
					Dimension d = super.getMaximumSize();
					return new Dimension( Math.min( maxWidth, d.width ), d.height );
				}
			};
			if( multipleControls && c instanceof Searchable ) {
				( (Searchable)c ).setActivateObjects( button );
			}
			button.setHorizontalAlignment( SwingConstants.LEFT );
			button.setHorizontalTextPosition( AbstractButton.RIGHT );
			button.setText( c.getName() );
			button.setIcon( c.getIcon() );
			button.setName( "com.inet.lib.navigationbar." + c.getName() );
			button.putClientProperty( PROPERTY_NAME, c.getName() );
			e.button = button;
			group.add( e.button );
			// Each button gets its own GlassButtonUI rather than the shared one from createUI.
			e.button.setUI( new GlassButtonUI( e.button ) );
			e.button.setBorder( new GlassButtonBorder( new Insets( 3, 6, 3, 6 ) ) );
			e.button.setRolloverEnabled( true );
			e.button.addActionListener( selectionListener );
			// Create panel
			JToggleButton ui = e.button;
			JPanel panel = new JPanel( new BorderLayout() );
			panel.add( ui, BorderLayout.CENTER );
			e.panel = panel;
			// With no entries the index is ignored, and the first panel is added without a strut.
			if( entries.size() == 0 ) {
				box.add( e.panel );
				entries.add( 0, e );
			} else if( index == entries.size() ) {
				box.add( Box.createVerticalStrut( 10 ) );
				box.add( e.panel );
				entries.add( e );
			} else {
				// The new panel takes the box position of the entry now at index, and its strut
				// follows: box [A,s,B,s,C] with X inserted at 1 becomes [A,s,X,s,B,s,C].
				JPanel p = entries.get( index ).panel;
				int boxIndex = -1;
				for( int i = 0; i < box.getComponentCount(); i++ ) {
					if( p == box.getComponent( i ) ) {
						boxIndex = i;
						break;
					}
				}
				if( boxIndex == -1 ) {
					boxIndex = box.getComponentCount();
				}
				// The selected entry moves down one place when something is inserted at or before
				// it.
				if( selectedIndex >= index ) {
					selectedIndex++;
				}
				box.add( e.panel, boxIndex );
				box.add( Box.createVerticalStrut( 10 ), boxIndex + 1 );
				entries.add( index, e );
			}
		}

		final void removeControl( Control c ) {
			int index = -1;
			for( int i = 0; i < entries.size(); i++ ) {
				ButtonEntry entry = entries.get( i );
				String nc = (String)entry.button.getClientProperty( PROPERTY_NAME );
				if( nc.equals( c.getName() ) ) {
					index = i;
					break;
				}
			}
			if( index == -1 ) {
				return;
			}
			ButtonEntry e = entries.get( index );
			e.button.removeActionListener( selectionListener );
			group.remove( e.button );

			int boxIndex = -1;
			for( int i = 0; i < box.getComponentCount(); i++ ) {
				if( e.panel == box.getComponent( i ) ) {
					boxIndex = i;
					break;
				}
			}
			// The strut after the panel goes with it, unless the panel is last in the box.
			if( boxIndex < box.getComponentCount() - 1 ) {
				box.remove( boxIndex + 1 );
			}
			box.remove( boxIndex );

			// Set the selection correctly.
			boolean isselected = ( selectedIndex == index );
			// With three entries and selection 2, removing index 0 shifts the selection to 1;
			// removing index 2 clamps it to 1 below and announces entry 1 as selected.
			if( selectedIndex > index ) {
				selectedIndex--;
			}
			entries.remove( e );
			if( selectedIndex >= entries.size() ) {
				selectedIndex = entries.size() - 1;
			}
			// if the selected panel was removed then inform the external component
			if( isselected && !entries.isEmpty() ) {
				e = entries.get( selectedIndex );
				String nc = (String)e.button.getClientProperty( PROPERTY_NAME );
				if( nc != null && nc.trim().length() > 0 ) {
					firePropertyChange( "SELECTED", null, nc );
				}
			}
		}
	}

	final class SelectionListener implements ActionListener {

		private SideNavigationBar owner;

		SelectionListener() {
			this.owner = SideNavigationBar.this;
		}

		/**
		 * Walks up from the source through JComponent parents until one carries a non-blank
		 * control name, and returns null when the chain ends or reaches a non-JComponent.
		 */
		private String findControlName( JComponent c ) {
			while( true ) {
				String s = (String)c.getClientProperty( PROPERTY_NAME );
				if( s != null && s.trim().length() > 0 ) {
					return s;
				} else {
					Container p = c.getParent();
					if( p == null || !( p instanceof JComponent ) ) {
						return null;
					}
					c = (JComponent)p;
				}
			}
		}

		@Override
		public final void actionPerformed( ActionEvent e ) {
			if( !( e.getSource() instanceof JComponent ) ) {
				return;
			}
			String s = findControlName( (JComponent)e.getSource() );
			if( s == null || s.trim().length() <= 0 ) {
				return;
			}
			// The old value is null, so the change is always delivered, even when the same control
			// is clicked again.
			owner.firePropertyChange( "SELECTED", null, s );
		}
	}

	private int minWidth = 100;

	private int maxWidth = 250;

	private ControlButtonBox buttonList;

	/**
	 * Field initializers run before the constructor body, so this listener and the width bounds
	 * exist when ControlButtonBox adds the first buttons.
	 */
	private SelectionListener selectionListener = new SelectionListener();

	/**
	 * Create a default sidebar
	 * 
	 * @param controls
	 *            {@link ControlManager} with the list of all controls.
	 */
	public SideNavigationBar( ControlManager controls ) {
		JPanel panel = new JPanel();
		panel.setBackground( Color.WHITE );
		panel.setOpaque( true );
		panel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
		buttonList = new ControlButtonBox( panel, controls );
		super.setContent( panel );
	}

	/**
	 * Calculate the minimum button width for a {@link Control}
	 * 
	 * @param controls
	 *            the control that must be displayed
	 * @return the minimum width of its button
	 */
	public static int getWidthForControl( Control controls ) {
		// Uses a toggle button with the look and feel's default UI and border, not the glass ones,
		// but with the same alignment, text and icon.
		JToggleButton button = new JToggleButton();
		button.setHorizontalAlignment( SwingConstants.LEFT );
		button.setHorizontalTextPosition( AbstractButton.RIGHT );
		button.setText( controls.getName() );
		button.setIcon( controls.getIcon() );
		return button.getMinimumSize().width;
	}

	@Override
	public void propertyChange( PropertyChangeEvent evt ) {
		if( evt.getPropertyName().equals( "SELECTED" ) ) {
			// The new value here is the Control itself, not a name as in the events this bar
			// fires.
			Control c = (Control)evt.getNewValue();
			String name = c.getName();
			for( int i = 0; i < buttonList.entries.size(); i++ ) {
				JToggleButton button = buttonList.entries.get( i ).button;
				String s = (String)button.getClientProperty( PROPERTY_NAME );
				if( s.equals( name ) ) {
					buttonList.selectedIndex = i;
					Point p = SwingUtilities.convertPoint( button, button.getLocation(), this );
					button.scrollRectToVisible( new Rectangle( p ) );
					break;
				}
			}
			// If no name matched, the previous selection is selected again; the ButtonGroup
			// deselects the other buttons.
			JToggleButton b = buttonList.entries.get( buttonList.selectedIndex ).button;
			b.setSelected( true );
		}
		if( evt.getPropertyName().equals( "ADD" ) ) {
			Control control = (Control)evt.getNewValue();
			// The old value carries the insertion index; null means append.
			Integer index = (Integer)evt.getOldValue();
			if( index == null ) {
				buttonList.addControl( control );
			} else {
				buttonList.insertControl( control, index );
			}
			revalidate();
		}
		if( evt.getPropertyName().equals( "REMOVE" ) ) {
			Control control = (Control)evt.getNewValue();
			buttonList.removeControl( control );
			revalidate();
		}
	}

	@Override
	public void setBarProperties( Properties properties ) {
		if( properties.containsKey( PROPERTY_MIN_WIDTH ) ) {
			// Integer.valueOf throws NumberFormatException for a non-numeric value; only minWidth
			// can be set this way.
			minWidth = Integer.valueOf( properties.getProperty( PROPERTY_MIN_WIDTH ) );
		}
	}

	@Override
	public JComponent getComponent() {
		return SideNavigationBar.this;
	}

}
