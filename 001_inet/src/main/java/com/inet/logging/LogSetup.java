package com.inet.logging;

import com.inet.http.security.CombinedProvider;

/**
 * Sets up system properties, the keystore type and the config logger on class load.
 */
public class LogSetup {
    static {
        // Runs once, when this class or a subclass such as StreamAppender is first initialized.
        System.setProperty( "jdk.http.ntlm.transparentAuth", "trustedHosts" );

        CombinedProvider.getKeystoreType();
        LogManager.getConfigLogger();
    }
}
