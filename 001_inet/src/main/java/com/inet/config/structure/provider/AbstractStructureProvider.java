package com.inet.config.structure.provider;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.FileConfigProperty;
import com.inet.config.structure.model.FileOrUploadConfigProperty;
import com.inet.config.structure.model.FileUploadConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.SliderConfigProperty;
import com.inet.config.structure.model.TableConfigProperty;
import com.inet.config.structure.model.TreeConfigProperty;
import com.inet.config.structure.model.TreeConfigPropertyNode;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.lib.list.PairList;
import com.inet.logging.LogManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for providing the structure of the config data to the Admin Designer.
 */
public abstract class AbstractStructureProvider implements ConfigStructureProvider
{
    private static final Object[] EMPTY_ARGS = new Object[0];
    /**
     * This is a single static flag shared by all providers in the class loader; isDesigner reads
     * it. It defaults to false.
     */
    public static boolean IS_DESIGNER = false; // set to true if you are in an Administrator designer and not on an Administrator product

    /**
     * Key for system
     */
    protected final static String CATEGORY_GROUP_SYSTEM = "categorygroup.system";

    /**
     * Key for communication
     */
    protected final static String CATEGORY_GROUP_COMMUNICATION = "categorygroup.communication";

    /**
     * Key for security
     */
    protected final static String CATEGORY_GROUP_SECURITY = "categorygroup.security";

    /**
     * Key for components
     */
    protected final static String CATEGORY_GROUP_COMPONENTS = "categorygroup.components";

    private final String bundleName;

    /**
     * Create a provider with the class name of the implementing class and "i18n.ConfigStructure" as bundlename. The
     * final resource name is bundleName.properties.
     */
    protected AbstractStructureProvider()
    {
        // Passing null makes the other constructor derive the bundle name from the subclass.
        this(null);
    }

    /**
     * Create a provider with an custom bundlename.
     *
     * @param bundleName the bundle name or null to use the class name of the implementing class and
     *            "i18n.ConfigStructure"
     */
    protected AbstractStructureProvider( @Nullable String bundleName )
    {
        // Only null triggers the derived name. An empty string is kept and used as the bundle
        // name.
        if( bundleName == null )
        {
            bundleName = getClass().getName();
            // The bundle lives in an "i18n" package next to the runtime subclass, not next to this
            // base class. For example, a.b.MyProvider gives "a.b.i18n.ConfigStructure". For a
            // class in the default package lastIndexOf returns -1, the substring is empty, and the
            // name is just "i18n.ConfigStructure".
            bundleName = bundleName.substring( 0, bundleName.lastIndexOf( '.' ) + 1 ) + "i18n.ConfigStructure";
        }
        // The name is fixed for the life of the provider. Every translate and createProperty call
        // resolves the bundle from it.
        this.bundleName = bundleName;
    }

    /**
     * @see IS_DESIGNER
     * @return true, if the configuration structure is used by an administrator designer otherwise false, the default
     */
    public static boolean isDesigner()
    {
        return IS_DESIGNER;
    }

    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> configConditionActions,
                                 @Nonnull String categoryKey,
                                 boolean fullContext,
                                 @Nonnull ConfigStructureSettings configuration )
    {
        // no actions
    }

    @Override
    public void action( @Nonnull String actionKey,
                        @Nonnull ArrayList<ConfigValidationMsg> messages,
                        @Nonnull ConfigStructureSettings configuration )
    {
        // no action
    }

    /**
     * By default nothing is stored and NONE is reported for every key.
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings configuration )
    {
        return ConfigStructure.SaveState.NONE;
    }

    @Override
    public @Nullable List<LocalizedKey> getSelectValues( @Nonnull String key,
                                                         String filter,
                                                         ConfigStructureSettings settings )
    {
        // null means this provider offers no dynamic select values for any key.
        return null;
    }

    /**
     * Translate the key to a localized string. The current locale of the configuration settings is used.
     *
     * @param configuration the configuration with the current locale
     * @param key the resource key
     * @param params optional parameter to format
     * @return the formated localized string
     */
    public @Nonnull String translate( @Nonnull ConfigStructureSettings configuration, String key, Object... params )
    {
        // The locale is read from the settings at each call, so the same provider can serve
        // different locales.
        return translate( configuration.getLocale(), key, params );
    }

    /**
     * Translate the key to a localized string.
     *
     * @param locale the locale to use
     * @param key the resource key
     * @param params optional parameter to format
     * @return the formated localized string
     */
    public @Nonnull String translate( @Nonnull Locale locale, String key, Object... params )
    {
        // The bundle is fetched on every call; nothing is held in this object besides its name.
        ResourceBundle bundle = LoaderUtils.getBundle( bundleName, locale, this );

        try
        {
            // With no params, any "{n}" in the text stays literal. Number and date arguments are
            // formatted in the JVM default format locale; the locale argument only selects the
            // bundle. IllegalArgumentException covers a malformed pattern or an argument the
            // pattern's format cannot take.
            return MessageFormat.format( bundle.getString( key ), params );
        }
        catch( MissingResourceException | IllegalArgumentException e )
        {
            // A missing key or a format failure yields the key wrapped in dollar signs, e.g.
            // "$server.port$", so the result is never null.
            return "$" + key + "$";
        }
    }

    /**
     * Get the default property type of a config key. The default config types are:
     * <ul>
     * <li>{@link String} -> "SimpleText"</li>
     * <li>{@link Integer} -> "FixNumber"</li>
     * <li>{@link Long} -> "FixNumber"</li>
     * <li>{@link Double} -> "FloatNumber"</li>
     * <li>{@link Boolean} -> "Boolean"</li>
     * <li>otherwise the class name is used as default type.</li>
     * </ul>
     *
     * @param configKey key to find the default type
     * @return the type of the config key
     */
    protected @Nonnull String getDefaultType( ConfigKey configKey )
    {
        // Only these five boxed class names are mapped. Any other type, e.g. a primitive "int" or
        // "java.io.File", is returned as its full name and used as the property type.
        String name = configKey.getType().getName();
        switch( name )
        {
            case "java.lang.String":
                return "SimpleText";
            case "java.lang.Integer":
                return "FixNumber";
            case "java.lang.Long":
                return "FixNumber";
            case "java.lang.Double":
                return "FloatNumber";
            case "java.lang.Boolean":
                return "Boolean";
            default:
                return name;
        }
    }

    /**
     * Add a default config property to the list.
     *
     * @param configProperties the list of configProperties
     * @param configKey the key to configure
     * @param configuration the current configuration containing the actual values for this key
     */
    protected void addTo( @Nonnull Collection<ConfigProperty> configProperties,
                          @Nonnull ConfigKey configKey,
                          @Nonnull ConfigStructureSettings configuration )
    {
        // The value is read from the configuration for this key. The placeholder and tooltip are
        // looked up in the bundle as "<key>.placeholder" and "<key>.tooltip".
        addPropertyForKey( configProperties, configKey, getDefaultType( configKey ), configuration, null, null );
    }

    /**
     * Add boolean property configuration for a given bitmask.
     *
     * @param configProperties where to add the property
     * @param configKey the top most config key properties
     * @param configuration the configuration with the real values
     * @param filter a bit mask which bit should be set
     */
    protected void addBitMaskTo( @Nonnull Collection<ConfigProperty> configProperties,
                                 @Nonnull ConfigKey configKey,
                                 @Nonnull ConfigStructureSettings configuration,
                                 int filter )
    {
        final String value = configuration.getValue( configKey );
        String bitEnabled = value;
        try
        {
            // Example: value "18" with filter 2 gives 18 & 2 = 2, so "true". With filter 4 it
            // gives 0, so "false". A null or non-numeric value is logged and passed through
            // unchanged as the property value.
            bitEnabled = "" + ( ( Integer.parseInt( value ) & filter ) > 0 );
        }
        catch( NumberFormatException ex )
        {
            LogManager.getConfigLogger().error( ex );
        }
        // The property key appends the filter in decimal, e.g. key "flags" with filter 16 gives
        // "flags.16". Two bits of the same key therefore get distinct properties.
        addPropertyWithActions( configProperties,
                                configKey.getKey() + "." + filter,
                                bitEnabled,
                                "Boolean",
                                configuration,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null );
    }

    /**
     * Add boolean property configuration for a given bitmask, but flip the value. This is useful if the bit has not an
     * successful meaning. E.g. String attributes have the bit IgnoreCase=0x0010 so a property "Case sensive" means if
     * the IgnoreCase Bit is not activated.
     *
     * @param configProperties where to add the property
     * @param configKey the top most config key properties
     * @param configuration the configuration with the real values
     * @param filter a bit mask which bit should be set
     */
    protected void addFlippedBitMaskTo( @Nonnull Collection<ConfigProperty> configProperties,
                                        @Nonnull ConfigKey configKey,
                                        @Nonnull ConfigStructureSettings configuration,
                                        int filter )
    {
        final String value = configuration.getValue( configKey );
        String bitEnabled = value;
        try
        {
            // This is the inverse test of addBitMaskTo. Example: value "16" with filter 16 gives
            // 16, which is not 0, so "false"; value "0" gives "true". Integer.valueOf throws
            // NumberFormatException on null as parseInt does, so null is also logged and kept.
            bitEnabled = "" + ( ( Integer.valueOf( value ) & filter ) == 0 );
        }
        catch( NumberFormatException ex )
        {
            LogManager.getConfigLogger().error( ex );
        }
        // This uses the same "<key>.<filter>" property key as addBitMaskTo, so flipped and plain
        // views of the same bit share the key.
        addPropertyWithActions( configProperties,
                                configKey.getKey() + "." + filter,
                                bitEnabled,
                                "Boolean",
                                configuration,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null );
    }

    /**
     * Add configuration for a config key
     *
     * @param configProperties where to add the property
     * @param configKey the top most config key properties
     * @param configuration the configuration with the real values
     * @param placeholder trhe placeholder
     */
    protected void addTo( @Nonnull Collection<ConfigProperty> configProperties,
                          @Nonnull ConfigKey configKey,
                          @Nonnull ConfigStructureSettings configuration,
                          String placeholder )
    {
        String defaultType = getDefaultType( configKey );
        // A null placeholder here falls back to the "<key>.placeholder" bundle entry in
        // createProperty.
        addPropertyWithActions( configProperties,
                                configKey.getKey(),
                                configuration.getValue( configKey ),
                                defaultType,
                                configuration,
                                null,
                                null,
                                null,
                                null,
                                null,
                                placeholder,
                                null );
    }

    /**
     * Add a property with an explicit property type, which is not supported by default.
     *
     * @param configProperties the list of configProperties
     * @param configKey the key to configure
     * @param type the required type
     * @param configuration the current configuration containing the actual values for this key
     */
    protected void addTo( @Nonnull Collection<ConfigProperty> configProperties,
                          @Nonnull ConfigKey configKey,
                          @Nonnull String type,
                          @Nonnull ConfigStructureSettings configuration )
    {
        // The type is taken as given instead of from getDefaultType. Everything else matches the
        // default addTo.
        addPropertyForKey( configProperties, configKey, type, configuration, null, null );
    }

    /**
     * Add a property with an explicit property type, which is not supported by default.
     *
     * @param configProperties the list of configProperties
     * @param configKey the key to configure
     * @param type the required type
     * @param configuration the current configuration containing the actual values for this key
     * @param placeholder the placeholder to display, when value is empty
     */
    protected void addTo( @Nonnull Collection<ConfigProperty> configProperties,
                          @Nonnull ConfigKey configKey,
                          @Nonnull String type,
                          @Nonnull ConfigStructureSettings configuration,
                          String placeholder )
    {
        // This is the same as the overload above, but a non-null placeholder suppresses the bundle
        // lookup.
        addPropertyWithActions( configProperties,
                                configKey.getKey(),
                                configuration.getValue( configKey ),
                                type,
                                configuration,
                                null,
                                null,
                                null,
                                null,
                                null,
                                placeholder,
                                null );
    }

    /**
     * Add a property with explicit key and type, which are not supported by default.
     *
     * @param configProperties the list of configProperties
     * @param key the key
     * @param type the required type
     * @param configuration the current configuration containing the actual values for this key
     */
    protected void addTo( @Nonnull Collection<ConfigProperty> configProperties,
                          @Nonnull String key,
                          @Nonnull String type,
                          @Nonnull ConfigStructureSettings configuration )
    {
        // Passing a null value means the property shows no current value; nothing is read from the
        // configuration for this key.
        addTo( configProperties, key, type, null, configuration, null );
    }

    /**
     * Add a property with explicit key, type and value , which are not supported by default.
     *
     * @param configProperties the list of configProperties
     * @param key the key
     * @param type the required type
     * @param value the explicit value
     * @param configuration the current configuration containing the actual values for this key
     */
    protected void addTo( @Nonnull Collection<ConfigProperty> configProperties,
                          @Nonnull String key,
                          @Nonnull String type,
                          String value,
                          @Nonnull ConfigStructureSettings configuration )
    {
        // The value is used exactly as given, and the configuration is consulted only for the
        // locale.
        addPropertyWithActions( configProperties, key, value, type, configuration, null, null, null, null, null, null, null );
    }

    /**
     * Add a property with explicit key, type and value , which are not supported by default.
     *
     * @param configProperties the list of configProperties
     * @param key the key
     * @param type the required type
     * @param value the explicit value
     * @param configuration the current configuration containing the actual values for this key
     * @param placeholder the placeholder
     */
    protected void addTo( @Nonnull Collection<ConfigProperty> configProperties,
                          @Nonnull String key,
                          @Nonnull String type,
                          String value,
                          @Nonnull ConfigStructureSettings configuration,
                          String placeholder )
    {
        addPropertyWithActions( configProperties,
                                key,
                                value,
                                type,
                                configuration,
                                null,
                                null,
                                null,
                                null,
                                null,
                                placeholder,
                                null );
    }

    /**
     * Add a password input field with explicit key and value.
     *
     * @param configProperties the list of configProperties
     * @param key the key
     * @param value the explicit value
     * @param configuration the current configuration containing the actual values for this key
     */
    protected void addPasswordTo( @Nonnull Collection<ConfigProperty> configProperties,
                                  @Nonnull ConfigKey key,
                                  @Nonnull String value,
                                  @Nonnull ConfigStructureSettings configuration )
    {
        // The value is taken from the argument, not from the configuration, so the caller decides
        // what the password field shows.
        addPropertyWithActions( configProperties,
                                key.getKey(),
                                value,
                                "Password",
                                configuration,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null );
    }

    /**
     * Add a value with units.
     *
     * @param configProperties the list of configProperties
     * @param configKey the key to configure
     * @param configuration the current configuration containing the actual values for this key
     * @param units the list of possible units
     */
    protected void addUnitTo( @Nonnull Collection<ConfigProperty> configProperties,
                              @Nonnull ConfigKey configKey,
                              @Nonnull ConfigStructureSettings configuration,
                              @Nonnull List<UnitConfigProperty.Unit> units )
    {
        // A null placeholder means the "<key>.placeholder" bundle entry is used if present.
        addUnitTo( configProperties, configKey, configuration, units, null );
    }

    /**
     * Add a value with units.
     *
     * @param configProperties the list of configProperties
     * @param configKey the key to configure
     * @param configuration the current configuration containing the actual values for this key
     * @param units the list of possible units
     * @param placeholder the placeholder to display, when value is empty
     */
    protected void addUnitTo( @Nonnull Collection<ConfigProperty> configProperties,
                              @Nonnull ConfigKey configKey,
                              @Nonnull ConfigStructureSettings configuration,
                              @Nonnull List<UnitConfigProperty.Unit> units,
                              String placeholder )
    {
        String defaultType = getDefaultType( configKey );
        // The non-null units list makes createProperty build a UnitConfigProperty. The type still
        // comes from getDefaultType.
        createProperty( configProperties,
                        configKey.getKey(),
                        configuration.getValue( configKey ),
                        defaultType,
                        configuration,
                        units,
                        null,
                        null,
                        null,
                        null,
                        null,
                        placeholder,
                        null,
                        null );
    }

    /**
     * Add a value with units.
     *
     * @param configProperties the list of configProperties
     * @param key the key to configure
     * @param value the value
     * @param type the property type
     * @param configuration the current configuration containing the actual values for this key
     * @param units the list of possible units
     */
    protected void addUnitTo( @Nonnull Collection<ConfigProperty> configProperties,
                              @Nonnull String key,
                              String value,
                              @Nonnull String type,
                              @Nonnull ConfigStructureSettings configuration,
                              @Nonnull List<UnitConfigProperty.Unit> units )
    {
        // The units list takes precedence over every other kind in createProperty.
        addPropertyWithActions( configProperties, key, value, type, configuration, units, null, null, null, null, null, null );
    }

    /**
     * Add a value with units.
     *
     * @param configProperties the list of configProperties
     * @param key the key to configure
     * @param value the value
     * @param type the property type
     * @param configuration the current configuration containing the actual values for this key
     * @param units the list of possible units
     * @param placeholder the placeholder
     */
    protected void addUnitTo( @Nonnull Collection<ConfigProperty> configProperties,
                              @Nonnull String key,
                              String value,
                              @Nonnull String type,
                              @Nonnull ConfigStructureSettings configuration,
                              @Nonnull List<UnitConfigProperty.Unit> units,
                              String placeholder )
    {
        addPropertyWithActions( configProperties, key, value, type, configuration, units, null, null, null, null, placeholder, null );
    }

    /**
     * Add a select property based on the config key
     *
     * @param configProperties the list of configProperties
     * @param configKey the key to configure
     * @param value the current value
     * @param configuration the current configuration containing the actual values for this key
     * @param options the available options of the selection
     */
    protected void addSelectTo( @Nonnull Collection<ConfigProperty> configProperties,
                                @Nonnull ConfigKey configKey,
                                String value,
                                @Nonnull ConfigStructureSettings configuration,
                                @Nonnull List<LocalizedKey> options )
    {
        String defaultType = getDefaultType( configKey );
        // The value is taken as given rather than read from the configuration. The options list
        // makes this a select property.
        addPropertyWithActions( configProperties,
                                configKey.getKey(),
                                value,
                                defaultType,
                                configuration,
                                null,
                                options,
                                null,
                                null,
                                null,
                                null,
                                null );
    }

    /**
     * Add a select property which is not supported by {@link ConfigKey#getType()}
     *
     * @param configProperties the list of configProperties
     * @param key the key to configure
     * @param value the current value
     * @param type the required property type
     * @param configuration the current configuration containing the actual values for this key
     * @param options the available options of the selection
     */
    protected void addSelectTo( @Nonnull Collection<ConfigProperty> configProperties,
                                @Nonnull String key,
                                String value,
                                @Nonnull String type,
                                @Nonnull ConfigStructureSettings configuration,
                                @Nonnull List<LocalizedKey> options )
    {
        // The explicit type replaces getDefaultType, and the options list still makes this a
        // select property.
        addPropertyWithActions( configProperties, key, value, type, configuration, null, options, null, null, null, null, null );
    }

    /**
     * Add a select property based on the config key
     *
     * @param configProperties the list of configProperties
     * @param configKey the key to configure
     * @param configuration the current configuration containing the actual values for this key
     * @param options the available options of the selection
     */
    protected void addSelectTo( @Nonnull Collection<ConfigProperty> configProperties,
                                @Nonnull ConfigKey configKey,
                                @Nonnull ConfigStructureSettings configuration,
                                @Nonnull List<LocalizedKey> options )
    {
        // Unlike the overload with a value, this reads the current value from the configuration.
        addPropertyForKey( configProperties, configKey, getDefaultType( configKey ), configuration, null, options );
    }

    /**
     * Add a select for a file
     *
     * @param configProperties the list of configProperties
     * @param configKey the key to configure
     * @param configuration the current configuration containing the actual values for this key
     * @param defaultPath the default path which is used, if the value is null
     * @param basePath the base path, which is the root for the defaultPath
     * @param filter the file filter, null to accept all suffixes
     */
    protected void addFileTo( @Nonnull Collection<ConfigProperty> configProperties,
                              @Nonnull ConfigKey configKey,
                              @Nonnull ConfigStructureSettings configuration,
                              String defaultPath,
                              String basePath,
                              String[] filter )
    {
        // This delegates with the key string, so the value is read through the String lookup of
        // the configuration.
        addFileTo( configProperties, configKey.getKey(), configuration, defaultPath, basePath, filter );
    }

    /**
     * Add a select for a file
     *
     * @param configProperties the list of configProperties
     * @param configKey the key to configure
     * @param configuration the current configuration containing the actual values for this key
     * @param defaultPath the default path which is used, if the value is null
     * @param basePath the base path, which is the root for the defaultPath
     * @param filter the file filter, null to accept all suffixes
     */
    protected void addFileTo( @Nonnull Collection<ConfigProperty> configProperties,
                              @Nonnull String configKey,
                              @Nonnull ConfigStructureSettings configuration,
                              String defaultPath,
                              String basePath,
                              String[] filter )
    {
        // The stored value is read by key string; a null result is passed on as the value.
        String value = configuration.getValue( configKey );
        addFileTo( configProperties, configKey, configuration, defaultPath, basePath, filter, value );
    }

    /**
     * Add a select for a file
     *
     * @param configProperties the list of configProperties
     * @param key the key to configure
     * @param configuration the current configuration containing the actual values for this key
     * @param defaultPath the default path which is used, if the value is null
     * @param basePath the base path, which is the root for the defaultPath
     * @param filter the file filter, null to accept all suffixes
     * @param value the default value
     */
    protected void addFileTo( @Nonnull Collection<ConfigProperty> configProperties,
                              @Nonnull String key,
                              @Nonnull ConfigStructureSettings configuration,
                              String defaultPath,
                              String basePath,
                              String[] filter,
                              String value )
    {
        // The label and tooltip come from translate, so a missing "<key>.tooltip" entry shows as
        // "$<key>.tooltip$" rather than null. This differs from createProperty, where a missing
        // tooltip stays null. false marks a file selection, against true in addDirectoryTo.
        configProperties.add( new FileConfigProperty( configProperties.size() * 100,
                                                      key,
                                                      false,
                                                      translate( configuration, key ),
                                                      value,
                                                      translate( configuration, key + ".tooltip" ),
                                                      null,
                                                      filter,
                                                      defaultPath,
                                                      basePath ) );
    }

    /**
     * Add a file upload property.
     *
     * @param configProperties the list of configProperties
     * @param configKey the key to configure
     * @param configuration the current configuration containing the actual values for this key
     * @param fileNamePattern template for a file name pattern or null to use no pattern. E.g. "<timestamp>-%s" to add a
     *            timestamp and keep the original file name. Use %s as placeholder for the original file name. The value
     *            is not used for display only for pattern matching.
     */
    protected void addFileUploadTo( @Nonnull Collection<ConfigProperty> configProperties,
                                    @Nonnull ConfigKey configKey,
                                    @Nonnull ConfigStructureSettings configuration,
                                    String fileNamePattern )
    {
        // The value is read through the ConfigKey lookup before delegating.
        addFileUploadTo( configProperties, configKey.getKey(), configuration, fileNamePattern, configuration.getValue( configKey ) );
    }

    /**
     * Add a file upload property.
     *
     * @param configProperties the list of configProperties
     * @param configKey the key to configure
     * @param configuration the current configuration containing the actual values for this key
     * @param fileNamePattern template for a file name pattern or null to use no pattern. E.g. "<timestamp>-%s" to add a
     *            timestamp and keep the original file name. Use %s as placeholder for the original file name. The value
     *            is not used for display only for pattern matching.
     */
    protected void addFileUploadTo( @Nonnull Collection<ConfigProperty> configProperties,
                                    @Nonnull String configKey,
                                    @Nonnull ConfigStructureSettings configuration,
                                    String fileNamePattern )
    {
        // The value is read through the String key lookup before delegating.
        addFileUploadTo( configProperties, configKey, configuration, fileNamePattern, configuration.getValue( configKey ) );
    }

    /**
     * Add a file upload property with a custom value.
     *
     * @param configProperties the list of configProperties
     * @param configKey the key to configure
     * @param configuration the current configuration containing the actual values for this key
     * @param fileNamePattern template for a file name pattern or null to use no pattern. E.g. "<timestamp>-%s" to add a
     *            timestamp and keep the original file name. Use %s as placeholder for the original file name. The value
     *            is not used for display only for pattern matching.
     * @param value the used value
     */
    protected void addFileUploadTo( @Nonnull Collection<ConfigProperty> configProperties,
                                    @Nonnull String configKey,
                                    @Nonnull ConfigStructureSettings configuration,
                                    String fileNamePattern,
                                    String value )
    {
        // This needs three bundle entries: the key itself, "<key>.button" and "<key>.tooltip".
        // Missing ones display as "$...$" text.
        configProperties.add( new FileUploadConfigProperty( configProperties.size() * 100,
                                                            configKey,
                                                            value,
                                                            translate( configuration, configKey ),
                                                            translate( configuration, configKey + ".button" ),
                                                            translate( configuration, configKey + ".tooltip" ),
                                                            fileNamePattern ) );
    }

    /**
     * Add a file upload or a field to input an filename with user defined attributes.
     *
     * @param configProperties the list of configProperties
     * @param configKey the key to configure
     * @param configuration the current configuration containing the actual values for this key
     * @param fileNamePattern template for a file name pattern or null to use no pattern. E.g. "<timestamp>-%s" to add a
     *            timestamp and keep the original file name. Use %s as placeholder for the original file name. The value
     *            is not used for display only for pattern matching.
     * @param filter the file filter, null to accept all suffixes
     */
    protected void addFileOrUploadTo( @Nonnull Collection<ConfigProperty> configProperties,
                                      @Nonnull ConfigKey configKey,
                                      @Nonnull ConfigStructureSettings configuration,
                                      String fileNamePattern,
                                      String[] filter )
    {
        // The current configured value becomes the field's value.
        addFileOrUploadTo( configProperties, configKey.getKey(), configuration, fileNamePattern, filter, configuration.getValue( configKey ) );
    }

    /**
     * Add a file upload or a field to input an filename with user defined attributes.
     *
     * @param configProperties the list of configProperties
     * @param configKey the key to configure
     * @param configuration the current configuration containing the actual values for this key
     * @param fileNamePattern template for a file name pattern or null to use no pattern. E.g. "<timestamp>-%s" to add a
     *            timestamp and keep the original file name. Use %s as placeholder for the original file name. The value
     *            is not used for display only for pattern matching.
     * @param filter the file filter, null to accept all suffixes
     */
    protected void addFileOrUploadTo( @Nonnull Collection<ConfigProperty> configProperties,
                                      @Nonnull String configKey,
                                      @Nonnull ConfigStructureSettings configuration,
                                      String fileNamePattern,
                                      String[] filter )
    {
        // The current configured value becomes the field's value.
        addFileOrUploadTo( configProperties, configKey, configuration, fileNamePattern, filter, configuration.getValue( configKey ) );
    }

    /**
     * Add a file upload or a field to input an filename with user defined attributes.
     *
     * @param configProperties the list of configProperties
     * @param configKey the key to configure
     * @param configuration the current configuration containing the actual values for this key
     * @param fileNamePattern template for a file name pattern or null to use no pattern. E.g. "<timestamp>-%s" to add a
     *            timestamp and keep the original file name. Use %s as placeholder for the original file name. The value
     *            is not used for display only for pattern matching.
     * @param filter the file filter, null to accept all suffixes
     * @param value the default value
     */
    protected void addFileOrUploadTo( @Nonnull Collection<ConfigProperty> configProperties,
                                      @Nonnull String configKey,
                                      @Nonnull ConfigStructureSettings configuration,
                                      String fileNamePattern,
                                      String[] filter,
                                      String value )
    {
        // Only the label is translated. The two nulls are passed where the other file helpers pass
        // a tooltip and further text, so no "<key>.tooltip" entry is read here.
        configProperties.add( new FileOrUploadConfigProperty( configProperties.size() * 100,
                                                              configKey,
                                                              value,
                                                              translate( configuration, configKey ),
                                                              null,
                                                              null,
                                                              fileNamePattern,
                                                              filter ) );
    }

    /**
     * Add a select for a directory
     *
     * @param configProperties the list of configProperties
     * @param configKey the key to configure
     * @param configuration the current configuration containing the actual values for this key
     * @param defaultPath the default path which is used, if the value is null
     * @param basePath the base path, which is the root for the defaultPath
     * @param value the default value
     */
    protected void addDirectoryTo( @Nonnull Collection<ConfigProperty> configProperties,
                                   @Nonnull String configKey,
                                   @Nonnull ConfigStructureSettings configuration,
                                   String defaultPath,
                                   String basePath,
                                   String value )
    {
        // true marks a directory selection. There is no suffix filter for directories.
        configProperties.add( new FileConfigProperty( configProperties.size() * 100,
                                                      configKey,
                                                      true,
                                                      translate( configuration, configKey ),
                                                      value,
                                                      translate( configuration, configKey + ".tooltip" ),
                                                      null,
                                                      null,
                                                      defaultPath,
                                                      basePath ) );
    }

    /**
     * Add a table to configure
     *
     * @param configProperties the list of configProperties
     * @param configKey the key to configure
     * @param type the property type
     * @param configuration the current configuration containing the actual values for this key
     * @param values content of the table
     * @param configActions the config actions to add and remove the line in the table
     * @param columns the configuration property struture of a row
     */
    protected void addTableTo( @Nonnull Collection<ConfigProperty> configProperties,
                               @Nonnull ConfigKey configKey,
                               @Nonnull String type,
                               @Nonnull ConfigStructureSettings configuration,
                               List<String[]> values,
                               ConfigAction[] configActions,
                               ConfigProperty... columns )
    {
        // The cast to int[] selects the overload with column sizes. A bare null would match both
        // the int[] and the String overload and fail to compile as ambiguous.
        addTableTo( configProperties, configKey.getKey(), type, configuration, values, configActions, (int[])null, columns );
    }

    /**
     * Add a table to configure
     *
     * @param configProperties the list of configProperties
     * @param configKey the key to configure
     * @param type the property type
     * @param configuration the current configuration containing the actual values for this key
     * @param values content of the table
     * @param configActions the config actions to add and remove the line in the table
     * @param columnSizes an array representing the ration between the columns in respect to their width.
     * @param columns the configuration property struture of a row
     */
    protected void addTableTo( @Nonnull Collection<ConfigProperty> configProperties,
                               @Nonnull ConfigKey configKey,
                               @Nonnull String type,
                               @Nonnull ConfigStructureSettings configuration,
                               List<String[]> values,
                               ConfigAction[] configActions,
                               int[] columnSizes,
                               ConfigProperty... columns )
    {
        // The column sizes are passed through unchanged, including null.
        addTableTo( configProperties, configKey.getKey(), type, configuration, values, configActions, columnSizes, columns );
    }

    /**
     * Add a table to configure
     *
     * @param configProperties the list of configProperties
     * @param key the key
     * @param type the property type
     * @param configuration the current configuration containing the actual values for this key
     * @param values content of the table
     * @param columns the configuration property struture of a row
     * @param configActions the config actions to add and remove the line in the table
     */
    protected void addTableTo( @Nonnull Collection<ConfigProperty> configProperties,
                               @Nonnull String key,
                               @Nonnull String type,
                               @Nonnull ConfigStructureSettings configuration,
                               List<String[]> values,
                               ConfigAction[] configActions,
                               ConfigProperty... columns )
    {
        int[] columnSizes = new int[columns.length];
        for( int i = 0; i < columnSizes.length; i++ )
        {
            // Columns get equal integer shares, and the remainder is lost. For example, 3 columns
            // get 33 each (99 in total) and 7 columns get 14 each (98 in total). With no columns
            // the array is empty and the loop never divides.
            columnSizes[i] = 100 / columnSizes.length;
        }
        createProperty( configProperties,
                        key,
                        null,
                        type,
                        configuration,
                        null,
                        null,
                        values,
                        columns,
                        columnSizes,
                        configActions,
                        null,
                        null,
                        null );
    }

    /**
     * Add a table to configure
     *
     * @param configProperties the list of configProperties
     * @param key the key
     * @param type the property type
     * @param configuration the current configuration containing the actual values for this key
     * @param values content of the table
     * @param configActions the config actions to add and remove the line in the table
     * @param columnSizes an array representing the ration between the columns in respect to their width.
     * @param columns the configuration property struture of a row
     */
    protected void addTableTo( @Nonnull Collection<ConfigProperty> configProperties,
                               @Nonnull String key,
                               @Nonnull String type,
                               @Nonnull ConfigStructureSettings configuration,
                               List<String[]> values,
                               ConfigAction[] configActions,
                               int[] columnSizes,
                               ConfigProperty... columns )
    {
        // The column sizes are passed through unchanged; no equal split is computed on this path.
        createProperty( configProperties,
                        key,
                        null,
                        type,
                        configuration,
                        null,
                        null,
                        values,
                        columns,
                        columnSizes,
                        configActions,
                        null,
                        null,
                        null );
    }

    /**
     * Add a table to configure
     *
     * @param configProperties the list of configProperties
     * @param key the key
     * @param type the property type
     * @param configuration the current configuration containing the actual values for this key
     * @param values content of the table
     * @param configActions the config actions to add and remove the line in the table
     * @param configActionsLabel the label passed to the table property as placeholder
     * @param columns the configuration property struture of a row
     */
    protected void addTableTo( @Nonnull Collection<ConfigProperty> configProperties,
                               @Nonnull String key,
                               @Nonnull String type,
                               @Nonnull ConfigStructureSettings configuration,
                               List<String[]> values,
                               ConfigAction[] configActions,
                               String configActionsLabel,
                               ConfigProperty... columns )
    {
        // The label is passed on as the table's placeholder. On this path no column sizes are
        // computed: addPropertyWithActions always passes null for them.
        addPropertyWithActions( configProperties,
                                key,
                                null,
                                type,
                                configuration,
                                null,
                                null,
                                values,
                                columns,
                                configActions,
                                configActionsLabel,
                                null );
    }

    /**
     * Add a tree to select some entries
     *
     * @param configProperties the list of configProperties
     * @param configKey the key to configure
     * @param type the property type
     * @param configuration the current configuration containing the actual values for this key
     * @param rootNode the rootNode of the tree
     */
    protected void addTreeTo( @Nonnull Collection<ConfigProperty> configProperties,
                              @Nonnull ConfigKey configKey,
                              @Nonnull String type,
                              @Nonnull ConfigStructureSettings configuration,
                              TreeConfigPropertyNode rootNode )
    {
        // A tree property carries no value; the selection state is whatever the root node holds.
        addPropertyWithActions( configProperties,
                                configKey.getKey(),
                                null,
                                type,
                                configuration,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                rootNode );
    }

    /**
     * Add a list of values to select from.
     *
     * @param configProperties the list of configProperties
     * @param configKey the key to configure
     * @param type the property type
     * @param configuration the current configuration containing the actual values for this key
     * @param value the current value
     */
    protected void addListTo( @Nonnull Collection<ConfigProperty> configProperties,
                              @Nonnull ConfigKey configKey,
                              @Nonnull String type,
                              @Nonnull ConfigStructureSettings configuration,
                              Object value )
    {
        // The value may be any object and is passed to the property unchanged.
        addPropertyWithActions( configProperties,
                                configKey.getKey(),
                                value,
                                type,
                                configuration,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null );
    }

    /**
     * Add configuration for a config key
     *
     * @param configProperties where to add the property
     * @param configKey the top most config key properties
     * @param configuration the configuration with the real values
     */
    protected void addBooleanTo( @Nonnull Collection<ConfigProperty> configProperties,
                                 @Nonnull ConfigKey configKey,
                                 @Nonnull ConfigStructureSettings configuration )
    {
        // The non-null empty placeholder skips the "<key>.placeholder" lookup. It also selects the
        // BooleanConfigProperty form that carries the label in its fourth argument.
        createProperty( configProperties,
                        configKey.getKey(),
                        configuration.getValue( configKey ),
                        "Boolean",
                        configuration,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        "",
                        null,
                        null );
    }

    /**
     * Add a slider to select a range.
     *
     * @param configProperties where to add the property
     * @param configKey the top most config key properties
     * @param configuration the configuration with the real values
     * @param lowerBound the sliders lower bound
     * @param upperBound the slider upper bound
     * @param showValue if the value should be displayed above the slider knob
     */
    protected void addSliderTo( @Nonnull Collection<ConfigProperty> configProperties,
                                @Nonnull ConfigKey configKey,
                                @Nonnull ConfigStructureSettings configuration,
                                SliderConfigProperty.SliderBound lowerBound,
                                SliderConfigProperty.SliderBound upperBound,
                                boolean showValue )
    {
        // The tooltip goes through translate, so a missing "<key>.tooltip" entry shows as
        // "$<key>.tooltip$". Use the overload with an explicit tooltip to avoid that.
        configProperties.add( new SliderConfigProperty( configProperties.size() * 100,
                                                        configKey.getKey(),
                                                        translate( configuration, configKey.getKey() ),
                                                        configuration.getValue( configKey ),
                                                        translate( configuration, configKey.getKey() + ".tooltip" ),
                                                        lowerBound,
                                                        upperBound,
                                                        showValue ) );
    }

    /**
     * Add a slider to select a range.
     *
     * @param configProperties where to add the property
     * @param configKey the top most config key properties
     * @param value the default value
     * @param configuration the configuration with the real values
     * @param lowerBound the sliders lower bound
     * @param upperBound the slider upper bound
     * @param showValue if the value should be displayed above the slider knob
     */
    protected void addSliderTo( @Nonnull Collection<ConfigProperty> configProperties,
                                @Nonnull ConfigKey configKey,
                                String value,
                                @Nonnull ConfigStructureSettings configuration,
                                SliderConfigProperty.SliderBound lowerBound,
                                SliderConfigProperty.SliderBound upperBound,
                                boolean showValue )
    {
        // The value is taken as given and not read from the configuration; only the label and
        // tooltip come from the bundle.
        configProperties.add( new SliderConfigProperty( configProperties.size() * 100,
                                                        configKey.getKey(),
                                                        translate( configuration, configKey.getKey() ),
                                                        value,
                                                        translate( configuration, configKey.getKey() + ".tooltip" ),
                                                        lowerBound,
                                                        upperBound,
                                                        showValue ) );
    }

    /**
     * Add a slider to select a range.
     *
     * @param configProperties where to add the property
     * @param configKey the top most config key properties
     * @param configuration the configuration with the real values
     * @param lowerBound the sliders lower bound
     * @param upperBound the slider upper bound
     * @param showValue if the value should be displayed above the slider knob
     * @param tooltip the tooltip
     */
    protected void addSliderTo( @Nonnull Collection<ConfigProperty> configProperties,
                                @Nonnull ConfigKey configKey,
                                @Nonnull ConfigStructureSettings configuration,
                                SliderConfigProperty.SliderBound lowerBound,
                                SliderConfigProperty.SliderBound upperBound,
                                boolean showValue,
                                String tooltip )
    {
        // The tooltip is used exactly as given, including null. No "<key>.tooltip" lookup happens.
        configProperties.add( new SliderConfigProperty( configProperties.size() * 100,
                                                        configKey.getKey(),
                                                        translate( configuration, configKey.getKey() ),
                                                        configuration.getValue( configKey ),
                                                        tooltip,
                                                        lowerBound,
                                                        upperBound,
                                                        showValue ) );
    }

    /**
     * Add a {@link ConfigProperty} to the list {@code configProperties}.
     *
     * @param configProperties where to add the property
     * @param configKey the key of the property
     * @param type the property type
     * @param settings the configuration with the real values
     * @param units available units to chose between
     * @param options selectable values
     */
    private void addPropertyForKey( @Nonnull Collection<ConfigProperty> configProperties,
                                    @Nonnull ConfigKey configKey,
                                    @Nonnull String type,
                                    @Nonnull ConfigStructureSettings settings,
                                    List<UnitConfigProperty.Unit> units,
                                    List<LocalizedKey> options )
    {
        // The current value always comes from the settings for this key.
        addPropertyWithActions( configProperties,
                                configKey.getKey(),
                                settings.getValue( configKey ),
                                type,
                                settings,
                                units,
                                options,
                                null,
                                null,
                                null,
                                null,
                                null );
    }

    private void addPropertyWithActions( @Nonnull Collection<ConfigProperty> configProperties,
                                         @Nonnull String key,
                                         Object value,
                                         @Nonnull String type,
                                         @Nonnull ConfigStructureSettings settings,
                                         List<UnitConfigProperty.Unit> units,
                                         List<LocalizedKey> options,
                                         List<String[]> values,
                                         ConfigProperty[] columns,
                                         ConfigAction[] configActions,
                                         String configActionsLabel,
                                         TreeConfigPropertyNode rootNode )
    {
        // This path never sets column sizes or a tooltip. The tooltip is therefore always looked
        // up as "<key>.tooltip" in the bundle and stays null when missing.
        createProperty( configProperties,
                        key,
                        value,
                        type,
                        settings,
                        units,
                        options,
                        values,
                        columns,
                        null,
                        configActions,
                        configActionsLabel,
                        rootNode,
                        null );
    }

    /**
     * Add configuration for a config key
     *
     * @param configProperties the list of configProperties
     * @param configKey the key to configure
     * @param configuration the current configuration containing the actual values for this key
     * @param placeholder the placeholder to display, when value is empty
     * @param tooltip the tooltip or null to use the "default" tooltip
     */
    protected void addTo( @Nonnull Collection<ConfigProperty> configProperties,
                          @Nonnull ConfigKey configKey,
                          @Nonnull ConfigStructureSettings configuration,
                          String placeholder,
                          String tooltip )
    {
        String defaultType = getDefaultType( configKey );
        // An explicit tooltip here suppresses the "<key>.tooltip" lookup in createProperty.
        createProperty( configProperties,
                        configKey.getKey(),
                        configuration.getValue( configKey ),
                        defaultType,
                        configuration,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        placeholder,
                        null,
                        tooltip );
    }

    /**
     * Add a {@link ConfigProperty} to the list {@code configProperties}.
     */
    private void createProperty( @Nonnull Collection<ConfigProperty> configProperties,
                                 @Nonnull String key,
                                 Object value,
                                 @Nonnull String type,
                                 @Nonnull ConfigStructureSettings settings,
                                 List<UnitConfigProperty.Unit> units,
                                 List<LocalizedKey> options,
                                 List<String[]> values,
                                 ConfigProperty[] columns,
                                 int[] columnSizes,
                                 ConfigAction[] configActions,
                                 String placeholder,
                                 TreeConfigPropertyNode rootNode,
                                 String tooltip )
    {
        ConfigProperty configProperty;
        // Positions step by 100 per entry already in the collection, e.g. 300 for the fourth
        // entry, leaving 99 free positions between neighbours. The count includes every entry in
        // the collection, whoever added it, so the order of the add calls fixes the positions.
        int pos = configProperties.size() * 100;

        // The bundle is resolved once per created property using the locale of the settings.
        ResourceBundle bundle = LoaderUtils.getBundle( bundleName, settings.getLocale(), this );

        String label;
        try
        {
            // The label is formatted with no arguments so that MessageFormat still processes the
            // bundle text. A doubled apostrophe becomes one, a single apostrophe is dropped and
            // starts a literal section, and "{0}" stays as written. Only MissingResourceException
            // is caught here, so a malformed pattern propagates IllegalArgumentException out of
            // this method, unlike translate.
            label = "Hidden".equals( type ) ? null : MessageFormat.format( bundle.getString( key ), EMPTY_ARGS );
        }
        catch( MissingResourceException ex )
        {
            label = "$" + key + "$";
        }

        // Only a null tooltip triggers the bundle lookup; an explicit value, even "", is kept. A
        // missing entry leaves the tooltip null.
        if( tooltip == null )
        {
            try
            {
                tooltip = MessageFormat.format( bundle.getString( key + ".tooltip" ), EMPTY_ARGS );
            }
            catch( MissingResourceException ex )
            {
                // nothing to do here
            }
        }

        // Only a null placeholder triggers the bundle lookup; an explicit value, even "", is kept.
        // A missing entry leaves it null, which for Boolean properties selects the other
        // constructor form.
        if( placeholder == null )
        {
            try
            {
                placeholder = MessageFormat.format( bundle.getString( key + ".placeholder" ), EMPTY_ARGS );
            }
            catch( MissingResourceException ex )
            {
                // nothing to do here
            }
        }

        // The first non-null kind decides the property class, in this order: units, options,
        // values, rootNode. For example, passing both units and options yields a
        // UnitConfigProperty, and the options are ignored. The value is not passed on for table
        // and tree properties.
        if( units != null )
        { // it's an unit property
            configProperty = new UnitConfigProperty( pos, key, type, label, value, tooltip, units, placeholder );
        }
        else if( options != null )
        { // it's a select property
            configProperty = new SelectConfigProperty( pos, key, type, label, value, tooltip, options );
        }
        else if( values != null )
        { // it's a table property
            configProperty = new TableConfigProperty( pos, key, type, label, tooltip, values, columns, columnSizes, configActions, placeholder );
        }
        else if( rootNode != null )
        { // it's a tree property
            configProperty = new TreeConfigProperty( pos, key, type, label, tooltip, rootNode );
        }
        else
        { // it's a normal key property
            // Only the exact, case-sensitive type "Boolean" reaches this branch. Any other type,
            // including one for which getDefaultType returned a class name, becomes a plain
            // ConfigProperty.
            if( "Boolean".equals( type ) )
            {
                // A non-null placeholder moves the translated label from the third to the fourth
                // constructor argument. The placeholder can come from a "<key>.placeholder" bundle
                // entry, so adding such an entry changes which slot the label goes into.
                // addBooleanTo passes "" to always get the second form.
                if( placeholder == null )
                {
                    configProperty = new BooleanConfigProperty( pos, key, label, null, tooltip, value );
                }
                else
                {
                    configProperty = new BooleanConfigProperty( pos, key, null, label, tooltip, value );
                }
            }
            else
            {
                configProperty = new ConfigProperty( pos, key, type, label, value, tooltip, placeholder );
            }
        }

        // Exactly one property is added per call.
        configProperties.add( configProperty );
    }

    /**
     * Get the conditions of this provider.
     *
     * @param categoryKey the key of the category which configures the conditions
     * @param configuration the configuration
     * @return the conditions
     */
    protected List<ConfigConditionAction> getConditions( @Nonnull String categoryKey, @Nonnull ConfigStructureSettings configuration )
    {
        // fullContext is always true here. The list starts empty, so the result holds only what
        // addConditionsTo adds.
        List<ConfigConditionAction> conditions = new ArrayList<>();
        addConditionsTo( conditions, categoryKey, true, configuration );
        return conditions;
    }

    @Override
    public PairList<String, String> getCategoryVetoes( boolean fullContext, ConfigStructureSettings settings )
    {
        // A new empty list is returned on each call, so a caller that adds to it affects no other
        // caller.
        return new PairList<>();
    }

    @Override
    public @Nonnull PairList<String, String> getPropertyGroupVetoes( boolean fullContext, ConfigStructureSettings settings )
    {
        // A new empty list is returned on each call, as for the category vetoes.
        return new PairList<>();
    }

    @Override
    public String getApplicationKey()
    {
        // The default provider declares no application key.
        return null;
    }

    /**
     * Returns a default communication group.
     *
     * @param settings the settings
     * @return a default communication group.
     */
    protected @Nonnull ConfigGroup getCommunicationGroup( @Nonnull ConfigStructureSettings settings )
    {
        // The group sorts at position 140. Its label comes from the bundle of
        // CoreSystemStructureProvider, not from this provider's bundle. The icon name is resolved
        // relative to the package of AbstractStructureProvider, and Class.getResource returns null
        // if it is not there.
        return new ConfigGroup( 140,
                                AbstractStructureProvider.CATEGORY_GROUP_COMMUNICATION,
                                CoreSystemStructureProvider.INSTANCE.translate( settings, AbstractStructureProvider.CATEGORY_GROUP_COMMUNICATION ),
                                AbstractStructureProvider.class.getResource( "server_categorygroup_communication_48.png" ) );
    }
}
