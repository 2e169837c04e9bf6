/*
 * Supplies the core system section of the configuration UI: one group with company info, license,
 * logging, execution and other-option categories, their property groups, the properties with their
 * current values, the conditions that enable, show or fill fields, the validation rules and the
 * conversion of edited values back into stored settings. The framework calls addGroupsTo,
 * addCategoriesTo, addPropertyGroupsTo, addPropertiesTo and addConditionsTo with keys produced by
 * the step before, then validate, action and save with the user's input. Several fields are shown
 * in another unit or as virtual items, so addPropertiesTo, validate and save must agree: a timeout
 * stored in seconds is shown divided by 60 and multiplied by 60 again on save. Static helpers
 * request trial license keys over HTTP, detect container environments and look up the public host
 * name, caching their results in static fields.
 */
package com.inet.config.structure.core;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.ConfigurationManager;
import com.inet.config.LicenseInfo;
import com.inet.config.TempConfiguration;
import com.inet.config.internal.PrivateCloudLicenseTimerTask;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.core.license.LicenseConfigProperty;
import com.inet.config.structure.core.license.LicenseEntry;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.core.OS;
import com.inet.lib.json.Json;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.NetworkFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.CoreLoggers;
import com.inet.logging.LogLevelsDefaults;
import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * provides the basic configurable elements of the core
 */
public class CoreSystemStructureProvider extends AbstractStructureProvider {

    /**
     * Shared instance; the static trial license methods use it to reach the inherited translate
     * method.
     */
    public static final CoreSystemStructureProvider INSTANCE = new CoreSystemStructureProvider();

    public static final String CATEGORY_LICENSE = "category.license";

    public static final String GROUP_LICENSE_KEY = "group.license.key";

    public static final String CATEGORY_LOGGING = "category.logging";

    /**
     * Log level values as used in the level selection
     */
    private static final Integer LEVEL_STATUS = 0;

    private static final Integer LEVEL_ERROR = 1;

    private static final Integer LEVEL_WARN = 2;

    private static final Integer LEVEL_INFO = 3;

    private static final Integer LEVEL_DEBUG = 4;

    /**
     * Returned by computeCommonLogLevel whenever the loggers do not share one level; its value 5
     * matches the select option "5" that makes the per-logger selects visible.
     */
    private static final Integer LEVEL_CUSTOM = 5;

    /**
     * Web services that return the public host name
     */
    public static final List<String> HOST_SERVICES = Arrays.asList("https://licensing.vendor.example/hostname", "https://ipinfo.io/hostname");

    /**
     * Cache for getPublicDomain; it stays null until a host service answers, so a failed lookup is
     * tried again on the next call.
     */
    private static String                publicDomain;

    /**
     * Score of the container detection in isDocker; -1 means detection has not run yet, and any
     * value of 0 or more is reused without detecting again.
     */
    private static int                   dockerScore   = -1;
    /**
     * Message of the indicator matched last during detection; when several indicators match,
     * earlier messages are overwritten.
     */
    private static String                dockerMessage = "";
    /**
     * Plugin ids collected by addFilterPropertyLicense; if the core plugin id is among them,
     * addPropertiesTo adds no license property to the license key group.
     */
    private static Set<String>           licenseFilterPluginIds = new HashSet<>();

    /**
     * Add license filter
     * @param pluginID plugin id ( ServerPluginManager.getInstance().getCorePluginId() - for core plugin)
     */
    public static void addFilterPropertyLicense( String pluginID) { licenseFilterPluginIds.add(pluginID);}


    /**
     * Adds the single system group; addCategoriesTo only contributes categories when it later
     * receives this same group key.
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        groups.add( new ConfigGroup( 100, "categorygroup.system", translate( settings, "categorygroup.system" ),
                                     getClass().getResource( "server_categorygroup_system_48.png" ) ) );
    }

    /**
     * Adds the categories of the system group: license and logging always, company info only when
     * isDesigner() is false, and execution and other options only in the advanced view.
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        switch( groupKey )
        {
            case "categorygroup.system":
                if( !isDesigner() )
                {
                    categories.add(
                            new ConfigCategory( 99, "category.companyinfo",
                                                translate( settings, "category.companyinfo" ),
                                                "system-companyinfo" ) );
                }
                categories.add(
                               new ConfigCategory( 100, CATEGORY_LICENSE, translate( settings, CATEGORY_LICENSE ),
                                                   "system-license" ) );
                categories.add( new ConfigCategory( 500, CATEGORY_LOGGING, translate( settings, CATEGORY_LOGGING ),
                                                    "system-logging" ) );
                // Execution (again not for the designer) and other options are only offered in the
                // advanced view; in the basic view their property groups are never requested.
                if( advanced )
                {
                    if( !isDesigner())
                    {
                        categories.add(
                                new ConfigCategory( 600, "category.execution", translate( settings, "category.execution" ),
                                                    "performance-execution" ) );
                    }
                    categories.add( new ConfigCategory( 1000, "category.other", translate( settings, "category.other" ),
                                                        "system-other-options" ) );
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps each category key of this provider to its icon resource; any other key yields null.
     */
    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        switch( categoryKey )
        {
            case CATEGORY_LICENSE:
                return getClass().getResource( "licensekey_48.png" );
            case CATEGORY_LOGGING:
                return getClass().getResource( "logging_48.png" );
            case "category.companyinfo":
                return getClass().getResource( "company_info_48.png" );
            case "category.execution":
                return getClass().getResource( "execution_48.png" );
            case "category.other":
                return getClass().getResource( "other_48.png" );
            default:
                return null;
        }
    }

    /**
     * Each category gets one property group, except logging, which gets a level group, two column
     * groups for per-logger levels and a format group.
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryKey,
                                     boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        switch( categoryKey )
        {
            case "category.companyinfo":
                propertyGroups.add( new ConfigPropertyGroup( 100, "propertygroup.companyinfo" ));
                break;
            case CATEGORY_LICENSE:
                propertyGroups.add( new ConfigPropertyGroup( 200, GROUP_LICENSE_KEY,
                                                             translate( settings, GROUP_LICENSE_KEY ) ) );
                break;
            case "category.logging":
                propertyGroups.add( new ConfigPropertyGroup( 100, "group.logging.level" ) );
                // The two user-defined level groups split the per-logger selects into two columns;
                // addPropertiesTo decides which logger goes into which column, and addConditionsTo
                // shows both groups only while the overall level is "5".
                ConfigPropertyGroup group = new ConfigPropertyGroup( 200, "group.logging.userdefinedlevel.column1" );
                group.setColumnSet( ConfigPropertyGroup.COLUMN_SET.twoColumnsIntended );
                propertyGroups.add( group );
                ConfigPropertyGroup group2 = new ConfigPropertyGroup( 250, "group.logging.userdefinedlevel.column2" );
                group2.setColumnSet( ConfigPropertyGroup.COLUMN_SET.twoColumnsIntended );
                propertyGroups.add( group2 );
                propertyGroups.add( new ConfigPropertyGroup( 300, "group.logging.format" ) );
                break;
            case "category.execution":
                propertyGroups.add( new ConfigPropertyGroup( 100, "propertygroup.execution" ) );
                break;
            case "category.other":
                propertyGroups.add( new ConfigPropertyGroup( 100, "category.other" ) );
                break;
            default:
                break;
        }
    }

    /**
     * Builds the client-side rules of the logging and company info categories: which fields are
     * enabled or visible and which per-logger values follow the overall level select.
     */
    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> actions, @Nonnull String categoryKey,
                                 boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // One generator builds all conditions and actions of this call.
        ConditionGenerator cg = new ConditionGenerator();
        switch( categoryKey )
        {
            case "category.logging":
                // Holds while the log driver option is switched on; combined below so that output
                // settings stay usable even when no level is chosen.
                ConfigCondition logDriver = cg.createCondition().property( ConfigKey.LOG_DRIVER ).equals().value( Boolean.TRUE );
                // "-1" is the overall select value for no logging (save turns it into LOG_ENGINE
                // false), so this condition holds whenever any level is chosen.
                ConfigCondition notDefaultLevel = cg.createCondition().not( cg.createCondition().property( ConfigKey.LOG_LEVELS ).equals().value( "-1" ) );

                // These conditions compare the overall select with its values "0" to "5"; the
                // variable names are shifted against the select labels (select "0" is labelled
                // STATUS, "5" CUSTOM), so go by the numbers.
                ConfigCondition noneLevel = cg.createCondition().property( ConfigKey.LOG_LEVELS ).equals().value( "0" );
                ConfigCondition statusLevel = cg.createCondition().property( ConfigKey.LOG_LEVELS ).equals().value( "1" );
                ConfigCondition errorLevel = cg.createCondition().property( ConfigKey.LOG_LEVELS ).equals().value( "2" );
                ConfigCondition warningLevel = cg.createCondition().property( ConfigKey.LOG_LEVELS ).equals().value( "3" );
                ConfigCondition infoLevel = cg.createCondition().property( ConfigKey.LOG_LEVELS ).equals().value( "4" );
                ConfigCondition debugLevel = cg.createCondition().property( ConfigKey.LOG_LEVELS ).equals().value( "5" );

                // notNoneOrMax holds for the overall values "1", "2", "3" and "4".
                ConfigCondition notZeroLevel = cg.createCondition().property( ConfigKey.LOG_LEVELS ).gt().value( "0" );
                ConfigCondition notMaxLevel = cg.createCondition().property( ConfigKey.LOG_LEVELS ).lt().value( "5" );
                ConfigCondition notNoneOrMax = cg.createCondition().and( notZeroLevel, notMaxLevel );

                LogLevelsDefaults defaults = getLogLevelsDefaults( settings );
                List<String> loggers = LogManager.getCreatedLoggerNames();
                // The LinkedHashSet keeps created loggers first and drops duplicates when core or
                // configured loggers were already created.
                Set<String> allLoggers = new LinkedHashSet<>( loggers ); // created loggers first
                allLoggers.addAll( CoreLoggers.CORE_LOGGERS );  // add all core logger, even if not created
                allLoggers.addAll( defaults.keySet() ); // add all custom logger, even if not created
                for( String logger : allLoggers )
                {
                    String key = ConfigKey.LOG_LEVELS.getKey() + '.' + logger;
                    // Core loggers copy the overall value, so choosing "3" sets every core
                    // logger's select to "3"; for "5" no value action fires, which leaves the
                    // per-logger values free for manual edits.
                    if( CoreLoggers.CORE_LOGGERS.contains( logger ) )
                    {
                        actions.add( cg.setValueActionFor( noneLevel, key, "0" ) );
                        actions.add( cg.setValueActionFor( statusLevel, key, "1" ) );
                        actions.add( cg.setValueActionFor( errorLevel, key, "2" ) );
                        actions.add( cg.setValueActionFor( warningLevel, key, "3" ) );
                        actions.add( cg.setValueActionFor( infoLevel, key, "4" ) );
                    }
                    else // custom logger
                    {
                        // Other loggers get "0" when the overall value is "0" and "1" for any of
                        // "1" to "4", the same rule computeCommonLogLevel applies when it reads
                        // the levels back.
                        actions.add( cg.setValueActionFor( noneLevel, key, "0" ) );
                        actions.add( cg.setValueActionFor( notNoneOrMax, key, "1" ) );
                    }

                    // Only created loggers have visible selects; loggers that were not created yet
                    // are Hidden items in addPropertiesTo and get only the value actions above.
                    if( loggers.contains( logger ) )
                    {
                        // show the logger only for the custom level
                        actions.add( cg.visibleActionFor( debugLevel, key ) );
                        // enable if logging is not disabled
                        actions.add( cg.enableActionFor( notDefaultLevel, key ) );
                    }
                }
                // Log file, date format and rotation settings are enabled when a level other than
                // "-1" is chosen or the log driver is on.
                ConfigCondition changeSpecificLevels = cg.createCondition().or( notDefaultLevel, logDriver );
                if( advanced )
                {
                    actions.add( cg.enableActionFor( changeSpecificLevels, ConfigKey.LOG_DATEFORMAT ) );
                    // With an empty log file name the size and count limits stay disabled, since
                    // they only matter when writing to a file.
                    ConfigCondition logToFile = cg.createCondition().not( cg.createCondition().property( ConfigKey.LOG_FILE ).equals().value( "" ) );
                    ConfigCondition increaseLevelLogToFile = cg.createCondition().and( changeSpecificLevels, logToFile );
                    actions.add( cg.enableActionFor( increaseLevelLogToFile, ConfigKey.LOG_MAXSIZE ) );
                    actions.add( cg.enableActionFor( increaseLevelLogToFile, ConfigKey.LOG_MAXNUMBER ) );
                }
                actions.add( cg.enableActionFor( changeSpecificLevels, ConfigKey.LOG_FILE ) );

                // Both column groups appear only for the overall value "5".
                actions.add( cg.visibleActionFor( debugLevel, "group.logging.userdefinedlevel.column1" ) );
                actions.add( cg.visibleActionFor( debugLevel, "group.logging.userdefinedlevel.column2" ) );
                break;
            case "category.companyinfo":
                // The link text is only enabled once a content URL is entered.
                ConfigCondition linkIsSet = cg.createCondition().not( cg.createCondition().property( ConfigKey.IMPRINT_CONTENT_URL ).equals().value( "" ) );
                actions.add( cg.enableActionFor( linkIsSet, ConfigKey.IMPRINT_CONTENT_LINKTEXT ) );
                break;
            default:
                break;
        }
    }

    /**
     * Fills each property group with its fields; several are virtual items whose values are
     * computed here and converted back in save, and the execution fields are shown in other units
     * than they are stored in.
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey,
                                 boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        switch( propertyGroupKey )
        {
            case "propertygroup.companyinfo":
                // The support address field only exists when the mail plugin is loaded;
                // getSupportEmail fills in the default support address when nothing is configured
                // and the license is invalid or expired, and save removes that shown default
                // again.
                if( ServerPluginManager.getInstance().isPluginLoaded( "mail" ) )
                {
                    String support = getSupportEmail(settings.getValue( ConfigKey.SUPPORT_EMAIL ), settings.getLicense());
                    addTo( configProperties, ConfigKey.SUPPORT_EMAIL.getKey(), "SimpleText", support, settings );
                }

                if( !isDesigner() )
                {
                    addTo( configProperties, ConfigKey.PRODUCT_NAME, settings, ApplicationDescription.get().getApplicationName() );
                    // The first filter entry combines all accepted image types; the others allow
                    // picking a single type.
                    String[] filter = new String[]{ "*.(png|jpg|jpeg|bmp|gif)", "*.png", "*.(jpg|jpeg)", "*.bmp", "*.gif" };
                    addFileOrUploadTo( configProperties, ConfigKey.IMPRINT_LOGO_URL, settings, "image/*", filter );
                    addTo( configProperties, ConfigKey.IMPRINT_LOGO_WITH_TEXT, settings );
                    addTo( configProperties, "imprint.logo.preview", "logopreview", settings ); // virtual item
                    addTo( configProperties, ConfigKey.IMPRINT_CONTENT_URL, settings );
                    addTo( configProperties, ConfigKey.IMPRINT_CONTENT_LINKTEXT, settings, translate( settings, "imprint.linktitle" ) );
                }
                if( advanced )
                {
                    // Passes the key's own default so the field can show it.
                    addTo( configProperties, ConfigKey.SERVER_URL, settings, ConfigKey.SERVER_URL.getDefault() );
                }
                break;
            case GROUP_LICENSE_KEY:
                // The return leaves the whole method, so a registered core plugin id suppresses
                // the license property entirely.
                for( String pluginID : licenseFilterPluginIds )
                {
                    if( pluginID.equals( ServerPluginManager.getInstance().getCorePluginId()))
                    {
                        return;
                    }
                }
                configProperties.add( new LicenseConfigProperty( settings ) );
                break;
            case "group.logging.level":
                List<LocalizedKey> levels = new ArrayList<>();
                String current = "";
                // The shown overall level is derived, not stored: with LOG_ENGINE true it is the
                // common level of the configured loggers (or "5" when they differ), otherwise
                // "-1".
                if( Boolean.parseBoolean( settings.getValue( ConfigKey.LOG_ENGINE ) ) )
                {
                    current = computeCommonLogLevel( getLogLevelsDefaults( settings ) ).toString();
                }
                else
                {
                    current = "-1";
                }
                // Select values run from "-1" (no logging) to "5" (custom); the conditions in
                // addConditionsTo and the save of "log.levels" rely on exactly these values.
                levels.add( new LocalizedKey( "-1", translate( settings, "log.levels.NONE" ) ) );
                levels.add( new LocalizedKey( "0", translate( settings, "log.levels.STATUS" ) ) );
                levels.add( new LocalizedKey( "1", translate( settings, "log.levels.ERROR" ) ) );
                levels.add( new LocalizedKey( "2", translate( settings, "log.levels.WARN" ) ) );
                levels.add( new LocalizedKey( "3", translate( settings, "log.levels.INFO" ) ) );
                levels.add( new LocalizedKey( "4", translate( settings, "log.levels.DEBUG" ) ) );
                levels.add( new LocalizedKey( "5", translate( settings, "log.levels.CUSTOM" ) ) );
                addSelectTo( configProperties, ConfigKey.LOG_LEVELS.getKey(), current, "SimpleText", settings, levels ); // virtual item
                break;
            case "group.logging.userdefinedlevel.column1":
            case "group.logging.userdefinedlevel.column2":
                // Per-logger selects offer only "0" to "4"; custom exists only as an overall
                // choice.
                List<LocalizedKey> levelDetails = new ArrayList<>();
                levelDetails.add( new LocalizedKey( "0", translate( settings, "log.levels.STATUS" ) ) );
                levelDetails.add( new LocalizedKey( "1", translate( settings, "log.levels.ERROR" ) ) );
                levelDetails.add( new LocalizedKey( "2", translate( settings, "log.levels.WARN" ) ) );
                levelDetails.add( new LocalizedKey( "3", translate( settings, "log.levels.INFO" ) ) );
                levelDetails.add( new LocalizedKey( "4", translate( settings, "log.levels.DEBUG" ) ) );
                LogLevelsDefaults defaults = getLogLevelsDefaults( settings );
                List<String> loggers = LogManager.getCreatedLoggerNames();
                // generate a sorted list of all available logger
                Set<String> allLoggers = new HashSet<>();
                allLoggers.addAll( CoreLoggers.CORE_LOGGERS );  // add all core logger, even if not created
                allLoggers.addAll( loggers );  // add created logger
                allLoggers.addAll( defaults.keySet() ); // add all custom logger, even if not created
                List<String> list = new ArrayList<>( allLoggers );
                Collections.sort( list, String.CASE_INSENSITIVE_ORDER );
                // half is the number of created loggers and index counts only created loggers, so
                // column1 takes the first half/2 of them in sorted order and column2 the rest;
                // with 5 created loggers half/2 is 2, column1 gets indexes 0 and 1, column2 gets
                // 2, 3 and 4.
                int half = loggers.size();
                int index = 0;
                for( String logger : list )
                {
                    String key = ConfigKey.LOG_LEVELS.getKey() + '.' + logger;
                    String level = defaults.get( logger ).toString();
                    if( loggers.contains( logger ) )
                    {
                        if( "group.logging.userdefinedlevel.column1".equals( propertyGroupKey ) && index < half / 2 ||
                            "group.logging.userdefinedlevel.column2".equals( propertyGroupKey ) && index >= half / 2 )
                        {
                            // The order number grows with the set size, so properties keep the
                            // order in which they are added.
                            configProperties.add( new SelectConfigProperty( configProperties.size() * 100, key, "SimpleText", logger, level, null,
                                                                            levelDetails ) ); // virtual item
                        }
                        index++;
                    }
                    else
                    {
                        // Loggers not created yet are added once, as Hidden items in column1 only,
                        // so their levels are still part of the form without a visible select.
                        if( "group.logging.userdefinedlevel.column1".equals( propertyGroupKey ) )
                        {
                            configProperties.add( new ConfigProperty( configProperties.size() * 100, key, "Hidden", logger, level,
                                                                      null, null ) ); // virtual item
                        }
                    }
                }
                break;
            case "group.logging.format":
                addTo( configProperties, ConfigKey.LOG_DRIVER, settings );
                // The working directory is both default and start directory of the file chooser;
                // only .log files are offered.
                addFileTo( configProperties, ConfigKey.LOG_FILE, settings, System.getProperty( "user.dir" ), System.getProperty( "user.dir" ),
                           new String[]{ "*.log" } );
                // In recovery mode an extra label shows the log file currently in use.
                if( ConfigurationManager.isRecoveryMode() )
                {
                    configProperties.add( new ConfigProperty( configProperties.size() * 100, propertyGroupKey, "KeyLabel", "",
                                                              translate( settings, "log.recovery", ConfigKey.LOG_FILE.<String>getCurrent() ), null, null ) );
                }
                if( advanced )
                {
                    addTo( configProperties, ConfigKey.LOG_MAXSIZE, settings );
                    addTo( configProperties, ConfigKey.LOG_MAXNUMBER, settings );
                    addTo( configProperties, ConfigKey.LOG_DATEFORMAT, settings );
                }
                break;
            case "propertygroup.execution":
                // The application's default job count is shown as the field default.
                int defaultNumberOfJobs = ApplicationDescription.get().getDefaultNumberOfJobs();
                addTo( configProperties, ConfigKey.JOB_CONCURRENT_TASKS, getDefaultType(ConfigKey.JOB_CONCURRENT_TASKS),  settings, String.valueOf(defaultNumberOfJobs) );
                // The unit factors are relative to the stored display value in seconds: factor 1
                // for seconds and 1/60 for minutes.
                ArrayList<UnitConfigProperty.Unit> unitsUntilNext = new ArrayList<UnitConfigProperty.Unit>()
                {
                    {
                        add( new UnitConfigProperty.Unit( 1, translate( settings, "Seconds" ) ) );
                        add( new UnitConfigProperty.Unit( 1. / 60, translate( settings, "Minutes" ) ) );
                    }
                };
                // The setting is stored in milliseconds and shown in seconds, so 30000 is shown as
                // "30"; save multiplies by 1000 again. Integer division drops any remainder, so
                // 1500 is shown as "1".
                long defaultjob_time_until_next_job_paused = Long.parseLong( settings.getValue( ConfigKey.JOB_TIME_UNTIL_NEXT_JOB_PAUSED ) );
                addUnitTo( configProperties, ConfigKey.JOB_TIME_UNTIL_NEXT_JOB_PAUSED.getKey(),
                           String.valueOf( defaultjob_time_until_next_job_paused / 1000 ), "FixNumber", settings, unitsUntilNext,
                           Long.parseLong( ConfigKey.JOB_TIME_UNTIL_NEXT_JOB_PAUSED.getDefault() ) / 1000 + " " + translate( settings, "Seconds" ) );

                // Same scheme one step up: the display value is in minutes, factor 1 for minutes
                // and 1/60 for hours.
                ArrayList<UnitConfigProperty.Unit> unitsTimeout = new ArrayList<UnitConfigProperty.Unit>()
                {
                    {
                        add( new UnitConfigProperty.Unit( 1, translate( settings, "Minutes" ) ) );
                        add( new UnitConfigProperty.Unit( 1. / 60, translate( settings, "Hours" ) ) );
                    }
                };
                // The timeout is stored in seconds and shown in minutes, so 3600 is shown as "60"
                // and 90 as "1"; save multiplies by 60.
                long defaultjob_timeout = Long.parseLong( settings.getValue( ConfigKey.JOB_TIMEOUT ) );
                addUnitTo( configProperties, ConfigKey.JOB_TIMEOUT.getKey(), String.valueOf( defaultjob_timeout / 60 ), "FixNumber", settings,
                           unitsTimeout,
                           Long.parseLong( ConfigKey.JOB_TIMEOUT.getDefault() ) / 60 + " " + translate( settings, "Minutes" ) );

                // The variable is reused for the hard-kill timeout, which is converted the same
                // way.
                defaultjob_timeout = Long.parseLong( settings.getValue( ConfigKey.JOB_TIMEOUT_HARDKILL ) );
                addUnitTo( configProperties, ConfigKey.JOB_TIMEOUT_HARDKILL.getKey(), String.valueOf( defaultjob_timeout / 60 ), "FixNumber", settings,
                           unitsTimeout,
                           Long.parseLong( ConfigKey.JOB_TIMEOUT_HARDKILL.getDefault() ) / 60 + " " + translate( settings, "Minutes" ) );
                break;
            // Lists every setting whose key is not a known ConfigKey as an editable name/value
            // table.
            case "category.other":
                addTo( configProperties, "Other.hint", "Label", settings );
                ArrayList<String[]> data = new ArrayList<>();
                // ConfigKey.valueOf returning null marks a key without a ConfigKey, which is what
                // this table holds.
                for( String key : settings.keySet() )
                {
                    if( ConfigKey.valueOf( key ) == null )
                    {
                        data.add( new String[]{ key, settings.getValue( key ) } );
                    }
                }
                // Sorts rows by key in natural string order, with null keys last.
                Collections.sort( data, new Comparator<String[]>()
                {

                    @Override
                    public int compare( String[] o1, String[] o2 )
                    {
                        String s1 = o1[0];
                        String s2 = o2[0];
                        if( s1 == null )
                        {
                            return s2 == null ? 0 : 1;
                        }
                        else if( s2 == null )
                        {
                            return -1;
                        }
                        return s1.compareTo( s2 );
                    }
                } );
                ConfigProperty col0 = new ConfigProperty( 0, "", "SimpleText", translate( settings, "variablename" ), null, null, null );
                ConfigProperty col1 = new ConfigProperty( 0, "", "SimpleText", translate( settings, "variablevalue" ), null, null, null );
                // Columns get the widths 33 and 67 for name and value; the single action lets the
                // user add rows.
                addTableTo( configProperties, "Other", "", settings, data,
                            new ConfigAction[]{ new ConfigAction( translate( settings, "Other.add" ) ) }, new int[]{ 33, 67 }, col0, col1 );
                break;
            default:
                break;
        }
    }

    /**
     * Checks the edited values of one category, or of all categories when categoryKey is null, and
     * appends problems to messages.
     */
    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> conditions, @Nonnull ConfigStructureSettings settings )
    {
        // The validator writes its findings into the same messages list.
        ConfigValidator validator = new ConfigValidator( messages, settings );

        if( categoryKey == null || categoryKey.equals( CoreSystemStructureProvider.CATEGORY_LOGGING ) )
        {
            String format = settings.getValue( ConfigKey.LOG_DATEFORMAT );
            // The date format is only checked when settings.isValidatable allows it under the
            // current conditions; a blank format after trimming is accepted.
            if( format != null && settings.isValidatable( ConfigKey.LOG_DATEFORMAT, conditions ) )
            {
                format = format.trim();
                if( format.length() > 0 )
                {
                    try
                    {
                        // Constructing SimpleDateFormat parses the pattern, so an illegal pattern
                        // such as "yyyy-qq" throws IllegalArgumentException and becomes an Invalid
                        // message.
                        new SimpleDateFormat( format );
                    }
                    catch( IllegalArgumentException ex )
                    {
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, StringFunctions.getUserFriendlyErrorMessage( ex ),
                                                               ConfigKey.LOG_DATEFORMAT ) );
                    }
                }
            }
            if( settings.isValidatable( ConfigKey.LOG_FILE, conditions ) )
            {
                validator.checkWritableFilePossible( ConfigKey.LOG_FILE );
            }
            if( settings.isValidatable( ConfigKey.LOG_MAXSIZE, conditions ) )
            {
                // Size limited to 0..1024 and the file count below to 0..500.
                validator.validateNumberRange( ConfigKey.LOG_MAXSIZE, 0, 1024 ); // reasonable limit
            }
            if( settings.isValidatable( ConfigKey.LOG_MAXNUMBER, conditions ) )
            {
                validator.validateNumberRange( ConfigKey.LOG_MAXNUMBER, 0, 500 ); // reasonable limit
            }
        }
        if( categoryKey == null || categoryKey.equals( "category.companyinfo" ) )
        {
            URL internetUrl = null;
            boolean isSubdomain = false;
            try
            {
                // In recovery mode the server URL is neither parsed nor checked for assignability.
                if( !ConfigurationManager.isRecoveryMode() )
                {
                    String urlValue = settings.getValue( ConfigKey.SERVER_URL );
                    internetUrl = new URL( urlValue );
                    // isSubdomain decides below whether to wait for the assignability result; the
                    // first externalUrlAssignable call only starts the check.
                    isSubdomain = PrivateCloudLicenseTimerTask.isKnown( internetUrl );
                    // starts the check, the result is polled below
                    PrivateCloudLicenseTimerTask.externalUrlAssignable( internetUrl );
                }
            }
            catch( Throwable t )
            {
                // Any failure, including a missing or malformed URL, clears internetUrl so the
                // assignability check below is skipped; validateHttpURL still reports the URL
                // itself.
                internetUrl = null;
                isSubdomain = false;
            }
            if( ServerPluginManager.getInstance().isPluginLoaded( "mail" ) )
            {
                validator.validateEmails( ConfigKey.SUPPORT_EMAIL );
            }
            // With file persistence the logo may be resolved against the persistence folder;
            // otherwise no base folder is passed.
            validator.validateFileOrURL( ConfigKey.IMPRINT_LOGO_URL,
                                         Persistence.isFilePersistence() ? ((FilePersistence)Persistence.getInstance()).getPersistenceFolder() : null );
            validator.validateHttpURL( ConfigKey.IMPRINT_CONTENT_URL );
            validator.validateHttpURL( ConfigKey.SERVER_URL );
            if( internetUrl != null )
            {
                // The check runs only when no message exists yet, which for a null categoryKey
                // includes messages from the logging checks above.
                if( messages.size() == 0 && !ConfigurationManager.isRecoveryMode())
                {
                    if( !isSubdomain )
                    {
                        // wait briefly for the check to finish
                        for( int i = 0; i < 20; i++ )
                        {
                            // Polls up to 20 times with 1 ms sleeps and stops as soon as the call
                            // returns null.
                            if( PrivateCloudLicenseTimerTask.externalUrlAssignable( internetUrl ) == null )
                            {
                                break;
                            }
                            try
                            {
                                Thread.sleep( 1 ); // 1ms, 20ms max
                            }
                            catch( InterruptedException e )
                            {
                                // An interrupt ends validate at once, so the execution and
                                // other-option checks below are not run.
                                return; // interrupted
                            }
                        }
                    }
                    // A non-null result is reported as a Warning against the server URL, not as
                    // Invalid.
                    String error = PrivateCloudLicenseTimerTask.externalUrlAssignable( internetUrl );
                    if( error != null )
                    {
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Warning, error, ConfigKey.SERVER_URL ) );
                    }
                }
            }
        }
        if( categoryKey == null || categoryKey.equals( "category.execution" ) )
        {
            // Any non-negative concurrent task count is accepted.
            validator.validateNumberRange( ConfigKey.JOB_CONCURRENT_TASKS, 0, Integer.MAX_VALUE );
            // Validates the value in the unit the user sees: the edited text if changed; otherwise
            // the stored milliseconds divided by 1000 (30000 gives "30"); a blank edit is checked
            // as the default divided by 1000.
            String job_time_until_next_paused = settings.getChangedValue( ConfigKey.JOB_TIME_UNTIL_NEXT_JOB_PAUSED.getKey() );
            if( job_time_until_next_paused == null )
            {
                job_time_until_next_paused =
                    String.valueOf( Integer.parseInt( settings.getOriginalValue( ConfigKey.JOB_TIME_UNTIL_NEXT_JOB_PAUSED ) ) / 1000 );
            }
            else
            {
                job_time_until_next_paused = job_time_until_next_paused.trim().isEmpty()
                                ? String.valueOf( Integer.parseInt( ConfigKey.JOB_TIME_UNTIL_NEXT_JOB_PAUSED.getDefault() ) / 1000 )
                                : job_time_until_next_paused;
            }
            // 2147483 times 1000 is 2147483000, still below Integer.MAX_VALUE, so the int
            // multiplication in save stays in range.
            validator.validateNumberRange( ConfigKey.JOB_TIME_UNTIL_NEXT_JOB_PAUSED.getKey(), job_time_until_next_paused, 1, 2147483 );
            String job_timeout = settings.getChangedValue( ConfigKey.JOB_TIMEOUT.getKey() );
            if( job_timeout == null )
            {
                job_timeout =  String.valueOf( Integer.parseInt( settings.getOriginalValue( ConfigKey.JOB_TIMEOUT ) ) / 60 );
            }
            else
            {
                job_timeout = job_timeout.trim().isEmpty()
                                ? String.valueOf( Integer.parseInt( ConfigKey.JOB_TIMEOUT.getDefault() ) / 60 )
                                : job_timeout;
            }
            // 35791394 times 60 is 2147483640, still below Integer.MAX_VALUE, so the
            // multiplication by 60 in save stays in range; the hard-kill timeout below uses the
            // same bound.
            validator.validateNumberRange( ConfigKey.JOB_TIMEOUT.getKey(), job_timeout, 0, 35791394 );
            String job_timeout_hard = settings.getChangedValue( ConfigKey.JOB_TIMEOUT_HARDKILL.getKey() );
            if( job_timeout_hard == null )
            {
                job_timeout_hard = String.valueOf( Integer.parseInt( settings.getOriginalValue( ConfigKey.JOB_TIMEOUT_HARDKILL ) ) / 60 );
            }
            else
            {
                job_timeout_hard = job_timeout_hard.trim().isEmpty()
                                ? String.valueOf( Integer.parseInt( ConfigKey.JOB_TIMEOUT_HARDKILL.getDefault() ) / 60 )
                                : job_timeout_hard;
            }
            validator.validateNumberRange( ConfigKey.JOB_TIMEOUT_HARDKILL.getKey(), job_timeout_hard, 0, 35791394 );
        }

        if( categoryKey == null || categoryKey.equals( "category.other" ) )
        {
            // Present only when the table was edited; each row holds name and value.
            String[][] data = settings.getChangedValue( "Other", String[][].class );
            if( data != null )
            {
                HashSet<String> keys = new HashSet<>();
                for( String[] entry : data )
                {
                    String key = entry[0].trim();
                    if( key.isEmpty() )
                    {
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "config.otheroption.add.emptyname" ), "Other" ) );
                    }
                    else if( ConfigKey.valueOf( key ) != null || keys.contains( key ) )
                    {
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "config.otheroption.add.already_exists", key ),
                                                               "Other" ) );
                    }
                    else if( key.length() > 80 )
                    {
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "config.otheroption.add.toolong", key ), "Other" ) );
                    }
                    StringBuilder charsToEscape = new StringBuilder();
                    for( int i = 0; i < key.length(); i++ )
                    {
                        char ch = key.charAt( i );
                        // A name must start with a Java identifier start character and continue
                        // with identifier parts or dots; "my-key" collects '-', "1abc" collects
                        // '1' and ".a" collects the leading '.'.
                        if( (i == 0 && !Character.isJavaIdentifierStart( ch )) || (i != 0 && !Character.isJavaIdentifierPart( ch ) && ch != '.') )
                        {
                            charsToEscape.append( ch );
                        }
                    }
                    if( charsToEscape.length() > 0 )
                    {
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                               translate( settings, "config.otheroption.add.illegal_chars", key,
                                                                          charsToEscape.toString() ),
                                                               "Other" ) );
                    }
                    // Added after the checks, so a later row with the same name is reported as
                    // already existing.
                    keys.add( key );

                }
            }
        }

    }

    /**
     * Requests a trial license from the licensing server and saves it into the current product
     *
     * @param settings the function will add or replace a trial license
     * @throws ClientMessageException if there is a network problem or the license key is invalid
     */
    public static final void requestTrialLicense( ConfigStructureSettings settings )
    {
        // The current license list is read before the request so the new key can be checked
        // against it.
        List<LicenseEntry> licenseKeys = LicenseConfigProperty.getLicenseList( settings );
        try
        {
            // The key is trimmed so that trailing line breaks in the response do not defeat the
            // duplicate check.
            String newTrialKey = requestTrialLicenseFrom( settings, null ).trim();
            for( LicenseEntry entry : licenseKeys )
            {
                // The duplicate error is a ClientMessageException, not an IOException, so it
                // passes the catch block below unchanged.
                if( Objects.equals( entry.getLicenseKey(), newTrialKey ) )
                {
                    throw new ClientMessageException( INSTANCE.translate( settings,
                                                                          "error.duplicate.trial.license",
                                                                          ApplicationDescription.get().getDefaultSupportAddress() ) );
                }
            }

            // add the new trial key
            LicenseConfigProperty.addLicensesTo(licenseKeys, newTrialKey, settings);
            // Only the settings object gets the new JSON list here; action then saves it as
            // LICENSEKEY.
            settings.setLicenseKey( new Json().toJson( licenseKeys ) );
        }
        catch( IOException e )
        {
            LogManager.getConfigLogger().error( e );
            String msg = StringFunctions.getUserFriendlyErrorMessage( e );
            // offer the browser URL as alternative
            String backupURL = ApplicationDescription.get().getTrialLicenseBrowserURL();
            // Without a browser URL from the application, only the error text is shown.
            if( backupURL != null )
            {
                String backupHost = backupURL;
                try
                {
                    URL myUrl = new URL( backupURL );
                    // The link text shows only protocol and host, so a URL with path and query is
                    // displayed shortened; if the URL cannot be parsed, the whole URL is used.
                    backupHost = myUrl.getProtocol() + "://" + myUrl.getHost();
                }
                catch( MalformedURLException e1 )
                {
                    LogManager.getConfigLogger().error( e1 );
                }
                msg += "<br><br>Please try the following URL: <a href=\"" + backupURL + "\" target=\"_blank\">" + backupHost + "</a>";
            }
            // A host name that cannot be resolved gets a translated explanation with the support
            // address in front of the message.
            if( e instanceof UnknownHostException )
            {
                String supportAddress = ApplicationDescription.get().getDefaultSupportAddress();
                msg = INSTANCE.translate( settings, "license.trial.noConnectionToServer", supportAddress ) + msg;
            }
            throw new ClientMessageException( msg, true );
        }
    }

    /**
     * Builds the trial request URL from the product and host details, performs a GET with 5 second
     * timeouts and returns the response body unchanged as the key.
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "fix URL used")
    private static String requestTrialLicenseFrom( @Nonnull ConfigStructureSettings settings, @Nullable String applicationName ) throws IOException
    {
        ApplicationDescription info = ApplicationDescription.get();

        // A null name means the running application's own name.
        String appName = applicationName != null ? applicationName : info.getApplicationName();
        LogManager.getConfigLogger().debug( "Requesting Trial License: " + appName );
        // The setting can override the reported IP; otherwise the first available address is used,
        // or "" when there is none.
        String ip = settings.getValue( "license.generateTrial.ip" );
        if( ip == null )
        {
            InetAddress[] result = ConfigurationManager.getInstance().getAvailableIPAddresses();
            ip = result.length == 0 ? "" : result[0].getHostAddress();
        }
        StringBuilder productInfo = new StringBuilder();
        // Text parameters are URL-encoded; the major version is a number and is appended as is,
        // and the application can add further parameters.
        productInfo.append( "https://licensing.vendor.example?" );
        productInfo.append( "ip=" ).append( EncodingFunctions.encodeUrlParameter( ip ) );
        productInfo.append( "&version=" ).append( info.getVersion().getMajor() );
        productInfo.append( "&host=" ).append( EncodingFunctions.encodeUrlParameter( NetworkFunctions.getLocalHostName() ) );
        productInfo.append( "&app=" ).append( EncodingFunctions.encodeUrlParameter( appName ) );
        productInfo.append( "&os=" ).append( EncodingFunctions.encodeUrlParameter( String.valueOf( OS.OS_NAME ) ) );
        info.appendTrialLicenseParameters( productInfo, settings );
        URL produtInfoURL = new URL( productInfo.toString() );
        URLConnection licenseFileConnection = produtInfoURL.openConnection();
        licenseFileConnection.setConnectTimeout( 5000 );
        licenseFileConnection.setReadTimeout( 5000 );
        // Asks the server to close the connection after this single response.
        licenseFileConnection.setRequestProperty( "Connection", "close" );
        try( InputStream is = licenseFileConnection.getInputStream() )
        {
            return IOFunctions.readAsciiString( is );
        }
        catch( IOException e )
        {
            // The full request URL is logged at debug level only on failure before the exception
            // is rethrown.
            LogManager.getConfigLogger().debug( produtInfoURL );
            throw e;
        }
        finally
        {
            // Runs after both success and failure, so each request leaves a debug line.
            LogManager.getConfigLogger().debug( "Trial License was requested: " + appName );
        }
    }

    /**
     * Generates a new temporary trial license key for the default product
     *
     * @return generated key
     * @throws IOException thrown by generating the key, e.g no network
     */
    public static String requestTrialLicenseKey() throws IOException
    {
        // Delegates with null, which requests a key for the default product.
        return requestTrialLicenseKey( (String)null );
    }

    /**
     * Generates a new temporary trial license key for the given product
     *
     * @param feature the requested application, null for the default product
     * @return generated key
     * @throws IOException thrown by generating the key, e.g no network
     */
    public static String requestTrialLicenseKey( @Nullable String feature ) throws IOException
    {
        // Uses temporary settings built for the current thread's locale; the key is returned to
        // the caller and not stored anywhere.
        ConfigStructureSettings settings = new ConfigStructureSettings( new TempConfiguration( "" ), ClientLocale.getThreadLocale(), new Properties() );
        return requestTrialLicenseFrom( settings, feature );
    }

    /**
     * Returns the message of the last environment detection done by isDocker().
     *
     * @return the message, empty if nothing was detected
     */
    public static @Nonnull String getMessageFromIsDockerMethod()
    {
        return dockerMessage;
    }

    /**
     * Detects whether the server runs inside a container or a similar managed environment.
     *
     * @return true if such an environment was detected
     */
    public static boolean isDocker()
    {
        // Detection runs only while dockerScore is negative; later calls reuse the stored score
        // and message.
        if( dockerScore < 0 )
        {
            // Runs with the class's own privileges, since it reads system files, environment
            // variables and network state and starts a process.
            AccessController.doPrivileged( (PrivilegedAction<Void>)() -> {
                AtomicInteger score = new AtomicInteger();
                AtomicReference<String> message = new AtomicReference<>( "" );
                try
                {
                    // The metadata result is collected in each OS branch and its score added after
                    // the branch.
                    boolean isAwsEnvironment = false;
                    if( OS.isLinux() )
                    {
                        File dockerEnv = new File( "/.dockerenv" );
                        // The marker file adds 1; only when it is missing are the other marker
                        // files checked, and any of those adds 2, enough on its own.
                        if( dockerEnv.exists() )
                        {
                            message.set( "Docker environment detected" );
                            score.incrementAndGet();
                        }
                        //heroku is a paas with docker images
                        else if( new File( "/etc/heroku" ).exists() || new File( "/app/.heroku" ).exists() || new File( "/dev/herokudev" ).exists() )
                        {
                            message.set( "Heroku detected." );
                            score.addAndGet( 2 );
                        }
                        // "DYNO" is specific for heroku
                        if( System.getenv( "DYNO" ) != null )
                        {
                            // Each environment variable indicator adds 1 independently of the file
                            // checks.
                            message.set( "Dyno environment detected" );
                            score.incrementAndGet();
                        }
                        // "DOCKER_EXPOSED_PORT" is used for jelastic. This is an optional indicator.
                        if( System.getenv( "DOCKER_EXPOSED_PORT" ) != null )
                        {
                            message.set( "Jelastic environment detected" );
                            score.incrementAndGet();
                            // One more point when one of the two extra variables is also set; the
                            // message then gets a "." appended.
                            if( System.getenv( "MASTER_IP" ) != null || System.getenv( "MASTER_HOST" ) != null )
                            {
                                message.set( message.get() + "." );
                                score.incrementAndGet();
                            }
                        }
                        try
                        {
                            // A root directory inode above 1000 adds 1 without setting a message.
                            Object inode = Files.getAttribute( Path.of( "/" ), "unix:ino" );
                            if( inode instanceof Number && ((Number)inode).longValue() > 1000l )
                            {
                                score.incrementAndGet();
                            }
                        }
                        catch( Throwable ex )
                        {
                            LogManager.getConfigLogger().error( ex );
                        }

                        // Each of the two proc files adds at most 1.
                        checkProcFile( score, message, "cgroup" );
                        checkProcFile( score, message, "mountinfo" );

                        // Passes the score so far, so the network request is skipped once the
                        // threshold is reached.
                        isAwsEnvironment = checkAwsMetadata( score.get() );
                    }
                    else if( OS.isWindows() )
                    {
                        // On Windows the indicators are a container account folder, a virtual
                        // network adapter and a running service.
                        if( new File( "C:/Users/ContainerAdministrator" ).exists() )
                        {
                            message.set( "ContainerAdministrator detected" );
                            score.incrementAndGet();
                        }
                        try
                        {
                            Enumeration<NetworkInterface> eni = NetworkInterface.getNetworkInterfaces();
                            // Stops at the first matching adapter, so the adapters add at most 1.
                            while( eni.hasMoreElements() )
                            {
                                NetworkInterface ni = eni.nextElement();
                                String name = ni.getDisplayName();
                                if( name.contains( "Hyper-V Virtual Ethernet Adapter" ) )
                                {
                                    message.set( "Hyper-V Virtual Ethernet Adapter detected" );
                                    score.incrementAndGet();
                                    break;
                                }
                                if( name.contains( "Hyper-V Virtual Ethernet Container Adapter" ) )
                                {
                                    message.set( "Hyper-V Virtual Ethernet Container Adapter detected" );
                                    score.incrementAndGet();
                                    break;
                                }
                            }
                        }
                        catch( Throwable ex )
                        {
                            LogManager.getConfigLogger().error( ex );
                        }

                        try
                        {
                            // Any non-empty output of the service query adds 1.
                            Process process = Runtime.getRuntime().exec( "cmd /c sc query | find \"cexecsvc\"" );
                            String data = IOFunctions.readAsciiString( process.getInputStream() );
                            if( !StringFunctions.isEmpty( data ) )
                            {
                                message.set( "Service cexecsvc detected" );
                                score.incrementAndGet();
                            }
                        }
                        catch( Throwable e )
                        {
                            LogManager.getConfigLogger().error( e );
                        }

                        isAwsEnvironment = checkAwsMetadata( score.get() );
                    }
                    // A positive metadata check adds 2, which reaches the threshold on its own.
                    if( isAwsEnvironment )
                    {
                        message.set( "AWS environment detected" );
                        score.addAndGet( 2 );
                    }
                }
                catch( SecurityException e )
                {
                    // A SecurityException keeps the points collected until then.
                    LogManager.getConfigLogger().debug( e );
                }
                // Storing the score makes it the cached result for later calls.
                dockerScore = score.get();
                if( !message.get().isEmpty() )
                {
                    LogManager.getConfigLogger().debug( message );
                }
                dockerMessage = message.get();
                return null;
            } );
        }
        // At least 2 points count as a container: the marker file plus a matching cgroup line give
        // 2 and return true, the root inode alone gives 1 and returns false.
        return dockerScore >= 2;
    }

    /**
     * Adds 1 and sets the message when a line of /proc/self/<fileName> names a container path.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "The resource is restrcited to known locations without external user input")
    private static void checkProcFile( AtomicInteger score, AtomicReference<String> message, String fileName )
    {
        try (BufferedReader ds = Files.newBufferedReader( Paths.get( "/proc/self/" + fileName ), StandardCharsets.UTF_8 ))
        {
            // docker lxc kubepods containerd cri-containerd podman
            String line;
            while( (line = ds.readLine()) != null )
            {
                // A line counts only if it contains one of the markers and does not end with "/",
                // so a bare marker directory such as ".../docker/" does not count.
                if( (line.contains( "/docker/" ) || line.contains( "/lxc/" ) || line.contains( "/kubepods" ) || line.contains( "/containerd" ) ||
                                line.contains( "/cri-containerd" ) || line.contains( "/podman" )) && !line.endsWith( "/" ) )
                {
                    message.set( "Docker environment detected" );
                    score.incrementAndGet();
                    // Stops at the first match so one file never adds more than 1.
                    return;
                }
            }
        }
        catch( Throwable t )
        {
            // A missing or unreadable proc file is logged and adds nothing.
            LogManager.getConfigLogger().error( t );
        }
    }

    /**
     * Returns true when a fixed metadata URL answers with a non-empty body; callers add 2 points
     * for it.
     */
    private static boolean checkAwsMetadata( int score )
    {
        // With 2 or more points the result is already true, so the network request is skipped.
        if( score < 2 )
        {
            try
            {
                // Short 1 second timeouts keep detection quick where the URL does not answer.
                URLConnection conn = new URL( "http://169.254.169.254/latest/dynamic/instance-identity/" ).openConnection();
                conn.setConnectTimeout( 1000 );
                conn.setReadTimeout( 1000 );
                try (InputStream in = conn.getInputStream())
                {
                    String data = IOFunctions.readAsciiString( in );
                    LogManager.getConfigLogger().debug( data );
                    // Any non-empty body counts as a hit; its content is only logged.
                    if( data.length() > 0 )
                    {
                        return true;
                    }
                }
            }
            catch( IOException e )
            {
                //ignore
            }
        }
        return false;
    }

    /**
     * Returns the public host name of this server as reported by the first answering host service.
     *
     * @return the host name or null if no service answered
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Only fix URLs are used")
    public static String getPublicDomain()
    {
        // Only a successful lookup is cached.
        if( publicDomain == null )
        {
            for( String host : HOST_SERVICES )
            {
                try
                {
                    // Services are tried in list order and the first one that answers wins.
                    URL url = new URL( host );
                    URLConnection c = url.openConnection();
                    c.setConnectTimeout( 5000 );
                    c.setReadTimeout( 5000 );
                    try (InputStream in = c.getInputStream())
                    {
                        // Trimmed so that a trailing line break is not part of the host name.
                        publicDomain = IOFunctions.readAsciiString( in ).trim();
                    }
                    break;
                }
                catch( IOException e )
                {
                    // ignore
                }
            }
        }
        return publicDomain;
    }

    /**
     * The trial action of the license page requests a trial key and stores it.
     */
    @Override
    public void action( @Nonnull String actionKey, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings )
    {
        // Only the trial action is handled; other action keys are ignored.
        if( LicenseConfigProperty.ACTION_TRIAL_LICENSE.equals( actionKey ) )
        {
            requestTrialLicense( settings );
            // Saves the list requestTrialLicense placed in the settings; if that throws, nothing
            // is saved.
            settings.save( ConfigKey.LICENSEKEY, settings.getLicenseKey() );
        }
    }

    /**
     * Converts a UI value back into stored settings and tells the caller whether to save or
     * reload; unhandled keys return NONE.
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
    {
        switch( key )
        {
            case "support.email":
                // do not save the shown default value
                if( value.equals( getSupportEmail( "", settings.getLicense() ) ) )
                {
                    value = "";
                }
                settings.save( key, value );
                return ConfigStructure.SaveState.SAVE;
            case "licensekey":
                // Saves the license list held by the settings, not the value argument.
                settings.save( ConfigKey.LICENSEKEY, settings.getLicenseKey() );
                // update license key, maybe the edition has changed (e.g. via trial):
                ForkJoinPool.commonPool().execute( () -> ConfigKeyParser.getCurrent() );
                // RELOAD after a license change, since the edition may differ.
                return ConfigStructure.SaveState.RELOAD;
            case "log.levels":
                // The overall level is a virtual item: only LOG_ENGINE is stored, false for "-1"
                // and true for any other value; per-logger levels arrive as separate
                // "log.levels.<name>" keys.
                settings.save( ConfigKey.LOG_ENGINE, Boolean.toString( !"-1".equals( value ) ) );
                return ConfigStructure.SaveState.SAVE;
            case "MaxActiveRequests":
                // An empty input is saved as null rather than as an empty string.
                if( value.isEmpty() )
                {
                    value = null;
                }
                settings.save( key, value );
                return ConfigStructure.SaveState.SAVE;
            case "job_time_until_next_paused":
                if( value.isEmpty() )
                {
                    settings.save( key, null );
                }
                else
                {
                    // Converts seconds back to milliseconds: "45" is saved as "45000"; an empty
                    // input is saved as null.
                    settings.save( key, String.valueOf( Integer.parseInt( value ) * 1000 ) );
                }
                return ConfigStructure.SaveState.SAVE;
            case "job_timeout":
                if( value.isEmpty() )
                {
                    settings.save( key, null );
                }
                else
                {
                    // Converts minutes back to seconds: "2" is saved as "120"; the hard-kill
                    // timeout below does the same.
                    settings.save( key, String.valueOf( Integer.parseInt( value ) * 60 ) );
                }
                return ConfigStructure.SaveState.SAVE;
            case "job_timeout_hard":
                if( value.isEmpty() )
                {
                    settings.save( key, null );
                }
                else
                {
                    settings.save( key, String.valueOf( Integer.parseInt( value ) * 60 ) );
                }
                return ConfigStructure.SaveState.SAVE;
            case "Other":
                // Replaces the whole set of extra settings with the rows of the edited table.
                String[][] data = new Json().fromJson( value, String[][].class );
                Set<String> javaKeys = new HashSet<>();
                // Collects every current key without a ConfigKey as a candidate for deletion.
                for( String keyToExtra : settings.keySet() )
                {
                    keyToExtra = keyToExtra.trim();
                    if( ConfigKey.valueOf( keyToExtra ) == null )
                    {
                        javaKeys.add( keyToExtra );
                    }
                }
                for( String[] entry : data )
                {
                    String newKey = entry[0];
                    settings.save( newKey, entry[1] );
                    // Keys still present in the table are removed from the deletion set.
                    javaKeys.remove( newKey );
                }
                // delete all removed entries
                for( String forRemove : javaKeys )
                {
                    // What is left was deleted in the table and is removed by saving null.
                    settings.save( forRemove, null );
                }
                return ConfigStructure.SaveState.SAVE;
            case "imprint.logo.url":
                // A blank value is saved as is, without touching stored logo data.
                if( value.trim().length() > 0 )
                {
                    // An embedded data URL is moved to the persistence entry and replaced by the
                    // "data:dummy" placeholder; saving the placeholder again keeps the stored
                    // data.
                    if( value.startsWith( "data:" ) && !"data:dummy".equals( value ) )
                    {
                        Persistence.getRecoveryEnabledInstance().resolve( "config_logo_file" ).setString( value );
                        value = "data:dummy"; //NON-NLS
                    }
                    else if( !"data:dummy".equals( value ) )
                    {
                        // if a data element was set and now a new source is added, then the stored data should be removed
                        Persistence.getRecoveryEnabledInstance().resolve( "config_logo_file" ).deleteTree();
                    }
                }
                settings.save( key, value );
                return ConfigStructure.SaveState.RELOAD;
            case "imprint.logo.withtext":
            // Both keys are saved unchanged and trigger a reload.
            case "frameTitle":
                settings.save( key, value );
                return ConfigStructure.SaveState.RELOAD;
            case "serverURL":
                // A value equal to the default is saved as null, so the default itself is never
                // stored.
                if( Objects.equals( value, ConfigKey.SERVER_URL.getDefault() ) )
                {
                    value = null;
                }
                settings.save( ConfigKey.SERVER_URL, value );
                return ConfigStructure.SaveState.SAVE;
            default:
                // A per-logger key updates one entry of the level map, read from the original
                // value, and stores the whole map as JSON; "log.levels.foo" with "3" sets foo to
                // 3.
                if( key.startsWith( "log.levels." ) )
                {
                    LogLevelsDefaults defaults = getLogLevelsDefaults( settings );
                    defaults.put( key.substring( "log.levels.".length() ), Integer.valueOf( value ) );
                    settings.save( ConfigKey.LOG_LEVELS, new Json().toJson( defaults ) );
                    return ConfigStructure.SaveState.SAVE;
                }
                break;
        }
        return ConfigStructure.SaveState.NONE;
    }

    /**
     * Returns the one level shared by all configured core loggers, or LEVEL_CUSTOM when they
     * differ or another logger does not match the expected level; core loggers without a
     * configured level are ignored.
     */
    private static @Nonnull Integer computeCommonLogLevel( HashMap<String, Integer> loglevels )
    {
        // Stays null until the first configured core logger is found.
        Integer commonLevel = null;
        for( String name : CoreLoggers.CORE_LOGGERS )
        {
            Integer currentLevel = loglevels.get( name );
            if( currentLevel == null )
            {
                continue; // level not configured, ignore it
            }
            if( commonLevel == null )
            {
                commonLevel = currentLevel;
            }
            else
            {
                if( commonLevel.intValue() != currentLevel.intValue() )
                {
                    return LEVEL_CUSTOM;
                }
            }
        }
        // all other loggers must use the level matching the common core level, else the levels are custom
        Integer jsWarnLevel = commonLevel.intValue() == LEVEL_STATUS.intValue() ? LEVEL_STATUS : LEVEL_ERROR;
        // Every non-core logger must be at 0 when the common level is 0, otherwise at 1; core
        // loggers at 3 with all others at 1 give 3, core loggers at 0 and 2 give 5.
        for( Map.Entry<String, Integer> logger : loglevels.entrySet() )
        {
            if( CoreLoggers.CORE_LOGGERS.contains( logger.getKey() ) )
            {
                continue;
            }
            Integer level = loglevels.get( logger.getKey() );
            if( level.intValue() != jsWarnLevel.intValue() )
            {
                return LEVEL_CUSTOM;
            }
        }
        return commonLevel;
    }

    /**
     * Reads the level map from the original stored value, so unsaved edits are not included.
     */
    private static LogLevelsDefaults getLogLevelsDefaults( @Nonnull ConfigStructureSettings settings )
    {
        return new Json().fromJson( settings.getOriginalValue( ConfigKey.LOG_LEVELS ), LogLevelsDefaults.class );
    }

    /**
     * Return the support address of this product.
     * If no value is configured and no valid license is installed, the default support address is returned.
     * 
     * @param configValue the current input from the user interface
     * @param license the current license
     * @return the current support email address
     */
    public static @Nonnull String getSupportEmail( @Nullable String configValue, LicenseInfo license )
    {
        // Falls back to the default support address only when the input is null or empty and the
        // license is invalid or expired; otherwise the input is returned as given.
        if( (configValue == null || configValue.isEmpty()) && (!license.isValid() || license.hasExpiredDate()) )
        {
            return ApplicationDescription.get().getDefaultSupportAddress();
        }
        return configValue;
    }
}
