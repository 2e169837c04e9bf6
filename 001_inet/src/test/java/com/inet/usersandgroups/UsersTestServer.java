/*
 * Gives every test of the run one started server inside a temporary folder. The first call to
 * start sets the preference and data paths, starts the plugin manager, creates the first user and
 * waits for the asynchronous setup; later calls only return the data folder. Tests then create
 * users with createUser and poll for asynchronous results with waitFor. All state is static, so
 * whatever one test stores stays visible to the tests that follow.
 */
package com.inet.usersandgroups;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoManager;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Starts the plugin manager with the core plugin once per test run. The data and the preferences are kept in a
 * temporary folder.
 */
public final class UsersTestServer
{

    /**
     * Null until start has run to its end, so it also serves as the started flag; if a start
     * throws before this is set, the next call starts again from the beginning with a new
     * temporary folder.
     */
    private static Path dataDir;

    /**
     * The account created first, which is the one that receives the permissions from the
     * asynchronous listener.
     */
    private static UserAccount firstUser;

    private UsersTestServer()
    {
    }

    /**
     * Starts the server if it is not started yet, and creates the first standard user "alice".
     *
     * @return the folder of the persistence
     * @throws Exception if the server can not be started
     */
    public static synchronized Path start() throws Exception
    {
        // start is synchronized, so tests that call it at the same time still run this setup only
        // once.
        if( dataDir == null )
        {
            Path dir = Files.createTempDirectory( "usersandgroups" );
            // The shutdown hook removes the whole folder, with data and preferences, when the JVM
            // exits.
            Runtime.getRuntime().addShutdownHook( new Thread( () -> deleteTree( dir ) ) );
            System.setProperty( "AppDataPath", dir.resolve( "data" ).toString() );
            // the JDK falls back to a shared folder if the folder of the system preferences does not exist
            Files.createDirectories( dir.resolve( "systemprefs/.systemPrefs" ) );
            // The JDK's file-based preferences take their roots from these properties, which keeps
            // the tests out of the user's own preferences.
            System.setProperty( "java.util.prefs.userRoot", dir.resolve( "userprefs" ).toString() );
            System.setProperty( "java.util.prefs.systemRoot", dir.resolve( "systemprefs" ).toString() );
            ServerPluginManager spm = ServerPluginManager.getInstance();
            // An empty plugin folder is created inside the temporary folder and handed to the
            // plugin manager before init.
            spm.setPluginDir( Files.createDirectories( dir.resolve( "plugins" ) ).toString() );
            spm.init();
            // The same folder that AppDataPath points to, assigned only after init has returned.
            dataDir = dir.resolve( "data" );
            firstUser = UserManager.getInstance().createUserAccount( UserAccountType.Standard, MutableUserData.of( UsersAndGroups.FIELD_FIRSTNAME, "Alice" ),
                                                                     new LoginSettings( "system", "alice", null ) );
            // the first user gets the permissions by a listener that runs asynchronously; later users must not count
            waitFor( () -> !UserManager.getInstance().getUserAccount( firstUser.getID() ).getPermissions().isEmpty() );
            // the server is fully available when the vetoes of the search indexes have ended
            waitFor( () -> !VetoManager.getInstance().isCurrentlyVetoed() );
        }
        return dataDir;
    }

    /**
     * Deletes the folder with all its content, as far as possible.
     *
     * @param dir the folder
     */
    private static void deleteTree( Path dir )
    {
        try( Stream<Path> paths = Files.walk( dir ) )
        {
            // Reverse order puts children before their parents, so every folder is already empty
            // when its turn comes; a deletion that fails is passed over.
            paths.sorted( Comparator.reverseOrder() ).forEach( path -> path.toFile().delete() );
        }
        catch( IOException e )
        {
            // the temporary folder is left
        }
    }

    /**
     * @return the first standard user, created by {@link #start()}
     */
    public static UserAccount getFirstUser()
    {
        return firstUser;
    }

    /**
     * Creates a standard user with a login of the source "system".
     *
     * @param loginID the login ID
     * @return the new account
     */
    public static UserAccount createUser( String loginID )
    {
        // The account gets no field values, only the login of the source "system".
        return UserManager.getInstance().createUserAccount( UserAccountType.Standard, new MutableUserData(),
                                                            new LoginSettings( "system", loginID, null ) );
    }

    /**
     * Waits up to 10 seconds until the condition is true, for the results of listeners that run asynchronously.
     *
     * @param condition the condition
     * @return the last result of the condition
     * @throws InterruptedException if interrupted
     */
    public static boolean waitFor( BooleanSupplier condition ) throws InterruptedException
    {
        // At most 100 checks with a 100 ms pause after each failed one, about 10 seconds in all;
        // the loop ends at the first true result.
        for( int i = 0; i < 100 && !condition.getAsBoolean(); i++ )
        {
            Thread.sleep( 100 );
        }
        // One more check after the loop, so a condition that turns true during the last pause
        // still counts.
        return condition.getAsBoolean();
    }
}
