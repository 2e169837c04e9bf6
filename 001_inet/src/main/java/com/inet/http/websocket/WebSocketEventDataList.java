/*
 * Wraps a list of events in one JSON object, so a polling client gets all its events under the
 * single field events.
 */
package com.inet.http.websocket;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * The events that a polling client receives with one request.
 */
@JsonData
public class WebSocketEventDataList
{
    private List<WebSocketEventData> events;

    /**
     * Create the list.
     *
     * @param events the events
     */
    public WebSocketEventDataList( List<WebSocketEventData> events )
    {
        this.events = events;
    }
}
