package com.inet.lib.io;

import java.io.IOException;
import java.io.Writer;

import javax.annotation.Nonnull;

/**
 * {@link Writer} implementation that outputs to a {@link StringBuilder}.
 * <p>
 * <strong>NOTE:</strong> This implementation, as an alternative to
 * {@code java.io.StringWriter()}, provides an <b>un-synchronized</b>
 * (i.e. for use in a single thread) implementation for better performance.
 * For safe usage with multiple {@link Thread}s then
 * {@code java.io.StringWriter} should be used.
 */
public class StringBuilderWriter extends Writer {

    /**
     * Not synchronized. Use from one thread at a time.
     */
    private final StringBuilder builder;

    /**
     * Construct a new {@link StringBuilder} instance with a
     * default capacity.
     */
    public StringBuilderWriter() {
        builder = new StringBuilder();
    }

    /**
     * Construct a new instance with the specified {@link StringBuilder}.
     * @param builder The String builder. May not be null.
     * @throws IllegalArgumentException If the builder is null.
     */
    public StringBuilderWriter(final StringBuilder builder) {
        // A null target is rejected here, not on the first write.
        if (builder == null) {
            throw new IllegalArgumentException("Cannot create a StringBuilderWriter with a null target");
        }
        this.builder = builder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(@Nonnull char[] value, int offset, int count) throws IOException {
        builder.append(value, offset, count);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Writer append(char value) throws IOException {
        builder.append(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Writer append(CharSequence value) throws IOException {
        // StringBuilder appends "null" for a null value.
        builder.append(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Writer append(CharSequence value, int start, int end) throws IOException {
        // A null value, an empty range or a start at or past the end appends nothing instead of
        // throwing. An end past the length, as in "abc" with 1 to 5, still throws from
        // StringBuilder.
        if (value != null && start < value.length() && start < end) {
            builder.append(value, start, end);
        }
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(@Nonnull char[] value) throws IOException {
        builder.append(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(int value) throws IOException {
        // The cast keeps the low 16 bits, as Writer.write(int) requires.
        builder.append((char)value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(String value) throws IOException {
        builder.append(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(String value, int offset, int count) throws IOException {
        // StringBuilder takes an end index, not a count. Example: offset 2, count 3 appends chars
        // 2 to 4.
        builder.append(value, offset, offset + count);
    }

    /**
     * Returns {@link StringBuilder#toString()}.
     * <p/>
     * @return The contents of the String builder.
     */
    @Override
    @Nonnull
    public String toString() {
        return builder.toString();
    }
}
