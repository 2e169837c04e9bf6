/*
 * Starts the JVM-wide plugin manager the way the server start does, using a plugin folder filled
 * with zip archives built at run time. Two small plugins are compiled with the system Java
 * compiler against the core classes. Each is packed as server.jar inside a zip next to a
 * plugin.properties entry. A third archive declares a dependency that no archive provides. After
 * init, the test checks five things: which plugins loaded, the extensions they registered, a
 * plugin's class loader, that the core plugin instance from the start still runs, and the load
 * error of the broken archive. reset in finally stops the manager.
 */
package com.inet.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.ServerPluginManager.PluginLoadFailCause;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plugin host: the core plugin and the plugin archives of the plugin folder. It starts the plugin manager of the
 * JVM, so it needs a JVM of its own.
 */
public class ServerPluginManagerTest {

    /**
     * Not deleted, because the started server goes on writing its search index in the background.
     */
    @TempDir( cleanup = CleanupMode.NEVER )
    static Path tmp;

    @Test
    public void loadsCoreAndPluginArchives() throws Exception {
        // Set before the manager singleton is first used, so preferences, app data and temporary
        // files land in the temp folder.
        System.setProperty( "java.util.prefs.userRoot", tmp.resolve( "user" ).toString() );
        System.setProperty( "java.util.prefs.systemRoot", tmp.resolve( "system" ).toString() );
        System.setProperty( "AppDataPath", tmp.resolve( "data" ).toString() );
        System.setProperty( "java.io.tmpdir", tmp.resolve( "tmp" ).toString() );
        Path plugins = Files.createDirectories( tmp.resolve( "plugins" ) );

        // a plugin that registers an extension, built as a plugin developer does
        Path src = Files.createDirectories( tmp.resolve( "src/demo" ) );
        // The plugin registers a CharSequence extension in registerExtension. Replacing "demo"
        // with "other" below also changes the package and the extension text to "other extension".
        String source = "package demo;\n"
            + "public class Demo implements com.inet.plugin.ServerPlugin {\n"
            + "  public void registerExtension( com.inet.plugin.ServerPluginManager spm ) { spm.register( CharSequence.class, \"demo extension\" ); }\n"
            + "  public void init( com.inet.plugin.ServerPluginManager spm ) {}\n"
            + "  public void reset() {}\n"
            + "  public void restart() {}\n"
            + "}\n";
        // a second one whose server.jar has the same time (the zip entries here get a fixed time) but another class
        Files.writeString( src.resolve( "Demo.java" ), source );
        Files.writeString( Files.createDirectories( tmp.resolve( "src/other" ) ).resolve( "Demo.java" ), source.replace( "demo", "other" ) );
        Path classes = tmp.resolve( "classes" );
        // The code source location of ServerPlugin gives the class path for compiling the plugins
        // against the core classes.
        String coreClasses = Path.of( ServerPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI() ).toString();
        // A return code of 0 means both sources compiled, with their classes written under the
        // classes folder.
        assertEquals( 0, ToolProvider.getSystemJavaCompiler().run( null, null, null, "-d", classes.toString(), "-cp", coreClasses,
                                                                   src.resolve( "Demo.java" ).toString(), tmp.resolve( "src/other/Demo.java" ).toString() ) );
        // The inner jar has no plugin.properties and holds only the compiled class.
        byte[] jar = zip( null, "demo/Demo.class", Files.readAllBytes( classes.resolve( "demo/Demo.class" ) ) );
        // The outer archive carries plugin.properties with the id, entry point and version, and
        // the jar as server.jar.
        Files.write( plugins.resolve( "demo.zip" ), zip( "id=demo\nentrypoint=demo.Demo\nversion=1.0\n", "server.jar", jar ) );
        byte[] other = zip( null, "other/Demo.class", Files.readAllBytes( classes.resolve( "other/Demo.class" ) ) );
        Files.write( plugins.resolve( "other.zip" ), zip( "id=other\nentrypoint=other.Demo\nversion=1.0\n", "server.jar", other ) );
        // Reuses the demo jar and entry point, but depends on the id "missing", which no archive
        // provides.
        Files.write( plugins.resolve( "broken.zip" ), zip( "id=broken\nentrypoint=demo.Demo\nversion=1.0\ndependencies=missing\n", "server.jar", jar ) );

        // started as the server start class does it
        ServerPluginManager manager = ServerPluginManager.getInstance();
        manager.setPluginDir( plugins.toString() );
        // The core description is loaded first and then passed to init, in that order, as the
        // server start class does.
        ServerPluginDescription core = manager.loadCoreServerPluginDescriptionForServerStart( "inetcore" );
        manager.init( core );
        try {
            List<String> loaded = Arrays.asList( manager.getLoadedPlugins() );
            assertTrue( loaded.containsAll( List.of( "demo", "other", "inetcore" ) ), loaded.toString() );
            // Each plugin's extension must be present. Comparing as sets ignores the order in
            // which they were registered.
            assertEquals( Set.of( "demo extension", "other extension" ), Set.copyOf( manager.get( CharSequence.class ) ) );
            // The plugin class is loaded by a DependencyClassLoader, not by the test's own class
            // path.
            assertInstanceOf( DependencyClassLoader.class, manager.getPluginDescription( "demo" ).getServerPlugin().getClass().getClassLoader() );
            // the core plugin that got preInit is the one that runs
            assertSame( core.getServerPlugin(), manager.getPluginDescription( "inetcore" ).getServerPlugin() );

            // The broken archive must stay out of the loaded list, with DEPENDENCY recorded as the
            // cause.
            assertTrue( !loaded.contains( "broken" ), loaded.toString() );
            assertEquals( PluginLoadFailCause.DEPENDENCY, manager.getPluginLoadError( "broken" ) );
        } finally {
            // In finally, so a failed assertion still leaves the manager reset for the rest of the
            // JVM.
            manager.reset();
        }
    }

    /**
     * Create a zip archive.
     * @param properties the content of plugin.properties or null for none
     * @param name the name of the second entry
     * @param data the content of the second entry
     * @return the archive
     */
    private static byte[] zip( String properties, String name, byte[] data ) throws IOException {
        // plugin.properties is written first when given, then exactly one entry under the given
        // name.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try( ZipOutputStream zip = new ZipOutputStream( bytes ) ) {
            if( properties != null ) {
                zip.putNextEntry( new ZipEntry( "plugin.properties" ) );
                // ISO-8859-1, the encoding of properties files.
                zip.write( properties.getBytes( StandardCharsets.ISO_8859_1 ) );
            }
            ZipEntry entry = new ZipEntry( name );
            // A fixed entry time, so server.jar entries built from different classes carry equal
            // times.
            entry.setTime( 1700000000000L );
            zip.putNextEntry( entry );
            zip.write( data );
        }
        // Closing the ZipOutputStream before toByteArray writes the end of the archive; earlier
        // bytes would not form a complete zip.
        return bytes.toByteArray();
    }
}
