/*
 * Streams XML as UTF-8 bytes. Single ASCII punctuation is written straight to the byte stream,
 * while names and escaped text go through a UTF8StreamWriter on the same stream. The state field
 * records whether the last start tag is still open, so attributes can be appended to it and its
 * closing '>' or '/>' is written only by the next structural call. A stack of open element names
 * lets writeEndElement and writeEndDocument close elements in reverse order.
 */
package com.inet.lib.io;

import com.inet.lib.util.DebugUtils;
import com.inet.lib.util.StringFunctions;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fast, rudimentary XML writer with UTF8 encoding
 */
public class FastXmlUtf8Writer implements Closeable, Flushable {

    @Nonnull
    private final OutputStream out;

    @Nonnull
    private final UTF8StreamWriter utf8Writer;

    @Nonnull
    private final Deque<String> openElements = new ArrayDeque<>();

    /** 0 = no open start tag, 1 = open start tag, 2 = open empty element tag */
    private int state;

    /**
     * Create an XML streamwriter
     *
     * @param out the output stream for the xml document
     */
    public FastXmlUtf8Writer(@Nonnull OutputStream out) {
        this.out = Objects.requireNonNull(out);
        utf8Writer = new UTF8StreamWriter(out);
    }

    /**
     * Writes the pending end of a start tag: state 1 emits '>' so content can follow, and state 2
     * emits '/>' for an empty element. State 0 writes nothing, so calling it twice is harmless.
     */
    private void closeStartTag() throws IOException {
        switch (state) {
            case 1:
                out.write('>');
                state = 0;
                break;
            case 2:
                out.write('/');
                out.write('>');
                state = 0;
                break;
        }
    }

    /**
     * Writes &lt;?xml version="1.0" encoding="UTF-8"?&gt;
     */
    public void writeStartDocument() throws IOException {
        writeStartDocument(false);
    }

    /**
     * Writes &lt;?xml version="1.0" encoding="UTF-8"?&gt;, with standalone="yes" if requested
     */
    public void writeStartDocument(boolean standalone) throws IOException {
        if (DebugUtils.DEBUG && state != 0) {
            throw new IOException("illegal state");
        }

        utf8Writer.write("<?xml");
        // The state is set to 1 so that writeAttribute's debug check accepts the version and
        // encoding attributes inside the declaration. It is reset to 0 after '?>' so that
        // closeStartTag never appends '>' to it.
        state = 1;

        writeAttribute("version", "1.0");
        writeAttribute("encoding", "UTF-8");
        if (standalone) {
            writeAttribute("standalone", "yes");
        }

        out.write('?');
        out.write('>');
        state = 0;
    }

    /**
     * Write closing tags for all still open elements, if there are any
     */
    public void writeEndDocument() throws IOException {
        closeStartTag();

        // Each writeEndElement pops one name, so the loop closes elements innermost first until
        // the stack is empty; for example, after starting a and then b, it writes </b></a>.
        while (!openElements.isEmpty()) {
            writeEndElement();
        }
    }

    /**
     * Writes an element &lt;tagName&gt;
     */
    public void writeStartElement(@Nonnull String tagName) throws IOException {
        closeStartTag();

        out.write('<');
        utf8Writer.write(tagName);

        // Only start elements are pushed; empty elements are ended by '/>' and never appear on the
        // stack.
        openElements.push(tagName);

        state = 1;
    }

    /**
     * Writes a closing element &lt;/tagName&gt;
     */
    public void writeEndElement() throws IOException {
        // closeStartTag first turns <b into <b>, so an element without content comes out as
        // <b></b> rather than <b/>.
        closeStartTag();

        out.write('<');
        out.write('/');
        // pop throws NoSuchElementException when no element is open.
        String tagName = openElements.pop();
        utf8Writer.write(tagName);
        out.write('>');
    }

    /**
     * Writes an element &lt;tagName/&gt;
     */
    public void writeEmptyElement(@Nonnull String tagName) throws IOException {
        closeStartTag();

        out.write('<');
        utf8Writer.write(tagName);

        // State 2 lets attributes follow; the next structural call ends the tag with '/>'.
        state = 2;
    }

    /**
     * Writes character data
     */
    public void writeCharacters(@Nullable String str) throws IOException {
        closeStartTag();
        if (str != null) {
            StringFunctions.encodeXML(str, false, utf8Writer);
            utf8Writer.flushSurrogate();
        }
    }

    /**
     * Writes an attribute
     */
    public void writeAttribute(@Nonnull String localName, @Nonnull String value) throws IOException {
        // This is checked only when DebugUtils.DEBUG is set; otherwise an attribute written after
        // content lands inside the character data.
        if (DebugUtils.DEBUG && state == 0) {
            throw new IOException("Attribute not associated with any element");
        }

        out.write(' ');
        utf8Writer.write(localName);
        out.write('=');
        out.write('"');
        // true selects attribute-value escaping, while writeCharacters passes false for character
        // data.
        StringFunctions.encodeXML(value, true, utf8Writer);
        utf8Writer.flushSurrogate();
        out.write('"');
    }

    @Override
    public void close() throws IOException {
        utf8Writer.close();
    }

    @Override
    public void flush() throws IOException {
        utf8Writer.flush();
    }
}
