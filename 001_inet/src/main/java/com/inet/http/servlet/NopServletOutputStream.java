/*
 * Servlet output stream that drops every byte and always reports itself ready to write.
 */
package com.inet.http.servlet;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

/**
 * An output stream that discards all data.
 */
public class NopServletOutputStream extends ServletOutputStream {

    @Override
    public void write(int b) {
        // discard
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * The listener is neither stored nor called.
     */
    @Override
    public void setWriteListener(WriteListener writeListener) {
        // nothing is ever written
    }
}
