package com.inet.http.servlet;

import com.inet.lib.util.NetworkFunctions;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.thread.SessionLocal;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.websocket.Session;

import java.net.InetAddress;
import java.net.URI;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creating a clone of the HttpServletRequest and the HttpSession to update them for server side operations, that need
 * not to be repeat until the session is closed.
 *
 */
public class SessionStore {

	private static final SessionLocal<SessionState> stateHolder = new SessionLocal<>();

	/**
	 * Get the HttpSession of the request or of the initial connection request.
	 *
	 * @return the HttpSession
	 */
	public static HttpSession getHttpSession() {
		return getHttpSession( true );
	}

	/**
	 * Get the HttpSession for the specified request.
	 *
	 * @param create true to create a new session for this request if necessary; false to return null if there's no
	 *            current session
	 * @return the HttpSession for this request
	 */
	public static HttpSession getHttpSession( boolean create ) {
		SessionState sessionState = stateHolder.get();
		if( sessionState == null ) {
			// Without state on this thread, null is returned even when create is true.
			return null;
		} else {
			return sessionState.getHttpSession( create );
		}
	}

	/**
	 * Get the session id of the HttpSession of the request or of the initial connection request.
	 *
	 * @return the session id or null if no session is available
	 */
	public static @Nullable String getHttpSessionId() {
		HttpSession session = getHttpSession( false );
		return session != null ? session.getId() : null;
	}

	/**
	 * After a valid HttpServletRequest was stored, only this objects is returned to prevent mixing servlet and
	 * websocket sessions.
	 *
	 * @return HttpServletRequest or null, if there is no stored or the reset() method was called. If the method was
	 *         called with a NULL argument this method will always return NULL.
	 */
	public static @Nullable HttpServletRequest getHttpServletRequest() {
		SessionState sessionState = stateHolder.get();
		return sessionState != null ? sessionState.request : null;
	}

	/**
	 * Sets the session info from the request.<br>
	 * Only the fact, that the user called this method, does not mean that the session/request should be valid. Maybe a
	 * client using the internal API of other objects.
	 *
	 * @param request the request with the session
	 */
	public static void setHttpServletRequest( HttpServletRequest request ) {
		// Each setter replaces the whole state, so values from an earlier websocket or session are
		// not kept.
		SessionState sessionState = new SessionState();
		sessionState.request = request;
		sessionState.resolveAddresses();
		stateHolder.set( sessionState );
	}

	/**
	 * Use the session from a web socket.
	 *
	 * @param session the web socket session
	 */
	public static void setWebSocketSession( Session session ) {
		SessionState sessionState = new SessionState();
		// The handshake must have stored the HttpSession under this class-name key; otherwise the
		// session stays null.
		sessionState.httpSession = (HttpSession)session.getUserProperties().get( HttpSession.class.getName() );
		sessionState.webSocketSession = session;
		// This must follow the assignment of webSocketSession, because address resolution branches
		// on which source is set.
		sessionState.resolveAddresses();
		stateHolder.set( sessionState );
	}

	/**
	 * Directly set the HttpSession
	 *
	 * @param session HttpSession to use
	 */
	public static void setSession( HttpSession session ) {
		// Addresses are not resolved here, so getRemoteAddr and getClientAddress return null after
		// this call.
		SessionState sessionState = new SessionState();
		sessionState.httpSession = session;
		stateHolder.set( sessionState );
	}

	/**
	 * Unsets the HttpServletRequest to prevent that getHttpSessionId() returned unexpected results for a client.
	 */
	public static void reset() {
		SessionState sessionState = stateHolder.get();
		if( sessionState != null ) {
			// The request is cleared on the state object itself, so the object no longer yields it
			// wherever it is still referenced.
			sessionState.request = null;
		}
		stateHolder.removeThreadFromSession();
	}

	/**
	 * Get the Remote address of the client.
	 * <p>
	 * This value can not be used reliable, since it can be NULL if it is behind a proxy. In that case you can use
	 * {@link #getClientAddress()} for a better and more reliable value.
	 * </p>
	 *
	 * @return the remote address
	 */
	public static String getRemoteAddr() {
		SessionState sessionState = stateHolder.get();
		if( sessionState == null ) {
			return null;
		} else {
			return sessionState.remoteAddr;
		}
	}

	/**
	 * Return the best guess for the client address.
	 * <p>
	 * The guess is based on request the <code>X-Forwarded-For</code> header and the remote address with some checks for
	 * known trusted servers and for interface network addresses. If the network address list give no hint, then the
	 * first entry of the <code>X-Forwarded-For</code> header is taken and then the remote address.
	 * </p>
	 *
	 * @return the InetAddress or null if no session exists.
	 * @see NetworkFunctions#getClientAddress(InetAddress, List)
	 */
	public static @Nullable InetAddress getClientAddress() {
		SessionState sessionState = stateHolder.get();
		if( sessionState == null ) {
			return null;
		} else {
			return sessionState.clientAddress;
		}
	}

	/**
	 * Return the client address for a request.
	 * <p>
	 * The guess is based on request the <code>X-Forwarded-For</code> header and the remote address with some checks for
	 * known trusted servers and for interface network addresses. If the network address list give no hint, then the
	 * first entry of the <code>X-Forwarded-For</code> header is taken and then the remote address.
	 * </p>
	 *
	 * @param request to check
	 * @return not null InetAddress
	 * @see NetworkFunctions#getClientAddress(InetAddress, List)
	 */
	public static @Nonnull InetAddress getClientAddress( @Nonnull HttpServletRequest request ) {
		String address = request.getRemoteAddr();
		InetAddress endPoint;
		if( address != null ) {
			endPoint = NetworkFunctions.parseAddressLiteral( address );
		} else {
			endPoint = null;
		}
		if( endPoint == null ) {
			// A missing or unparsable remote address is treated as loopback before the forwarded
			// entries are weighed.
			endPoint = InetAddress.getLoopbackAddress();
		}
		Enumeration<String> headers = request.getHeaders( "X-Forwarded-For" );
		List<String> proxiesOrClient;
		// The servlet API allows getHeaders to return null when header access is not permitted. In
		// that case the single-value lookup is used.
		if( headers != null ) {
			proxiesOrClient = Collections.list( headers );
		} else {
			String header = request.getHeader( "X-Forwarded-For" );
			proxiesOrClient = header != null ? List.of( header ) : List.of();
		}

		return NetworkFunctions.getClientAddress( endPoint, proxiesOrClient );
	}

	/**
	 * Get the root URL for the current session, built from the server part and the path of the web app.
	 *
	 * @return the URL
	 */
	public static String getRootURL() {
		SessionState sessionState = stateHolder.get();
		if( sessionState == null ) {
			return null;
		} else if( sessionState.request != null ) {
			// The result is the server part plus the context path and a trailing slash, e.g.
			// "/app" gives ".../app/".
			return ProxyHttpServletRequest.getHttpServerPort( sessionState.request ) + sessionState.request.getContextPath() + '/';
		} else {
			HttpSession httpSession = sessionState.getHttpSession( false );
			if( httpSession != null ) {
				// Reading an attribute of an invalidated session throws IllegalStateException. The
				// code then falls through to the websocket URI.
				try {
					String sessionAttributeName = (String)httpSession.getAttribute( "WSConnectionBaseURL" );
					if( sessionAttributeName != null ) {
						return sessionAttributeName;
					}
				} catch( IllegalStateException e ) {
					// ignore
				}
			}
			if( sessionState.webSocketSession != null ) {
				URI requestURI = sessionState.webSocketSession.getRequestURI();
				URI resolve;
				// A path ending in "/" needs "../" to leave the endpoint directory. "/app/ws/" and
				// "/app/ws" both resolve to "/app/".
				if( requestURI.getPath().endsWith( "/" ) ) {
					resolve = requestURI.resolve( "../" );
				} else {
					resolve = requestURI.resolve( "./" );
				}
				return "http" + resolve.toString().substring( 2 );
			}
		}
		return null;
	}

	private static class SessionState {
		private HttpServletRequest request;
		private HttpSession        httpSession;
		private Session            webSocketSession;
		private String             remoteAddr;
		private InetAddress        clientAddress;

		HttpSession getHttpSession( boolean create ) {
			if( httpSession != null ) {
				return httpSession;
			}
			if( request == null ) {
				return null;
			}
			try {
				// A failure is not cached, so a later call tries again. A session once obtained is
				// kept and returned even when create is false.
				httpSession = request.getSession( create );
			} catch( Throwable ise ) {
				// this may occur if the session was not saved because the response was already commited
				// it does not occur if the session was already created
				return null;
			}
			return httpSession;
		}

		private void resolveAddresses() {
			if( request != null ) {
				// The remote address is the socket address of the request. The client address is
				// derived separately.
				remoteAddr = request.getRemoteAddr();
				clientAddress = SessionStore.getClientAddress( request );
			} else if( webSocketSession != null ) {
				// The request is null on this branch, so this only returns the session taken from
				// the websocket properties. The create flag has no effect here.
				HttpSession httpSession = getHttpSession( true );
				if( httpSession != null ) {
					remoteAddr = (String)httpSession.getAttribute( "RemoteAddr" );
					String addr = (String)httpSession.getAttribute( "ClientAddr" );
					clientAddress = addr != null ? NetworkFunctions.parseAddressLiteral( addr ) : null;
				} else {
					remoteAddr = null;
					clientAddress = null;
				}
				if( clientAddress == null ) {
					// The websocket path never leaves the client address null, unlike the branch
					// with neither request nor websocket.
					clientAddress = NetworkFunctions.UNKNOWN_CLIENT;
				}
			} else {
				remoteAddr = null;
				clientAddress = null;
			}
		}
	}
}
