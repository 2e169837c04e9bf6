package com.inet.authentication;

/**
 * A provider whose logins create a token for the next login. Its logins are not kept in the session.
 */
public interface TokenAuthenticationProvider extends AuthenticationProvider
{
}
