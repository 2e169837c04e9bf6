/*
 * Checks class loading from the lib directory and the data: URL handler. The setup compiles a
 * small Supplier class with the JDK compiler, packs it into a jar below the lib folder and only
 * then names that folder in a system property. After that, objectsForNames can load the class by
 * name. The preferences and app data roots point into the temp folder so the real user preferences
 * stay untouched.
 */
package com.inet.classloader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Class and resource loading: the jars of the lib directory and data URLs. The lib directory is read once per JVM, so
 * this test needs a JVM of its own.
 */
public class LoaderUtilsTest {

    @TempDir
    static Path tmp;

    @BeforeAll
    public static void libDirectory() throws Exception {
        System.setProperty( "java.util.prefs.userRoot", tmp.resolve( "user" ).toString() );
        System.setProperty( "java.util.prefs.systemRoot", tmp.resolve( "system" ).toString() );
        System.setProperty( "AppDataPath", tmp.resolve( "data" ).toString() );
        Path src = Files.createDirectories( tmp.resolve( "src/libdemo" ) );
        Files.writeString( src.resolve( "Hello.java" ), "package libdemo;\n"
            + "public class Hello implements java.util.function.Supplier<String> { public String get() { return \"hello from lib\"; } }\n" );
        Path classes = tmp.resolve( "classes" );
        // The system compiler returns 0 on success; ToolProvider gives null on a runtime without a
        // compiler, so this setup needs a full JDK.
        assertEquals( 0, ToolProvider.getSystemJavaCompiler().run( null, null, null, "-d", classes.toString(), src.resolve( "Hello.java" ).toString() ) );
        // The jar sits in a subfolder, lib/sub, so the test also shows that jars below the top
        // level of the lib directory are found.
        Path lib = Files.createDirectories( tmp.resolve( "lib/sub" ) );
        try( JarOutputStream jar = new JarOutputStream( Files.newOutputStream( lib.resolve( "demo.jar" ) ) ) ) {
            jar.putNextEntry( new JarEntry( "libdemo/Hello.class" ) );
            jar.write( Files.readAllBytes( classes.resolve( "libdemo/Hello.class" ) ) );
        }
        // Set last, once the jar exists, because the lib directory is read only once in the JVM.
        System.setProperty( "clearreports.lib", tmp.resolve( "lib" ).toString() );
    }

    @Test
    public void classesOfLibDirectory() {
        // Two names separated by ";" with a space: the second cannot be loaded and is skipped
        // instead of failing the call, so one object results.
        List<Supplier> objects = LoaderUtils.objectsForNames( "libdemo.Hello; no.such.Class", Supplier.class );
        assertEquals( 1, objects.size() );
        assertEquals( "hello from lib", objects.get( 0 ).get() );
    }

    @Test
    public void dataUrl() throws Exception {
        // Called before the URL is built; java.net.URL has no handler of its own for the data
        // scheme, and the test expects one to be in place afterwards.
        LoaderUtils.getUpdateableClassLoader();
        // The stream yields the base64-decoded payload, not the text of the URL.
        try( InputStream in = new URL( "data:text/plain;base64,SGVsbG8=" ).openStream() ) {
            assertEquals( "Hello", new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
        }
    }
}
