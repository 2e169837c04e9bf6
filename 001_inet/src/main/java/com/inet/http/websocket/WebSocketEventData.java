/*
 * Pairs an event name with a payload of any type for the JSON messages of the WebSocket protocol.
 * The package-private no-argument constructor lets the JSON reader create the object and fill the
 * private fields.
 */
package com.inet.http.websocket;

import com.inet.annotations.JsonData;

/**
 * One event of the WebSocket protocol: the event name and its data. JSON format: { event: eventname, data: eventdata }
 */
@JsonData
public class WebSocketEventData
{
    /**
     * Set only through the constructor or the JSON reader, and read through getEvent.
     */
    private String event;

    /**
     * The type of this field is resolved from the event name when it is read from JSON.
     */
    private Object data;

    /**
     * Needed for JSON deserialization.
     */
    WebSocketEventData()
    {
        // used for json
    }

    /**
     * Create an event.
     *
     * @param event the event name
     * @param data the data of the event
     */
    public WebSocketEventData( String event, Object data )
    {
        this.event = event;
        this.data = data;
    }

    /**
     * The event name.
     *
     * @return the name
     */
    public String getEvent()
    {
        return event;
    }

    /**
     * The data of the event.
     *
     * @return the data
     */
    public Object getData()
    {
        return data;
    }
}
