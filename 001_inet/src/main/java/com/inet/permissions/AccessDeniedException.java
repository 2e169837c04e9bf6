package com.inet.permissions;

import com.inet.classloader.I18nMessages;
import com.inet.error.BaseErrorCode;
import com.inet.error.ErrorCode;
import com.inet.error.HasErrorCode;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * Thrown to indicate access is not allowed for the current user.
 */
public class AccessDeniedException extends SecurityException implements HasErrorCode {

    /**
     * Translated messages
     */
    private static final I18nMessages messages = new I18nMessages("com.inet.permissions.i18n.Translations", //$NON-NLS-1$
                                                                  AccessDeniedException.class);

    /**
     * Only set through setUrl; no constructor assigns it, so it is null until a caller sets it.
     */
    private URL url;

    /**
     * Fixed at construction; getErrorCode exposes only its numeric value.
     */
    private final ErrorCode errorCode;

    /**
     * This exception is thrown if the current Session has no user. This may happen if the requester is not signed in.
     * 
     * @deprecated use {@link AccessDeniedException#AccessDeniedException(ErrorCode, Object...)}.
     */
    @Deprecated
    public AccessDeniedException() {
        // Uses UserLoginRequired, while the String constructor uses UserNotLoggedIn.
        this(BaseErrorCode.UserLoginRequired, "");
    }

    /**
     * This exception is thrown if the current Session has no user. This may happen if the requester is not signed in.
     *
     * @param msg the message
     * @deprecated use {@link AccessDeniedException#AccessDeniedException(String, ErrorCode)}.
     */
    @Deprecated
    public AccessDeniedException(String msg) {
        super(msg);
        this.errorCode = BaseErrorCode.UserNotLoggedIn;
    }

    /**
     * This exception is thrown if the current Session has no user. This may happen if the requester is not signed in.
     *
     * @param msg the message
     * @param errorCode ErrorCode which might be used to react differently to the user
     */
    public AccessDeniedException(final String msg, final ErrorCode errorCode) {
        super(msg);
        this.errorCode = errorCode;
    }

    /**
     * This exception is thrown if the current Session has no user. This may happen if the requester is not signed in.
     * 
     * @param responseURL the original request url
     */
    public AccessDeniedException(final URL responseURL) {
        // The URL becomes the only message parameter of UserNotLoggedIn; it is not stored in the
        // url field.
        this(BaseErrorCode.UserNotLoggedIn, responseURL);
    }

    /**
     * This exception is thrown if the current Session has no user. This may happen if the requester is not signed in.
     * 
     * @param requiredPermission the permission that is required for this request
     */
    public AccessDeniedException(final @Nonnull Permission requiredPermission) {
        // A single permission always gets the single-permission message, so the isAnd value passed
        // here only matters for lists of two or more.
        super(buildDeniedMessage(true, requiredPermission));
        // forbidden marks a missing permission, as opposed to the not-signed-in codes used above.
        this.errorCode = BaseErrorCode.forbidden;
    }

    /**
     * This exception is thrown if the current Session has not the specified permissions. This may happen if the
     * requester is not signed in.
     * 
     * @param isAnd
     *            If true, then users needs all given permissions. If false, at least one of the given is required.
     * @param requiredPermission
     *            the permission to check negative. It is enough if the user has at least one.
     */
    public AccessDeniedException(final boolean isAnd, @Nonnull final Permission... requiredPermission) {
        super(buildDeniedMessage(isAnd, requiredPermission));
        this.errorCode = BaseErrorCode.forbidden;
    }

    /**
     * This exception is thrown if the current Session has no user. This may happen if the requester is not signed in.
     * 
     * @param errorCode the {@link ErrorCode} to be thrown as identifier, in particular for a translated message to the user.
     * @param params the {@link BaseErrorCode}'s parameter
     */
    public AccessDeniedException(final @Nonnull ErrorCode errorCode, final Object... params) {
        // The message text comes from the error code, filled with params.
        super(errorCode.getMsg(params));
        this.errorCode = errorCode;
    }

    /**
     * This builds a proper access denied message
     * 
     * @param isAnd TRUE if all listed permissions are needed to access. 
     *          FALSE if one of the listed permissions are needed to access.
     * @param requiredPermission the to be listed permissions
     * @return a proper messsage
     */
    private static String buildDeniedMessage(boolean isAnd, @Nonnull final Permission... requiredPermission) {
        String display;
        // Joins the names for the message. For A, B, C this builds A","B" <and-or word> "C; the
        // first and last name get no quote here.
        if (requiredPermission.length > 1) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < requiredPermission.length - 1; i++) {
                // No separator before the first name.
                if (sb.length() > 0) {
                    // ","
                    sb.append("\",\"");
                }
                sb.append(requiredPermission[i].getDisplayName());
            }
            // join the last permission with "and" or "or"
            sb.append("\" ").append(messages.getMsg("AccessDeniedException.msg." + (isAnd ? "and" : "or"))).append(" \"");
            sb.append(requiredPermission[requiredPermission.length - 1].getDisplayName());
            display = sb.toString();
        } else {
            // An empty array throws ArrayIndexOutOfBoundsException here.
            display = requiredPermission[0].getDisplayName();
        }

        // Only an "and" list of two or more uses the multi message; "or" lists and single names
        // share the plain one.
        if (requiredPermission.length > 1 && isAnd) {
            return messages.getMsg("AccessDeniedException.msg.multi", display);
        } else {
            return messages.getMsg("AccessDeniedException.msg", display);
        }
    }

    /**
     * Set the original request url as additional information.
     * 
     * @param url url where the request was made for( like http://127.0.0.1/servlet/test )
     */
    public void setUrl(URL url) {
        this.url = url;
    }

    /**
     * Get the original request url for this error.
     * 
     * @return a url
     */
    public URL getUrl() {
        return url;
    }
    
    /* (non-Javadoc)
     * @see com.inet.error.HasErrorCode#getErrorCode()
     */
    @Override
    public int getErrorCode() {
        return errorCode.getErrorCodeNumber();
    }
}
