/*
 * Registers the "temp" login source, which offers only application descriptions and never builds a
 * login processor itself. Temporary logins come from TempLoginProcessor, which reports the same
 * name. As an active provider it is added by ProviderRegistry even when no configuration entry
 * names it.
 */
package com.inet.authentication.base;

import com.inet.authentication.ActiveAuthenticationProvider;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Login with temp user
 */
public class TempAuthenticationProvider implements ActiveAuthenticationProvider, AuthenticationProvider {

  static final String NAME = "temp";

  @Override
  public @Nonnull String name() {
    return NAME;
  }

  /**
   * The priority of this provider is 0.
   * 
   * {@inheritDoc}
   */
  @Override
  public int getPriority() {
    // ProviderRegistry sorts ascending, so 0 places it ahead of any provider with a positive
    // priority.
    return 0;
  }

  @Override
  public @Nonnull LoginProcessor create( @Nonnull AuthenticationDescription configuration ) {
    throw new UnsupportedOperationException();
  }

  @Override
  public @Nullable LoginProcessor createLoginProcessor( @Nonnull AuthenticationDescription description,
          @Nullable String authorization, HttpServletRequest request, boolean isApplication ) {
    // Returns null for every header and request.
    return null;
  }

  @Override
  public @Nonnull String getDisplayName( @Nullable Map<String, String> configuration ) {
    return "temp";
  }

  @Override
  public @Nullable AuthenticationDescription getAuthenticationDescription( @Nonnull Map<String, String> configuration,
                                                                           boolean isApplication, boolean isProxy ) {
    // Only the application variants get a description, with and without proxy; web calls return
    // null.
    if (isApplication) {
      return new AuthenticationDescription( this, configuration, NAME, AuthenticationDescription.BasicSupport.No );
    }
    return null;
  }
}
