package com.inet.authentication.base;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.RemoteWebUserInfo;
import com.inet.authentication.WebUserInfo;
import com.inet.config.ConfigValue;
import com.inet.http.error.HttpFailedException;
import com.inet.http.error.ServletErrorHandler;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ServerPluginManager;
import com.inet.config.ConfigKey;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

/**
 * Class that loads and managed loaded {@link AuthenticationProvider}s.</br>
 * The Type defined as configuration is used to filter specific Provider.
 *
 */
public class WebUserInfoFactory
{
  /**
   * Holds the info for the current request thread; it stays set until createWebUserInfo,
   * setWebUserInfo or destroyWebUserInfo replaces it.
   */
  private static final ThreadLocal<WebUserInfo> userInfoHolder = new ThreadLocal<>();

  /**
   * When set, getSessionWebUserInfo returns this for every thread, ahead of the per-thread value.
   */
  private static WebUserInfo designerWebUserInfo;

  /** Currently selected provider (based on the request) */
  private static AuthenticationProvider authenticationProvider;

  /**
   * Specifies if the cached provider may still be invalid. Providers need to be checked again if this value is set to
   * true, e.g. if configuration values have been changed.
   */
  private static boolean providersStale;

  /**
   * Time of the last login type or login URL change; createWebUserInfo invalidates sessions
   * created well before it.
   */
  private static long lastConfigChange;

  /**
   * Configuration that defines the type of login that used
   */
  private static final ConfigValue<String> loginTypeConfig = new ConfigValue<>( ConfigKey.PERMISSION_LOGINTYPE )
  {
    @Override
    protected final void setValue( @Nullable String strValue ) throws IllegalArgumentException
    {
      // Marks the cached provider stale so the next createWebUserInfo looks it up again under the
      // new login type.
      providersStale = true;
      lastConfigChange = System.currentTimeMillis();
      super.setValue( strValue );
    }
  };

  // Configuration that defines the Url that used for custom login
  static
  {
    // Not kept in a field; its setValue override marks providers stale and records the change
    // time, as loginTypeConfig does.
    new ConfigValue<String>( ConfigKey.PERMISSION_LOGINURL )
    {
      @Override
      protected final void setValue( @Nullable String strValue ) throws IllegalArgumentException
      {
        providersStale = true;
        lastConfigChange = System.currentTimeMillis();
        super.setValue( strValue );
      }
    };
  }

  private static List<AuthenticationProvider> providers;

  private static final Logger logger = LogManager.getLogger( "Authentication" );

  public static final WebUserInfo DUMMY_WEBUSERINFO = new AbstractWebUserInfo()
  {
    @Override
    public boolean isWebUserInRole( String webUserRole )
    {
      return false;
    }

    @Override
    public String getWebUserName()
    {
      return null;
    }
  };

  public static final String WEB_USER_INFO = WebUserInfo.class.getName();

  private WebUserInfoFactory()
  {
    // no instances
  }

  @Nonnull
  private static HashMap<String, AuthenticationProvider> loadProviders()
  {
    List<AuthenticationProvider> result = ServerPluginManager.getInstance().get( AuthenticationProvider.class );
    HashMap<String, AuthenticationProvider> providerMap = new HashMap<>();
    for( AuthenticationProvider provider : result )
    {
      // A later provider with the same name replaces the earlier one in the map, but both stay in
      // the list that is probed.
      AuthenticationProvider duplicate = providerMap.put( provider.name(), provider );
      if( duplicate != null )
      {
        logger.warn( "Duplicate authentication providers: " + provider.name() + '(' + provider.getClass() + ','
            + duplicate.getClass() + ')' );
      }
    }

    // Sorts the plugin list in place, lowest priority value first, so that is the order in which
    // createWebUserInfo probes providers.
    Collections.sort( result, new Comparator<AuthenticationProvider>()
    {
      @Override
      public int compare( AuthenticationProvider o1, AuthenticationProvider o2 )
      {
        return o1.getPriority() - o2.getPriority();
      }
    } );

    // providers is only assigned here; it must be loaded before createWebUserInfo probes it with
    // no provider selected.
    providers = result;
    return providerMap;
  }

  /**
   * Calls {@link #createWebUserInfo(HttpServletRequest, HttpServletResponse, LoginSettings)} and navigates the user to
   * the login page if necessary.
   * <p>
   * If there is no authentication then the session WebUserInfo or {@link #DUMMY_WEBUSERINFO} will be returned <br>
   * If there is a authentication, {@link #createWebUserInfo(HttpServletRequest, HttpServletResponse, LoginSettings)}
   * returns <code> true </code>, and this is a {@link RemoteWebUserInfo} which do not have a user name, then
   * {@link RemoteWebUserInfo#requestLoginData(HttpServletRequest, HttpServletResponse, Properties)} is called and
   * <code> null</code> is returned.<br>
   * If {@link #createWebUserInfo(HttpServletRequest, HttpServletResponse, LoginSettings)} returns <code> false </code>,
   * <code> null </code> is returned.
   *
   * @param req The servlet request for the session to be modified.
   * @param resp The servlet response for the session to be modified.
   * @param loginSettings the configuration for the login
   * @return the WebUserInfo of the session, {@link #DUMMY_WEBUSERINFO} or null
   * @see #createWebUserInfo(HttpServletRequest, HttpServletResponse, LoginSettings)
   */
  public static WebUserInfo generateWebUserInfo( HttpServletRequest req, HttpServletResponse resp,
                                                 LoginSettings loginSettings )
  {
    WebUserInfo sessionWebUserInfo;
    if( loginSettings.isAuthenticationActivated() )
    {
      if( !createWebUserInfo( req, resp, loginSettings ) )
      {
        return null;
      }
      // Not null here: createWebUserInfo returned true, so it has just set the thread value,
      // unless a designer info overrides it.
      sessionWebUserInfo = getSessionWebUserInfo();
      // A remote info with no name has no logged-in user yet: the client is asked for credentials
      // and null tells the caller to stop.
      if( sessionWebUserInfo.getWebUserName() == null && sessionWebUserInfo instanceof RemoteWebUserInfo )
      {
        Properties statusProperties = new Properties();
        ( (RemoteWebUserInfo)sessionWebUserInfo ).requestLoginData( req, resp, statusProperties );
        return null;
      }
    }
    else
    {
      // Without authentication createWebUserInfo is not called, so only a value set earlier on
      // this thread, or the designer info, is found.
      sessionWebUserInfo = getSessionWebUserInfo();
      if( sessionWebUserInfo == null )
      {
        sessionWebUserInfo = DUMMY_WEBUSERINFO;
      }
    }
    return sessionWebUserInfo;
  }

  /**
   * Create a WebUserInfo based on the servlet request with the default {@link LoginConfiguration}.
   *
   * @param req The servlet request for the session to be modified.
   * @param resp The servlet response for the session to be modified.
   * @return see {@link #createWebUserInfo(HttpServletRequest, HttpServletResponse, LoginSettings)}
   */
  public static boolean createWebUserInfo( HttpServletRequest req, HttpServletResponse resp )
  {
    return createWebUserInfo( req, resp, new LoginConfiguration() );
  }

  /**
   * Create a WebUserInfo based on the servlet request. If a {@link RemoteWebUserInfo} is determined and an
   * authorization header is found, the header is transferred to
   * {@link RemoteWebUserInfo#transferAuthorizationHeader(HttpServletRequest, HttpServletResponse)}.
   * <p>
   * This method must be called once per request<br>
   *
   * By default the login type is used to preselect an {@link AuthenticationProvider} (if no login type is available,
   * all loaded extensions are called). If no {@link AuthenticationProvider} can be selected a
   * {@link ServletWebUserInfo} is used.<br>
   * If an {@link AuthenticationProvider} could be selected it is used on all equal
   * requests.<br>
   *
   * @param req The servlet request for the session to be modified.
   * @param resp The servlet response for the session to be modified.
   * @param loginSettings the configuration for the login
   * @return false if the authorization header was not accepted by the {@link RemoteWebUserInfo}, else true
   */
  public static boolean createWebUserInfo( HttpServletRequest req, HttpServletResponse resp,
                                           LoginSettings loginSettings )
  {
    WebUserInfo webUserInfo = null;
    String authorizationHeader = req.getHeader( "Authorization" );
    // Works on a local copy; the static field is updated only when a provider is reloaded or found
    // by probing.
    AuthenticationProvider provider = authenticationProvider;

    // check if configuration has been updated since last lookup for Provider
    if( providersStale )
    {
      // An unknown login type maps to no provider, so null here makes the branch below probe all
      // providers.
      provider = loadProviders().get( loginTypeConfig.get() );
      authenticationProvider = provider;
      providersStale = false;
    }

    // If login config has changed since this session was started, just force a new login.
    HttpSession session = req.getSession( true );
    // One second of grace: with a change at 10,000 ms, a session created at 9,500 is kept (10,500
    // is not less than 10,000), but one created at 8,000 is invalidated.
    if( session.getCreationTime() + 1000L < lastConfigChange )
    {
      session.invalidate();
      session = req.getSession( true );
    }

    Object sessionWebUserInfo = session.getAttribute( WEB_USER_INFO );
    if( sessionWebUserInfo instanceof WebUserInfo )
    {
      // This info holds its request, so it is rebuilt to read the principal of the current
      // request.
      if( sessionWebUserInfo instanceof ServletWebUserInfo )
      {
        // Create a new ServletWebUserInfo for the current request.
        sessionWebUserInfo = new ServletWebUserInfo( req );
      }
      webUserInfo = (WebUserInfo)sessionWebUserInfo;
    }
    else if( provider == null )
    {
      // no provider selected, use the first which fits the data in the request
      for( AuthenticationProvider testPersonProvider : providers )
      {
        try
        {
          // A provider that throws is logged and skipped; the first non-null result wins and its
          // provider is kept for later requests.
          webUserInfo = testPersonProvider.create( req, true );
          provider = testPersonProvider;
        }
        catch( Exception e )
        {
          logger.error( e );
        }
        if( webUserInfo != null )
        {
          authenticationProvider = provider;
          break;
        }
      }
    }
    else
    {
      try
      {
        // If the provider throws, webUserInfo stays null and the ServletWebUserInfo fallback below
        // is used.
        webUserInfo = provider.create( req, false );
      }
      catch( Exception e )
      {
        logger.error( e );
      }
    }
    if( authorizationHeader != null && webUserInfo instanceof RemoteWebUserInfo )
    {
      // Authorization Header set: Set Info in RemoteWebUserInfo and transfer it to http response
      RemoteWebUserInfo remoteWebUserInfo = (RemoteWebUserInfo)webUserInfo;
      remoteWebUserInfo.setLoginDelay( loginSettings.isLoginDelay() );
      // The name before the transfer is compared with the name after it to detect a new login.
      String beforeLogin = remoteWebUserInfo.getWebUserName();
      if( !remoteWebUserInfo.transferAuthorizationHeader( req, resp ) )
      {
        // If the authorization header was not accepted by the RemoteWebUserInfo, store it in the session and return.
        session.setAttribute( WEB_USER_INFO, remoteWebUserInfo );
        return false;
      }

      // If the WebUserInfo just logged in
      String afterLogin = remoteWebUserInfo.getWebUserName();
      // Any change of name counts as a login, including a switch from one user to another.
      if( !Objects.equals( beforeLogin, afterLogin ) )
      {
        if( !remoteWebUserInfo.isSystemAdministrator() )
        {
          // Add the user if it is not a system administrator.
          DefaultUsersAndGroupsProvider.addUser( afterLogin );
        }
        // Call all LoginListeners that a user just logged in.
        List<LoginListener> loginListeners = ServerPluginManager.getInstance().get( LoginListener.class );
        for( LoginListener loginListener : loginListeners )
        {
          loginListener.userLoggedIn( remoteWebUserInfo, session );
        }
      }
    }

    if( webUserInfo == null )
    {
      // The fallback is not stored in the session, so it is rebuilt from each request.
      webUserInfo = new ServletWebUserInfo( req );
    }
    else
    {
      session.setAttribute( WEB_USER_INFO, webUserInfo );
    }
    if( webUserInfo instanceof RemoteWebUserInfo )
    {
      // Wrap the RemoteWebUserInfo
      webUserInfo = new WrappedRemoteWebUserInfo( (RemoteWebUserInfo)webUserInfo );
    }
    userInfoHolder.set( webUserInfo );
    return true;
  }

  /**
   * Force a login on the request. If no user is logged in, the login data is requested from the client via
   * {@link RemoteWebUserInfo#requestLoginData(HttpServletRequest, HttpServletResponse, Properties)}, or an error page
   * with status 403 is sent.
   *
   * @param request the http request
   * @param response transfer future information to the client like authentication information
   * @return true if a user is found.
   */
  public static boolean forceLogin( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response )
  {
    // Uses the info already set for this thread and calls createWebUserInfo only if there is none.
    WebUserInfo webUserInfo = getSessionWebUserInfo();
    if( webUserInfo == null )
    {
      if( !createWebUserInfo( request, response ) )
      {
        return false;
      }
      webUserInfo = getSessionWebUserInfo();
    }
    if( webUserInfo.getWebUserName() == null )
    {
      if( webUserInfo instanceof RemoteWebUserInfo )
      {
        ( (RemoteWebUserInfo)webUserInfo ).requestLoginData( request, response, null );
      }
      else
      {
        // No login data request supported, just send 403.
        response.setStatus( HttpServletResponse.SC_FORBIDDEN );
        // The status is set before the error page is sent.
        ServletErrorHandler.sendErrorPage( request, response,
                                           new HttpFailedException( 403,
                                                                    "Authentication unsuccessful. There seems to be an error in the login settings: "
                                                                        + webUserInfo.getClass().getName() ) );
      }
      return false;
    }
    else
    {
      return true;
    }
  }

  /**
   * @return the currently configured authentication provider, if there is one.
   */
  @Nullable
  static AuthenticationProvider getAuthenticationProvider()
  {
    if( authenticationProvider == null )
    {
      // The provider found here is not cached, but the sorted providers list is replaced.
      return loadProviders().get( loginTypeConfig.get() );
    }
    return authenticationProvider;
  }

  /**
   * Normalize slashes
   *
   * @param string may be null
   * @return string with slashes
   */
  public static String normalizeSlashes( String string )
  {
    if( string != null )
    {
      // The regex "\\\\" matches a single backslash, so "a\b\c" becomes "a/b/c"; null is returned
      // unchanged.
      return string.replaceAll( "\\\\", "/" );
    }
    return string;
  }

  /**
   * Set a Session WebUserInfo for the Designer
   *
   * @param wui The specific WebUserInfo OR NULL to resume normal behavior
   */
  public static void setWebUserInfoDesigner( WebUserInfo wui )
  {
    designerWebUserInfo = wui;
  }

  /**
   * Set the WebUserInfo for a thread. This method should only used to transfer the WebUserInfo over system boundaries.
   *
   * @param wui The specific WebUserInfo OR NULL to resume normal behavior
   */
  public static void setWebUserInfo( WebUserInfo wui )
  {
    userInfoHolder.set( wui );
  }

  /**
   * Destroys a WebUserInfo for a thread.
   */
  public static void destroyWebUserInfo()
  {
    userInfoHolder.set( null );
  }

  /**
   * get the WebUserInfo of the user's session
   *
   * @return WebUserInfo OR NULL if not found
   */
  public static WebUserInfo getSessionWebUserInfo()
  {
    if( designerWebUserInfo != null )
    {
      return designerWebUserInfo;
    }
    return userInfoHolder.get();
  }

  /**
   * Unwrap the object, if it is of the provided class
   *
   * @param <T> the type either equal to the target class or a super class
   * @param current the position in the unwrapped tree
   * @param targetClass the class to unwrap to
   * @return the object as the requested class, or null if it does not match
   */
  public static <T> T unwrap( Object current, Class<T> targetClass )
  {
    // current must not be null, since its class is read before any check.
    if( targetClass.isAssignableFrom( current.getClass() ) )
    {
      @SuppressWarnings( "unchecked" // check is done
      )
      T wrapped = (T)current;
      return wrapped;
    }
    return null;
  }

  /**
   * Listeners for logins.
   */
  public interface LoginListener
  {

    /**
     * Callback if a user have just logged in successfully.
     *
     * @param webUserInfo
     * @param session
     */
    void userLoggedIn( WebUserInfo webUserInfo, HttpSession session );

  }
}
