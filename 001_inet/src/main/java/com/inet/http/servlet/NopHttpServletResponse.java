/*
 * A response that records only its status code and drops headers, sizes, encodings and locale. It
 * hands cookies on to an optional target response and gives out a fresh NopServletOutputStream for
 * each getOutputStream call. It also caches a PrintWriter over that stream. isCommitted stays
 * false, so the status can change at any time.
 */
package com.inet.http.servlet;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

public class NopHttpServletResponse implements HttpServletResponse {

    /**
     * Starts at 200. setStatus, both sendError methods and both sendRedirect methods overwrite it.
     */
    private int status = HttpServletResponse.SC_OK;

    private PrintWriter writer;

    /**
     * When null, cookies added to this response are dropped.
     */
    private HttpServletResponse cookieTarget;

    public void setCookieTarget(HttpServletResponse cookieTarget) {
        this.cookieTarget = cookieTarget;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String getHeader(String key) {
        // No header is ever stored, so every name yields null.
        return null;
    }

    @Override
    public void addCookie(Cookie cookie) {
        if (cookieTarget != null) {
            cookieTarget.addCookie(cookie);
        }
    }

    @Override
    public void addDateHeader(String arg0, long arg1) {
    }

    @Override
    public void addHeader(String key, String value) {
    }

    @Override
    public void addIntHeader(String arg0, int arg1) {
    }

    @Override
    public boolean containsHeader(String arg0) {
        return false;
    }

    @Override
    public String encodeRedirectURL(String arg0) {
        // Returns null rather than the given URL, so callers that build links from the result get
        // null.
        return null;
    }

    @Override
    public String encodeURL(String arg0) {
        return null;
    }

    @Override
    public void sendError(int statusCode) throws IOException {
        // Only the code is kept. No error body is produced and the message is ignored.
        status = statusCode;
    }

    @Override
    public void sendError(int statusCode, String arg1) throws IOException {
        status = statusCode;
    }

    @Override
    public void sendRedirect(String arg0) throws IOException {
        // The status becomes 302. The Location header goes to setHeader, which discards it, so
        // only the status can be observed.
        status = HttpServletResponse.SC_MOVED_TEMPORARILY;
        setHeader("Location", arg0);
    }

    @Override
    public void setDateHeader(String arg0, long arg1) {
    }

    @Override
    public void setHeader(String key, String value) {
    }

    @Override
    public void setIntHeader(String arg0, int arg1) {
    }

    @Override
    public void setStatus(int arg0) {
        status = arg0;
    }

    @Override
    public void flushBuffer() throws IOException {
    }

    @Override
    public int getBufferSize() {
        return 0;
    }

    @Override
    public String getCharacterEncoding() {
        return null;
    }

    @Override
    public Locale getLocale() {
        return null;
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // Each call creates a new stream. The writer below wraps whichever stream the first
        // getWriter call received.
        return new NopServletOutputStream();
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            // Created once and reused. It encodes with the platform default charset, since
            // setCharacterEncoding is ignored, and flushes automatically on println.
            writer = new PrintWriter(new OutputStreamWriter(getOutputStream()), true);
        }
        return writer;
    }

    @Override
    public boolean isCommitted() {
        // Because the response never reports itself committed, callers may still set the status
        // after writing.
        return false;
    }

    @Override
    public void reset() {
    }

    @Override
    public void setBufferSize(int arg0) {
    }

    @Override
    public void setContentLength(int arg0) {
    }

    @Override
    public void setContentType(String arg0) {
    }

    @Override
    public void setLocale(Locale arg0) {
    }

    @Override
    public String getContentType() {
        return null;
    }

    @Override
    public void resetBuffer() {
        // not implemented
    }

    @Override
    public void setCharacterEncoding(String arg0) {
        // not implemented
    }

    @Override
    public void setContentLengthLong(long arg0) {
        // not implemented
    }

    @Override
    public Collection<String> getHeaderNames() {
        // not implemented
        return null;
    }

    @Override
    public Collection<String> getHeaders(String arg0) {
        // not implemented
        return Collections.emptyList();
    }

    @Override
    public void sendRedirect(String arg0, int arg1, boolean arg2) throws IOException {
        // The second argument is taken verbatim as the status. The third argument is ignored, and
        // the Location header is discarded as in the other sendRedirect.
        status = arg1;
        setHeader("Location", arg0);
    }

}
