package com.inet.authentication;

/**
 * A provider of the login of the operating system or the servlet container. The configuration entry "system" selects the one whose name is its "logintype".
 */
public interface SystemAuthenticationProvider extends AuthenticationProvider
{
}
