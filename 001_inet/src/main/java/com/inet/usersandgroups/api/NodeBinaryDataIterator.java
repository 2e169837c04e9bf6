package com.inet.usersandgroups.api;

import com.inet.id.GUID;
import com.inet.persistence.PersistenceEntry;

import java.io.InputStream;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Iterates over all binary entries that are stored for the given account id in all branches.
 *
 */
public class NodeBinaryDataIterator implements Iterator<Map.Entry<String, InputStream>> {

    private Iterator<PersistenceEntry> entryIterator;
    private AbstractMap.SimpleEntry<String, InputStream> nextEntry;

    /**
     * @param dirWithBranches the folder that contains all branch directories
     * @param accountID       the id of the account, must not be null
     */
    public NodeBinaryDataIterator( PersistenceEntry dirWithBranches, @Nonnull GUID accountID ) {
        Objects.requireNonNull( accountID, "accountID" );
        // The "_???" wildcard searches every branch rather than only the one computed from the id.
        String folderNavigation = "_???/" + accountID.toString() + "/*.binary";
        entryIterator = dirWithBranches.search( folderNavigation ).iterator();
    }

    /*
     * (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext() {
        // Each pass always sets nextEntry, so the loop runs at most once per call.
        while( nextEntry == null && entryIterator.hasNext() ) {
            PersistenceEntry file = entryIterator.next();
            // suffix .binary
            String name = file.getName();
            // Strips the 7-character ".binary" suffix, so "photo.binary" (12 characters) gives key
            // "photo".
            String key = name.substring( 0, name.length() - 7 );
            // The stream is opened as soon as hasNext finds an entry. The iterator never closes
            // it, so whoever takes the entry must.
            nextEntry = new AbstractMap.SimpleEntry<>( key, file.getInputStream() );
        }
        return nextEntry != null;
    }

    /*
     * (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    @Override
    public Map.Entry<String, InputStream> next() {
        // next works without a prior hasNext call, and throws once the search is exhausted.
        if( hasNext() ) {
            AbstractMap.SimpleEntry<String, InputStream> result = nextEntry;
            nextEntry = null;
            return result;
        }
        throw new NoSuchElementException();
    }
}
