package com.inet.authentication.base;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.RemoteLoginProcessor;
import com.inet.authentication.UserAccountResolver;
import com.inet.authentication.stayloggedin.StayLoggedInHandler;
import com.inet.cache.MemoryStoreMap;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.RecoveryConfigValue;
import com.inet.error.ErrorCode;
import com.inet.error.ServiceUnavailableException;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginDispatcherServlet;
import com.inet.http.error.HttpFailedException;
import com.inet.http.error.ServletErrorHandler;
import com.inet.http.servlet.DisabledNtlmServletResponse;
import com.inet.http.servlet.SessionStore;
import com.inet.http.utils.Browser;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.SecurityEventLog;
import com.inet.permissions.Permission;
import com.inet.plugin.DynamicExtension;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoManager;
import com.inet.search.veto.UserSearchIndexVetoPower;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * This class manages login requests from client.
 *
 */
public class LoginManager {

    /**
     * Mode that determined when the user can register another account
     */
    static enum RegistrationMode {
        /** Users can not register */
        No,
        /** Users can register if registration feature is available */
        Available,
        /** User can register and will have empty settings */
        CreateNewUser
    }

    private static final RecoveryConfigValue<Boolean> allowNewUser = new RecoveryConfigValue<>(ConfigKey.AUTHENTICATION_ALLOW_NEW_USER);
    private static final RecoveryConfigValue<HashMap<String, String>[]> authSettings = new RecoveryConfigValue<>(ConfigKey.AUTHENTICATION_SETTINGS) {
        @Override
        protected void setValue(@Nullable String strValue) throws IllegalArgumentException {
            super.setValue(strValue);
            // Reload runs after super.setValue so the new registry is built from the settings just
            // stored.
            LoginManager.reloadProviders();
        }
    };
    private static ProviderRegistry state;

    static {
        // synchronous loading of providers on change of AuthenticationProvider extension list
        DynamicExtensionManager.getInstance().registerListener(AuthenticationProvider.class, provider -> reloadProviders());
        // This instance is not kept. It exists only so that a master password change triggers a
        // provider reload, which runs on the common pool rather than on the caller's thread.
        new RecoveryConfigValue<String>(ConfigKey.MASTER_PASSWORD) {
            @Override
            protected void setValue(@Nullable String strValue) throws IllegalArgumentException {
                ForkJoinPool.commonPool().execute(LoginManager::reloadProviders);
            }
        };
        // Installs the API whose account creation is intercepted while a sign-up is in progress.
        LoginApiAccessor.setInstance(new SignUpLoginApi());
    }

    /** The session attribute key for the current {@link LoginProcessor}. */
    public static final String WEB_USER_INFO = "WebUserInfo";

    /** The session attribute key for an login exception.*/
    public static final String LOGIN_EXCEPTION = "Login.Exception";

    private static final DynamicExtension<LoginListener> loginListeners = new DynamicExtension<>(LoginListener.class);

    /**
     * Reference point for the 5000 ms master-login delay in completeLogin.
     */
    private static final long startTime = System.currentTimeMillis();

    /**
     * Holds Authorization headers whose failure was already logged. It is cleared on every
     * provider reload.
     */
    private static final MemoryStoreMap<String, Object> failedLoginCache = new MemoryStoreMap<>(300, true);

    LoginManager() {
        // util class
    }

    private static void reloadProviders() {
        DynamicExtensionManager pem = DynamicExtensionManager.getInstance();
        // Providers are rebuilt only while the plugin manager is in INIT. Otherwise the current
        // registry is kept, and a null state stays null, so ensureLoaded tries again on its next
        // call. authSettings can still be null while class initialization runs and a callback
        // arrives before the field is assigned.
        if (authSettings == null || ServerPluginManager.getInstance().getState() != ServerPluginManager.ServerPluginManagerState.INIT) {
            return;
        }
        List<AuthenticationProvider> providers = pem.get(AuthenticationProvider.class);
        // The registry is replaced as one object, so readers see either the old or the new set of
        // lists. The failed-login cache is emptied so a header that failed under the old providers
        // is logged again.
        state = new ProviderRegistry(providers, authSettings.get());
        failedLoginCache.clear();
    }

    private static void ensureLoaded() {
        if (state == null) {
            reloadProviders();
        }
    }

    /**
     * Get all providers that are used for login.
     *
     * @return a list of all providers used for login
     */
    public static @Nonnull List<AuthenticationProvider> getProviders() {
        ensureLoaded();
        return state.usedProviders;
    }

    /**
     * Returns whether a guest account is available.
     *
     * @return true, if a guest account is available
     */
    public static boolean isGuestAccount() {
        ensureLoaded();
        return state.guestSource != null;
    }

    /**
     * Returns the name of the guest account.
     *
     * @return The name of the guest account. Null if no guest account is available
     */
    public static String getGuestAccountName() {
        ensureLoaded();
        return state.guestSource;
    }

    /**
     * Returns wether a new   account can be created while the user login.
     *
     * @return <code>true</code> if account can be created on login.
     */
    public static boolean isUserCanRegister() {
        ensureLoaded();
        if (!allowNewUser.get()) {
            return false;
        }
        // "master" and "guest" never allow registration. "product" allows it only in CreateNewUser
        // mode, and any other description allows it.
        for (AuthenticationDescription authDescription : state.webDescriptions) {
            switch (authDescription.getName()) {
                case "master":
                case "guest":
                    break;
                case "product":
                    if (state.loginMode == RegistrationMode.CreateNewUser) {
                        return true;
                    }
                    break;
                default:
                    return true;
            }
        }
        // CreateNewUser alone is enough, even when no description allowed registration above.
        if (state.loginMode == RegistrationMode.CreateNewUser) {
            return true;
        }
        return false;
    }

    /**
     * Returns wether a the user can chage his password.
     *
     * @return <code>true</code> if the password can be changed
     */
    public static boolean isUserCanChangePassword() {
        ensureLoaded();
        return state.loginMode != RegistrationMode.No;
    }

    /**
     * Checks if the request is a login request from an application and not from a browser.
     *
     * @param request the request to test
     * @return true, if the request is a login request from an application and not from a browser, otherwise false
     */
    public static boolean isApplicationRequest(final @Nonnull HttpServletRequest request) {
        String accept = request.getHeader("Accept");
        // A request without an Accept header counts as an application.
        if (accept == null) {
            return true;
        }
        if (accept.contains("application/json")) {
            return true;
        }
        Browser userAgent = Browser.parseBrowser(request.getHeader("User-Agent"));
        // These clients count as applications even when they accept text/html, so this check must
        // come before the text/html test.
        switch (userAgent) {
            case Java:
            case HdMobile:
            case HdApplication:
            case PDFCNetViewer:
            case PDFCNUnit:
            case Designer:
                return true;
            default:
                break;
        }
        if (accept.contains("text/html")) {
            return false;
        }
        if (accept.endsWith("*/*") && userAgent == Browser.IE) {
            return false;
        }
        return true;
    }

    /**
     * Is called if the user is logged out.
     *
     * @param req User login request.
     * @param res User login response.
     */
    public static void userLoggedOut(HttpServletRequest req, HttpServletResponse res) {
        if (req != null && res != null) {
            StayLoggedInHandler.handleCookie(null, req, res, false);
        }
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        if (user != null) {
            for (LoginListener listener : loginListeners.get()) {
                try {
                    listener.userLoggedOut(user);
                } catch (Exception e) {
                    LoginProcessor.LOGGER.error(e);
                }
            }
        }

        SecurityEventLog.UserLogout.log();

        HttpSession httpSession;
        if (req != null) {
            httpSession = req.getSession(false);
        } else {
            httpSession = SessionStore.getHttpSession();
        }

        if (httpSession == null) {
            return;
        }
        // do not invalidate the complete session, only remove its attributes
        for (String key : Collections.list(httpSession.getAttributeNames())) {
            httpSession.removeAttribute(key);
        }
        // mark the session as logged out
        httpSession.setAttribute("Logout.timestamp", Boolean.TRUE);

        if (res != null) {
            setAuthenticationDescriptionCookie("", req, res);
        }
    }

    /**
     * Called at beginning of each HTTP-request to apply the login of the session or to start a new login.<br>
     *
     * @param req User login request.
     * @param res User login response.
     * @return true if the request can be processed further, false if the response was already handled.
     */
    public static boolean initHttpRequest(HttpServletRequest req, HttpServletResponse res) {
        try {
            HttpSession httpSession = req.getSession(false);
            LoginProcessor userInfo = null;
            boolean isValidUser = false;
            if (httpSession != null) {
                userInfo = getLoginProcessor(httpSession);
                if (userInfo != null) {
                    if (userInfo instanceof ServletLoginProcessor) {
                        ServletLoginProcessor processor = (ServletLoginProcessor)userInfo;
                        processor.initRequest(req);
                    }
                    isValidUser = applyLogin(userInfo, req, res);
                } else if (httpSession.getAttribute("Logout.timestamp") != null) {
                    String authHeader = req.getHeader("Authorization");
                    return tryWindowsLogin(authHeader, req, res);
                }
            }

            // While a sign-up is in progress, its processor replaces the session login and the
            // existing login is not treated as valid. The applyLogin call further down is also
            // skipped in that case.
            SignUpState signUpState = getSignUpState(req);
            if (signUpState != null) {
                userInfo = signUpState.processor; // use this login processor
                isValidUser = false;
            }

            String authHeader = req.getHeader("Authorization");
            // An already valid session only checks the stay-logged-in cookie and a possible
            // Windows handshake on an empty POST.
            if (isValidUser) {
                StayLoggedInHandler.checkCookie(httpSession, req, res);
                return tryWindowsLogin(authHeader, req, res);
            }
            if (userInfo == null) {
                // A stay-logged-in cookie is tried only when no processor exists yet. Returning
                // true lets the request proceed.
                if (StayLoggedInHandler.handleCookie(null, req, res, true)) {
                    return true;
                }
            }

            boolean application = isApplicationRequest(req);
            boolean newUserInfo = false;
            if (userInfo == null) {
                userInfo = createLoginProcessor(authHeader, req, res, application);
                newUserInfo = true;
            }

            // A remote processor runs its handshake when the client sent credentials or when it
            // has no login yet.
            if (userInfo instanceof RemoteLoginProcessor && (authHeader != null || userInfo.getLoginID() == null)) { // if authorization or no login
                RemoteLoginProcessor requestLoginProcessor = (RemoteLoginProcessor)userInfo;
                // getSession() creates a session because the processor is stored in it below.
                req.getSession(); // make sure a session exists
                // With more than one usable login option the response is wrapped. forceLogin
                // checks for exactly this class.
                if (hasMultipleLoginOptions(req, application, getRequestDescriptions(req, application))) {
                    res = new DisabledNtlmServletResponse(res);
                }
                // On failure the processor is still stored so the next request continues the same
                // handshake.
                if (!requestLoginProcessor.transferClientLoginData(req, res)) {
                    setSessionLoginProcessor(req, userInfo);
                    logFailedLogin(authHeader, req, res);
                    return false;
                }
                if (userInfo.getLoginID() != null) {
                    AuthenticationDescription authenticationDescription = userInfo.getAuthenticationDescription();
                    if (authenticationDescription != null) {
                        setAuthenticationDescriptionCookie(authenticationDescription.getName(), req, res);
                    }
                } else {
                    // A freshly created processor is not logged here; only a processor taken from
                    // the session that is still not logged in counts as a failed attempt.
                    if (!newUserInfo && userInfo.getLoginID() == null) {
                        logFailedLogin(authHeader, req, res);
                    }
                }
            }
            // In recovery mode the processor current on this thread is used when none came from
            // the session or request.
            if (userInfo == null && ConfigurationManager.isRecoveryMode()) {
                userInfo = LoginProcessor.getCurrent();
                if (userInfo != null) {
                    setSessionLoginProcessor(req, userInfo);
                }
            }
            if (userInfo != null && signUpState == null) {
                try {
                    applyLogin(userInfo, req, res);
                } catch (ClientMessageException e) {
                    // be sure that windows authentication header is not send
                    if ("/login/windows".equals(req.getServletPath())) {
                        HttpServletResponse finalRes = res;
                        // Every wrapper, including DisabledNtlmServletResponse, is stripped so the
                        // 401 is set on the container response itself. The error page gets a
                        // wrapper that ignores setStatus, so the 401 stays.
                        while (finalRes instanceof HttpServletResponseWrapper) {
                            finalRes = (HttpServletResponse)((HttpServletResponseWrapper)finalRes).getResponse();
                        }
                        finalRes.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                        ServletErrorHandler.sendErrorPage(req, new HttpServletResponseWrapper(finalRes) {
                            @Override
                            public void setStatus(final int sc) {
                                // ignore, the status was already set
                            }
                        }, e);
                        return false;
                    }
                    throw e;
                }
            }
        } catch (Exception e) {
            // Any failure is stored on the request under LOGIN_EXCEPTION. The result then depends
            // only on whether the response was committed.
            LoginProcessor.LOGGER.error(e);
            req.setAttribute(LOGIN_EXCEPTION, e);
        }
        return !res.isCommitted();
    }

    private static boolean tryWindowsLogin(String authHeader, @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res) {
        if (authHeader != null //
            && (authHeader.startsWith("NTLM ")
                || authHeader.startsWith("Negotiate "))) {
            // A Negotiate or NTLM header on a POST with an empty body starts a fresh handshake.
            // The first description whose provider yields a RemoteLoginProcessor decides the
            // result, and provider exceptions move on to the next description.
            if ("POST".equals(req.getMethod()) && req.getContentLength() == 0) {
                List<AuthenticationDescription> descriptions = getAuthenticationDescriptions(req);
                for (AuthenticationDescription description : descriptions) {
                    try {
                        LoginProcessor userInfo = description.getProvider().createLoginProcessor(description, authHeader, req, true);
                        if (userInfo instanceof RemoteLoginProcessor) {
                            return ((RemoteLoginProcessor)userInfo).transferClientLoginData(req, res);
                        }
                    } catch (RuntimeException e) {
                        // ignore
                    }
                }
            }
        }
        return !res.isCommitted();
    }

    /**
     * User was valid from previous login, the login manager was not involved.
     *
     * @param session the {@link HttpSession}
     */
    public static void initUserAccount(@Nonnull HttpSession session) {
        LoginProcessor loginProcessor = getLoginProcessor(session);
        if (loginProcessor != null) {
            LoginManager.applyLogin(loginProcessor, null, null);
        }
    }

    /**
     * Get the {@link LoginProcessor} of this {@link HttpSession}.
     *
     * @param s the HttpSession to read it from
     * @return the {@link LoginProcessor}
     */
    public static @Nullable LoginProcessor getLoginProcessor(@Nonnull HttpSession s) {
        try {
            // IllegalStateException comes from an invalidated session. Both cases are treated as
            // no login.
            return (LoginProcessor)s.getAttribute(WEB_USER_INFO);
        } catch (ClassCastException e) {
            // no matter what the error is a wrong login
            return null;
        } catch (IllegalStateException ex) {
            // no matter what the error is a wrong login
            return null;
        }
    }

    private static boolean applyLogin(@Nonnull LoginProcessor loginProcessor, HttpServletRequest req, HttpServletResponse res) {
        // An account resolved for the processor becomes the current user on this thread. Otherwise
        // the result only reports whether the processor has a login id.
        GUID loginID = UserAccountResolver.resolveAccountID(loginProcessor, req, res);
        if (loginID != null) {
            LoginProcessor.setCurrent(loginProcessor);
            UserManager um = UserManager.getInstance();
            um.setCurrentUserAccountID(loginID);
            return true;
        } else {
            return loginProcessor.getLoginID() != null;
        }
    }

    /**
     * Create a new {@link LoginProcessor} for given Authorization Header.
     *
     * @param authorization the content of the Authorization Header
     * @param req the {@link HttpServletRequest} that started the login
     * @param res the {@link HttpServletResponse} to send and AKT request e.g. Basic or NTLM
     * @param isApplicationRequest if <code>true</code> the login is from an application and did not come from
     *            browser
     * @return a {@link LoginProcessor} or null if none can be found
     */
    public static LoginProcessor createLoginProcessor(@Nullable String authorization, @Nonnull HttpServletRequest req,
                                                      @Nonnull HttpServletResponse res, boolean isApplicationRequest) {
        // With Basic credentials every provider is tried. The first processor that did not log in
        // is kept as a fallback, and the loop continues so other providers can check the same
        // credentials. Without Basic, the first non-null processor is returned even if it is not
        // logged in.
        boolean basicAuthentication = authorization != null && authorization.startsWith("Basic ");
        LoginProcessor basicProcessor = null;
        RuntimeException loginError = null;
        for (AuthenticationDescription description : getRequestDescriptions(req, isApplicationRequest)) {
            try {
                AuthenticationProvider provider = description.getProvider();
                LoginProcessor processor = provider.createLoginProcessor(description, authorization, req, isApplicationRequest);
                if (processor == null) {
                    continue;
                }
                boolean loginSuccess = UserAccountResolver.resolveAccountID(processor, req, res) != null;
                if (!loginSuccess && processor.getLoginID() == null) {
                    if (basicAuthentication) {
                        if (basicProcessor == null) {
                            basicProcessor = processor;
                        }
                        continue;
                    }
                } else {
                    // Token login sources are never stored in the session or remembered in the
                    // description cookie.
                    if (!isTokenLoginSource(provider.name())) {
                        setSessionLoginProcessor(req, processor);
                        setAuthenticationDescriptionCookie(description.getName(), req, res);
                    }
                }
                return processor;
            } catch (ClientMessageException e) {
                // login errors for the client are passed through
                throw e;
            } catch (RuntimeException e) {
                // Only the last runtime error is kept. It is thrown after the loop unless the
                // Basic fallback has a login id by then.
                loginError = e;
            }
        }

        if (basicProcessor != null && basicProcessor.getLoginID() != null) {
            return basicProcessor;
        }

        if (loginError != null) {
            throw loginError;
        }

        logFailedLogin(authorization, req, res);

        // Can be null when no provider produced a processor.
        return basicProcessor;
    }

    private static void logFailedLogin(String authorization, @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res) {
        // Without a header, or when no user name can be read from it, nothing is logged.
        if (authorization == null) {
            return;
        }
        String userName = null;
        if (authorization.startsWith("Basic ")) {
            userName = BasicLoginProcessor.decodeCredentials(authorization)[0];
        } else {
            NtlmMessage message = NtlmMessage.parseAuthorizationHttpHeader(authorization);
            if (message != null) {
                userName = message.getUser();
            }
        }
        if (userName == null) {
            return;
        }
        // Each distinct header is logged and reported to listeners once. It is logged again only
        // after it leaves the cache or after a provider reload clears the cache.
        if (failedLoginCache.get(authorization) != null) {
            return;
        }

        failedLoginCache.put(authorization, authorization);

        // log the failed login only once per authorization header
        SecurityEventLog.LoginFailed.log(userName);
        for (LoginListener listener : loginListeners.get()) {
            try {
                listener.userLoginFailed(userName, req, res);
            } catch (Exception e) {
                LoginProcessor.LOGGER.error(e);
            }
        }
    }

    /**
     * Set cookie in response for next login.
     *
     * @param name of the {@link AuthenticationDescription} to use
     * @param req the {@link HttpServletRequest} that started the login
     * @param res the {@link HttpServletResponse} to send and AKT request e.g. Basic or NTLM
     */
    @SuppressFBWarnings(value = "INSECURE_COOKIE", justification = "Login must also work with HTTP")
    public static void setAuthenticationDescriptionCookie(@Nonnull String name, @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res) {
        // The local port is part of the cookie name, so each connector keeps its own choice.
        Cookie cookie = new Cookie("AUTHENTICATION_DESCRIPTION_COOKIE" + req.getLocalPort(), name);
        cookie.setHttpOnly(true);
        // Secure only on HTTPS requests, so the cookie also works over plain HTTP.
        cookie.setSecure(req.isSecure());
        String path = req.getContextPath();
        cookie.setPath(path.isEmpty() ? "/" : path);
        // An empty name gives max age 0, which deletes the cookie. Any other name gives a session
        // cookie (-1).
        cookie.setMaxAge(StringFunctions.isEmpty(name) ? 0 : -1);
        cookie.setAttribute("SameSite", StayLoggedInHandler.SAME_SITE.get());
        res.addCookie(cookie);
    }

    /**
     * Get the login providers valid for the specific request.
     *
     * @param req that should be handled
     * @return {@link AuthenticationDescription}s in priority of the configuration.
     * @see #getAllAuthenticationDescriptions()
     */
    public static List<AuthenticationDescription> getAuthenticationDescriptions(final @Nonnull HttpServletRequest req) {
        boolean application = LoginManager.isApplicationRequest(req);
        return getRequestDescriptions(req, application);
    }

    private static List<AuthenticationDescription> getRequestDescriptions(final @Nonnull HttpServletRequest req, final boolean application) {
        ensureLoaded();
        boolean proxyRequest = ProxyHttpServletRequest.isProxyRequest(req);
        // Chooses one of four lists, by application versus browser and proxied versus direct
        // request.
        return application ? (proxyRequest ? state.appProxyDescriptions : state.applicationDescriptions) : (proxyRequest ? state.webProxyDescriptions : state.webDescriptions);
    }

    /**
     * Get the list of all instances of {@link AuthenticationDescription} with the providers in priority of
     * configuration.
     *
     * @return the list of {@link AuthenticationDescription}
     * @see #getAuthenticationDescriptions(HttpServletRequest)
     */
    public static @Nonnull List<AuthenticationDescription> getAllAuthenticationDescriptions() {
        ensureLoaded();
        return state.allDescriptions;
    }

    /**
     * Get the list of all instances of {@link AuthenticationDescription} with the providers in priority of
     * configuration that are available in browsers.
     *
     * @return the list of {@link AuthenticationDescription}
     */
    public static @Nonnull List<AuthenticationDescription> getBrowserAuthenticationDescriptions() {
        ensureLoaded();
        return state.webDescriptions;
    }

    /**
     * Get a set with the logins providers that have a stay logged in provider.
     *
     * @return all login providers with a stay logged in provider.
     */
    public static @Nonnull Set<String> getActiveStayLoginProviders() {
        ensureLoaded();
        return state.descriptionNames;
    }

    /**
     * Load the current {@link LoginProcessor} or start a login with the matching {@link AuthenticationDescription}.
     *
     * @param req {@link HttpServletRequest}
     * @param res {@link HttpServletResponse}
     * @return true if loading was successful
     */
    @SuppressFBWarnings(value = "COOKIE_USAGE", justification = "cookie data need live longer as session")
    public static boolean forceLogin(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res) {
        // A processor already current on this thread only completes its login.
        LoginProcessor info = LoginProcessor.getCurrent();
        if (info != null) {
            return completeLogin(info, req, res);
        }
        List<AuthenticationDescription> descriptions = getAuthenticationDescriptions(req);
        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            // Only the first cookie with this port's name is used. A value that matches no
            // description gives 401 instead of falling back to the defaults.
            String name = "AUTHENTICATION_DESCRIPTION_COOKIE" + req.getLocalPort();
            for (Cookie cookie : cookies) {
                if (Objects.equals(name, cookie.getName())) {
                    String cookievalue = cookie.getValue();
                    for (AuthenticationDescription description : descriptions) {
                        if (Objects.equals(cookievalue, description.getName())) {
                            return forceLogin(description, req, res);
                        }
                    }
                    // A invalid Cookie is set, so return an 401.
                    res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    return false;
                }
            }
        }
        boolean application = isApplicationRequest(req);

        // show login page if requested
        if (!application) {
            if (ServerPluginManager.getInstance().isPluginLoaded("remotegui")) {
                // The login page is shown for several descriptions, a single Basic-only
                // description, or no description while a guest account exists.
                if (descriptions.size() > 1 //
                    || descriptions.size() == 1
                       && descriptions.get(0).getBasicSupport() == AuthenticationDescription.BasicSupport.Only
                    || descriptions.size() == 0 && LoginManager.isGuestAccount()) {
                    try {
                        PluginDispatcherServlet.forward("/login/", req, res);
                    } catch (Exception e) {
                        // Client aborts are ignored. Other errors are logged at debug level and
                        // rethrown.
                        if (!ServletErrorHandler.isClientAbort(e)) {
                            LoginProcessor.LOGGER.debug(e);
                            ErrorCode.throwAny(e);
                        }
                    }
                    return false; // do not forward to servlet container.
                }
            }
        }

        if (hasMultipleLoginOptions(req, application, descriptions)) {
            res = new DisabledNtlmServletResponse(res);
        }
        // The first description that is not a token source is used. Application requests skip
        // descriptions with BasicSupport.No, the same filter that hasMultipleLoginOptions counts.
        for (AuthenticationDescription description : descriptions) {
            if (!isTokenLoginSource(description.getName())) {
                if (!application || description.getBasicSupport() != AuthenticationDescription.BasicSupport.No) {
                    return forceLogin(description, req, res);
                }
            }
        }
        res.setStatus(HttpServletResponse.SC_FORBIDDEN); // forbidden because no usable login exists
        return false;
    }

    /**
     * Check is more as one login option is available in the request.
     *
     * @param req the request to check
     * @param isApplicationRequest <code>true</code> if the request is from an application
     * @param descriptions the description of the request
     * @return <code>true</code> if the request is handled more as one way
     */
    private static boolean hasMultipleLoginOptions(HttpServletRequest req,
            boolean isApplicationRequest,
            List<AuthenticationDescription> descriptions) {
        // The login parameter overrides the count. "" or "true" means several options and
        // "windows" means one; other values fall through.
        String login = req.getParameter("login");
        if (login != null) {
            switch (login) {
                case "":
                case "true":
                    return true;
                case "windows":
                    return false;
            }
        }

        String authorization = req.getHeader("Authorization");
        // A running NTLM or Negotiate handshake counts as one option so it is not disturbed.
        if (authorization != null
            && (authorization.startsWith("NTLM ")
                || authorization.startsWith("Negotiate "))) {
            return false;
        }
        int optionCount = 0;
        for (AuthenticationDescription description : descriptions) {
            if (!isTokenLoginSource(description.getName())) {
                if (!isApplicationRequest || description.getBasicSupport() != AuthenticationDescription.BasicSupport.No) {
                    optionCount++;
                }
            }
        }

        return optionCount > 1;
    }

    /**
     * Checks whether the user manager is available, that is the user search index was already processed.
     *
     * @return true if the user manager is available.
     */
    public static boolean isUserManagerAvailable() {
        return VetoManager.getInstance().isAlreadyProcessed(UserSearchIndexVetoPower.TYPE);
    }

    /**
     * Returns true wether the given loginSource is a token login.
     *
     * @param loginSource tested loginSource
     * @return true if the provider will create a token for next login
     */
    public static boolean isTokenLoginSource(String loginSource) {
        ensureLoaded();
        return state.tokenProviderNames.contains(loginSource);
    }

    private static boolean completeLogin(LoginProcessor info, @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res) {
        HttpSession session = req.getSession(false);
        if (session != null) {
            // Clears the logout marker so that later requests no longer take the Windows-only path
            // in initHttpRequest.
            session.removeAttribute("Logout.timestamp");
        }

        applyLogin(info, req, res);
        if (info.getLoginID() == null) {
            if (VetoManager.getInstance().isCurrentlyVetoed() && !isUserManagerAvailable()) {
                // During a veto, before the user search index is ready, only a "master" login gets
                // through, and only once 5000 ms have passed since this class was loaded. Every
                // other case drops the session processor and answers with service unavailable.
                if ("master".equals(info.getLoginSource()) && startTime + 5000 <= System.currentTimeMillis()) {
                    // fall through, the master login is possible
                } else {
                    if (session != null) {
                        // The processor is removed so the next request starts a new login.
                        session.removeAttribute(WEB_USER_INFO);
                    }
                    throw new ServiceUnavailableException();
                }
            }
            // A remote processor sends its challenge. Any other processor that gets here cannot
            // log in, so a 403 error page is sent.
            if (info instanceof RemoteLoginProcessor) {
                RemoteLoginProcessor remoteLoginProcessor = (RemoteLoginProcessor)info;
                remoteLoginProcessor.requestLoginData(req, res);
                return false;
            } else {
                res.setStatus(HttpServletResponse.SC_FORBIDDEN);
                ServletErrorHandler.sendErrorPage(req, res,
                                                  new HttpFailedException(HttpServletResponse.SC_FORBIDDEN,
                                                                          "Authentication unsuccessful. There seems to be an error in the login settings: "
                                                                                + info.getClass().getName()));
                return false;
            }
        } else {
            setSessionLoginProcessor(req, info);
        }
        return true;
    }

    /**
     * Force the complete login process.
     *
     * @param authDesc The configuration of the login
     * @param req the current http request
     * @param res the current http response.
     * @return true, if the login was successful
     */
    public static boolean forceLogin(@Nonnull AuthenticationDescription authDesc, @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res) {
        LoginProcessor info = authDesc.getProvider().create(authDesc);
        // do the login only if browser supports it.
        AuthenticationDescription.BasicSupport basicSupport = authDesc.getBasicSupport();
        // Decides whether the processor goes into the session. BasicSupport.No always stores it
        // and BasicSupport.Only never does. Any other value stores it only when res is not exactly
        // a DisabledNtlmServletResponse; a subclass does not count.
        if (basicSupport != AuthenticationDescription.BasicSupport.Only && res.getClass() != DisabledNtlmServletResponse.class
            || basicSupport == AuthenticationDescription.BasicSupport.No) {
            setSessionLoginProcessor(req, info);
        }

        boolean success = completeLogin(info, req, res);
        if (success) {
            setAuthenticationDescriptionCookie(authDesc.getName(), req, res);
        } else {
            try {
                // A failed login's challenge or error page is flushed at once. IO errors are only
                // logged.
                res.flushBuffer();
            } catch (IOException e) {
                LoginProcessor.LOGGER.error(e);
            }

        }
        return success;
    }

    /**
     * Replace backslashes with slashes for windows client compatibility.
     *
     * @param value the value to prepare
     * @return new value with exchanged slashes
     */
    public static String normalizeSlashes(String value) {
        if (value != null) {
            return value.replaceAll("\\\\", "/");
        }
        return value;
    }

    /**
     * Set the {@link LoginProcessor} of the {@link HttpSession}.
     *
     * @param req {@link HttpServletRequest}
     * @param login the {@link LoginProcessor} to set.
     */
    public static void setCurrentLoginProcessor(@Nonnull HttpServletRequest req, @Nonnull LoginProcessor login) {
        setSessionLoginProcessor(req, login);
    }

    @SuppressFBWarnings(value = "TRUST_BOUNDARY_VIOLATION", justification = "data are save")
    private static void setSessionLoginProcessor(@Nonnull HttpServletRequest request, @Nonnull LoginProcessor processor) {
        // getSession() creates a session. During a sign-up the processor goes into the sign-up
        // state and the session's own login is left untouched.
        HttpSession session = request.getSession();
        SignUpState signUpState = (SignUpState)session.getAttribute("SignUp.State");
        if (signUpState != null) {
            signUpState.processor = processor;
        } else {
            session.setAttribute(WEB_USER_INFO, processor);
        }
    }

    private static @Nullable SignUpState getSignUpState(@Nonnull HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        SignUpState signUpState = null;
        if (session != null) {
            signUpState = (SignUpState)session.getAttribute("SignUp.State");
        }
        return signUpState;
    }

    /**
     * Start a sign up mode and create the provided {@link UserAccount}s for the {@link AuthenticationDescription}.
     *
     * @param request the current http request
     * @param authDesc the {@link AuthenticationDescription} to create the user account for or <code>null</code> if an
     *            given id is referenced
     * @param accountID the user identifier if an user account exits currently
     */
    public static void startAddSignUpMode(@Nonnull HttpServletRequest request, @Nullable AuthenticationDescription authDesc,
                                          GUID accountID) {
        SignUpState signUpState = getSignUpState(request);
        boolean createNewObject = true;
        if (signUpState != null) {
            // keep the existing sign up state unless another user account is given
            createNewObject = accountID != null && !accountID.equals(signUpState.accountID);
        }
        if (createNewObject) {
            signUpState = new SignUpState();
            signUpState.accountID = accountID;
            if (authDesc != null) {
                signUpState.processor = authDesc.getProvider().create(authDesc);
            }
            HttpSession session = request.getSession();
            session.setAttribute("SignUp.State", signUpState);
        }
    }

    /**
     * Test if the request is currently in sign up mode.
     *
     * @param request the current http request
     * @return <code>true</code> if in sign up mode
     */
    public static boolean isAddSignUpMode(@Nonnull HttpServletRequest request) {
        SignUpState signUpState = getSignUpState(request);
        if (signUpState == null) {
            return false;
        }
        // The mode lasts until SignUpLoginApi has captured settings.
        return signUpState.settings == null;
    }

    /**
     * Ends the sign up mode and creates the result after the collection of all user information.
     *
     * @param request the current http request
     * @return the {@link LoginSettings} if an external user information was imported, or <code>null</code> if an
     *         internal user information was changed
     * @throws ClientMessageException if collected user info can not be imported
     */
    public static @Nullable LoginSettings getAddSignUpModeResult(HttpServletRequest request) throws ClientMessageException {
        // Whatever the outcome, including an exception, the finally block ends the sign-up.
        SignUpState signUpState = getSignUpState(request);
        if (signUpState == null) {
            return null;
        }
        try {
            if (signUpState.settings != null) {
                return signUpState.settings;
            }
            LoginProcessor processor = signUpState.processor;
            if (processor == null) {
                return null;
            }
            GUID accountID = UserAccountResolver.resolveAccountID(processor, null, null);
            if (accountID != null && signUpState.settings == null) {
                LoginSettings settings = processor.createLoginSettings(processor.getLoginID());
                // Resolving to the account the sign-up started for means an update. Any other
                // existing account is already in use and raises an error.
                if (accountID.equals(signUpState.accountID)) {
                    return settings; // update of account
                } else {
                    throw new ClientMessageException(LoginApiAccessor.I18N.getMsg("login.already.use", settings.getDisplayName()));
                }
            } else if (signUpState.settings == null) {
                // the sign up was canceled or it was an internal user
                return null;
            }
            return signUpState.settings;
        } finally {
            request.getSession().removeAttribute("SignUp.State");
        }
    }

    /**
     * Creates and login a temporary user account.
     *
     * @param req the http request to login
     * @param res the http response to send challenge messages
     * @param loginID the id of the user, must be unique
     * @param displayName the display name of the account
     * @param additionalPermission all permissions the user has.
     * @return a new guid that identifies the temporary user account
     */
    public static @Nonnull GUID loginTempUser(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, @Nonnull String loginID, @Nonnull String displayName,
                                              Permission... additionalPermission) {
        HttpSession httpSession = req.getSession();
        // The processor is stored in the session and applied at once. The stay-logged-in cookie
        // then uses the temporary login source.
        TempLoginProcessor login = new TempLoginProcessor(loginID, displayName, additionalPermission);
        LoginManager.setCurrentLoginProcessor(req, login);
        initUserAccount(httpSession);

        StayLoggedInHandler.handleCookie(login.getLoginSource(), req, res, true);
        return login.getUserAccountID();
    }

    /**
     * Per-session sign-up data: the account the sign-up started for, the processor collecting the
     * login, and the settings captured instead of creating an account.
     */
    private static class SignUpState {

        private GUID accountID;

        private LoginProcessor processor;

        private LoginSettings settings;

    }

    private static class SignUpLoginApi extends LoginApiAccessor {

        @Override
        public @Nullable UserAccount createUserAccount(@Nonnull UserAccountType accountType, @Nonnull LoginSettings loginSettings,
                                                       @Nonnull MutableUserData initialUserData) throws IllegalArgumentException {
            // During a sign-up no account is created here. The settings are kept for
            // getAddSignUpModeResult and null is returned.
            HttpServletRequest req = SessionStore.getHttpServletRequest();
            if (req != null) {
                SignUpState signUpState = LoginManager.getSignUpState(req);
                if (signUpState != null) {
                    signUpState.settings = loginSettings;
                    return null;
                }
            }
            return super.createUserAccount(accountType, loginSettings, initialUserData);
        }

        @Override
        public boolean isAddSignUpMode() {
            HttpServletRequest req = SessionStore.getHttpServletRequest();
            if (req != null) {
                return LoginManager.isAddSignUpMode(req);
            }
            return super.isAddSignUpMode();
        }
    }
}
