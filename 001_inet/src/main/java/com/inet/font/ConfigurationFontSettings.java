/*
 * Reads the font path and the native-font flag from the current configuration on every call
 * instead of caching them. It forwards configuration events to the inherited change notifications.
 * The constructor registers each instance as a listener.
 */
package com.inet.font;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationChangeEvent;
import com.inet.config.ConfigurationChangeListener;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationModificationEvent;

/**
 * The font settings of the current configuration: the keys {@link ConfigKey#FONT_PATH} and
 * {@link ConfigKey#USE_NATIVE_FONTS}. A change of a key is fired to the services that use the settings.
 */
public class ConfigurationFontSettings extends FontUtils.FontSettings implements ConfigurationChangeListener {

    /**
     * Creates the settings and listens to changes of the configuration.
     */
    public ConfigurationFontSettings() {
        ConfigurationManager.getInstance().addConfigurationChangeListener( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFontPath() {
        String path = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.FONT_PATH );
        // A missing key gives an empty path, never null.
        return path == null ? "" : path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUseNativeFonts() {
        // Only the text "false", in any case, turns native fonts off; a missing key or any other
        // value keeps them on.
        return !"false".equalsIgnoreCase( ConfigurationManager.getInstance().getCurrent().get( ConfigKey.USE_NATIVE_FONTS ) );
    }

    /**
     * Fire the changes of the font keys of the current configuration.
     *
     * @param event the event
     */
    @Override
    public void configurationChanged( ConfigurationChangeEvent event ) {
        if( !event.isCurrent() ) {
            // Events about a configuration that isn't the current one can't change what the
            // getters return.
            return;
        }
        // Any other event, such as a switch to another configuration, may change both keys, so
        // both notifications fire; a modification fires only for the keys it lists.
        boolean modification = event instanceof ConfigurationModificationEvent;
        if( !modification || ( (ConfigurationModificationEvent)event ).getKeys().contains( ConfigKey.FONT_PATH.getKey() ) ) {
            fontPathChanged( this );
        }
        if( !modification || ( (ConfigurationModificationEvent)event ).getKeys().contains( ConfigKey.USE_NATIVE_FONTS.getKey() ) ) {
            useNativeFontsChanged( this );
        }
    }
}
