package com.inet.http.servlet;

import com.inet.lib.util.LocaleUtils;
import com.inet.lib.util.Scope;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogID;
import com.inet.thread.SessionLocal;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Class to support several languages in different sessions in GUI.
 */
public class ClientLocale {

	private static final SessionLocal<Locale> localeHolder = new SessionLocal<>();

	/**
	 * Saves a user's locale if specified, creating a new session if needed <br>
	 * The locale is transferred as session attribute "RemoteGuiLocale"
	 *
	 * @param req HttpServletRequest
	 */
	@SuppressFBWarnings( value = "TRUST_BOUNDARY_VIOLATION", justification = "data was validated for saving" )
	public static void setThreadLocale( HttpServletRequest req ) {
		LogID.reset();
		String newLocale = req.getParameter( "locale" );
		Locale locale = null;
		HttpSession session = req.getSession( false );
		// An explicit "locale" parameter wins over the locale stored in the session, which wins
		// over the request headers.
		if( newLocale == null || newLocale.length() == 0 ) {
			if( session != null ) {
				locale = (Locale)session.getAttribute( "RemoteGuiLocale" );
			}
			if( locale == null ) {
				// Under the servlet API this is not null; without an Accept-Language header it is
				// the server default.
				locale = req.getLocale();
				// the requested locale may have no country; then search for another locale with the same language and a country
				if( StringFunctions.isEmpty( locale.getCountry() ) ) {
					// Example: Accept-Language "en, en-GB" yields en-GB. If no entry with the same
					// language has a country, the country-less locale is kept.
					Enumeration<Locale> locales = req.getLocales();
					while( locales.hasMoreElements() ) {
						Locale next = locales.nextElement();
						if( Objects.equals( locale.getLanguage(), next.getLanguage() ) && !StringFunctions.isEmpty( next.getCountry() ) ) {
							locale = next;
							break;
						}
					}
				}
			}
		} else {
			locale = LocaleUtils.valueOf( newLocale );
			// Only an explicit choice is stored, and only here is a session created.
			// Header-derived locales are worked out again on every request.
			if( session == null ) {
				session = req.getSession( true );
			}
			session.setAttribute( "RemoteGuiLocale", locale );
		}
		localeHolder.set( locale );
	}

	/**
	 * Sets the locale to use for the current session.
	 *
	 * @param l the locale to use
	 */
	public static void setThreadLocale( @Nullable Locale l ) {
		localeHolder.set( l );
	}

	/**
	 * Get the Locale of the current session.
	 *
	 * @return NonNull, it defaults to Locale.getDefault()
	 */
	public static @Nonnull Locale getThreadLocale() {
		Locale locale = localeHolder.get();
		if( locale == null ) {
			locale = Locale.getDefault();
		}
		return locale;
	}

	/**
	 * Set locale to current thread and restore it after scope is closed.
	 *
	 * @param l the locale to use in the scope
	 * @return scope
	 */
	public static Scope scope( Locale l ) {
		return new Scope() {

			// Field initializers run before the initializer block, so the previous locale is
			// captured before the new one is set. A thread without a locale gets
			// Locale.getDefault() back on close, not null.
			private Locale previous = ClientLocale.getThreadLocale();
			{
				ClientLocale.setThreadLocale( l );
			}

			@Override
			public void close() {
				ClientLocale.setThreadLocale( previous );
			}
		};
	}
}
