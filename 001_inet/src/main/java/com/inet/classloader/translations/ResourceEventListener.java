package com.inet.classloader.translations;

/**
 * Listener for the changes of the translations, e.g. to update the translation GUI of the clients.
 * 
 * @see ResourceManager#addListner(ResourceEventListener)
 */
public interface ResourceEventListener
{
    /**
     * Called when the count of the changes that are not saved yet has changed.
     * 
     * @param count the count of the unsaved changes
     */
    void sendUnsavedTranslations( int count );

    /**
     * Called after the translations of a plugin were saved.
     * 
     * @param pluginId the id of the plugin
     */
    void sendTranslationsProgress( String pluginId );

    /**
     * Called if the translations could not be saved.
     * 
     * @param message the error message
     */
    void sendError( String message );

    /**
     * Called when a translation was changed.
     * 
     * @param key the identifier of the translation
     * @param translation the new translation
     */
    void updateTranslations( TranslationKey key, String translation );
}
