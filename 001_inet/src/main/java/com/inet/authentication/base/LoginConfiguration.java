package com.inet.authentication.base;

import com.inet.config.ConfigValue;
import com.inet.config.ConfigKey;

/**
 * Default implementation for {@link LoginSettings}
 *
 */
public class LoginConfiguration implements LoginSettings
{
  /**
   * Configuration that defines if permissions are activated.
   */
  protected static final ConfigValue<Boolean> SYSTEMPERMISSION_ENABLED =
      new ConfigValue<>( ConfigKey.SYSTEMPERMISSION_ENABLED );

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAuthenticationActivated()
  {
    return SYSTEMPERMISSION_ENABLED.get().booleanValue();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isLoginDelay()
  {
    // Always true here, so every RemoteWebUserInfo handled by createWebUserInfo gets login delay
    // on; a subclass can override this to turn it off.
    return true;
  }

}
