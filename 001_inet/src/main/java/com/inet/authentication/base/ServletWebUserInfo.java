package com.inet.authentication.base;

import com.inet.authentication.WebUserInfo;

import java.security.Principal;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * WebUserInfo that is based on a servlet.
 *
 */
public class ServletWebUserInfo extends AbstractWebUserInfo implements WebUserInfo
{

  private final HttpServletRequest request;

  private final String userName;

  /**
   * @param request the http request.
   */
  public ServletWebUserInfo( HttpServletRequest request )
  {
    this.request = request;
    // The principal is read once, here; a request without one leaves the name null, which callers
    // take as "not logged in".
    Principal userPrincipal = request.getUserPrincipal();
    if( userPrincipal == null )
    {
      userName = null;
    }
    else
    {
      userName = userPrincipal.getName();
    }
  }

  @Override
  public String getWebUserName()
  {
    return userName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isWebUserInRole( String webUserRole )
  {
    return request.isUserInRole( webUserRole );
  }

  /**
   * Return the port of the http request
   *
   * @return the port number
   */
  public int getServerPort()
  {
    return request.getServerPort();
  }

  /**
   * Return the http session of the http request
   *
   * @return the session
   */
  public HttpSession getSession()
  {
    // Passing true creates a session if the request has none, so this does not return null.
    return request.getSession( true );
  }
}
