package com.inet.authentication.base;

import com.inet.authentication.LoginProcessor;

import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;

import javax.annotation.Nonnull;

/**
 * LoginProcessor that use the User from the HttpServletRequest if it is available.
 */
public class ServletLoginProcessor extends LoginProcessor {

  private HttpServletRequest request;

  private String userName;

  /**
   * Create a new instance from the request.
   * 
   * @param request HttpServletRequest
   */
  public ServletLoginProcessor( HttpServletRequest request ) {
    super( null );
    initRequest( request );
  }

  /**
   * Set the current request and initialize the user if possible
   * 
   * @param request HttpServletRequest
   */
  void initRequest( HttpServletRequest request ) {
    this.request = request;
    // The name is taken only while none is set, so a later request keeps the name from the first
    // request that had a principal. The request field itself is always replaced.
    if (this.userName == null) {
      Principal principal = request.getUserPrincipal();
      if (principal != null) {
        this.userName = principal.getName();
      }
    }
  }

  @Override
  public @Nonnull String getLoginSource() {
    return "system";
  }

  @Override
  public String getLoginID() {
    return userName;
  }

  @Override
  public boolean supportsRoles() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isWebUserInRole( String role ) {
    // Role checks go to the request given last to initRequest, not to the one that supplied the
    // name.
    return request.isUserInRole( role );
  }

}
