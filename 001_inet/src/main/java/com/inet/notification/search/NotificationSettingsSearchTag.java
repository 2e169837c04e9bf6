package com.inet.notification.search;

import com.inet.search.SearchTag;

/**
 * Search tag for the web notification settings.
 */
public class NotificationSettingsSearchTag extends SearchTag
{
    public NotificationSettingsSearchTag()
    {
        // Values under the "notificationsettings" tag are turned into generator keys by
        // NotificationSettingsTokenizer.
        super( "notificationsettings", new NotificationSettingsTokenizer(), 200 );
    }
}
