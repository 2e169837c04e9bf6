package com.inet.usersandgroups.api;

import com.inet.id.GUID;
import com.inet.persistence.PersistenceEntry;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

/**
 * An iterator over the {@link GUID user/group IDs} that are used as node-ID in all branches.
 * The IDs can be both user IDs and group IDs.
 * This iterator searches for node-directories under the branch directories and returns the
 * name of the marker file's parent directory.
 *
 */
public class NodeIdIterator implements Iterator<GUID> {

    private Iterator<PersistenceEntry> entryIterator;
    private GUID nextGuid;

    /**
     * @param dirWithBranches the folder that contains all branch directories
     * @param extraFileName   the filename to consider while searching for node directories. If null is given,
     *                        then all json files under the node directory are considered, otherwise only the given filename.
     */
    public NodeIdIterator( PersistenceEntry dirWithBranches, @Nullable String extraFileName ) {
        String folderNavigation;
        // A given marker file name replaces the default pattern of a .json file inside the node
        // directory.
        if( extraFileName != null ) {
            folderNavigation = "_???/?????????????????????????/" + extraFileName;
        } else {
            folderNavigation = "_???/?????????????????????????/?????????????????????????.json";
        }
        entryIterator = dirWithBranches.search( folderNavigation ).iterator();
    }

    /*
     * (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext() {
        // Hits whose parent directory name is not a valid GUID are skipped. The same id may be
        // returned once per matching file.
        while( nextGuid == null && entryIterator.hasNext() ) {
            // this is the parent folder of the found file, which is the node ID
            String accountID = entryIterator.next().getParent().getName();
            try {
                // A failed parse leaves nextGuid null, so the loop moves on to the next hit.
                nextGuid = GUID.valueOf( accountID );
            } catch( Throwable t ) {
                // maybe this is a folder and not a valid ID
            }
        }
        return nextGuid != null;
    }

    /*
     * (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    @Override
    public GUID next() {
        // next works without a prior hasNext call, and throws once the search is exhausted.
        if( hasNext() ) {
            GUID result = nextGuid;
            nextGuid = null;
            return result;
        }
        throw new NoSuchElementException();
    }
}
