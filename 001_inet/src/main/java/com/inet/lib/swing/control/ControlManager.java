package com.inet.lib.swing.control;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;

/**
 * Overview class of all controls of a dialog. This class takes care of show
 * the current selected Control to the user.
 * 
 * 
 */
public abstract class ControlManager implements PropertyChangeListener {

    /**
     * Property, to change the shown Control.<br>
     * Value can be a Control or a String with the Control name.
     * 
     * @see #PROPERTY_ADD
     * @see #PROPERTY_REMOVE
     */
    public static final String PROPERTY_SELECTED = "SELECTED";

    /**
     * Property with a Message as value to change the status Message of the dialog.
     */
    public static final String PROPERTY_STATUS = "STATUS";

    /**
     * Property to close the dialog if commit() or rollback()
     * is successful (return true).
     */
    public static final String PROPERTY_CLOSE = "CLOSE";

    /**
     * Property to add a new Control while running.
     * 
     * @see #PROPERTY_REMOVE
     */
    public static final String PROPERTY_ADD = "ADD";

    /**
     * Property to remove a Control while running.
     * 
     * @see #PROPERTY_ADD
     */
    public static final String PROPERTY_REMOVE = "REMOVE";

    /**
     * Property to call commit() of this dialog.
     * 
     * @see #VALUE_FIRE
     * @see #VALUE_ENABLE
     * @see #VALUE_DISABLE
     */
    public final static String PROPERTY_COMMIT = "COMMIT";

    /**
     * Property to call rollback() of this dialog.
     * 
     * @see #VALUE_FIRE
     */
    public final static String PROPERTY_ROLLBACK = "ROLLBACK";

    /**
     * Property to verify the given Control, or this dialog if the value is null.
     */
    public final static String PROPERTY_VERIFY = "VERIFY";

    /**
     * Property to call help() of this dialog.
     * 
     * @see #VALUE_FIRE
     */
    public final static String PROPERTY_HELP = "HELP";


    /**
     * Property to call apply() of this dialog.
     * 
     * @see #VALUE_FIRE
     */
    public final static String PROPERTY_APPLY = "APPLY";


    /**
     * Property to enable or disable a Control. The new value is the Control or its
     * name, the old value a Boolean.
     */
    public final static String PROPERTY_ENABLE = "ENABLE";

    /**
     * Value of property #PROPERTY_COMMIT.
     */
    public final static String VALUE_FIRE = "FIRE";

    /**
     * Value of property #PROPERTY_COMMIT.
     */
    public final static String VALUE_ENABLE = "ENABLE";

    /**
     * Value of property #PROPERTY_COMMIT.
     */
    public final static String VALUE_DISABLE = "DISABLE";


    /**
     * The order of this list is the index used by getControl(int), indexOf and the navigation
     * button names.
     */
    private ArrayList<Control> controls = new ArrayList<Control>();
    /**
     * -1 means nothing is selected, and getSelected then returns null.
     */
    private int selectedIndex = -1;
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    /**
     * Default constructor, to add Controls.
     * 
     * @see #add(Control)
     * @see #add(int, Control)
     */
    protected ControlManager() {
    }

    /**
     * Constructor to have a control viewable at the dialog.
     * 
     * @param controls the controls to show.
     */
    protected ControlManager(Control[] controls) {
        for( int i = 0; i < controls.length; i++ ) {
            addSilent( controls[i] );
        }
        // The array constructor starts with the first control selected and fires no ADD events.
        selectedIndex = 0;
    }

    /**
     * Get the number of available Controls.
     * 
     * @return the number of Controls.
     */
    public final int getControlCount() {
        return controls.size();
    }

    /**
     * Get a Control.
     * 
     * @param index the index of the Control.
     * @return the Control
     */
    public final Control getControl( int index ) {
        return controls.get( index );
    }

    /**
     * Get the first Control with the given name. This method in general should
     * only be used to get a reference to the Control. To make the Control
     * visible to the user the Property ControlManager.PROPERTY_SELECTED should
     * be used to change the view of the dialog.
     * 
     * @param name the name of the Control
     * @return the Control or null
     * 
     */
    public final Control getControl( String name ) {
        for( int i = 0; i < getControlCount(); i++ ) {
            Control control = getControl( i );
            if( control.getName().equals(name) ) {
                // Every successful lookup by name runs init() on an Initializable control,
                // including the name resolution of events, so init() must tolerate repeated calls.
                if( control instanceof Initializable ) {
                    ((Initializable)control).init();
                }
                return control;
            }
        }
        return null;
    }

    /**
     * Find the index of the given Control.
     * 
     * @param control the Control
     * @return the index; -1 if the given Control is not in this instance.
     * 
     * @see #getControl(int)
     */
    public final int indexOf( Control control ) {
        return controls.indexOf( control );
    }

    /**
     * Find out, if Control is in this Manager.
     * 
     * @param control the Control
     * @return true, if Control is part of this manager.
     * 
     * @see #indexOf(Control)
     */
    public final boolean contains( Control control ) {
        return indexOf( control ) != -1;
    }

    /**
     * Gets the last selected control.
     * 
     * @return the selected Control.
     * 
     * @see #setSelected(Control)
     */
    public final Control getSelected() {
        if( selectedIndex == -1 ) {
            return null;
        }
        return getControl( selectedIndex );
    }

    /**
     * Select a Control and show it to the user.
     * 
     * @param control the Control to select.
     * 
     * @see #getSelected()
     */
    public final void setSelected( Control control ) {
        // A control not held here is ignored and fires nothing. Otherwise select() runs before the
        // listeners hear of the change.
        int index = controls.indexOf( control );
        if( index != -1 ) {
            selectedIndex = index;
            control.select();
            firePropertyChange( PROPERTY_SELECTED, control );
        }
    }

    /**
     * Adds a Control without creating an Event for the Manager
     * 
     * @param control the new added control.
     *
     */
    protected final void addSilent( Control control ) {
        addSilent( controls.size(), control );
    }

    /**
     * Add a Control at the given index without creating an Event for the manager.
     * 
     * @param index the index where the Control should be added.
     * @param control the new added Control.
     */
    protected final void addSilent(int index, Control control) {
        // The silent variants only change the list and the listener wiring. The index must lie
        // within 0..size, or ArrayList throws before any event.
        controls.add( index, control );
        // The manager listens to each control, so events a control fires are handled by
        // propertyChange below.
        control.addPropertyChangeListener(this);
    }

    /**
     *  Removes the Control silently
     * 
     * @param control Control to remove.
     * @return the Control removed or null if no action was made.
     */
    protected final Control removeSilent(Control control) {
        if( controls.remove( control ) ) {
            control.removePropertyChangeListener( this );
            return control;
        }
        return null;
    }

    /**
     * Add a new Control to this ControlManager.
     * 
     * @param control the Control to add.
     * 
     * @see #indexOf(Control)
     */
    public final void add(Control control) {
        // A duplicate is ignored without an event.
        if( indexOf( control ) != -1 ) {
            return;
        }
        addSilent( control );
        firePropertyChange( PROPERTY_ADD, control );
    }

   /**
     * Add a new Control to this ControlManager.
     * 
     * @param index the index to place the new Control.
     * @param control the Control to add.
     * 
     * @see #indexOf(Control)
     */
    public final void add(int index, Control control) {
        if( indexOf( control ) != -1 ) {
            return;
        }
        addSilent( index, control );
        if( selectedIndex != -1 && index <= selectedIndex ) {
            selectedIndex++;
        }
        // Argument order here is new value, then old value. The Integer index travels as the old
        // value, which the navigation bar uses as the insert position.
        firePropertyChange( PROPERTY_ADD, control, new Integer( index ) );
    }

    /**
     * Removes a Control from this ControlManager.
     * 
     * @param control the Controll which should be removed.
     * @return the removed Control or null if it is not part of this manager.
     * 
     * @see #indexOf(Control)
     */
    public final Control remove(Control control) {
        int index = indexOf( control );
        if( index == -1 ) {
            return null;
        }
        if( index < selectedIndex ) {
            selectedIndex--;
        } else if( index == selectedIndex ) {
            selectedIndex = -1;
        }

        // The REMOVE event fires after the list is updated, with the removed control as the new
        // value.
        try {
            return removeSilent( control );
        } finally {
            firePropertyChange( PROPERTY_REMOVE, control );
        }
    }

    /**
     * Adds a new property change listener to the ControlManager
     * 
     * @param propertyChangeListener The ProperyChangeListener
     */
    public final void addPropertyChangeListener( PropertyChangeListener propertyChangeListener ) {
        changeSupport.addPropertyChangeListener( propertyChangeListener );
    }

    /**
     * Removes a property change listener from the ControlManager.
     * @param propertyChangeListener the PropertyChangeListener to remove.
     */
    public final void removePropertyChangeListener( PropertyChangeListener propertyChangeListener ) {
        changeSupport.removePropertyChangeListener( propertyChangeListener );
    }

    /**
     * Removes all listeners and Controls of this manager. This method should remove
     * all Strong references to avoid a memory leek.
     * 
     */
    public void removeAllListenerReferences() {
        // Removes every listener registered on the manager and unhooks the manager from each
        // control before the list is emptied.
        PropertyChangeListener[] propertyChangeListeners = changeSupport.getPropertyChangeListeners();
        for( PropertyChangeListener propertyChangeListener : propertyChangeListeners ){
            changeSupport.removePropertyChangeListener( propertyChangeListener );
        }
        for( Control control : controls ) {
            control.removePropertyChangeListener( this );
        }
        controls.clear();
    }

    /**
     * @see java.beans.PropertyChangeSupport
     */
    public final void firePropertyChange(String propertyName, Object newValue) {
        // A status message also toggles commit first: type 1 fires COMMIT with DISABLE, and any
        // other type fires ENABLE. Listeners therefore see the COMMIT event before the STATUS
        // event.
        if(propertyName.equals(PROPERTY_STATUS ) && newValue instanceof Message){
            Message mess=(Message)newValue;
            if ( mess.getType()==1 ){
                firePropertyChange(ControlManager.PROPERTY_COMMIT, ControlManager.VALUE_DISABLE );
            }else{
                firePropertyChange( ControlManager.PROPERTY_COMMIT, ControlManager.VALUE_ENABLE );
            }
        }
        // With a null old value, PropertyChangeSupport never suppresses the event as unchanged.
        changeSupport.firePropertyChange( propertyName, null, resolveValue( propertyName, newValue ) );
    }

    /**
     * @see java.beans.PropertyChangeSupport
     */
    public final void firePropertyChange( String propertyName, Object newValue, Object oldValue ) {
        // Parameters are (new, old), the reverse of PropertyChangeSupport's order.
        changeSupport.firePropertyChange( propertyName, oldValue, resolveValue( propertyName, newValue ) );
    }

    private Object resolveValue( String propertyName, Object newValue ) {
        Object resolvedValue;
        // For SELECTED, ADD and REMOVE, a control name is turned into its Control; an unknown name
        // becomes null.
        if( ( propertyName.equals( PROPERTY_SELECTED ) || propertyName.equals( PROPERTY_ADD ) || 
            propertyName.equals( PROPERTY_REMOVE ) ) && newValue instanceof String ) {
            // use resolved value
            resolvedValue = getControl( (String)newValue );
        } else {
            // use original value
            resolvedValue = newValue;
        }
        return resolvedValue;
    }
    /**
     * Change some properties of the Manager.
     * 
     * @param evtReceived The recieved event.
     */
    @Override
    public void propertyChange( PropertyChangeEvent evtReceived ) {
        // A selection that resolves returns after setSelected, whose own SELECTED event reaches
        // the listeners. An unresolved one falls through and is rebroadcast.
        if( evtReceived.getPropertyName().equals( PROPERTY_SELECTED ) ) {
            Object newValue = evtReceived.getNewValue();
            if( newValue instanceof String ) {
                String controlName = (String)newValue;
                Control control = getControl( controlName );
                if( control != null ) {
                   setSelected(control);
                   return;
                } else {
                    // control not found
                    System.out.println( "Control not found: " + controlName );
                }
            } else if( newValue instanceof Control ) {
                if( indexOf( (Control)newValue ) != -1  ) {
                    setSelected( (Control)newValue );
                    return;
                } else {
                    // control not found
                    System.out.println( "Control index not found: " + newValue );
                }
            }
        }
        // Only COMMIT with FIRE runs commit(). The ENABLE and DISABLE values fall through and are
        // rebroadcast.
        if( evtReceived.getPropertyName().equals( PROPERTY_COMMIT ) && evtReceived.getNewValue().equals( VALUE_FIRE ) ) {
            // remove also after commit
            if( commit() ) {
                firePropertyChange( PROPERTY_CLOSE, VALUE_FIRE );
            }
            return;
        }

        // ROLLBACK is never rebroadcast, and the dialog closes only when rollback() succeeds.
        if( evtReceived.getPropertyName().equals( PROPERTY_ROLLBACK ) ) {
            if( evtReceived.getNewValue().equals( VALUE_FIRE ) ) {
                if( rollback() ) {
                    firePropertyChange(PROPERTY_CLOSE, VALUE_FIRE);
                }
            }
            return;
        }

        if( evtReceived.getPropertyName().equals( PROPERTY_HELP ) ) {
            if( evtReceived.getNewValue().equals( VALUE_FIRE ) ) {
                String url = help();
                // The help URL goes out as a new HELP event that keeps the received old value.
                firePropertyChange( PROPERTY_HELP, url, evtReceived.getOldValue() );
            }
            return;
        }

        // On success, APPLY with FIRE is sent on to the listeners; a failed apply sends nothing.
        if( evtReceived.getPropertyName().equals( PROPERTY_APPLY ) && evtReceived.getNewValue().equals( VALUE_FIRE ) ) {
            if( apply() ) {
                firePropertyChange(PROPERTY_APPLY, VALUE_FIRE);
            }
            return;
        }

        if( evtReceived.getPropertyName().equals( PROPERTY_VERIFY ) ) {
            Message message = null;
            Object newValue = evtReceived.getNewValue();
            // A non-null value must be a Control; a name string fails this cast.
            if( newValue != null ) {
                // verify a given ControlName
                Control verifyControl = (Control)newValue;
                message = verifyControl.verify( false );
            } else {
                // verify the controlmanager
                message =  verify( false );
            }
            // A null message or type -1 is sent as Message.NONE. VERIFY has no return, so the
            // event is also rebroadcast below.
            if(message != null && message.getType() != -1) {
                firePropertyChange( PROPERTY_STATUS, message );
            } else {
                firePropertyChange(PROPERTY_STATUS, Message.NONE );
            }
        }
        if( evtReceived.getPropertyName().equals( PROPERTY_ENABLE ) ) {
            Object newValue = evtReceived.getNewValue();
            // The enable flag travels as the old value and must be a non-null Boolean, since it is
            // unboxed.
            boolean oldValue = (Boolean)evtReceived.getOldValue();
            if( newValue instanceof String ) {
                String controlName = (String)newValue;
                Control enableControl = getControl( controlName );
                if( enableControl != null ) {
                    enableControl.setControlEnabled( oldValue );
                    return;
                }
            } else if( newValue instanceof Control && indexOf( (Control)newValue ) != -1 ) {
                ((Control)newValue).setControlEnabled( oldValue );
                return;
            }
        }
        // call property change event to the listeners
        PropertyChangeEvent evt = new PropertyChangeEvent( this, evtReceived.getPropertyName(), null, 
                resolveValue( evtReceived.getPropertyName(), evtReceived.getNewValue() ) );
        // Everything not consumed above is rebroadcast with this manager as source, a null old
        // value and the resolved new value.
        changeSupport.firePropertyChange( evt );
    }

    /**
     * Verify the given input of this dialog. Only wrong input should be
     * reported if this method returns an error message.
     * 
     * @param missingFields is true if this method is called to control all
     *            fields before leaving the dialog.
     * @return the Message class or null if no other msg should be shown
     * 
     * @see Control#verify(boolean)
     */
    public abstract Message verify( boolean missingFields );

    /**
     * Perform the user actions. This method should NEVER close the dialog by it
     * self.
     * 
     * @return true if the commit was successful and the dialog can be closed.
     * 
     * @see #rollback()
     */
    public abstract boolean commit();
    /**
     * Reverts the user actions.
     * 
     * @return true if rollback of the actions was successful; false otherwise.
     * 
     * @see #commit()
     */
    public abstract boolean rollback();

    /**
     * Help to be called by the user.
     * 
     * @return the URL to show as help.
     */
    public abstract String help();
    
    /**
     * Apply the settings of the controls. Should NEVER close the dialog.
     * 
     * @return true if the settings were applied.
     */
    public abstract boolean apply();
}
