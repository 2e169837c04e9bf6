/*
 * Builds a one-group form, checks how its values are converted for the client and back, and
 * validates them. The @BeforeAll step points the preference roots into a temporary folder before
 * any logger reads its configuration.
 */
package com.inet.lib.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inet.http.ClientMessageException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A form built with the UIBuilder: the values sent to the client and back, and the validation.
 */
public class UIBuilderTest {

    @TempDir
    static Path tmp;

    @BeforeAll
    public static void prefsInTempFolder() throws Exception {
        // the loggers read the configuration; without the .systemPrefs folder the JDK would use java.home
        Files.createDirectories( tmp.resolve( "system/.systemPrefs" ) );
        System.setProperty( "java.util.prefs.userRoot", tmp.resolve( "user" ).toString() );
        System.setProperty( "java.util.prefs.systemRoot", tmp.resolve( "system" ).toString() );
    }

    @Test
    public void formModelAndValidation() {
        UIBuilder builder = new UIBuilder();
        UIGroup group = builder.group( "connection" );
        // A fixed number field and a password field in the same group.
        group.input().fixedNumber( "port" );
        group.input().password( "secret" );
        // The expected display name is the group key between dollar signs.
        assertEquals( "$connection$", group.getDisplayName() );

        Map<String, Object> server = Map.of( "port", 8080, "secret", "pw" );
        Map<String, Object> ui = new HashMap<>( server );
        // Converts in place: the test expects the password replaced by a newline, so the real
        // value is not sent to the client.
        builder.convertServerModelToUiModel( ui );
        assertEquals( "\n", ui.get( "secret" ) );
        // Given the server values, converting back restores "pw" for the placeholder, and the map
        // equals the server map again.
        builder.convertUiModelToServerModel( ui, server );
        assertEquals( server, ui );

        builder.validate( ui );
        // A text where the fixed number field expects a number must be rejected, naming the field
        // in the message.
        ClientMessageException e = assertThrows( ClientMessageException.class, () -> builder.validate( Map.of( "port", "x" ) ) );
        assertEquals( "Illegal value 'x' for $port$", e.getMessage() );
    }
}
