/*
 * Exercises the configuration manager with java.util.prefs redirected into a temp folder. It
 * covers typed values on the current configuration and the events they fire. It covers named
 * configurations in scope 2: create, copy, rename, import, export and delete. It also covers the
 * migrators that rewrite old keys during an import. All tests share the singleton manager, so each
 * listener is removed in a finally block and events from one test do not leak into another.
 */
package com.inet.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configurations in java.util.prefs: values, named configurations, change events and migrators.
 */
public class ConfigurationManagerTest {

    @TempDir
    static Path tmp;

    @BeforeAll
    public static void prefsInTempFolder() throws Exception {
        // without the .systemPrefs folder the JDK falls back to the system preferences in java.home
        Files.createDirectories( tmp.resolve( "system/.systemPrefs" ) );
        // Set before the first getInstance call, so the manager opens its preference nodes below
        // the temp folder.
        System.setProperty( "java.util.prefs.userRoot", tmp.resolve( "user" ).toString() );
        System.setProperty( "java.util.prefs.systemRoot", tmp.resolve( "system" ).toString() );
        System.setProperty( "AppDataPath", tmp.resolve( "data" ).toString() );
    }

    @Test
    public void valuesAndEvents() throws Exception {
        ConfigurationManager cm = ConfigurationManager.getInstance();
        Configuration current = cm.getCurrent();
        assertEquals( ConfigurationManager.NAME_DEFAULT, current.getName() );
        List<ConfigurationChangeEvent> events = new ArrayList<>();
        ConfigurationChangeListener listener = events::add;
        cm.addConfigurationChangeListener( listener );
        try {
            ConfigValue<Integer> timeout = new ConfigValue<>( ConfigKey.JOB_TIMEOUT );
            // Without a stored value, the key gives its default of 3600.
            assertEquals( Integer.valueOf( 3600 ), timeout.get() );
            // The raw string "2.7" is stored. Read as an Integer it becomes 2, the fraction cut
            // off, while flushing keeps the text "2.7".
            current.put( ConfigKey.JOB_TIMEOUT, "2.7" );
            assertEquals( Integer.valueOf( 2 ), ConfigKey.JOB_TIMEOUT.getCurrent() );
            // The ConfigValue made before the put already sees the new value.
            assertEquals( Integer.valueOf( 2 ), timeout.get() );
            // The first event is a modification event that lists the changed key by its stored
            // name.
            assertEquals( List.of( "job_timeout" ), ((ConfigurationModificationEvent)events.get( 0 )).getKeys() );
            assertTrue( events.get( 0 ).isCurrent() );

            // A map is stored through putValue, and getValue returns an equal map.
            current.putValue( ConfigKey.PLUGINS_ACTIVATED, Map.of( "x", Boolean.TRUE ) );
            assertEquals( Map.of( "x", Boolean.TRUE ), current.getValue( ConfigKey.PLUGINS_ACTIVATED ) );
            // a key without value gives its default
            assertEquals( "plain", current.get( ConfigKey.LISTENER_CONNECTION_TYPE ) );
            current.flush();
            // After flush, a fresh lookup by scope and name reads the raw stored text.
            assertEquals( "2.7", cm.get( current.getScope(), current.getName() ).get( "job_timeout" ) );
        } finally {
            cm.removeConfigurationChangeListener( listener );
        }
    }

    @Test
    public void namedConfigurations() throws Exception {
        ConfigurationManager cm = ConfigurationManager.getInstance();
        List<Integer> types = new ArrayList<>();
        ConfigurationChangeListener listener = e -> {
            // Only structural events are recorded; the modification events from put are ignored.
            if( !(e instanceof ConfigurationModificationEvent) ) {
                types.add( e.getType() );
            }
        };
        cm.addConfigurationChangeListener( listener );
        try {
            // Scope 2 is used for every named configuration in this test.
            cm.create( 2, "a" ).put( "k", "v" );
            cm.copy( 2, "a", 2, "b" );
            // A rename shows up as a copy event followed by a delete event, which is why the list
            // holds 5 and then 3 here.
            cm.rename( 2, "b", 2, "c" );
            assertNull( cm.get( 2, "b" ) );
            assertEquals( "v", cm.get( 2, "c" ).get( "k" ) );

            // The key "y/z" contains a slash and is not kept by the import; only x=1 arrives.
            cm.importFromStream( 2, "imp", new ByteArrayInputStream( "x=1\ny/z=2".getBytes( StandardCharsets.ISO_8859_1 ) ) );
            assertEquals( Map.of( "x", "1" ), new HashMap<>( cm.get( 2, "imp" ).getProperties() ) );
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            cm.exportToStream( 2, "imp", out );
            assertTrue( out.toString( StandardCharsets.ISO_8859_1 ).contains( "x=1" ) );

            cm.delete( 2, "a" );
            assertNull( cm.get( 2, "a" ) );
            // A name containing "/" is rejected when a configuration is created.
            assertThrows( IllegalArgumentException.class, () -> cm.create( 2, "a/b" ) );
            // created, copied, copied and deleted by the rename, imported, deleted
            assertEquals( List.of( 1, 5, 5, 3, 4, 3 ), types );
        } finally {
            cm.removeConfigurationChangeListener( listener );
        }
    }

    @Test
    public void migrators() throws Exception {
        ConfigurationManager cm = ConfigurationManager.getInstance();
        // Old format: a JSON map of active plugins and two permission.* keys for an LDAP login.
        String old = "plugins.activated={\"chatgpt\":true,\"scheduler\":true}\npermission.logintype=ldap\npermission.loginurl=ldap://h\n";
        cm.importFromStream( 2, "old", new ByteArrayInputStream( old.getBytes( StandardCharsets.ISO_8859_1 ) ) );
        Configuration config = cm.get( 2, "old" );
        // The migrator turns chatgpt off and activates ai, and the active scheduler adds
        // taskplanner and taskplanner.reporting.
        assertEquals( Map.of( "chatgpt", false, "ai", true, "scheduler", true, "taskplanner", true, "taskplanner.reporting", true ),
                      config.getValue( ConfigKey.PLUGINS_ACTIVATED ) );
        // The login type and URL become one authentication entry with provider "system"; the URL
        // key gains the prefix "ldap.".
        assertEquals( List.of( Map.of( "provider", "system", "logintype", "ldap", "ldap.loginurl", "ldap://h" ) ),
                      Arrays.asList( (Object[])config.getValue( ConfigKey.AUTHENTICATION_SETTINGS ) ) );
    }
}
