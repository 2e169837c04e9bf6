package com.inet.http.websocket;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import javax.annotation.Nonnull;

/**
 * This class defines a WebSocket event that will be handled by the server. Server-side events are always
 * initiated by the client.
 *
 * @param <INPUT> Data class of the payload received by the client. The handled will only be invoked if the client sends valid data (most-likely a {@link com.inet.annotations.JsonData}).
 */
public abstract class WebSocketEvent<INPUT>
{

    @Nonnull
    private final Type inputType;

    /**
     * Create a new event. The constructor will read the {@link #getInputType()} from the class generic.
     */
    public WebSocketEvent()
    {
        // Walks up the superclass chain to the first parameterized superclass and takes its first
        // type argument. For example, "A extends AuthenticationRequiredWebSocketEvent<Foo>" gives
        // Foo.
        Type type = getClass();
        while (true)
        {
            // Every concrete subclass must supply a concrete type argument somewhere in its chain.
            // If it stays a type variable, inputType becomes that variable.
            type = ((Class<?>)type).getGenericSuperclass();
            if (type instanceof ParameterizedType)
            {
                this.inputType = ((ParameterizedType)type).getActualTypeArguments()[0];
                return;
            }
        }
    }

    /**
     * Describes the data class of the payload received by the client. The handled will only be invoked if the client
     * sends valid data (most-likely a {@link com.inet.annotations.JsonData}
     *
     * @return the inputType of the {@link #handle(WebSocketEventHandler, WebsocketConnection, Object) handle} methods
     *         payload parameter
     */
    @Nonnull
    Type getInputType() {
        return inputType;
    }

    /**
     * Handle the WebSocket event. The handled will only be invoked if the client sends valid data.
     *
     * @param eventHandler that invoked the event. Events should store information about each connection in the
     *                     {@link WebsocketConnection}.
     * @param connection used for sending events directly back to the client.
     * @param payload the parsed data received from the client.
     * @throws IOException if an I/O error occurs
     */
    public abstract void handle(@Nonnull WebSocketEventHandler eventHandler, @Nonnull WebsocketConnection connection,
                                INPUT payload) throws IOException;

    /**
     * Get the name of this event. This name is used to identify the event for the client.
     *
     * @return unique name
     */
    public abstract String getEventName();

    /**
     * This will convert the data from the client to the requested data type.
     *
     * @param data the data from the client
     * @return the converted data
     */
    @SuppressWarnings("unchecked")
    public INPUT getPayload(Object data)
    {
        // This is an unchecked cast with no conversion, so a wrong type only fails where the
        // payload is used. Subclasses override this method to convert.
        return (INPUT)data;
    }

}
