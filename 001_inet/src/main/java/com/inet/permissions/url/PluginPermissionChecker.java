package com.inet.permissions.url;

import com.inet.permissions.AccessDeniedException;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * A plugin to add more permission check for the server files
 */
public interface PluginPermissionChecker {

    /**
     * Allow the given URL as Report Location
     *
     * @param url the URL to check
     * @return true, if allowed. return false, if other plugin can check this URLPermissionChecker, throw AccessDeniedException if not allowed
     * @throws AccessDeniedException if not allowed
     */
    boolean checkReportLocation( @Nonnull URL url ) throws AccessDeniedException;

    /**
     * Allow the given URL to execute
     *
     * @param url the URL to check
     * @return true, if allowed. return false, if other plugin can check this URLPermissionChecker, throw AccessDeniedException if not allowed
     * @throws AccessDeniedException if not allowed
     */
    boolean checkExecutePermission( @Nonnull URL url ) throws AccessDeniedException;


}
