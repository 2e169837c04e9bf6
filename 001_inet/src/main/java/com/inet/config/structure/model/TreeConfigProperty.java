/*
 * A property that shows a tree; its content lives in the root node, not in the value.
 */
package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A property that shows a tree of nodes.
 */
@JsonData
public class TreeConfigProperty extends ConfigProperty
{

    private TreeConfigPropertyNode root;

    /**
     * Create a new instance
     *
     * @param sortid the sort id
     * @param key the key
     * @param type the type
     * @param name the display name
     * @param tooltip the tooltip
     * @param root the root node
     */
    public TreeConfigProperty( int sortid, @Nonnull String key, @Nonnull String type, String name, @Nullable String tooltip,
                               @Nonnull TreeConfigPropertyNode root )
    {
        // Value and placeholder are always null, so the tree comes only from root.
        super( sortid, key, type, name, null, tooltip, null );
        this.root = root;
    }
}
