/*
 * Stand-in for the messages of the Echo2 part of the web GUI host (plugin "remotegui"), which is not part of this
 * tree.
 */
package com.inet.remote.gui.i18n;

import com.inet.classloader.I18nMessages;

import nextapp.echo2.app.ApplicationInstance;

/**
 * The messages of a bundle in the locale of the active Echo2 application.
 */
public class Msg
{
    private final I18nMessages messages;

    /**
     * Creates the messages.
     *
     * @param bundleName the name of the bundle
     * @param source a class that the class loader of the bundle loaded
     */
    public Msg( String bundleName, Class<?> source )
    {
        messages = new I18nMessages( bundleName, source );
    }

    /**
     * Returns a message.
     *
     * @param key the key
     * @param args the values of the placeholders {0}, {1}...
     * @return the message
     */
    public String getMsg( String key, Object... args )
    {
        ApplicationInstance app = ApplicationInstance.getActive();
        return app == null ? messages.getMsg( key, args ) : messages.getMsg( app.getLocale(), key, args );
    }
}
