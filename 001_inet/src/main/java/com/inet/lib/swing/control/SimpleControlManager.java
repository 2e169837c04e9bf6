package com.inet.lib.swing.control;

import com.inet.lib.core.LibBase;

/**
 * <p>
 * A {@link ControlManager} that verifies, commits, applies and rolls back all of its controls.
 * </p>
 * 
 */
public class SimpleControlManager extends ControlManager {

	/**
	 * <p>
	 * Create an empty manager.
	 * </p>
	 */
	protected SimpleControlManager() {
		super();
	}

	/**
	 * <p>
	 * Create the manager with the controls.
	 * </p>
	 * 
	 * @param controls
	 */
	public SimpleControlManager( Control[] controls ) {
		super( controls );
	}

	@Override
	public boolean rollback() {
		try {
			// roll back and clean up all controls
			for( int i = 0; i < getControlCount(); i++ ) {
				Control control = getControl( i );
				control.rollback();
				control.cleanUp();
			}
		} catch( Throwable ex ) {
			LibBase.getInstance().getLogHandler().error( ex.getClass().getSimpleName() + " on rollback :" + ex.getMessage() );
			for( StackTraceElement elem : ex.getStackTrace() ) {
				LibBase.getInstance().getLogHandler().error( elem.toString() );
			}
		}
		return true;
	}

	@Override
	public Message verify( boolean ensureUserWasOnControl ) {
		for( int i = 0; i < getControlCount(); i++ ) {
			Message msg;
			Control control;
			// The first control reporting a message wins: it is attached to the message and
			// becomes selected, and later controls are not verified.
			if( ( msg = ( control = getControl( i ) ).verify( ensureUserWasOnControl ) ) != null ) {
				msg.setControl( control );
				setSelected( control );
				return msg;
			}
		}
		return null;
	}

	@Override
	public String help() {
		Control currentControl = getSelected();
		if( currentControl != null ) {
			return currentControl.help();
		}
		return null;
	}

	@Override
	public boolean commit() {
		Message message = verify( true );
		// Only a message of type 1 blocks the commit. No message, or any other type, resets the
		// status to NONE and commits all controls.
		if( message == null || message.getType() != 1 ) {
			firePropertyChange( "STATUS", Message.NONE );
		} else {
			firePropertyChange( "STATUS", message );
			return false;
		}

		// commit and clean up all controls
		for( int i = 0; i < getControlCount(); i++ ) {
			Control control = getControl( i );
			control.commit();
			control.cleanUp();
		}
		return true;
	}

	@Override
	public boolean apply() {
		// Every control is applied and the result is always true; nothing is verified first.
		for( int i = 0; i < getControlCount(); i++ ) {
			getControl( i ).apply();
		}
		return true;
	}
}
