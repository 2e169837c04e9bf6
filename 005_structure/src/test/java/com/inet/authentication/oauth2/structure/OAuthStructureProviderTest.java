package com.inet.authentication.oauth2.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigurationManager;
import com.inet.config.provider.DefaultConfigurationProvider;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings page of the OAuth login, registered by the stand-in OAuth login plugin that the plugin
 * manager loads from the class path.
 */
class OAuthStructureProviderTest {

    private static final String KEY = "oauth.action";

    /** All providers, as for a user with every permission */
    private static final DefaultConfigurationProvider ALL = new DefaultConfigurationProvider() {
        @Override
        public List<ConfigStructureProvider> getStructureProviders() {
            return getAllStructureProviders();
        }
    };

    /** Not deleted: the search indexes of the started plugins may still be written when the tests end */
    @TempDir( cleanup = CleanupMode.NEVER )
    static Path tmp;

    @BeforeAll
    static void loadPlugins() throws Exception {
        System.setProperty( "java.util.prefs.userRoot", tmp.resolve( "user" ).toString() );
        // without <systemRoot>/.systemPrefs the system preferences would fall back to the folder of the JDK
        Files.createDirectories( tmp.resolve( "system/.systemPrefs" ) );
        System.setProperty( "java.util.prefs.systemRoot", tmp.resolve( "system" ).toString() );
        System.setProperty( "AppDataPath", tmp.resolve( "data" ).toString() );
        // as the recovery manager, so the server does not ask for a trial license
        ConfigurationManager.setRecoveryMode( true );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.setPluginDir( tmp.toString() );
        spm.addExtractedPlugin( "com.inet.authentication.oauth2.OAuthServerPlugin" );
        spm.init();
        // the server is ready when its vetoes, e.g. the building of the search indexes, have ended
        while( VetoManager.getInstance().isCurrentlyVetoed() ) {
            Thread.sleep( 10 );
        }
    }

    @AfterAll
    static void stop() {
        ServerPluginManager.getInstance().reset();
    }

    private static ConfigStructure structure( String... keyValues ) {
        Properties values = new Properties();
        for( int i = 0; i < keyValues.length; i += 2 ) {
            values.setProperty( keyValues[i], keyValues[i + 1] );
        }
        return new ConfigStructure( ConfigurationManager.getInstance().getCurrent(), Locale.ENGLISH, false, values, ALL );
    }

    private static boolean visible( ConfigStructure structure, String key ) {
        List<ConfigConditionAction> conditions = structure.getConditions( KEY );
        return structure.getSettings().isVisible( key, conditions );
    }

    @Test
    void fieldsVisibilityAndValidationFollowTheLoginType() throws Exception {
        ConfigStructure azure = structure( "logintype", "azure", "use_oauth_conn", "false", "client_id", "" );
        List<ConfigProperty> properties = azure.getProperties( KEY );
        List<String> keys = properties.stream().map( ConfigProperty::getKey ).toList();
        assertTrue( keys.containsAll( List.of( "use_oauth_conn", "client_id", "client_secret", "azure.tenant", "adfs.server", "openid.baseurl",
                                               "apple.privatekey.file", "redirectURLazure", "redirectURLapple", "redirectURL" ) ), keys.toString() );
        SelectConfigProperty type = (SelectConfigProperty)properties.get( keys.indexOf( "logintype" ) );
        assertEquals( List.of( "adfs", "apple", "azure", "google", "openid" ), type.getOptions().stream().map( LocalizedKey::getKey ).toList() );
        assertEquals( "OpenID Connect", type.getOptions().get( 4 ).getDisplayName() );

        assertTrue( visible( azure, "azure.tenant" ) );
        assertTrue( visible( azure, "client_secret" ) );
        assertFalse( visible( azure, "apple.team.id" ) );
        assertFalse( visible( azure, "adfs.server" ) );
        assertFalse( visible( structure( "logintype", "google", "use_oauth_conn", "false" ), "azure.tenant" ) );
        // the OAuth connection supplies the credentials of Azure: no client id, its redirect URL instead
        ConfigStructure connection = structure( "logintype", "azure", "use_oauth_conn", "true" );
        assertFalse( visible( connection, "client_id" ) );
        assertTrue( visible( connection, "redirectURL" ) );
        ConfigStructure apple = structure( "logintype", "apple", "use_oauth_conn", "true" );
        assertTrue( visible( apple, "apple.privatekey.file" ) );
        assertFalse( visible( apple, "client_secret" ) );

        assertEquals( List.of( "client_id:The client ID is missing." ), messages( azure ) );
        assertEquals( List.of( "client_secret:The client secret is missing." ), messages( structure( "logintype", "google", "client_id", "c" ) ) );
        assertEquals( List.of(), messages( structure( "logintype", "adfs", "client_id", "c" ) ) );
        // an unknown login type with the connection switched on
        assertEquals( List.of( "client_id:The client ID is missing." ), messages( structure( "logintype", "none", "use_oauth_conn", "true" ) ) );

        String badKey = "data:application/octet-stream;base64," + Base64.getEncoder().encodeToString( "no key".getBytes( StandardCharsets.UTF_8 ) );
        List<String> badApple = messages( structure( "logintype", "apple", "client_id", "c", "apple.team.id", "t", "apple.key.id", "k",
                                                     "apple.privatekey.file", badKey ) );
        assertEquals( 1, badApple.size(), badApple.toString() );
        assertTrue( badApple.get( 0 ).startsWith( "apple.privatekey.file:" ), badApple.toString() );

        KeyPairGenerator generator = KeyPairGenerator.getInstance( "EC" );
        generator.initialize( 256 );
        String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString( generator.generateKeyPair().getPrivate().getEncoded() )
                     + "\n-----END PRIVATE KEY-----\n";
        String goodKey = "data:application/octet-stream;base64," + Base64.getEncoder().encodeToString( pem.getBytes( StandardCharsets.US_ASCII ) );
        assertEquals( List.of(), messages( structure( "logintype", "apple", "client_id", "c", "apple.team.id", "t", "apple.key.id", "k",
                                                      "apple.privatekey.file", goodKey ) ) );
    }

    private static List<String> messages( ConfigStructure structure ) {
        return structure.validate( KEY ).stream().map( msg -> msg.getKey() + ':' + msg.getMsg() ).toList();
    }
}
