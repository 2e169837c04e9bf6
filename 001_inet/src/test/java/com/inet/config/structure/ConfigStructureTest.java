/*
 * Checks the settings pages of the core and the license page built by ConfigStructure. The plugin
 * manager is started once in recovery mode, with preferences, app data and plugins in a temp
 * folder. Each test builds a ConfigStructure over the current configuration with a provider that
 * returns every structure provider, optionally with posted values. The tests cover groups and
 * categories, validation and saving, a logo data URL across two saves, license keys that cannot be
 * verified, and registered select options. The singleton configuration and plugin managers are
 * shared by all tests, so a value saved in one test stays in the configuration for the next.
 */
package com.inet.config.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.LicenseInfo;
import com.inet.config.provider.DefaultConfigurationProvider;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.core.license.LicenseConfigProperty;
import com.inet.config.structure.core.license.LicenseEntry;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.lib.ui.UISelectOptions;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings pages of the core and the license page.
 */
public class ConfigStructureTest {

    /** Not deleted: the search indexes of the started plugins may still be written when the tests end */
    @TempDir( cleanup = CleanupMode.NEVER )
    static Path tmp;

    /** All providers, as for a user with every permission */
    private static final DefaultConfigurationProvider ALL = new DefaultConfigurationProvider() {
        @Override
        public List<ConfigStructureProvider> getStructureProviders() {
            // Returns every structure provider instead of a filtered list, so no page is left out.
            return getAllStructureProviders();
        }
    };

    @BeforeAll
    public static void init() throws Exception {
        // without the .systemPrefs folder the JDK falls back to the system preferences in java.home
        Files.createDirectories( tmp.resolve( "system/.systemPrefs" ) );
        System.setProperty( "java.util.prefs.userRoot", tmp.resolve( "user" ).toString() );
        System.setProperty( "java.util.prefs.systemRoot", tmp.resolve( "system" ).toString() );
        System.setProperty( "AppDataPath", tmp.resolve( "data" ).toString() );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // Init runs only while the manager is still in PRE_INIT, so a plugin manager already
        // started in this JVM is left as it is.
        if( spm.getState() == ServerPluginManager.ServerPluginManagerState.PRE_INIT ) {
            // as the recovery manager, so the server does not ask for a trial license
            ConfigurationManager.setRecoveryMode( true );
            // Plugins are looked up in an empty temp folder, so only the core and what ships with
            // it is started.
            spm.setPluginDir( tmp.resolve( "plugins" ).toString() );
            spm.init();
        }
    }

    private static List<String> keys( List<? extends LocalizedKey> list ) {
        // Reduces groups, categories or properties to their keys, so whole lists can be compared
        // with List.of.
        return list.stream().map( LocalizedKey::getKey ).collect( Collectors.toList() );
    }

    @Test
    public void settingsPages() {
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        {
            // With null as the posted values, the page shows what is stored in the configuration.
            ConfigStructure structure = new ConfigStructure( config, Locale.ENGLISH, true, null, ALL );
            List<ConfigGroup> groups = structure.getGroups();
            assertTrue( keys( groups ).containsAll( List.of( "categorygroup.system", "categorygroup.security" ) ), keys( groups ).toString() );
            List<ConfigCategory> categories = structure.getCategories( "categorygroup.system" );
            // The exact order of the categories in the system group is part of the check.
            assertEquals( List.of( "category.companyinfo", "category.license", "category.logging", "category.execution", "category.other" ),
                          keys( categories ) );
            assertEquals( "License", categories.get( 1 ).getDisplayName() );
            assertNotNull( CoreSystemStructureProvider.INSTANCE.getCategoryIcon( "category.license" ) );
            ConfigProperty logFile = structure.getProperties( "group.logging.format" ).stream().filter( p -> p.getKey().equals( "log.file" ) ).findAny().get();
            // The tooltip must be resolved text; a value starting with "$" fails the check.
            assertFalse( logFile.getTooltip().startsWith( "$" ), logFile.getTooltip() );
            List<ConfigConditionAction> conditions = structure.getConditions( "category.logging" );
            // The logging category has at least one Enable condition, for example a field switched
            // on by another.
            assertTrue( conditions.stream().anyMatch( c -> c.getAction() == ConfigConditionAction.Action.Enable ) );
            // without the exit code of the process starter the restart action does nothing
            assertEquals( List.of(), structure.action( "action.restart" ) );

            // Posted values: "qq" as the date format, which is invalid, and "5" as the job
            // timeout.
            Properties values = new Properties();
            values.setProperty( "log.dateformat", "qq" );
            values.setProperty( "job_timeout", "5" );
            structure = new ConfigStructure( config, Locale.ENGLISH, true, values, ALL );
            // Validation reports only log.dateformat; the timeout of 5 passes.
            List<ConfigValidationMsg> messages = structure.validate( "category.logging" );
            assertEquals( 1, messages.size(), messages.toString() );
            assertEquals( "log.dateformat", messages.get( 0 ).getKey() );
            assertEquals( ConfigValidationMsg.Type.Invalid, messages.get( 0 ).getType() );

            values.remove( "log.dateformat" );
            structure.save();
            // The posted "5" is stored as "300", sixty times the posted value.
            assertEquals( "300", config.get( "job_timeout" ) );
        }
    }

    @Test
    public void uploadedLogoStaysWhenThePageIsSavedAgain() {
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        Properties values = new Properties();
        // A data URL is posted as the company logo and saved once.
        values.setProperty( "imprint.logo.url", "data:image/png;base64,AAAA" );
        new ConfigStructure( config, Locale.ENGLISH, true, values, ALL ).save();
        // the page posts the stored value back unchanged
        values.setProperty( "imprint.logo.url", config.get( "imprint.logo.url" ) );
        new ConfigStructure( config, Locale.ENGLISH, true, values, ALL ).save();
        // The logo store still holds the original data URL after the second save.
        assertEquals( "data:image/png;base64,AAAA", Persistence.getRecoveryEnabledInstance().resolve( "config_logo_file" ).getString() );
    }

    @Test
    public void licenseIsNotVerified() {
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        // A null value removes the license key from the current configuration.
        config.put( ConfigKey.LICENSEKEY, null );
        LicenseInfo none = ConfigKeyParser.getCurrent();
        assertFalse( none.isValid() );
        assertEquals( "No license", none.getDisplayName() );
        // The text after the prefix is not checked, only the start of the message.
        assertTrue( none.getErrorMessage().startsWith( "No license key in the current configuration: \"" ), none.getErrorMessage() );

        // Two keys separated by a comma give two license entries.
        config.put( ConfigKey.LICENSEKEY, "AAAA-BBBB,CCCC-DDDD" );
        assertEquals( 2, ConfigKeyParser.getAll().size() );
        for( LicenseInfo info : ConfigKeyParser.getAll() ) {
            assertFalse( info.isValid() );
            assertEquals( "License key could not be verified", info.getErrorMessage() );
        }
        assertFalse( ConfigKeyParser.getCurrent().isValid() );
        // With no verified key, the core plugin has no valid license either.
        assertFalse( ConfigKeyParser.hasValidLicenseFor( ServerPluginManager.getInstance().getCorePluginId() ) );
        // An undecodable token gives a map with an "error" entry rather than an exception.
        assertNotNull( new ConfigKeyParser().decodeLicenseToken( "token" ).get( "error" ) );

        {
            ConfigStructure structure = new ConfigStructure( config, Locale.ENGLISH, false, null, ALL );
            // The first property of the license key group is the license page property, whose
            // value is the list of entries.
            LicenseConfigProperty page = (LicenseConfigProperty)structure.getProperties( "group.license.key" ).get( 0 );
            @SuppressWarnings( "unchecked" )
            List<LicenseEntry> entries = (List<LicenseEntry>)page.getValue();
            assertEquals( "AAAA-BBBB", entries.get( 0 ).getLicenseKey() );
            assertEquals( "License key could not be verified", entries.get( 0 ).getError() );
            // add, import and, as no key is valid, the trial request
            assertEquals( 3, page.getRowActions().length );
        }
    }

    @Test
    public void selectOptionsAreRegistered() {
        for( String name : List.of( "options.user", "options.usergroup", "options.font" ) ) {
            // Each select option is registered under its own name.
            assertEquals( name, ServerPluginManager.getInstance().getSingleInstanceByName( UISelectOptions.class, name, false ).getExtensionName() );
        }
    }
}
