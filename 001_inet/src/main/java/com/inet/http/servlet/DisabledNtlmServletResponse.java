package com.inet.http.servlet;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

/**
 * Suppresses WWW-Authenticate headers that offer NTLM or Negotiate authentication.
 */
public class DisabledNtlmServletResponse extends HttpServletResponseWrapper {

    /**
     * @param response the response
     */
    public DisabledNtlmServletResponse(HttpServletResponse response) {
        super(response);
    }

    @Override
    public void addHeader(String name, String value) {
        // Matching uses the exact header name and the scheme prefix. Such challenges are dropped
        // silently, and other schemes such as Basic pass through.
        if ("WWW-Authenticate".equals(name) && (value.startsWith("NTLM") || value.startsWith("Negotiate"))) {
            return;
        }
        super.addHeader(name, value);
    }

}
