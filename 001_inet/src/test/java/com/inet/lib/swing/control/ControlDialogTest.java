/*
 * Drives a real ControlDialog over two test controls. Every Swing call runs on the event dispatch
 * thread through onEdt, and waitFor polls a condition there until it holds or times out. Controls
 * are located by component name through a recursive find. The dialog test searches a label, opens
 * the matching control from the result popup and checks that a verify error blocks OK until the
 * control reports new input. It also checks that OK commits every control and that closing the
 * window rolls back. The second test checks that the manager's selection sticks to the control
 * object when others are added or removed.
 */
package com.inet.lib.swing.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.inet.lib.search.SearchEntry;
import com.inet.lib.search.Searcher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * A dialog with two controls: OK verifies and commits, closing rolls back, the search field opens the control of a hit.
 * Needs a display (for example Xvfb) and is skipped without one.
 */
public class ControlDialogTest {

    /**
     * Verify reports an error only while the error flag is set, and commit and rollback just
     * record that they were called.
     */
    static class TestControl extends Control {
        boolean error, committed, rolledBack;

        TestControl( String name, String label ) {
            super( name );
            JLabel jLabel = new JLabel( label );
            JTextField field = new JTextField( 10 );
            jLabel.setLabelFor( field );
            add( jLabel );
            add( field );
        }

        @Override
        public Message verify( boolean missingFields ) {
            // Null means the input is valid.
            return error ? new Message( Message.ERROR, getName() + " is wrong" ) : null;
        }

        @Override
        public void commit() {
            committed = true;
        }

        @Override
        public void rollback() {
            rolledBack = true;
        }

        void inputChanged() {
            // Old value null, so PropertyChangeSupport always fires, even when the same control is
            // reported again.
            firePropertyChange( ControlManager.PROPERTY_VERIFY, null, this );
        }
    }

    private static <T> T onEdt( Callable<T> task ) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        // invokeAndWait blocks until the task has run; a checked exception is rethrown unchecked,
        // and invokeAndWait hands it back wrapped in an InvocationTargetException.
        SwingUtilities.invokeAndWait( () -> {
            try {
                result.set( task.call() );
            } catch( Exception e ) {
                throw new RuntimeException( e );
            }
        } );
        return result.get();
    }

    /**
     * Depth first, returning the first match; a null name accepts any component of the type.
     */
    private static <T extends Component> T find( Container root, Class<T> type, String name ) {
        for( Component c : root.getComponents() ) {
            if( type.isInstance( c ) && ( name == null || name.equals( c.getName() ) ) ) {
                return type.cast( c );
            }
            if( c instanceof Container ) {
                T found = find( (Container)c, type, name );
                if( found != null ) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void waitFor( Callable<Boolean> condition ) throws Exception {
        // At most 100 polls 50 ms apart, about five seconds, then one final check that fails the
        // test if the condition still does not hold.
        for( int i = 0; i < 100 && !onEdt( condition ); i++ ) {
            Thread.sleep( 50 );
        }
        assertTrue( onEdt( condition ) );
    }

    private static ControlDialog open( SimpleControlManager manager ) throws Exception {
        ControlDialog dialog = onEdt( () -> ControlDialog.create( manager, null, "Settings", BorderLayout.NORTH ) );
        onEdt( () -> {
            dialog.setSearcher( new Searcher() );
            return null;
        } );
        // invokeLater keeps the test thread from waiting inside setVisible, which does not return
        // while a modal dialog is open.
        SwingUtilities.invokeLater( () -> dialog.setVisible( true ) );
        waitFor( dialog::isShowing );
        return dialog;
    }

    @Test
    public void verifyCommitRollbackAndSearch() throws Exception {
        // Skipped without a display, as real windows are shown.
        assumeFalse( GraphicsEnvironment.isHeadless(), "needs a display" );
        TestControl general = new TestControl( "General", "Font size" );
        TestControl printing = new TestControl( "Printing", "Printer name" );
        SimpleControlManager manager = new SimpleControlManager( new Control[] { general, printing } );
        ControlDialog dialog = open( manager );

        // the search finds the label of the second control, Enter opens that control
        JTextField searchField = find( dialog.getRootPane(), JTextField.class, "SearchTextField" );
        onEdt( () -> {
            searchField.requestFocusInWindow();
            searchField.setText( "printer" );
            return null;
        } );
        // the popup with the results is in the dialog or in a window of its own
        AtomicReference<JList<?>> results = new AtomicReference<>();
        // The popup may be a heavyweight window of its own, so every window is scanned; a showing
        // non-empty list is remembered.
        waitFor( () -> {
            for( Window window : Window.getWindows() ) {
                JList<?> list = find( window, JList.class, null );
                if( list != null && list.isShowing() && list.getModel().getSize() > 0 ) {
                    results.set( list );
                }
            }
            return results.get() != null && results.get().getModel().getElementAt( 0 ) instanceof SearchEntry;
        } );
        assertEquals( "Printer name", ( (SearchEntry)results.get().getModel().getElementAt( 0 ) ).getDisplayName() );
        // Escape closes only the popup, typing opens it again
        onEdt( () -> {
            // Escape must hide only the popup: the dialog keeps showing and nothing is rolled
            // back.
            searchField.dispatchEvent( new KeyEvent( searchField, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED ) );
            return null;
        } );
        assertTrue( dialog.isShowing() && !printing.rolledBack && !results.get().isShowing() );
        onEdt( () -> {
            searchField.setText( "printer" );
            return null;
        } );
        waitFor( results.get()::isShowing );
        onEdt( () -> {
            // Enter is sent as a key release, the event that opens the first hit.
            searchField.dispatchEvent( new KeyEvent( searchField, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED ) );
            return null;
        } );
        assertSame( printing, manager.getSelected() );

        // an error blocks OK until the input is valid
        AbstractButton ok = find( dialog.getRootPane(), AbstractButton.class, "ControlDialog.ok" );
        printing.error = true;
        onEdt( () -> {
            // With the error flag set, OK stops before commit and disables itself.
            ok.doClick();
            return null;
        } );
        assertFalse( printing.committed );
        assertFalse( ok.isEnabled() );
        assertEquals( "Printing is wrong", find( dialog.getRootPane(), JLabel.class, "StatusBar.Message" ).getText() );
        printing.error = false;
        onEdt( () -> {
            // The verify event and the click run in one EDT task, so OK is enabled again before it
            // is clicked.
            printing.inputChanged();
            ok.doClick();
            return null;
        } );
        // OK commits every control, not only the selected one, and then disposes the dialog.
        assertTrue( general.committed && printing.committed );
        waitFor( () -> !dialog.isDisplayable() );

        // closing the window rolls back
        TestControl other = new TestControl( "Other", "Name" );
        ControlDialog dialog2 = open( new SimpleControlManager( new Control[] { other, new TestControl( "More", "More" ) } ) );
        onEdt( () -> {
            // A closing event goes the same way as the window's close button and must roll back
            // without committing.
            dialog2.dispatchEvent( new WindowEvent( dialog2, WindowEvent.WINDOW_CLOSING ) );
            return null;
        } );
        assertTrue( other.rolledBack );
        assertFalse( other.committed );
        waitFor( () -> !dialog2.isDisplayable() );
    }

    @Test
    public void selectionFollowsAddAndRemove() {
        TestControl general = new TestControl( "General", "Font size" );
        TestControl printing = new TestControl( "Printing", "Printer name" );
        TestControl other = new TestControl( "Other", "Name" );
        SimpleControlManager manager = new SimpleControlManager( new Control[] { general, printing } );
        manager.setSelected( printing );
        // Inserting at index 0 shifts the positions, but the selection stays with the printing
        // control.
        manager.add( 0, other );
        assertSame( printing, manager.getSelected() );
        manager.remove( general );
        assertSame( printing, manager.getSelected() );
    }
}
