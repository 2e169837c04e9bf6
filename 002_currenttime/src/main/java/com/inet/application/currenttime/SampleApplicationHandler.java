/*
 * Serves the server's current time as a small JSON object under the path it reports for itself.
 */
package com.inet.application.currenttime;

import com.inet.http.PluginServlet;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * The servlet of the "Current Time" application: answers "/currenttime" with the current time of the server as JSON,
 * e.g. {"time":"2024-04-02T10:15:30+02:00"}.
 */
public class SampleApplicationHandler implements PluginServlet {

  @Override
  public void init(ServletConfig config) throws ServletException {
  }

  @Override
  public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // Fractions of a second are cut before formatting, so the value is an ISO date and time in
    // whole seconds followed by the zone offset.
    String time = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS));
    response.setContentType("application/json; charset=utf-8");
    // The JSON is put together by hand; the formatted time contains no quote or backslash, so
    // nothing needs escaping.
    response.getOutputStream().write(("{\"time\":\"" + time + "\"}").getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public void destroy() {
  }

  @Override
  public String getPathSpec() {
    return "/currenttime";
  }
}
