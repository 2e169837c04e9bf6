/*
 * Checks string helpers from several utility classes in isolated tests: HTML and URL encoding and
 * decoding, hex output, and parsing and checking locale strings. It also covers salted password
 * hashing, the guard that keeps a public client's request from reaching loopback or private hosts,
 * and colour arithmetic. The @BeforeAll step redirects preferences and the data path into a
 * temporary folder, since logging inside these helpers reads the configuration.
 */
package com.inet.lib.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.classloader.translations.ResourceTools;
import com.inet.permissions.AccessDeniedException;

import java.awt.Color;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * String, URL, hex and HTML encoding, password hashing, the SSRF guard and the colour helpers.
 */
public class StringAndNetworkFunctionsTest {

    @TempDir
    static Path tmp;

    @BeforeAll
    public static void tempSettings() {
        // the logging reads the configuration: keep it out of the real settings
        System.setProperty( "java.util.prefs.userRoot", tmp.resolve( "user" ).toString() );
        System.setProperty( "java.util.prefs.systemRoot", tmp.resolve( "system" ).toString() );
        System.setProperty( "AppDataPath", tmp.resolve( "data" ).toString() );
    }

    @Test
    public void encodings() {
        // Of the two spaces the first stays a space and the second becomes &nbsp;, and the newline
        // turns into <BR>.
        assertEquals( "&lt;a href=&quot;x&quot;&gt;&amp; &nbsp;b&lt;/a&gt;<BR>z", StringFunctions.encodeHTML( "<a href=\"x\">&  b</a>\nz" ) );
        // Named and numeric entities are both resolved.
        assertEquals( "<b> \u20ac A", StringFunctions.decodeHTML( "&lt;b&gt; &euro; &#65;" ) );
        // Parameter encoding writes a space as + and escapes & and = so they cannot split the
        // parameter.
        assertEquals( "a+b%26c%3D%C3%A4", EncodingFunctions.encodeUrlParameter( "a b&c=\u00e4" ) );
        assertEquals( "a b&c=\u00e4", EncodingFunctions.decodeUrlParameter( "a+b%26c%3D%C3%A4" ) );
        // Path encoding keeps the slashes and writes a space as %20, not +.
        assertEquals( "/a%20b/%C3%A4.txt", EncodingFunctions.encodeUrlPath( "/a b/\u00e4.txt" ) );
        // The byte -1 gives ff with no sign extension; the case is normalized because only the
        // digits are checked.
        assertEquals( "00ff10", EncodingFunctions.toHexString( new byte[] { 0, -1, 16 }, 3 ).toLowerCase() );
    }

    @Test
    public void localeStrings() {
        assertEquals( Locale.TRADITIONAL_CHINESE, LocaleUtils.valueOf( "zh_TW" ) );
        assertEquals( Locale.GERMAN, LocaleUtils.valueOf( "de" ) );
        // Null marks a valid locale string, non-null a rejected one.
        assertNull( LocaleUtils.checkLocaleString( "de_DE" ) );
        // "Config_Manager_de.properties" gives the candidates "Manager_de" and "de"
        assertNotNull( LocaleUtils.checkLocaleString( "Manager_de" ) );
        assertEquals( "de", ResourceTools.extractLocale( "Config_Manager_de.properties" ) );
    }

    @Test
    public void passwordHashing() {
        String hash = PasswordHashing.hash( "secret".toCharArray() );
        assertFalse( hash.contains( "secret" ) );
        assertTrue( PasswordHashing.isMatching( hash, "secret".toCharArray() ) );
        // A single changed letter case must not match.
        assertFalse( PasswordHashing.isMatching( hash, "secreT".toCharArray() ) );
        // the salt makes every hash different
        assertFalse( hash.equals( PasswordHashing.hash( "secret".toCharArray() ) ) );
    }

    @Test
    public void ssrfGuard() throws Exception {
        InetAddress publicClient = InetAddress.getByName( "8.8.8.8" );
        // A public client must not reach the loopback address or a private 10.x address through
        // the server.
        assertThrows( AccessDeniedException.class, () -> NetworkFunctions.checkHostForClient( new URL( "http://127.0.0.1/" ), publicClient ) );
        assertThrows( AccessDeniedException.class, () -> NetworkFunctions.checkHostForClient( new URL( "http://10.1.2.3/admin" ), publicClient ) );
        // a local client may reach the local host
        assertDoesNotThrow( () -> NetworkFunctions.checkHostForClient( new URL( "http://127.0.0.1/" ), InetAddress.getByName( "127.0.0.1" ) ) );
    }

    @Test
    public void colors() {
        assertEquals( 76, ColorUtils.getLumiosity( Color.RED ) );
        // Red (255, 0, 0) inverted channel by channel gives (0, 255, 255), which is Color.CYAN.
        assertEquals( Color.CYAN, ColorUtils.getInvertedColor( Color.RED ) );
        assertEquals( 441, ColorUtils.getColorDistance( Color.BLACK, Color.WHITE ) );
    }
}
