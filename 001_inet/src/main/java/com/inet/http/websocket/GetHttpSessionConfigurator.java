/*
 * Configures the WebSocket handshake so the endpoint can reach the HTTP session and the client's
 * locale and time zone. modifyHandshake stores the HttpSession, Locale and TimeZone in the
 * endpoint config's user properties under their class names, where WebSocketEndpoint later reads
 * the HttpSession, and also sets the locale and time zone on the current thread. Origin checks go
 * to an optional plugin OriginChecker that is looked up once and cached. Endpoints are created by
 * reflection, and no extensions or subprotocol are negotiated.
 */
package com.inet.http.websocket;

import com.inet.http.OriginChecker;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpSession;
import jakarta.websocket.Extension;
import jakarta.websocket.HandshakeResponse;
import jakarta.websocket.server.HandshakeRequest;
import jakarta.websocket.server.ServerEndpointConfig;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Getter for the current HttpSession. Takes it from the handshake request.
 */
public class GetHttpSessionConfigurator extends ServerEndpointConfig.Configurator {

    /**
     * Plugin-supplied origin checker; it is null both before the first lookup and when no plugin
     * provides one, and originCheckerLoaded tells these two cases apart.
     */
    private OriginChecker originChecker;

    private boolean originCheckerLoaded;

    /**
     * {@inheritDoc}
     */
    @Override
    public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
        super.modifyHandshake(sec, request, response);
        HttpSession httpSession = (HttpSession) request.getHttpSession();
        Map<String, Object> userProperties = sec.getUserProperties();
        userProperties.put(HttpSession.class.getName(), httpSession);

        // Falls back to the JVM default locale when the session carries none; the time zone below
        // falls back in the same way.
        Locale locale = (Locale) httpSession.getAttribute(Locale.class.getName());
        if (locale == null) {
            locale = Locale.getDefault();
        }
        userProperties.put(Locale.class.getName(), locale);
        ClientLocale.setThreadLocale(locale); // after this the loaded messages may be us the request locale instead of the default

        TimeZone timeZone = (TimeZone) httpSession.getAttribute(TimeZone.class.getName());
        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
        }
        userProperties.put(TimeZone.class.getName(), timeZone);
        ClientTimezone.setTimeZone(timeZone);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean checkOrigin(String originHeaderValue) {
        if (originChecker != null) {
            return originChecker.checkOrigin(originHeaderValue);
        }
        // The lookup is already done and found no checker, so the default check of the
        // Configurator applies.
        if (originCheckerLoaded) {
            return super.checkOrigin(originHeaderValue);
        }
        originChecker = ServerPluginManager.getInstance().getOptionalInstance(OriginChecker.class);
        originCheckerLoaded = true;
        // The recursive call runs with originCheckerLoaded set, so it always ends in one of the
        // two branches above.
        return checkOrigin(originHeaderValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T getEndpointInstance(Class<T> endpointClass) throws InstantiationException {
        try {
            return endpointClass.newInstance();
        } catch (IllegalAccessException e) {
            InstantiationException instantiationException = new InstantiationException(e.getMessage());
            instantiationException.initCause(e);
            throw instantiationException;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Extension> getNegotiatedExtensions(List<Extension> installed, List<Extension> requested) {
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getNegotiatedSubprotocol(List<String> supported, List<String> requested) {
        return "";
    }

}
