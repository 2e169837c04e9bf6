/*
 * Carries one browser push subscription as JSON data: the endpoint and a map from key names to key
 * values.
 */
package com.inet.notification;

import com.inet.annotations.JsonData;

import java.util.Map;

/**
 * The subscription of a browser to a web push service, as the browser returns it: the endpoint and the keys "p256dh"
 * and "auth". Saved in the {@link NotificationSettings} of a user.
 */
@JsonData
public class WebPushSubscription
{

    private String              endpoint;

    private Map<String, String> keys;
}
