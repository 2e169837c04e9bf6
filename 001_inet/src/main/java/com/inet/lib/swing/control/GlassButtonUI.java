/*
 * Paints buttons with gradient fills chosen by button state, then draws the icon and text itself.
 * update fills a base gradient for opaque, content-filled buttons outside toolbars and then calls
 * paint. paint lays out icon and text inside the insets and overlays one gradient per active state
 * before drawing them. createUI hands out one shared instance, but callers may also construct
 * their own.
 */
package com.inet.lib.swing.control;

import com.inet.lib.swing.InetLookAndFeel;

import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

/**
 * UI for buttons with glass style
 */
@SuppressWarnings("UnusedDeclaration")
public class GlassButtonUI extends BasicButtonUI {

	/**
	 * Shared instance for createUI, created on the first call and reused for every component
	 * afterwards.
	 */
	private static GlassButtonUI instance = null;

	/**
	 * GlassButtonUi
	 * 
	 * @param c
	 *            of the button.
	 */
	public GlassButtonUI( JComponent c ) {
		// The component argument is not stored, so one instance can serve any number of buttons.
		super();
	}

	@Override
	protected void installDefaults( AbstractButton b ) {
		super.installDefaults( b );
	}

	/**
	 * Returns the shared UI object, creating it on the first call.
	 * 
	 * @param c
	 *            a component
	 * @return the shared UI object
	 */
	public static ComponentUI createUI( JComponent c ) {
		if( instance == null ) {
			instance = new GlassButtonUI( c );
		}
		return instance;
	}

	@Override
	public void update( Graphics g, JComponent c ) {
		if( c.isOpaque() ) {
			AbstractButton b = (AbstractButton)c;
			Container parent;
			// A button whose parent or grandparent is a JToolBar is made non-opaque, so later
			// updates skip this branch and its background fill.
			if( ( parent = b.getParent() ) != null && ( parent instanceof JToolBar || parent.getParent() instanceof JToolBar ) ) {
				c.setOpaque( false );
			} else {
				if( b.isContentAreaFilled() ) {
					InetLookAndFeel.paintGradient( g, InetLookAndFeel.ILNF_BUTTON_COLOR, 0, 0, c.getWidth(), c.getHeight() );
				}
			}
		}
		paint( g, c );

	}

	@Override
	public void paint( Graphics g, JComponent c ) {
		AbstractButton b = (AbstractButton)c;
		ButtonModel model = b.getModel();

		Rectangle newViewR = new Rectangle();
		Rectangle iconR = new Rectangle();
		Rectangle textR = new Rectangle();

		FontMetrics fm = g.getFontMetrics();
		Insets i = c.getInsets();

		newViewR.x = i.left;
		newViewR.y = i.top;
		// The view rectangle is the bounds minus insets: a 120x30 button with insets 3,6,3,6 gives
		// x=6, y=3, width 108, height 24.
		newViewR.width = ( b.getWidth() - ( i.right + newViewR.x ) );
		newViewR.height = ( b.getHeight() - ( i.bottom + newViewR.y ) );

		iconR.height = 0;
		iconR.width = 0;
		iconR.y = 0;
		iconR.x = 0;

		textR.height = 0;
		textR.width = 0;
		textR.y = 0;
		textR.x = 0;

		g.setFont( c.getFont() );
		// Fills iconR and textR with the icon and text positions and returns the text, possibly
		// clipped; the icon-text gap is 0 when there is no text.
		String text = SwingUtilities.layoutCompoundLabel( c, fm, b.getText(), b.getIcon(), b.getVerticalAlignment(), b.getHorizontalAlignment(), b.getVerticalTextPosition(), b
				.getHorizontalTextPosition(), newViewR, iconR, textR, ( b.getText() == null ? 0 : b.getIconTextGap() ) );

		// Keeps the text from being shifted while the button is pressed.
		clearTextShiftOffset();

		// Enabled buttons stack the focus, rollover and pressed-or-selected gradients in that
		// order, so the last one that applies is on top; disabled buttons get only the disabled
		// gradient.
		if( b.isEnabled() ) {
			if( b.isFocusPainted() && b.hasFocus() ) {
				InetLookAndFeel.paintGradient( g, InetLookAndFeel.ILNF_BUTTON_FOCUSED_COLOR, 0, 0, c.getWidth(), c.getHeight() );
			}
			if( model.isRollover() ) {
				InetLookAndFeel.paintGradient( g, InetLookAndFeel.ILNF_BUTTON_ROLLOVER_COLOR, 0, 0, c.getWidth(), c.getHeight() );
			}
			if( ( model.isArmed() && model.isPressed() ) || model.isSelected() ) {
				InetLookAndFeel.paintGradient( g, InetLookAndFeel.ILNF_BUTTON_PRESSED_COLOR, 0, 0, c.getWidth(), c.getHeight() );
			}
		} else {
			InetLookAndFeel.paintGradient( g, InetLookAndFeel.ILNF_BUTTON_DISABLED_COLOR, 0, 0, c.getWidth(), c.getHeight() );
		}

		// Draw the Button-Icon
		if( b.getIcon() != null ) {
			paintIcon( g, c, iconR );
		}

		// Draw the Button-Text
		if( text == null || text.equals( "" ) ) {
			return;
		}

		// HTML text has a View stored under BasicHTML.propertyKey, and that View renders into
		// textR instead of paintText.
		View v = (View)c.getClientProperty( BasicHTML.propertyKey );
		if( v != null ) {
			v.paint( g, textR );
		} else {
			paintText( g, b, textR, text );
		}
	}

}
