/*
 * Wraps a JDBC driver that LoaderUtils found through ServiceLoader on its updateable class loader
 * and passes every Driver method, plus toString, straight to that driver with the same arguments
 * and results. LoaderUtils registers the wrapper rather than the found driver with DriverManager;
 * DriverManager hands out only drivers whose class the calling code's loader can see.
 */
package com.inet.classloader;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * {@link java.sql.Driver} that delegates to a driver class that was loaded using our own classloader.
 */
final class DelegatingDriver implements Driver {

    /**
     * Set once by the constructor and not null-checked, so a null delegate fails on the first
     * forwarded call.
     */
    private final Driver delegate;

    DelegatingDriver( Driver delegate )
    {
        this.delegate = delegate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Connection connect( String url, Properties info ) throws SQLException
    {
        return delegate.connect( url, info );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean acceptsURL( String url ) throws SQLException
    {
        return delegate.acceptsURL( url );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DriverPropertyInfo[] getPropertyInfo( String url, Properties info ) throws SQLException
    {
        return delegate.getPropertyInfo( url, info );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMajorVersion()
    {
        return delegate.getMajorVersion();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMinorVersion()
    {
        return delegate.getMinorVersion();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean jdbcCompliant()
    {
        return delegate.jdbcCompliant();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        // A SQLFeatureNotSupportedException from the delegate reaches the caller unchanged.
        return delegate.getParentLogger();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Lets driver listings and logs show the real driver rather than the wrapper.
        return delegate.toString();
    }
}
