package com.inet.usersandgroups.api;

import com.inet.id.GUID;
import com.inet.persistence.PersistenceEntry;

import javax.annotation.Nullable;

/**
 * Convenience class to get sub-directories and file paths for the user and group file system persistence.
 * <p>
 * Those persistences store the information in a directory that is separated in branch directories whose names
 * consist of a leading underscore and the first 3 characters of the node IDs they contain.
 * Those branch directories are parent directories for {@link PersistenceEntry persistence entries} that store
 * the data of a node, i.e. a user or group, identified by its {@link GUID}.
 * This class is for accessing those branch directories and the contained persistence entries.
 */
public class FileSystemPersistenceDirectoryStructure {

    /**
     * The number of characters in the branch directory.
     */
    public static final int BRANCH_DIR_NAME_LENGTH_WITHOUT_PREFIX = 3;
    /**
     * The char used as prefix in the branch directory.
     */
    public static final char BRANCH_DIR_NAME_PREFIX = '_';

    /**
     * Root holding the branch directories; never null.
     */
    private final PersistenceEntry directory;

    /**
     * @param directory the directory that contains the directory structure.
     */
    public FileSystemPersistenceDirectoryStructure( PersistenceEntry directory ) {
        if( directory == null ) {
            throw new IllegalArgumentException( "directory must not be null" );
        }
        this.directory = directory;
    }

    /**
     * Returns an iterator over the {@link GUID user/group IDs} with the given `extraFileName` as parent directories
     * under the given `directory`. If `extraFileName` is null, the search will consider the pattern
     * {@code _???/?????????????????????????/?????????????????????????.json}. If `extraFileName` is given, the search will consider
     * the pattern {@code _???/?????????????????????????/}extraFileName.
     *
     * @param extraFileName the name of a file that marks an ID as a file system directory representing a user or group ID in that path
     * @return a new iterator for these IDs. The iterator might return {@link GUID IDs} more than once because there can be multiple files in a node directory. It is left up to the callers to handle those duplicates in whatever way needed.
     */
    public NodeIdIterator getNodeIdIterator( @Nullable String extraFileName ) {
        // With a null extraFileName, the iterator looks for the node's .json file instead.
        return new NodeIdIterator( directory, extraFileName );
    }

    /**
     * Returns an iterator over all binary entries for the account with the given `accountID`.
     *
     * @param accountID the id of the account; the iterator requires a non-null id.
     * @return a new iterator for the given `accountID`.
     */
    public NodeBinaryDataIterator getBinaryDataIterator( @Nullable GUID accountID ) {
        // A null accountID makes the iterator constructor throw NullPointerException.
        return new NodeBinaryDataIterator( directory, accountID );
    }

    /**
     * @param nodeID the node ID, i.e. the users or group-node ID
     * @return the branch directory for nodes that have the given ID
     */
    public PersistenceEntry getBranchDirectory( GUID nodeID ) {
        // The branch name is the prefix plus the first three characters of the id string. An id
        // string starting "abc" lands in "_abc".
        String branchFolderName = BRANCH_DIR_NAME_PREFIX + nodeID.toString().substring( 0, BRANCH_DIR_NAME_LENGTH_WITHOUT_PREFIX );
        return directory.resolve( branchFolderName );
    }

    /**
     * @param nodeID the node ID, i.e. the user or group-node ID
     * @return the node directory for the node with the given ID
     */
    public PersistenceEntry getNodeDirectory( GUID nodeID ) {
        // The node directory is named with the full id string, inside its branch.
        return getBranchDirectory( nodeID ).resolve( nodeID.toString() );
    }

    /**
     * @param nodeID the node ID.
     * @return the JSON data file persistence entry for that user or group node which has the given ID. The file
     *         probably does not yet exist.
     */
    public PersistenceEntry getJsonDataFile( GUID nodeID ) {
        return getJsonDataFile( getNodeDirectory( nodeID ) );
    }

    /**
     * @param node the node directory
     * @return the JSON data file in the given node directory. The file probably does not yet exist.
     */
    public static PersistenceEntry getJsonDataFile( PersistenceEntry node ) {
        // The data file is named after its directory, so node "x" holds "x/x.json".
        return node.resolve( node.getName() + ".json" );
    }

    /**
     * Determines whether the specified `file` represents a branch directory that contains node directories.
     *
     * @param file the {@link PersistenceEntry} to check
     * @return true if the name has the prefix, the expected length and a valid ID part, otherwise false
     */
    public static boolean isBranchDirectory( PersistenceEntry file ) {
        String name = file.getName();

        // Appending "" turns the char prefix into a String for startsWith.
        if( !name.startsWith( BRANCH_DIR_NAME_PREFIX + "" ) ) {
            return false;
        }

        // The required length is 3 + 1 = 4 characters, for example "_abc".
        if( name.length() != BRANCH_DIR_NAME_LENGTH_WITHOUT_PREFIX + ( BRANCH_DIR_NAME_PREFIX + "" ).length() ) {
            return false;
        }

        // substring(1) drops the one-character prefix.
        return isValidBranchSuffix( name.substring( 1 ) );
    }

    private static boolean isValidBranchSuffix( String name ) {
        try {
            // Any exception or error thrown by checkID means the name is not a branch.
            GUID.checkID( name );
            return true;
        } catch( Throwable ignore ) {
            return false;
        }
    }
}
