package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.LicenseInfo;
import com.inet.config.internal.PrivateCloudLicenseTimerTask;
import com.inet.config.structure.core.license.LicenseConfigProperty;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.lib.json.Json;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is a holder of data about configuration, locale and unsaved changes.
 */
public class ConfigStructureSettings
{
    @Nonnull
    private final Configuration configuration;

    @Nonnull
    private final Locale locale;

    @Nullable
    private Properties values;

    @Nonnull
    private LicenseInfo licenseInfo;

    private boolean filter;

    /**
     * @param configuration to use
     * @param locale to use
     * @param values unsaved values
     */
    public ConfigStructureSettings( @Nonnull Configuration configuration, @Nonnull Locale locale,
                                    @Nullable Properties values )
    {
        this(configuration, locale, values, false);
    }

    /**
     * @param configuration to use
     * @param locale to use
     * @param values unsaved values
     * @param isFilter true if it is a search/filter request
     */
    public ConfigStructureSettings( @Nonnull Configuration configuration, @Nonnull Locale locale,
                                    @Nullable Properties values, boolean isFilter)
    {
        this.configuration = configuration;
        this.locale = locale;
        this.values = values;
        // Runs after values is assigned, because getLicenseKey reads the unsaved values. Filter is
        // still false at this point, so an override of generateLicenseInfo must not rely on
        // isFilter.
        licenseInfo = generateLicenseInfo();
        filter = isFilter;
    }

    /**
     * Called from the constructor and after every setLicenseKey, so getLicense and isPlus always
     * reflect the key that getLicenseKey currently resolves.
     */
    protected @Nonnull LicenseInfo generateLicenseInfo()
    {
        return new ConfigKeyParser().getLicenseInfo( getLicenseKey() ).getCurrent();
    }

    /**
     * Get the current license key. An unsaved changed key takes precedence over the stored one.
     * @return the license key
     */
    public String getLicenseKey()
    {
        Properties values = getValues();
        if( values != null )
        {
            String property = values.getProperty( ConfigKey.LICENSEKEY.getKey() );
            if( property != null )
            {
                try
                {
                    String key = getValue( ConfigKey.SERVER_URL );
                    URL url = new URL( key );
                    // For an unknown server URL this waits at most 20 rounds of 1 ms sleep, and
                    // only while a URL assignment is still pending. The unsaved key is returned
                    // whatever the wait ends with.
                    if( !PrivateCloudLicenseTimerTask.isKnown( url ) )
                    {
                        // wait shortly while the server URL is still being assigned
                        for( int i = 0; i < 20 && PrivateCloudLicenseTimerTask.externalUrlAssignable( url ) != null; i++ )
                        {
                            Thread.sleep( 1 );
                        }
                    }
                }
                catch( Throwable e )
                {
                    // failure does not matter, we only wait shortly
                }
                // An unsaved license key wins over the stored one even when it is empty. Only a
                // missing property falls back to the stored value.
                return LicenseConfigProperty.convertToLicenseList( property );
            }
        }

        return getOriginalValue( ConfigKey.LICENSEKEY );
    }

    /**
     * set the new license key
     * @param licenseKey the new key
     */
    public void setLicenseKey(String licenseKey) {
        if( values == null ) {
            values = new Properties();
        }
        values.setProperty( ConfigKey.LICENSEKEY.getKey(), licenseKey );
        licenseInfo = generateLicenseInfo();
    }

    /**
     * To save the value in a configuration
     * @param key the key of the config key
     * @param value to be saved
     */
    public void save(ConfigKey key, String value)
    {
        save( key.getKey(), value );
    }

    /**
     * To save the value in a configuration
     * @param key the key of the config key
     * @param value to be saved
     */
    public void save(String key, String value)
    {
        // Writes straight into the configuration, bypassing the unsaved values, so later reads see
        // this only when the key has no unsaved value.
        configuration.put( key, value );
    }

    /**
     * get the real stored original value from the configuration
     * @param key the key of the config key
     * @return the value
     */
    public String getOriginalValue( ConfigKey key )
    {
        // Ignores both the unsaved values and the key defaults.
        return configuration.get( key );
    }

    /**
     * get the value from the configuration
     * @param key the key of the config key
     * @return the value
     */
    public String getValue( ConfigKey key )
    {
        return resolveValue( key, key.getKey() );
    }

    /**
     * get the value from the configuration
     * @param key the key of the config key
     * @return the value
     */
    public String getValue( @Nonnull String key )
    {
        return resolveValue( null, key );
    }

    private String resolveValue( @Nullable ConfigKey configKey, @Nonnull String keyStr )
    {
        Properties values = this.values;
        // The unsaved values are checked with containsKey, so an unsaved empty string hides a
        // stored value.
        String val = values != null && values.containsKey( keyStr ) ? values.getProperty( keyStr ) : configuration.get( keyStr );
        if( val == null )
        {
            ConfigKey key = configKey == null ? ConfigKey.valueOf( keyStr ) : configKey;
            // A key with no ConfigKey and no value resolves to null.
            if( key != null )
            {
                return key.getDefault(); // no value is saved, return the default value
            }
        }
        else if( "".equals( val ) )
        {
            // empty values return the default value
            ConfigKey key = configKey == null ? ConfigKey.valueOf( keyStr ) : configKey;
            if( key != null )
            {
                Class<?> type = key.getType();
                // For other types an empty string is returned as is. For example, an empty Number
                // key yields its default, while an empty text key yields "".
                if( Number.class.isAssignableFrom( type ) || Boolean.class.isAssignableFrom( type ) )
                {
                    // only for Numbers and Booleans
                    return key.getDefault();
                }
            }
        }
        return val;
    }

    /**
     * to only get the last changed value. This is needed for the check of change action.
     * @param <T> the expected type
     * @param key the key of the config key
     * @param clazz the expected type class
     * @return the value
     */
    public <T> @Nullable T getChangedValue( ConfigKey key, Class<T> clazz)
    {
        return getChangedValue(key.getKey(), clazz);
    }

    /**
     * to only get the last changed value. This is needed for the check of change action.
     * @param <T> the expected type
     * @param keyStr the key
     * @param clazz the expected type class
     * @return the value
     */
    public <T> @Nullable T getChangedValue( String keyStr, Class<T> clazz)
    {
        Properties values = this.values;
        if( values != null )
        {
            String val = values.getProperty( keyStr );
            if( val != null )
            {
                // Unsaved values are parsed as JSON, so they must be stored in JSON form for
                // clazz.
                return new Json().fromJson( val, clazz );
            }
        }
        return null;
    }

    /**
     * get the typed a value from the configuration
     * @param <T> the expected type
     * @param keyStr the key
     * @param clazz the expected type class
     * @return the value
     */
    public <T> @Nullable T getValue( String keyStr, Class<T> clazz)
    {
        String val = getValue( keyStr );
        if( val != null )
        {
            return new Json().fromJson( val, clazz );
        }
        return null;
    }

    /**
     * get the typed a value from the configuration
     * @param <T> the expected type
     * @param key the key
     * @param clazz the expected type class
     * @return the value
     */
    public <T> @Nullable T getValue( ConfigKey key, Class<T> clazz)
    {
        String val = getValue( key );
        if( val != null )
        {
            return new Json().fromJson( val, clazz );
        }
        return null;
    }

    /**
     * to only get the last changed value. This is needed for the check of change action.
     *
     * @param keyStr the key
     * @return the changed value or null
     */
    public String getChangedValue( String keyStr )
    {
        return values != null ? values.getProperty( keyStr ) : null;
    }

    /**
     * @return the keys of all values stored in the configurations
     */
    @SuppressWarnings( {"unchecked", "rawtypes"} )
    public Set<String> keySet()
    {
        // Lists only the stored keys. Keys that exist only among the unsaved values are not
        // included.
        return (Set<String>)(Set)configuration.getProperties().keySet();
    }

    /**
     * get the configuration used in this session
     * @return the configuration
     */
    public Configuration getConfiguration()
    {
        return configuration;
    }

    /**
     * The locale used for this configuration
     * @return the locale
     */
    public @Nonnull Locale getLocale()
    {
        return locale;
    }

    public LicenseInfo getLicense()
    {
        return licenseInfo;
    }

    public boolean isPlus() {
        // True only for a valid license whose "crplus" attribute is the string "true", ignoring
        // case. A missing attribute gives false.
        return licenseInfo.isValid() && Boolean.parseBoolean( (String)licenseInfo.getAttributes().get( "crplus" ) );
    }

    /**
     * return the unsaved values as Properties
     * @return the values
     */
    public @Nullable Properties getValues()
    {
        return values;
    }

    public boolean isValidatable( ConfigKey key, @Nonnull List<ConfigConditionAction> conditionActions )
    {
        // A key is validated only when it is both enabled and visible.
        return isEnabled( key.getKey(), conditionActions ) && isVisible( key.getKey(), conditionActions );
    }

    public boolean isVisible( String keyStr, @Nonnull List<ConfigConditionAction> conditionActions )
    {
        // With no matching action the key stays visible. With several matching Visible actions the
        // last one decides, because the loop does not stop early.
        boolean visible = true;
        if( conditionActions != null )
        {
            for( ConfigConditionAction action : conditionActions )
            {
                if( keyStr.equals( action.getKey() ) )
                {
                    switch( action.getAction() )
                    {
                        case Visible:
                            visible = evalCondition( action.getCondition() );
                            break;
                        default:
                            // do nothing
                    }
                }
            }
        }
        return visible;
    }

    public boolean isEnabled( String keyStr, @Nonnull List<ConfigConditionAction> conditionActions )
    {
        // Same rule as isVisible: the default is true and the last matching Enable action wins.
        boolean enabled = true;
        if( conditionActions != null )
        {
            for( ConfigConditionAction action : conditionActions )
            {
                if( keyStr.equals( action.getKey() ) )
                {
                    switch( action.getAction() )
                    {
                        case Enable:
                            enabled = evalCondition( action.getCondition() );
                            break;
                        default:
                            // do nothing
                    }
                }
            }
        }
        return enabled;
    }

    public boolean evalCondition( ConfigCondition condition )
    {
        Object[] params = condition.getParams();

        switch( condition.getOp() )
        {
            case Equals:
                // Compares the resolved value (unsaved first, then stored, then default) with
                // params[1] as a string.
                return getValue( (String)params[0] ).equals( params[1] );
            case And:
                boolean and = true;
                for( Object p : params )
                {
                    // Every operand is evaluated, with no short-circuit. An empty And gives true,
                    // and an empty Or gives false.
                    and &= evalCondition( (ConfigCondition)p );
                }
                return and;
            case Or:
                boolean or = false;
                for( Object p : params )
                {
                    or |= evalCondition( (ConfigCondition)p );
                }
                return or;
            case Not:
                return !evalCondition( (ConfigCondition)params[0] );
            case LT:
                String ltValue = getValue( (String)params[0] );
                // An empty value counts as 0. For example, "" LT "5" compares 0 < 5 and gives
                // true. Any unparsable number makes LT and GT return false.
                if( ltValue.length() == 0 )
                    ltValue = "0";
                String ltRef = (String)params[1];
                if( ltRef.length() == 0 )
                    ltRef = "0";
                try
                {
                    return Float.parseFloat( ltValue ) < Float.parseFloat( ltRef );
                }
                catch( NumberFormatException ex )
                {
                    return false;
                }
            case GT:
                String gtValue = getValue( (String)params[0] );
                if( gtValue.length() == 0 )
                    gtValue = "0";
                String gtRef = (String)params[1];
                if( gtRef.length() == 0 )
                    gtRef = "0";
                try
                {
                    return Float.parseFloat( gtValue ) > Float.parseFloat( gtRef );
                }
                catch( NumberFormatException ex )
                {
                    return false;
                }
            case True:
                return true;
            case False:
                return false;
            case IsIn:
                String inValue = getValue( (String)params[0] );
                String list = (String)params[1];
                // params[1] must be a JSON string array, such as ["a","b"], and the resolved value
                // must match one entry exactly.
                return Arrays.asList( new Json().fromJson( list, String[].class ) ).contains( inValue );
            default:
                // Any operation without a case here fails loudly instead of evaluating silently to
                // true or false.
                throw new IllegalStateException( "Unknown operation: " + condition.getOp() );
        }
    }

    /**
     * Is this configuration the current used one?
     * <p>
     *     It will check the scope and name. For scope 4 the instance must be the same.
     * </p>
     * @return true if the configuration is the current configuration
     */
    public boolean isCurrentConfigurationSelected()
    {
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        Configuration configuration = getConfiguration();
        boolean selected = current != null && current.getScope() == configuration.getScope()
                            && current.getName().equals( configuration.getName() );
        // For scope 4, matching scope and name is not enough: the current configuration must be
        // this very instance.
        if( configuration.getScope() == 4 )
        {
            selected &= configuration == current;
        }
        return selected;
    }

    /**
     * @return true if it is a filter request
     */
    public boolean isFilter()
    {
        return filter;
    }
}
