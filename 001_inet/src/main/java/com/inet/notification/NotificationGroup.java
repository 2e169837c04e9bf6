package com.inet.notification;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.plugin.NamedExtension;

import java.net.URL;

/**
 * Notification groups define the configuration items for Notifications for the web gui. The configuration is used for
 * {@link Notification}.
 * <p>
 * This extension can be used from external plugins.
 */
public interface NotificationGroup extends NamedExtension {

    public LocalizedKey getParentGroup();

    /**
     * Name of the group to display in the configuration.
     */
    public String getDisplayName();

    /**
     * Icon location for the group to display in the configuration.
     */
    public URL getIconURL();

    /**
     * Define if this notification is active or not for this group by default. This is only important for the web
     * notifications. It can be changed by the user for every group.
     *
     */
    public boolean isDefaultActiveForWebnotifications();

    /**
     * Returns if this group is configurable by user or not.
     *
     * @return true if the configuration can be configured by the user.
     */
    default public boolean canBeConfiguredByUser() {
        // Groups are user-configurable unless an implementation overrides this.
        return true;
    }

}
