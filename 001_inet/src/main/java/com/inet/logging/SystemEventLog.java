package com.inet.logging;

import com.inet.classloader.I18nMessages;

import java.util.Locale;

/**
 * {@link Enum} of system events to write into the eventlog.
 */
public enum SystemEventLog {
    ServerStarted,
    ServerStopped,
    ServerRestarted,
    ConfigurationChanged,
    ConfigurationCreated,
    ConfigurationDeleted,
    TranslationsChanged,
    PluginActivated,
    PluginDeactivated,
    PluginInstalled,
    PluginUploaded,
    PluginUninstalled,
    DataRestore;

    private static final EventLog<SystemEventLog> systemEventLog = EventLog.register("system");

    /**
     * Shared with SecurityEventLog, so both enums take their texts from this one bundle.
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.logging.i18n.Logging", SystemEventLog.class);

    /**
     * Log the enum values with a parameterized message.
     *
     * @param prms parameters for the message
     */
    public void log(Object... prms) {
        // Always uses the JVM default locale, not that of any user.
        String msg = MSG.getMsg( Locale.getDefault(), "eventlog." + this.name(), prms );
        systemEventLog.log(this, msg, null);
    }
}
