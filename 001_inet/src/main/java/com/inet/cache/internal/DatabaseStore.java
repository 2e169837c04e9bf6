/*
 * Swaps cache values into a database table by writing each key and value, serialized together, as
 * one row tagged with a per-instance cache id and a per-host id. Construction prepares the table
 * once per table name and connection factory key in the JVM, either by deleting this host's
 * leftover rows or by creating the table when that delete fails. Each thread works through its own
 * connection and prepared statements fetched by currentSession. insert returns a DatabaseValue
 * holding the generated row id and byte size, readValue later selects that row and checks the
 * stored key, and onShutdown deletes this instance's rows and closes the connections.
 */
package com.inet.cache.internal;

import com.inet.cache.ConnectionFactory;
import com.inet.classloader.ObjectStreams;
import com.inet.lib.io.FastBufferedInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.SuppressFBWarnings;

/**
 * Cache store that saves the swapped values in a database table.
 *
 * @param <K> key
 * @param <V> value
 */
class DatabaseStore<K, V> extends ShutdownFinalizerBase<K, V> {

    /**
     * Groups one connection with the insert and select statements prepared on it; the no-argument
     * form opens a new connection from the factory, the other reuses a given one.
     */
    class StatementHolder {

        private final Connection connection;

        private final PreparedStatement insertStatement;

        private final PreparedStatement selectStatement;

        StatementHolder() throws SQLException {
            this( factory.create() );
        }

        @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL is generated for multiple tables.")
        StatementHolder( final Connection connection ) throws SQLException {
            this.connection = connection;
            // Generated keys are requested because the database assigns the row id, which insert
            // reads back.
            insertStatement = connection.prepareStatement(
                "INSERT INTO " + tableName + "( CACHE_ID, HOST_ID, DATA ) VALUES(?,?,?)",
                Statement.RETURN_GENERATED_KEYS );
            selectStatement = connection.prepareStatement( "SELECT DATA FROM " + tableName + " WHERE ID = ?" );
        }

    }

    /**
     * Unique id for the {@link DatabaseStore} objects. This id is used in the internal table to indentify different
     * caches.
     */
    private final int cacheId;

    /**
     * Source of new connections for init and for each thread's StatementHolder.
     */
    private final ConnectionFactory factory;

    private final String tableName;

    /**
     * One StatementHolder per thread, so statements stored here are not shared between threads;
     * onShutdown drains it.
     */
    private final ConcurrentHashMap<Thread, StatementHolder> sessions = new ConcurrentHashMap<>();

    /**
     * Process-wide record of table name plus factory key combinations already prepared, so a later
     * store on the same combination skips init.
     */
    private final static ConcurrentHashMap<String, String> initializedTables = new ConcurrentHashMap<>();

    private static final AtomicInteger idCounter = new AtomicInteger();

    /**
     * Create a new store.
     *
     * @param factory   factory to create database connection
     * @param tableName table name where data should store
     * @throws SQLException if some error occurred
     */
    DatabaseStore( ConnectionFactory factory, String tableName ) throws SQLException {
        // The counter is static, so stores get 1, 2, 3 and so on in creation order within the JVM,
        // keeping their rows apart in a shared table.
        this.cacheId = idCounter.incrementAndGet();
        this.factory = factory;
        this.tableName = tableName;

        // For a table named CACHE and a factory key db1 the lookup key is CACHEdb1.
        String tableLookupKey = tableName + factory.getKey();
        if( initializedTables.get( tableLookupKey ) == null ) {
            init();
            initializedTables.put( tableLookupKey, tableLookupKey );
        }
    }

    /**
     * Check if we must create the internal table or if the table exists.
     *
     * @throws SQLException if some error occurred
     */
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL is generated depends the database metea data. No client data is used.")
    private void init() throws SQLException {
        Connection con = factory.create();
        Statement sta = con.createStatement();
        try {
            // This delete both clears rows this host left from an earlier run and probes whether
            // the table exists; any SQLException is taken to mean the table must be created.
            sta.execute( "DELETE FROM " + tableName + " WHERE HOST_ID = " + LockingCache.hostId );
        } catch( SQLException e ) {
            MemoryObserver.logger.debug( e );
            DatabaseMetaData metaData = con.getMetaData();
            String dbName = metaData.getDatabaseProductName().toLowerCase();
            String blobType = null;
            int blobPrecision = -1;
            // Scans the driver's type list for LONGVARBINARY types and keeps the one with the
            // largest precision, e.g. precisions 65535 then 2147483647 pick the second.
            ResultSet typeInfo = metaData.getTypeInfo();
            while( typeInfo.next() ) {
                String typename = typeInfo.getString( "TYPE_NAME" );
                int type = typeInfo.getInt( "DATA_TYPE" );
                if( MemoryObserver.logger.isDebug() ) {
                    MemoryObserver.logger.debug( type + " " + typename );
                }
                switch( type ) {
                    case Types.LONGVARBINARY:
                        int precision = typeInfo.getInt( "PRECISION" );
                        if( precision > blobPrecision ) {
                            blobPrecision = precision;
                            blobType = typename;
                        }
                }
            }
            typeInfo.close();
            if( blobType == null ) {
                // Used as a literal type name when the driver lists no LONGVARBINARY type.
                blobType = "LONGVARBINARY";
            }
            String uniqueId;
            // The product name was lowercased above, so these tests ignore case; the identity
            // column syntax differs per database and any unmatched name gets the generic form.
            if( dbName.contains( "access" ) ) { //MS Access
                uniqueId = "COUNTER PRIMARY KEY";
            } else if( dbName.startsWith( "hsql" ) ) { //HSQL
                uniqueId = "INTEGER NOT NULL IDENTITY";
            } else if( dbName.startsWith( "mysql" ) ) { //MySQL
                uniqueId = "INTEGER NOT NULL AUTO_INCREMENT PRIMARY KEY";
            } else if( dbName.startsWith( "oracle" ) ){ //oracle
                uniqueId = "INTEGER GENERATED BY DEFAULT ON NULL AS IDENTITY";
            }else { // other SQL databases (MSSQL etc) is created as default
                uniqueId = "INTEGER NOT NULL IDENTITY PRIMARY KEY";
            }
            String create = "CREATE TABLE " + tableName
                + " (ID " + uniqueId + ", CACHE_ID INTEGER NOT NULL, HOST_ID INTEGER NOT NULL, DATA " + blobType
                + " NOT NULL)";
            if( MemoryObserver.logger.isDebug() ) {
                MemoryObserver.logger.debug( create );
            }
            sta.execute( create );
            // create index for host_ids
            try {
                // A failed index only slows lookups by host, so it is logged and table creation
                // still counts as done.
                sta.execute( "CREATE INDEX IDX_" + tableName + "_HOST_ID ON " + tableName + "(HOST_ID)" );
            } catch( Exception ex ) {
                MemoryObserver.logger.error( "Index was not created. This can be slow down the database cache." );
                MemoryObserver.logger.error( ex );
            }
        }
        sta.close();

        // The connection opened here stays open as the session of the first background writer
        // thread.
        sessions.put( MemoryObserver.getBackgroundWriter()[0], new StatementHolder( con ) );
    }

    /**
     * Insert the values into the internal store.
     *
     * @param key   the key
     * @param value the value
     * @return the pointer to the data
     * @throws Exception if some error occurred
     */
    public CacheValue<K, V> insert( Object key, Object value ) throws Exception {
        // Parameter 1 is the cache id, 2 the host id and 3 the blob; deleteRows later matches on
        // the first two.
        PreparedStatement insertStatement = currentSession().insertStatement;
        insertStatement.setInt( 1, cacheId );
        insertStatement.setInt( 2, LockingCache.hostId );

        byte[] blob;
        try( ByteArrayOutputStream out = new ByteArrayOutputStream();
             ObjectStreams.CacheObjectOutputStream oout = new ObjectStreams.CacheObjectOutputStream( out ) ) {
            // The key is written before the value so readValue can compare the key before reading
            // the value.
            oout.writeObject( key );
            oout.writeObject( value );
            oout.flush();
            oout.close();
            blob = out.toByteArray();
        }
        // The blob length becomes the value's size, e.g. a 1200-byte serialization gives a
        // DatabaseValue of size 1200.
        int size = blob.length;
        insertStatement.setBinaryStream( 3, new ByteArrayInputStream( blob ), size );
        Object obj = null;
        insertStatement.executeUpdate();
        // The generated key of the new row becomes the id that DatabaseValue passes back to
        // readValue.
        ResultSet rs = insertStatement.getGeneratedKeys();
        rs.next();
        int id = rs.getInt( 1 );
        rs.close();
        return new DatabaseValue<>( this, id, size );
    }

    /**
     * Read the object with the given id from the internal store.
     *
     * @param entry the cache enty to check
     * @param id  data id
     * @return the read value
     * @throws CacheLoadException if some error occurred
     */
    @SuppressWarnings("unchecked")
    V readValue( CacheEntry<K, V> entry, int id ) throws CacheLoadException {
        Object lastKey = null;
        try {
            PreparedStatement selectStatement = currentSession().selectStatement;
            selectStatement.setInt( 1, id );
            ResultSet rs = selectStatement.executeQuery();
            // Each returned row is deserialized key first; the value is read and returned only
            // when that key equals the entry's key.
            while( rs.next() ) {
                try( InputStream stream = rs.getBinaryStream( 1 );
                     ObjectStreams.CacheObjectInputStream in = new ObjectStreams.CacheObjectInputStream( new FastBufferedInputStream( stream ) ) ) {
                    lastKey = in.readObject();
                    if( entry.getKey().equals( lastKey ) ) {
                        Object object = in.readObject();
                        rs.close();
                        return (V)object;
                    }
                }
            }
            rs.close();
        } catch( Exception e ) {
            // Any failure while querying or deserializing is wrapped together with the entry's
            // key.
            throw new CacheLoadException( entry.getKey(), e );
        }
        // Reached when no row came back or the stored key differed; the exception names the
        // expected key and the last key read, which is null when no row came back.
        throw new CacheLoadException( entry.getKey(), lastKey );
    }

    /**
     * No usage at this cache.
     */
    @Override
    void finish() {
        // nothing to do
    }

    /**
     * Delete the rows of this cache and close all connections.
     */
    @Override
    public void onShutdown() {
        boolean hasDeletedOnce = false;
        // Takes a snapshot and empties the map before closing, so the closed holders are not
        // handed out again.
        StatementHolder[] array = sessions.values().toArray( new DatabaseStore.StatementHolder[sessions.size()] );
        sessions.clear();
        for( StatementHolder s : array ) {
            try {
                // Rows are deleted through the first holder whose delete succeeds; they are
                // selected by cache and host id, not by connection, so one delete covers them all.
                if( !hasDeletedOnce ) {
                    deleteRows( s );
                    hasDeletedOnce = true;
                }
                s.connection.close();
            } catch( SQLException e ) {
                // ignore
            }
        }
        // With no sessions, or when every delete failed, currentSession finds the map empty and
        // opens a fresh connection to do the delete.
        if( !hasDeletedOnce ) {
            try {
                StatementHolder fallback = currentSession();
                deleteRows( fallback );
                fallback.connection.close();
            } catch( SQLException e ) {
                MemoryObserver.logger.error( e );
            }
        }
    }

    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL is generated for multiple tables.")
    private void deleteRows( StatementHolder s ) throws SQLException {
        PreparedStatement prepareStatement = s.connection.prepareStatement(
            "DELETE FROM " + tableName + " WHERE CACHE_ID=? AND HOST_ID=?" );
        prepareStatement.setInt( 1, cacheId );
        prepareStatement.setInt( 2, LockingCache.hostId );
        prepareStatement.execute();
        prepareStatement.close();
    }

    /**
     * Get the statements of the current thread. If no new connection can be created because of an
     * OutOfMemoryError, the connection of another thread is reused.
     */
    private StatementHolder currentSession() throws SQLException {
        Thread thread = Thread.currentThread();
        StatementHolder session = sessions.get( thread );
        // A thread without a holder gets a new connection, stored under that thread.
        if( session == null ) {
            try {
                session = new StatementHolder();
                sessions.put( thread, session );
            } catch( Throwable e ) {
                Throwable t = e;
                // Walks the cause chain looking for an OutOfMemoryError; only then, and only if
                // some holder exists, are statements prepared on that holder's connection and
                // returned without being stored. Any other failure, or an empty map, rethrows the
                // original error.
                while( t != null ) {
                    if( t instanceof OutOfMemoryError ) {
                        Iterator<Map.Entry<Thread, StatementHolder>> iterator = sessions.entrySet().iterator();
                        if( iterator.hasNext() ) {
                            return new StatementHolder( iterator.next().getValue().connection );
                        }
                    }
                    t = t.getCause();
                }
                throw e;
            }
        }
        return session;
    }
}
