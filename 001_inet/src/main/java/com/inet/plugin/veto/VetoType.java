/*
 * Names a kind of veto and carries the priority that orders its check against the others.
 */
package com.inet.plugin.veto;

import javax.annotation.Nonnull;

/**
 * The kind of a veto. The vetoes are checked in the order of their priority, the lowest first.
 */
public class VetoType
{
    private final String name;

    /**
     * Lower runs earlier; compared as plain ints, so negative values order before zero.
     */
    private final int    priority;

    /**
     * Create a veto type.
     * 
     * @param name the name of the type
     * @param priority the priority of the check
     */
    public VetoType( @Nonnull String name, int priority )
    {
        // No equals or hashCode is defined, so two types with the same name are still different
        // entries in VetoManager's processed set.
        this.name = name;
        this.priority = priority;
    }

    /**
     * @return the priority of the check
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * @return the name of the type
     */
    @Override
    public String toString()
    {
        return name;
    }
}
