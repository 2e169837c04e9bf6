package com.inet.authentication;

/**
 * A provider that is always used, also if the configuration does not name it.
 */
public interface ActiveAuthenticationProvider extends AuthenticationProvider
{
}
