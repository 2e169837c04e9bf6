/*
 * Maps string keys to values through a trie stored in one flat int array, and finds the longest
 * key matching the start of a reader or the most specific path match for a string. Each node uses
 * three ints: a character, the index of its child list (0 for none), and the value index plus one
 * (0 for none). The children of a node are stored side by side and end with a -1 character. The
 * constructor builds this array once and trims it; both lookup methods only read it, walking
 * sibling lists and moving into child lists character by character.
 */
package com.inet.lib.util;

import com.inet.lib.json.FastStringReader;
import com.inet.logging.LogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Search candidate for a Reader. This can help to find keyword and matched path.
 *
 * @param <T> type of the values
 */
public class ReaderSearchTree<T>
{

    /**
     * A private copy of the values; the trie stores index plus one into this list.
     */
    @Nonnull
    private final ArrayList<T> values;

    /**
     * Slot 0 starts the root sibling list. Child index 0 can mean "no child" because no child list
     * ever starts at 0.
     */
    private final int @Nonnull [] searchTree;

    /**
     * Create a new instance.
     *
     * @param pathValues a collection of all possible values.
     * @param getKey the function to use for reading the key
     */
    public ReaderSearchTree( @Nonnull Collection<T> pathValues, @Nonnull Function<T, String> getKey )
    {
        this.values = new ArrayList<>( pathValues );

        // Each key character may need one node and, for a new child list, one end marker. That
        // gives 6 ints per character plus room for the root's end marker.
        int allKeySize = 1; // start with -1 for ending
        for( int i = values.size(); i-- > 0; )
        {
            String key = getKey.apply( values.get( i ) );
            // worst case size is adding a new entry for each char
            allKeySize += key.length();
        }
        // 3 per possible character and 3 for its end marker.
        int[] tree = new int[allKeySize * 6];

        tree[0] = -1;
        int freeIndex = 3;
        // Keys are inserted from last to first, so for a duplicate key the entry earliest in the
        // collection is written last and wins, with a warning.
        for( int i = values.size(); i-- > 0; )
        {
            String key = getKey.apply( values.get( i ) );
            int len = key.length();
            for( int ind = 0, charIndex = 0; charIndex < len; charIndex++ )
            {
                char c = key.charAt( charIndex );
                while( true )
                {
                    // Walks the current sibling list until the character is found or the -1 end
                    // marker is reached.
                    int otherChar = tree[ind];
                    if( otherChar != -1 )
                    {
                        if( otherChar == c )
                        {
                            // On the last character of the key, only the value slot is set; an
                            // existing child list is kept.
                            if( charIndex == len - 1 )
                            {
                                logDuplicate( tree[ind + 2], (i + 1), getKey );
                                tree[ind + 2] = (i + 1);
                            }
                            else if( tree[ind + 1] == 0 )
                            {
                                // append next char to the tree
                                tree[ind + 1] = freeIndex;
                                ind = freeIndex;
                                tree[ind] = -1;
                                freeIndex += 3;
                            }
                            else
                            {
                                // Otherwise descend into the existing child list for the next
                                // character.
                                ind = tree[ind + 1];
                            }
                            break;
                        }
                        // search in next entry
                        ind += 3;
                        continue;
                    }
                    // not found, so add and resize
                    System.arraycopy( tree, ind, tree, ind + 3, freeIndex - ind );
                    freeIndex += 3;
                    // Every child index that pointed past the insertion point now points 3 too low
                    // and is raised by 3. Index slots are at 1, 4, 7 and so on.
                    for( int k = 1; k < freeIndex; k += 3 )
                    {
                        if( tree[k] > ind )
                        {
                            tree[k] += 3;
                        }
                    }
                    tree[ind] = c;
                    if( charIndex == len - 1 )
                    {
                        // remember real path index
                        logDuplicate( tree[ind + 2], (i + 1), getKey );
                        tree[ind + 2] = (i + 1);
                    }
                    else
                    {
                        // next char is directly to the next entry
                        tree[ind + 1] = freeIndex;
                        // append next chars to the tree
                        for( charIndex++; charIndex < len; charIndex++, freeIndex += 3 )
                        {
                            tree[freeIndex] = key.charAt( charIndex );
                            if( charIndex == len - 1 )
                            {
                                // remember real path index
                                logDuplicate( tree[ind + 2], (i + 1), getKey );
                                tree[freeIndex + 2] = (i + 1);
                            }
                            else
                            {
                                // next char is directly to the next entry
                                tree[freeIndex + 1] = freeIndex + 6;
                            }
                            freeIndex += 3;
                            tree[freeIndex] = -1;
                        }
                    }
                    break;
                }
            }
        }
        // trim the array if necessary
        this.searchTree = Arrays.copyOf( tree, freeIndex );
    }

    /**
     * Get the matching entry of the search key.
     *
     * @param key the string representation of the element to find
     * @return null if no value matches, else a matching object
     */
    public T findPath( String key )
    {
        // Like find, but a key only counts where a whole path segment ends.
        int[] tree = this.searchTree;

        T lastCandidate = null;
        for( int ind = 0, charIndex = 0, len = key.length(); charIndex < len; charIndex++ )
        {
            char c = key.charAt( charIndex );
            while( true )
            {
                int otherChar = tree[ind];
                if( otherChar == -1 )
                {
                    // char not found
                    return lastCandidate;
                }
                if( otherChar == c )
                {
                    int i = tree[ind + 2];
                    // A stored key is accepted only at the end of the search string, on a '/', or
                    // just before a '/'. With keys "/a" and "/a/b", "/a/bc" returns "/a", because
                    // after "/a/b" comes 'c'. "/ab" does not match "/a".
                    if( i != 0 && (charIndex == len - 1 || c == '/' || (key.charAt( charIndex + 1 ) == '/')) )
                    {
                        // this is a matching part of the path
                        lastCandidate = values.get( i - 1 );
                    }
                    // An empty child list means no longer key can match, so the best candidate so
                    // far is final.
                    ind = tree[ind + 1];
                    if( ind != 0 )
                    {
                        break;
                    }
                    // no more candidates possible beside lastCandidate
                    return lastCandidate;
                }
                // search in next entry
                ind += 3;
            }
        }
        // Also reached for an empty search string, which returns null.
        return lastCandidate;
    }

    /**
     * Get the best matching entry starting at the reader. Reader will be read until a non match will be found.
     *
     * @param reader current reader
     * @return null if no value matches, else a matching object
     */
    public T find( @Nonnull FastStringReader reader )
    {
        // The longest stored key that is a prefix of the remaining input wins, with no segment
        // rule.
        int[] tree = this.searchTree;

        T lastCandidate = null;
        for( int ind = 0; ; )
        {
            // The character that fails to match has already been read when the method returns, so
            // the reader stands one character past the match. After a leaf match nothing more is
            // read.
            int c = reader.read();
            if( c == -1 )
            {
                // end of string reached
                return lastCandidate;
            }
            while( true )
            {
                int otherChar = tree[ind];
                if( otherChar == -1 )
                {
                    // char not found
                    return lastCandidate;
                }
                if( otherChar == c )
                {
                    int i = tree[ind + 2];
                    // Every stored key passed on the way replaces the candidate, so the longest
                    // one seen is returned.
                    if( i != 0 )
                    {
                        // this is a matching part of the path
                        lastCandidate = values.get( i - 1 );
                    }
                    ind = tree[ind + 1];
                    if( ind != 0 )
                    {
                        break;
                    }
                    // no more candidates possible beside lastCandidate
                    return lastCandidate;
                }
                // search in next entry
                ind += 3;
            }
        }
    }

    private void logDuplicate( int oldValueIndex, int newValueIndex, @Nonnull Function<T, String> getKey )
    {
        // A value slot of 0 means the node had no value yet.
        if( oldValueIndex == 0 )
        {
            // this is not a duplicate
            return;
        }
        logDuplicateMessage( values.get( oldValueIndex - 1 ), values.get( newValueIndex - 1 ), getKey );
    }

    /**
     * Log an error that the key and the value are used twice in the search tree.
     *
     * @param oldValue the old entry
     * @param newValue the new entry
     * @param getKey function to read the key
     */
    @SuppressWarnings("javadoc")
    protected void logDuplicateMessage( @Nonnull T oldValue, @Nonnull T newValue, @Nonnull Function<T, String> getKey )
    {
        // Only the new key and the classes of both values are logged; the old value is replaced
        // all the same.
        LogManager.getConfigLogger().warn( "Duplicate Value for value '" + getKey.apply( newValue ) + "' " +
            newValue.getClass() + ", " + oldValue.getClass() );
    }
}
