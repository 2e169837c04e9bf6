/*
 * Wraps an int id together with a flag that tells whether the command that created the object was
 * written.
 */
package com.inet.graphics.buffered;

/**
 * The id of an object of the graphics, like a transform, that a later command refers to.
 */
public class GraphicsObjectID {

    private final int id;

    private final boolean written;

    /**
     * Creates an id.
     *
     * @param id the value of the id
     * @param written true, if the command that created the object is written to the stream too, so that a command
     *            that refers to the object can be written
     */
    public GraphicsObjectID( int id, boolean written ) {
        this.id = id;
        this.written = written;
    }

    /**
     * The value of the id.
     *
     * @return the value
     */
    public int intValue() {
        return id;
    }

    /**
     * Check if the object is written to the stream, so that a command that refers to it can be written.
     *
     * @return true, if it is written
     */
    public boolean ee() {
        return written;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        // Equality and hash use only the id and ignore the written flag, so two ids with the same
        // value match as map keys even if only one of them was written.
        return obj instanceof GraphicsObjectID && ( (GraphicsObjectID)obj ).id == id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return id;
    }
}
