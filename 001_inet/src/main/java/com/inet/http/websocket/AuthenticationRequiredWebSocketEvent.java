package com.inet.http.websocket;

import com.inet.permissions.AccessDeniedException;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

/**
 * Event for which the user has to be authenticated on the server.
 *
 * @param <INPUT> See {@link WebSocketEvent#WebSocketEvent()}
 */
public abstract class AuthenticationRequiredWebSocketEvent<INPUT> extends WebSocketEvent<INPUT> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle(WebSocketEventHandler websocketEventHandler, WebsocketConnection connection, INPUT inputdata) throws IOException {
        // A call without a logged-in account fails before any work. Subclasses that depend on this
        // check must call super.handle first.
        if (UserManager.getInstance().getCurrentUserAccountID() == null) {
            throw new AccessDeniedException();
        }
    }

}
