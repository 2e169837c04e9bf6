/*
 * Base page of a control dialog: a named panel whose subclasses verify, commit and roll back user
 * input, with empty default hooks for selection, cleanup and help. The name set in the constructor
 * is the card key in ContentBar and the text that TitleBar shows. For search, the entries of all
 * child components are collected. Once a navigation bar has supplied activate objects, each entry
 * also gets a step that opens this control before the entry is shown.
 */
package com.inet.lib.swing.control;

import com.inet.lib.search.SearchEntry;
import com.inet.lib.search.SearchUtils;
import com.inet.lib.search.Searchable;
import com.inet.lib.search.Searcher;
import com.inet.lib.search.StepOpenControl;

import java.awt.Component;
import java.awt.Container;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * One page of a {@link ControlDialog}. A {@link ControlManager} holds the controls of a dialog. The name of the control
 * is its title in the dialog and identifies it in the events of the manager.
 * <p>
 * A control is searchable: its search entries are the entries of its components. If the dialog has a navigation bar,
 * showing an entry first opens this control.
 * </p>
 */
public abstract class Control extends JPanel implements Searchable {

    /**
     * The objects that open this control, set by the navigation bar.
     */
    private Object[] activateObjects;

    /**
     * The searcher of the dialog. A control that changes its content can call {@link Searcher#update()}.
     */
    protected Searcher searcher;

    /**
     * Create a control.
     *
     * @param name the name of the control, shown as its title
     */
    protected Control( String name ) {
        // Two controls with the same name get the same title and the same card key.
        setName( name );
    }

    /**
     * Get the icon of the control for the navigation bar and the title.
     *
     * @return the icon or null
     */
    public Icon getIcon() {
        // A null icon is passed unchanged to the title bar when this control is selected.
        return null;
    }

    /**
     * Called if the control is selected and shown to the user.
     */
    public void select() {
        // nothing to prepare by default
    }

    /**
     * Verify the input of the user.
     *
     * @param missingFields true if the dialog will be closed and missing input must be reported too
     * @return a message, or null if the input is valid; a message of type {@link Message#ERROR} blocks the commit
     */
    public abstract Message verify( boolean missingFields );

    /**
     * Save the input of the user.
     */
    public abstract void commit();

    /**
     * Revert the changes of the user.
     */
    public abstract void rollback();

    /**
     * Apply the input of the user without closing the dialog. By default the same as {@link #commit()}.
     */
    public void apply() {
        // A subclass that overrides only commit gets the same behavior for apply.
        commit();
    }

    /**
     * Release the resources of the control after the dialog was committed or rolled back.
     */
    public void cleanUp() {
        // nothing to release by default
    }

    /**
     * Get the help of this control.
     *
     * @return the URL of the help page or null
     */
    public String help() {
        return null;
    }

    /**
     * Enable or disable the control with all its components.
     *
     * @param enabled true to enable
     */
    public void setControlEnabled( boolean enabled ) {
        // Swing's setEnabled affects only the component itself, so the recursive helper walks this
        // panel and every descendant. For example, a text field inside a nested sub panel is
        // switched along with it.
        setEnabled( this, enabled );
    }

    /**
     * Enable or disable a component with all its children.
     *
     * @param comp the component
     * @param enabled true to enable
     */
    private static void setEnabled( Component comp, boolean enabled ) {
        comp.setEnabled( enabled );
        if( comp instanceof Container ) {
            for( Component child : ( (Container)comp ).getComponents() ) {
                setEnabled( child, enabled );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SearchEntry> getSearchEntries( SearchUtils searchUtils ) {
        // the Container method walks the children; the JComponent method would come back here
        List<SearchEntry> entries = searchUtils.getSearchEntries( (Container)this );
        // Without activate objects, which only a navigation bar sets, the entries are returned as
        // collected and get no step that opens this control.
        if( activateObjects != null ) {
            for( SearchEntry entry : entries ) {
                // Each entry gets its own step instance built from the same objects, and the
                // step's path name is added to the entry as well.
                StepOpenControl step = new StepOpenControl( activateObjects );
                entry.addShowStep( step );
                entry.addPathName( step.getPathName() );
            }
        }
        return entries;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSearcher( Searcher searcher ) {
        // Stored for subclasses so they can refresh the search after changing their components.
        this.searcher = searcher;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setActivateObjects( Object... activateObjects ) {
        this.activateObjects = activateObjects;
    }
}
