/*
 * Puts a tree of AbstractPreferences nodes in front of a Java Preferences tree and forwards every
 * storage operation of a node to its delegate node. All wrappers share the one static LOCK, so
 * operations on any node of any wrapped tree run one after another. This comes on top of the
 * per-node locking that AbstractPreferences already does. Child wrappers are created on demand in
 * childSpi, so the wrapper tree mirrors the delegate tree node by node.
 */
package com.inet.persistence.spi;

import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;

/**
 * Wraps the Java preferences on macOS, whose implementation is not safe for concurrent access: every access to the
 * wrapped node is done under {@link #LOCK}.
 */
public class MacPreferencesWrapper extends AbstractPreferences
{

    /** The lock for every access to the Java preferences. */
    public static final Object LOCK = new Object();

    private final Preferences  delegate;

    /**
     * Wraps a root node.
     * @param delegate the root node
     */
    public MacPreferencesWrapper( @Nonnull Preferences delegate )
    {
        // AbstractPreferences requires a root node to have no parent and the empty name.
        this( null, "", delegate );
    }

    private MacPreferencesWrapper( MacPreferencesWrapper parent, String name, Preferences delegate )
    {
        super( parent, name );
        this.delegate = delegate;
    }

    @Override
    public boolean isUserNode()
    {
        // Not done under LOCK; it only reports the kind of the delegate node.
        return delegate.isUserNode();
    }

    @Override
    protected void putSpi( String key, String value )
    {
        synchronized( LOCK )
        {
            delegate.put( key, value );
        }
    }

    @Override
    protected String getSpi( String key )
    {
        synchronized( LOCK )
        {
            // The null default makes a missing key come back as null, which
            // AbstractPreferences.get turns into the caller's default.
            return delegate.get( key, null );
        }
    }

    @Override
    protected void removeSpi( String key )
    {
        synchronized( LOCK )
        {
            delegate.remove( key );
        }
    }

    @Override
    protected void removeNodeSpi() throws BackingStoreException
    {
        synchronized( LOCK )
        {
            delegate.removeNode();
        }
    }

    @Override
    protected String[] keysSpi() throws BackingStoreException
    {
        synchronized( LOCK )
        {
            return delegate.keys();
        }
    }

    @Override
    protected String[] childrenNamesSpi() throws BackingStoreException
    {
        synchronized( LOCK )
        {
            return delegate.childrenNames();
        }
    }

    @Override
    protected AbstractPreferences childSpi( String name )
    {
        synchronized( LOCK )
        {
            // AbstractPreferences calls this only for a child it has not cached yet, and it caches
            // the returned wrapper. Preferences.node creates the delegate child if it does not
            // exist.
            return new MacPreferencesWrapper( this, name, delegate.node( name ) );
        }
    }

    @Override
    protected void syncSpi() throws BackingStoreException
    {
        synchronized( LOCK )
        {
            delegate.sync();
        }
    }

    @Override
    protected void flushSpi() throws BackingStoreException
    {
        synchronized( LOCK )
        {
            delegate.flush();
        }
    }
}
