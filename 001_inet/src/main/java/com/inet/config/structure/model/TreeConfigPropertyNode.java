package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A node of the {@link TreeConfigProperty}.
 *
 * @see TreeConfigProperty
 */
@JsonData
public class TreeConfigPropertyNode extends LocalizedKey implements Comparable<TreeConfigPropertyNode>, Iterable<TreeConfigPropertyNode> {

    private HashMap details;

    private List<TreeConfigPropertyNode> nodes;

    /**
     * Reachable only by reflection; it leaves key, label, details and nodes null.
     */
    @SuppressWarnings("unused")
    private TreeConfigPropertyNode()
    {
        super( null, null );
    }

    /**
     * Create a node for the tree
     *
     * @param key      unique key
     * @param label    display name
     * @param details  key/value pair Map of details value
     */
    public TreeConfigPropertyNode( @Nonnull String key, String label, HashMap details )
    {
        super( key, label );
        this.details = details;
    }

    /**
     * Add a sub node to this node.
     *
     * @param node the sub node.
     */
    public void add( TreeConfigPropertyNode node )
    {
        // The list is created lazily, so a leaf keeps nodes null. compareTo relies on that to tell
        // branches from leaves.
        if( nodes == null )
        {
            nodes = new ArrayList<>();
        }
        nodes.add( node );
    }

    @Override
    public Iterator<TreeConfigPropertyNode> iterator()
    {
        // A leaf yields an empty iterator, so for-each loops work without a null check.
        return nodes == null ? Collections.emptyIterator() : nodes.iterator();
    }

    /**
     * Get key/value pair Map of details value.
     *
     * @return details
     */
    public HashMap getDetails()
    {
        return details;
    }

    /**
     * Sort all sub nodes.
     */
    public void sort()
    {
        // Sorts this level first and then recurses into each child, so the whole subtree ends up
        // ordered.
        if( nodes != null )
        {
            Collections.sort( nodes );
            for( TreeConfigPropertyNode node : nodes )
            {
                node.sort();
            }

        }
    }

    /**
     * @return the nodes
     */
    public @Nullable List<TreeConfigPropertyNode> getNodes()
    {
        // Returns the live list, or null for a node that never had a child added.
        return nodes;
    }

    @Override
    public int compareTo( TreeConfigPropertyNode o )
    {
        // Nodes with children sort before leaves whatever their names, e.g. a branch "Zeta" comes
        // before a leaf "Alpha".
        if( nodes == null && o.nodes != null )
        {
            return 1;
        }
        if( nodes != null && o.nodes == null )
        {
            return -1;
        }
        // Within the same kind, nodes are ordered by display name, falling back to the key.
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
        return (getDisplayName() == null ? getKey() : getDisplayName())
                .compareTo( o.getDisplayName() == null ? o.getKey() : o.getDisplayName() );
    }

}
