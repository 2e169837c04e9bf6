/*
 * Starts a local web server for recovery or the help center on top of the core server plugin, or
 * runs command line tasks that import, export or list stored configurations. main loads the core
 * plugin description. With file persistence it may set the AppDataPath property and load the
 * description again. It then hands the remaining arguments to the plugin's launcher, whose
 * mainLoop feeds them block by block through consumeArgs. Options that only run a task or set a -D
 * property leave startServer false and end in exit; no arguments, or any server option, lead to
 * start. start picks a recovery configuration, builds a temporary configuration overlay and
 * initializes the plugin server with an all-rights login processor. Without -client.ip it shows a
 * Swing window holding the URL; with it, the reachable URLs are printed to the console, and the
 * url, urlLabel and copyUrlAction fields tie start to the window's listeners.
 */
package com.inet.config.recovery;

import com.inet.authentication.LoginProcessor;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.ico.WindowIcon;
import com.inet.lib.json.Json;
import com.inet.lib.util.NetworkFunctions;
import com.inet.lib.util.PreferencesUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.StartupLogger;
import com.inet.persistence.Persistence;
import com.inet.plugin.CoreServerPlugin;
import com.inet.plugin.InetcoreServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ResourceFile;
import com.inet.process.ProcessStarter;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * This class can be used to start a webserver to set the server configuration.
 *
 */
public class RecoveryLauncher {

    /**
     * Description of the core plugin, assigned by main right after the launcher is obtained and
     * before mainLoop runs; mainLoop reads its id and initPluginServer passes it to
     * ServerPluginManager.init.
     */
    private ServerPluginDescription pluginDescription;

    /**
     * Value of -client.ip. When null, start shows the local window and binds only to loopback
     * addresses; when set, start passes no bind address, hands the value on as the clientIP start
     * property and prints the URLs to the console.
     */
    private String clientIp;

    /**
     * Raw -port value, parsed only later in createProperties with Integer.parseInt, so a
     * non-numeric value fails there with a NumberFormatException rather than while the arguments
     * are read.
     */
    private String port;

    /**
     * Raw -sslport value, handled like port: parsed in createProperties and stored one lower than
     * given.
     */
    private String sslPort;

    /**
     * Comma separated plugin ids from -plugins; createProperties trims each entry, skips empty
     * ones and marks the rest as activated after all other activation entries are set.
     */
    private String extraPlugins;

    /**
     * Text of urlLabel and the text copyUrlAction puts on the clipboard. It holds a placeholder
     * until start replaces it with the http address; the mouse listeners test for an "http"
     * prefix, so the placeholder is never underlined or opened.
     */
    private String url;

    /**
     * Created by showMainWindow; start sets its text once the server runs and uses it as the
     * parent of the error dialog.
     */
    private JLabel urlLabel;

    /**
     * Created disabled in showMainWindow and enabled by start only after url holds the real
     * address.
     */
    private Action copyUrlAction;

    /**
     * Whether the server should be started after the arguments are parsed.
     */
    private boolean startServer;

    /**
     * In help center mode createProperties activates a plugin zip only when its name without
     * ".zip" is in this list; every other zip found in the plugin directories is switched off.
     */
    private static final List<String> helpCenterPlugins =
            Arrays.asList("inetcore", "webserver", "help", "remotegui", "theme", "reporting", "htmlengine", "ai" );

    /**
     * Entry point of the RecoveryConfiguration
     *
     * @param args arguments
     * @throws Exception if the start fails
     */
    public static void main(String[] args) throws Exception {

        // Any Throwable from loading the plugin or running the launcher first stops the LogManager
        // spooler and is then rethrown unchanged.
        try {
            // Only a first argument that is not an option counts as the id of the core plugin.
            // Without one, null is passed.
            String pluginDir = args.length == 0 || args[0].startsWith("-") ? null : args[0];
            // pluginDir may be null here, in which case the manager chooses the core plugin
            // description on its own.
            ServerPluginManager manager = ServerPluginManager.getInstance();
            ServerPluginDescription plugin = manager.loadCoreServerPluginDescriptionForServerStart(pluginDir);
            // Only file persistence leads to the AppDataPath lookup below; with other persistence
            // the description loaded first is kept as it is.
            if (plugin == null) {
                // special handling if we do not have any inetcore.zip in our application server
                plugin = ServerPluginDescription.create(new InetcoreServerPlugin(), InetcoreServerPlugin.class.getClassLoader());
            } else if (Persistence.isFilePersistence()) {
                // with plugin we try to find the app data directory
                try {
                    // A null preferences object skips the lookup, and the first description stays
                    // in use.
                    Preferences pref = ProcessStarter.getPreferences(((CoreServerPlugin)plugin.getServerPlugin()).getDefaultConfig());
                    if( pref != null) {
                        String appDataPath = ProcessStarter.getAppDataPath(plugin.getId(), pref, new StartupLogger());
                        if (appDataPath != null) {
                            // we will be able to get the app data path
                            System.setProperty("AppDataPath", appDataPath);

                            // load the plugin again to ensure that all already read configurations are correct
                            ServerPluginDescription pluginConfig = manager.loadCoreServerPluginDescriptionForServerStart(pluginDir);
                            // If the second load yields null, the description from the first load
                            // stays in use.
                            if( pluginConfig != null) {
                                plugin = pluginConfig;
                            }
                        }
                    }
                } catch (Throwable t) {
                    // A failure in the AppDataPath lookup is not fatal; startup goes on with the
                    // description as loaded.
                    t.printStackTrace(System.err); // we can not use logging, because it is not initialized
                }
            }
            // The core plugin id is registered for both the loaded and the fallback description
            // before the launcher is fetched.
            manager.setCorePluginId(plugin.getId());
            // The launcher instance comes from the core plugin, so the plugin can supply a
            // subclass that overrides the protected hooks such as consumeArgs, printHelp,
            // createProperties or getUrlPath.
            RecoveryLauncher recoveryLauncher = ((CoreServerPlugin)plugin.getServerPlugin()).getRecoveryLauncher();
            recoveryLauncher.pluginDescription = plugin;
            // the core plugin id is no option of the launcher
            recoveryLauncher.mainLoop(pluginDir == null ? args : Arrays.copyOfRange(args, 1, args.length));
        } catch (Throwable t) {
            LogManager.stopSpooler();
            throw t;
        }
    }

    /**
     * Delegate main
     *
     * @param args arguments from command line
     * @throws Exception if an exception occurs
     */
    protected final void mainLoop(String[] args) throws Exception {
        // With no arguments the server always starts. With arguments it starts only if some
        // consumed option sets startServer back to true, e.g. "-port 9000" starts the server while
        // "-listconfigurations" only lists and then exits.
        startServer = true;

        if (args.length > 0) {
            startServer = false;

            int i = 0;

            // Each consumeArgs call handles one option block starting at i and returns the index
            // after it. A returned index that is not past i marks an unknown option; processing
            // stops with a message and the method returns without start or exit, while earlier
            // options keep their effects. Example: "-port 9000 -x" stores the port, then "-x" is
            // reported as invalid.
            while (i < args.length) {
                int next = consumeArgs(args, i);
                if( i >= next) {
                    System.out.println("Invalid argument: " + args[i] + ", open the help with -help");
                    return;
                }
                i = next;
            }

        }
        if (startServer) {
            start();
        } else {
            // The core plugin id is registered again before a task run ends; a failure is ignored
            // because exit follows in every case.
            try {
                ServerPluginManager.getInstance().setCorePluginId( pluginDescription.getId() );
            } catch (Throwable t) {
                // ignore
            }
            exit();
        }
    }

    /**
     * Exits the application.
     */
    protected void exit() {
        // Protected and reached only after task runs; the base ends the JVM with status 0 even
        // when an import or export only printed errors.
        System.exit(0);
    }

    /**
     * You can overwrite this method to handle special start parameters.
     *
     * @param args the complete argument array
     * @param idx the begin of the block to parse
     * @return the first index that is unknown
     * @throws Exception on internal error while writing the configuration
     */
    protected int consumeArgs(String[] args, int idx) throws Exception{
        // Options are matched in lowercase, so "-ImportConfig" and "-importconfig" are the same
        // option, while the values after an option keep their case. i moves past every consumed
        // value, and its final value is where the next block begins.
        int i = idx;
        String name = args[i++].toLowerCase();
        switch(name) {
        // The value is optional; if it is missing only startServer is set, and start picks the
        // recovery configuration itself.
        case "-clearreports.preferredconfig":
            if( i < args.length) {
                String configuration = args[i++];
                ConfigurationManager.setRecoveryConfiguration( configuration );
            }
            startServer = true;
            break;
        // A client IP switches start to console mode; a missing value leaves clientIp unchanged
        // and still starts the server.
        case "-client.ip":
            if( i < args.length) {
                clientIp = args[i++];
            }
            startServer = true;
            break;
        case "-browserhelp":
            // Help center mode changes the title, the window texts, the URL path ("/help"), the
            // activated plugins and the settings preserved into the temporary configuration.
            ConfigurationManager.setHelpCenterMode(true);
            startServer = true;
            break;
        case "-port": {
            if( i < args.length) {
                port = args[i++];
            }
            startServer = true;
            break;
        }
        case "-sslport": {
            if( i < args.length) {
                sslPort = args[i++];
            }
            startServer = true;
            break;
        }
        case "-plugins": {
            if( i < args.length) {
                extraPlugins = args[i++];
            }
            startServer = true;
            break;
        }
        // Both spellings share one branch. name is already lowercase, and the equalsIgnoreCase
        // test is true only for the forced form, so only -forceImportConfig overwrites.
        case "-forceimportconfig":
        case "-importconfig":
            String configurationName = null;
            String propertyFile = null;

            // Values are taken only if two arguments remain; otherwise nulls are passed and
            // importConfig prints a usage message. A single leftover argument is then read as the
            // next option, which mainLoop usually reports as invalid.
            if( args.length >= i + 2) {
                configurationName = args[i++];
                propertyFile = args[i++];
            }
            importConfig(configurationName, propertyFile, name.equalsIgnoreCase("-forceImportConfig"));
            break;
        // Only runs the listing and does not set startServer, so an argument list holding only
        // this option ends in exit.
        case "-listconfigurations":
            listConfigurations();
            break;
        case "-exportconfig": {
            String exportName = null;
            String exportFile = null;

            if( args.length >= i + 2) {
                exportName = args[i++];
                exportFile = args[i++];
            }
            // Any exception from the export, such as an IOException when the target file can't be
            // created, is printed as its message only, so the loop goes on with the next option.
            try {
                exportConfig(exportName, exportFile);
            } catch (Exception e) {
                System.err.println(e.getMessage());
            }
            break;
        }
        case "-h":
        case "-help":
        case "--help":
            // The help opens in its own window only when there is no console and a display is
            // available. Then System.out, System.err and System.in are redirected to the text
            // area, so the same println calls and the ENTER wait below work inside the window.
            if( !(System.console() != null || GraphicsEnvironment.isHeadless() ) ) {
                JFrame frame = createFrame();
                Container contentPane = frame.getContentPane();
                JTextArea textArea = new JTextArea();
                Font f = new Font( "Monospaced", Font.PLAIN, 12);
                textArea.setFont( f );
                FontMetrics fmt = textArea.getFontMetrics( f );
                JScrollPane scrollPane = new JScrollPane( textArea  );
                // The viewport is sized to about 100 space widths by 30 lines of the monospaced
                // font.
                scrollPane.setPreferredSize( new Dimension( fmt.stringWidth( " ") * 100,  fmt.getHeight() * 30) );
                contentPane.add(scrollPane, BorderLayout.CENTER);
                frame.pack();
                frame.setLocationRelativeTo( null );
                frame.setVisible( true );
                TextAreaOutputStream textAreaOut = new TextAreaOutputStream( textArea, 200 );
                PrintStream out = new PrintStream( textAreaOut );
                System.setOut( out );
                System.setErr( out );
                System.setIn( new TextAreaInputStream( textArea ));
            }
            System.out.println("");
            System.out.println("System Properties");
            System.out.println("-----------------");
            System.out.println("The following system properties are available to control the behavior of");
            System.out.println("the recovery manager:");
            System.out.println("");
            System.out.println("Parameter Name                   | Description                            ");
            System.out.println("--------------------------------------------------------------------------");
            System.out.println("-Dclearreports.config            | Location of the configuration to use   ");
            System.out.println("                                 |                                        ");
            System.out.println("--------------------------------------------------------------------------");
            System.out.println("-Dclearreports.configfile        | Location of a config properties  ");
            System.out.println("                                 | file that will be imported into        ");
            System.out.println("                                 | temporary configuration                ");
            System.out.println("--------------------------------------------------------------------------");
            System.out.println("-DCC:xxxx=yyyy                   | Command line arguments to set property ");
            System.out.println("                                 | values of the Server            ");
            System.out.println("--------------------------------------------------------------------------");
            System.out.println("-Ddebug                          | Enable/Disable the debug options       ");
            System.out.println("--------------------------------------------------------------------------");
            System.out.println("-Duser.country                   | Country of the used locale             ");
            System.out.println("--------------------------------------------------------------------------");
            System.out.println("-Duser.language                  | Language of the used locale            ");
            System.out.println("--------------------------------------------------------------------------");
            System.out.println("");
            System.out.println("Press ENTER for the next section...");
            // Blocks until a byte arrives on System.in; after the redirect above, that input comes
            // from the text area's stream.
            System.in.read();
            System.out.println("Command Line Parameters");
            System.out.println("-----------------------");
            System.out.println("With the following command line parameters you can use the Configuration  ");
            System.out.println("Manager without GUI to import a configurations or Data Sources");
            System.out.println("");
            System.out.println("Parameter Name                   | Description                            ");
            System.out.println("--------------------------------------------------------------------------");
            System.out.println("-listconfigurations              | Lists the existing configurations      ");
            System.out.println("--------------------------------------------------------------------------");
            System.out.println("-importConfig <name> < file>      | Imports properties file if specified   ");
            System.out.println("                                 | configuration does not exist");
            System.out.println("--------------------------------------------------------------------------");
            System.out.println("-forceImportConfig <name> < file> | Imports properties file and replace    ");
            System.out.println("                                 | existing configuration                 ");
            System.out.println("--------------------------------------------------------------------------");
            System.out.println("-exportConfig <name> < file>      | Exports the specified configuration in ");
            System.out.println("                                 | a properties files                     ");
            // Subclass hook that adds further option rows after the import and export section.
            printHelp();
            System.out.println("");
            System.out.println("");
            System.out.println("With the following command line parameter you can set the active          ");
            System.out.println("configuration for the \"Recovery Manager\".           ");
            System.out.println("");
            System.out.println("Parameter Name                   | Description                            ");
            System.out.println("--------------------------------------------------------------------------");
            System.out.println("-clearreports.preferredconfig    | Select the active configuration        ");
            System.out.println("--------------------------------------------------------------------------");
            System.out.println("-client.ip <ip-addresses>        | The IP addresses (IPv4 or IPv6) of the ");
            System.out.println("                                 | client that will be able to connect to ");
            System.out.println("                                 | the Recovery Manager.                  ");
            System.out.println("                                 | When setting this parameter, the       ");
            System.out.println("                                 | server is started in headless mode.    ");
            System.out.println("                                 | The default value is 127.0.0.1,::1     ");
            System.out.println("                                 | Use , or ; for multiple values.        ");
            System.out.println("--------------------------------------------------------------------------");
            System.out.println("-port <port>                     | The TCP IP port of the recovery server ");
            System.out.println("-sslport <port>                  | The HTTPS port of the recovery server  ");
            System.out.println("                                 | if HTTPS is configured.                ");
            System.out.println("--------------------------------------------------------------------------");
            System.out.println("-plugins <plugins>               | A comma separated list of extra plugins");
            System.out.println("                                 | that should be loaded.                 ");
            System.out.println("");
            System.out.println("sample:");
            System.out.println("java -cp inetcore.jar com.inet.config.recovery.RecoveryConfiguration -clearreports.preferredconfig User/Default -client.ip <ip-address>");
            break;
        default:
            // Unknown options are accepted only in the "-D" form. The key keeps its original case
            // because args[i - 1] is used rather than the lowercased name. "-Dfoo=a=b" sets foo to
            // "a=b", since only the first '=' splits; "-Dfoo" sets foo to "". This does not set
            // startServer.
            if (args[i - 1].startsWith("-D")) {
                String keyValue = args[i - 1].substring(2);
                int indexGleich = keyValue.indexOf("=");
                if (indexGleich < 0) {
                    System.setProperty(keyValue, "");
                } else {
                    System.setProperty(keyValue.substring(0, indexGleich), keyValue.substring(indexGleich + 1));
                }
                break;
            } else {
                // Returning idx unchanged tells mainLoop that the option was not recognized.
                return idx;
            }
        }

        return i;
    }

    /**
     * Hook for printing additional help.
     */
    protected void printHelp() {

    }

    /**
     * Start method.
     *
     * @throws Exception any error
     */
    protected void start() throws Exception {
        // Recovery mode is switched on before any configuration is looked up or changed below.
        ConfigurationManager.setRecoveryMode( true );

        // set as default the user settings
        PreferencesUtils.userRoot();
        // check if the preferred configuration can be found
        // we start here if we do not use the command line support
        if (ConfigurationManager.getRecoveryConfiguration() == null) {
            // Used only when no -clearreports.preferredconfig was given. A writable scope 1 that
            // holds the default configuration wins; otherwise scope 2 wins if it holds one;
            // otherwise scope 1 is used if writable, else scope 2. Example: scope 1 is not
            // writable and has no default, and scope 2 has one, which gives scope 2 and the name
            // "<scope 2 name>/" plus NAME_DEFAULT.
            boolean writeable = ConfigurationManager.isWriteable(1);
            int scope;
            if (writeable
                && ConfigurationManager.getInstance().get(1, ConfigurationManager.NAME_DEFAULT) != null) {
                scope = 1;
            } else if (ConfigurationManager.getInstance().get(2, ConfigurationManager.NAME_DEFAULT) != null) {
                scope = 2;
            } else {
                scope = writeable
                    ? 1
                    : 2;
            }
            ConfigurationManager.setRecoveryConfiguration(ConfigurationManager.getScopeName(scope) + "/"
                + ConfigurationManager.NAME_DEFAULT);
        }

        // A null clientIp means local window mode, bound to loopback addresses; otherwise the
        // server is reached from the given client.
        if (clientIp == null) {
            // Placeholder shown in the window until the server is up; it has no "http" prefix, so
            // the label stays inactive meanwhile.
            url = "Starting configuration ...";
            try {
                try {
                    // The window appears before the server is initialized. Without a display the
                    // HeadlessException leads to a hint about -client.ip and exit status 1.
                    showMainWindow();
                } catch( HeadlessException e) {
                    System.out.println();
                    System.out.println("You are using the " + getTitle() + " in an environment");
                    System.out.println("that does not support the graphical interface (headless).");
                    System.out.println("To start the recovery manager and use it from a system with a browser,");
                    System.out.println("use the following command line parameter: -client.ip <ip-address>");
                    System.out.println();
                    System.out.println("Use the command line parameter '-help' for more information and options.");
                    System.exit( 1 );
                }

                // A temporary log file is written only when there is no console; with a console
                // the log file setting is left empty. Console mode further down always logs to a
                // file.
                prepareTemporaryConfig(System.console() == null);
                initPluginServer(getBindAddresses());

                url = "http://127.0.0.1:" + getUrlPort() + (ConfigurationManager.isHelpCenterMode() ? "/help" : getUrlPath());
                copyUrlAction.setEnabled( true );
                urlLabel.setText( "<html>" + url + "</html>" );
                // openBrowser can throw a RuntimeException from its OS command fallback; that ends
                // up in the catch below like any other failure.
                openBrowser( new URI(url));
            } catch (Throwable ex) {
                // Any failure from configuration, server init, URL building or browser start shows
                // a user friendly dialog and ends the JVM with status 1.
                ex.printStackTrace(System.err);
                JOptionPane.showMessageDialog(urlLabel, StringFunctions.getUserFriendlyErrorMessage( ex ), "Error", JOptionPane.ERROR_MESSAGE );
                System.exit(1);  // just exit after an error
            }
        } else { // we try to bind on all interface
            prepareTemporaryConfig(true);
            initPluginServer(null);

            System.out.println();
            System.out.println("Connect to the " + getTitle() + " using:");
            String path = ConfigurationManager.isHelpCenterMode() ? "/help" : getUrlPath();
            // The local host supplies the host name and host address variants added to the URL
            // list below.
            InetAddress host = NetworkFunctions.getLocalHost();
            List<URL> urls = getUrls();
            // also list the URLs with the host name and address of the local host
            for (URL baseURL : new ArrayList<URL>( urls )) {
                boolean add = false;
                URL u = new URL( baseURL.getProtocol(), host.getHostName(), baseURL.getPort(), "");
                if( !urls.contains( u ) ) {
                    urls.add( u );
                    add = true;
                }
                u = new URL( baseURL.getProtocol(), host.getHostAddress(), baseURL.getPort(), "");
                if( !urls.contains( u ) ) {
                    urls.add( u );
                    add = true;
                }
                if( add && "localhost".equals( baseURL.getHost() ) ) {
                    // remove localhost because it is not public
                    urls.remove( baseURL );
                }
            }

            // Each URL is printed with the path appended, e.g. an http base URL with the help
            // center path "/help".
            for( URL baseURL: urls ) {
                System.out.println("* " + baseURL + path);
            }
            System.out.println("from the client " + clientIp);
            System.out.println("\nThe browser must use the IP address you specified as a parameter..\n");
        }
    }

    /**
     * Start properties are filled in before manager.init(pluginDescription); the login processor
     * and the webserver check come after init. autodetectPort is always set, bindAddress only in
     * window mode and clientIP only in console mode.
     */
    private void initPluginServer(@Nullable String bindAddress) throws Exception
    {
        ServerPluginManager manager = ServerPluginManager.getInstance();
        Properties startParams = manager.getStartProperties();
        startParams.setProperty("autodetectPort", "true");
        if (bindAddress != null) {
            startParams.setProperty("bindAddress", bindAddress);
        }
        if( clientIp != null) {
            startParams.setProperty("clientIP", clientIp);
        }

        manager.init(pluginDescription);
        // set the login processor to ensure that we are admin user with all rights
        LoginProcessor.setCurrentForAllThreads( new LoginProcessor(null){
            @Override
            public boolean supportsRoles() {
                return false;
            }

            @Override
            public boolean isWebUserInRole( String role )
            {
                return true;
            }

            @Override
            public UserAccountType getUserAccountType() {
                return UserAccountType.Administrator;
            }

            @Override
            public String getLoginSource() {
                return RecoveryLauncher.getTitle();
            }

            @Override
            public @Nullable String getLoginID()
            {
                return RecoveryLauncher.getTitle();
            }

            @Override
            protected UserAccount getOrCreateUserAccount( String username )
            {
                // Each account fetch also stores an avatar image loaded from a resource next to
                // this class, help.png or recovery.png depending on the mode. If the resource is
                // missing the account is returned unchanged; -1 is passed as the length of the
                // stream.
                UserAccount account = super.getOrCreateUserAccount( username );
                String imageName = ConfigurationManager.isHelpCenterMode() ? "help.png" : "recovery.png";
                InputStream inputStream = getClass().getResourceAsStream( imageName );

                if( inputStream != null )
                {
                    UserManager.getInstance().storeBinaryData( account.getID(), new BinaryDataKey( "useravatar", false ), inputStream, - 1 );
                }
                return account;
            }
        });
        // Checked only after init. A missing webserver plugin throws, which in window mode leads
        // to the error dialog and exit status 1.
        if( manager.isPluginLoaded( "webserver") ) {
            // the webserver plugin is required
        } else {
            throw new Exception( "There is no webserver plugin. Please add webserver.zip to the plugins directory." );
        }
    }

    /**
     * Override this method to start on a special path in the main service.
     *
     * @return the path in the service ( without host and port)
     */
    protected String getUrlPath() {
        // Default path of the root; used only when help center mode is off, since that mode always
        // uses "/help".
        return "/";
    }

    int getUrlPort() throws MalformedURLException {
        Properties properties = ServerPluginManager.getInstance().getStartProperties();
        String[] startUrls = properties.getProperty("UrlStrings").split(",");
        for( String urlString: startUrls ) {
            try {
                URL url = new URL(urlString);
                if (!"http".equals(url.getProtocol())) {
                    continue;
                }
                int port = url.getPort();
                if( port < 0) {
                    port = 80;
                }
                return port;
            } catch (Throwable t) {
                t.printStackTrace(System.err);
            }
        }
        // in case of an error we use the default server setup to get the port
        String startUrl = properties.getProperty("UrlString");
        URL url = new URL(startUrl);
        return url.getPort();
    }

    /**
     * @return all URLs of the start properties
     */
    @Nonnull
    List<URL> getUrls() {
        // Reads the same UrlStrings list, prints and skips entries that fail to parse and returns
        // a new mutable list, which start extends with host name and address variants.
        Properties properties = ServerPluginManager.getInstance().getStartProperties();
        String[] startUrls = properties.getProperty("UrlStrings").split(",");
        List<URL> urlList = new ArrayList<>();
        for( String urlString: startUrls ) {
            try {
                urlList.add( new URL(urlString));
            } catch (Throwable t) {
                t.printStackTrace(System.err);
            }
        }
        return urlList;
    }

    /**
     * The current configuration is taken before any temporary properties are set; it is the source
     * for the preserved and listener values copied below.
     */
    private void prepareTemporaryConfig(boolean useLogging) throws Exception {
        ConfigurationManager manager = ConfigurationManager.getInstance();

        Configuration defaultConfig = manager.getCurrent();
        // set empty properties as base for the server ( that will remove any old properties)
        manager.setTemporaryProperties(new Properties());
        // The createProperties hook builds the base of the overlay; the steps below only add keys
        // to it.
        Properties prop = createProperties(useLogging);

        // preserve global settings that are used for help center
        if( ConfigurationManager.isHelpCenterMode() ) {
            // Example: with preserveConfigProperties unset, the list begins with a comma followed
            // by the license key and the three theme keys; the leading empty entry is skipped by
            // the trim and length check. A key is copied only when the captured configuration
            // holds a value for it.
            String preserveSettings = System.getProperty( "preserveConfigProperties", "" );
            preserveSettings += "," + String.join( ",", ConfigKey.LICENSEKEY.getKey(), "theme.themename", "theme.themecolors", "theme.themepermissions" );
            for(String key: preserveSettings.split( "," )) {
                key = key.trim();
                if( (key.length() == 0 ) ){
                    continue;
                }
                String value = defaultConfig.get( key );
                if( value != null ) {
                    prop.put(key, value);
                }
            }
        }

        // include listener settings to enable a change of the encrypted http setting for a server
        copyListenerSettings( defaultConfig, prop );

        // The finished overlay replaces the empty one set before createProperties ran.
        manager.setTemporaryProperties(prop);
    }

    /**
     * Copy the listener settings to the temporary config that are in relation to the connection type.
     *
     * @param defaultConfig the config of the project that is edited
     * @param prop the new temporary config setting
     */
    private void copyListenerSettings( @Nonnull Configuration defaultConfig, @Nonnull Properties prop ) {
        // include listener settings to enable a change of the encrypted http setting for a server
        String connectionType = defaultConfig.get( ConfigKey.LISTENER_CONNECTION_TYPE );
        // Only "secure" and "plain_and_secure" are handled; both become "plain_and_secure" in the
        // overlay. Any other or missing connection type adds nothing, so the overlay keeps the
        // server defaults.
        if( "plain_and_secure".equals( connectionType ) || "secure".equals( connectionType ) ) {
            prop.put( ConfigKey.LISTENER_CONNECTION_TYPE.getKey(), "plain_and_secure" );
            // The certificate type, the certificate and the private key are copied only when set,
            // so absent values stay absent in the overlay.
            for(String key: new String[]{"listener.ssl.certificate.type", ConfigKey.LISTENER_SSL_CERTIFICATE.getKey(), ConfigKey.LISTENER_SSL_PRIVATEKEY.getKey()}) {
                String value = defaultConfig.get( key );
                if( value != null ) {
                    prop.put( key, value );
                }
            }
        }
    }

    /**
     * Hook to change the temporary config.
     * @param logEnabled true-> log into a temporary file, false-> no log file
     * @return the properties
     * @throws Exception on error
     */
    protected @Nonnull Properties createProperties(boolean logEnabled) throws Exception
    {
        // A fresh overlay is built on each call; nothing from earlier calls is reused.
        Properties prop = new Properties();

        prop.setProperty(ConfigKey.SYSTEMPERMISSION_ENABLED.getKey(), "true");

        if (port != null) {
            // Example: "-port 8080" stores "8079" as the listener port; "-sslport 8443" likewise
            // stores "8442".
            prop.setProperty(ConfigKey.LISTENER_PORT.getKey(), Integer.toString(Integer.parseInt(port) - 1));
        }
        if (sslPort != null) {
            prop.setProperty(ConfigKey.LISTENER_SSL_PORT.getKey(), Integer.toString(Integer.parseInt(sslPort) - 1));
        }

        // enable the console logging for this component in every case
        prop.setProperty(ConfigKey.LOG_LEVELS.getKey(), "{'Reporting':4,'Config':4}");
        // The logEnabled flag decides between a temporary log file and an empty log file setting.
        if (logEnabled) {
            try {
                // If the temporary file can't be created, the error is logged as fatal and no log
                // file key is set at all.
                File logFile = File.createTempFile("recovery-configuration-", ".log");
                System.out.println("Logging to: " + logFile);
                prop.setProperty(ConfigKey.LOG_FILE.getKey(), logFile.toString());
            } catch (IOException e) {
                LogManager.getConfigLogger().fatal(e);
            }
        } else {
            prop.setProperty(ConfigKey.LOG_FILE.getKey(), "");
        }

        // Maps plugin ids to true or false; it is filled from the plugin directories first, then
        // the fixed entries and the -plugins entries override it.
        Map<String, Object> pluginValues = new HashMap<String, Object>();
        for (ResourceFile dir : ServerPluginManager.getInstance().getPluginDirs()) {
            ResourceFile[] plugins = dir.listFiles();
            if (plugins != null) {
                for (ResourceFile plugin : plugins) {
                    String name = plugin.getName();
                    if (name.endsWith(".zip")) {
                        // The id is the zip name without its four-character ".zip" suffix, e.g.
                        // "authentication.x.zip" gives "authentication.x".
                        String pluginName = name.substring(0, name.length() - 4);
                        // In help center mode every zip gets an entry, true only for the listed
                        // plugins. Otherwise only zips whose names start with "authentication."
                        // get an entry, which is true, and the rest are left out of the map.
                        if (ConfigurationManager.isHelpCenterMode()) {
                            pluginValues.put(pluginName, Boolean.valueOf(helpCenterPlugins.contains(pluginName)));
                        } else if (name.startsWith("authentication.")) {
                            pluginValues.put(pluginName, Boolean.TRUE);
                        }
                    }
                }
            }
        }
        // Set after the scan, so these two stay off even if a scanned zip had the same id;
        // -plugins entries come last and can switch them back on.
        pluginValues.put("setupwizard", Boolean.FALSE);
        pluginValues.put("notification", Boolean.FALSE);
        if (extraPlugins != null) {
            for (String plugin : extraPlugins.split(",")) {
                plugin = plugin.trim();
                if (!plugin.isEmpty()) {
                    pluginValues.put(plugin, Boolean.TRUE);
                }
            }
        }
        // The map is stored as a JSON object of plugin id to boolean under the activated-plugins
        // key.
        prop.setProperty(ConfigKey.PLUGINS_ACTIVATED.getKey(), new Json().toJson(pluginValues));
        return prop;
    }

    /**
     * Shared by the window title, the console messages and the login id and source of the login
     * processor.
     */
    private static String getTitle() {
        return ConfigurationManager.isHelpCenterMode() ? "Help Center" : "Recovery Manager";
    }

    /**
     * Closing any frame built here, including the help window, ends the JVM.
     */
    private JFrame createFrame()
    {
        JFrame frame = new JFrame( getTitle() );
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        // The icon is resolved relative to RecoveryConfiguration, not to this class.
        WindowIcon.setApplicationIcon(frame, RecoveryConfiguration.class.getResource("Config-Manager.ico") );
        return frame;
    }

    private void showMainWindow() throws HeadlessException
    {
        try
        {
            // Tries the platform look and feel; any failure keeps the Swing default.
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
        }
        catch( Exception e )
        {
            // use the default look and feel
        }
        JFrame frame = createFrame();

        Container contentPane = frame.getContentPane();
        JPanel head = new JPanel();
        JLabel headline = new JLabel();
        JLabel description = new JLabel();
        JLabel info = new JLabel();

        // Only the texts differ between the two modes; the layout stays the same.
        if(ConfigurationManager.isHelpCenterMode()) {
            headline.setText( "Help Center for your Server" );
            description.setText( "Allows localhost only access to a help tool via a separate web application." );
        } else {
            headline.setText( "Recovery and Configuration for your Server" );
            description.setText( "Allows localhost only access to a configuration tool via a separate web application." );
        }
        head.setBackground( Color.white );
        head.setLayout( new GridBagLayout() );
        headline.setFont( headline.getFont().deriveFont( Font.BOLD ) );

        description.setVerticalAlignment( SwingConstants.TOP );
        head.add( headline, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 10, 5, 2 ), 0, 0 ) );
        head.add( description, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 2, 20, 5, 5 ), 0, 0 ) );
        // The icon sits in the right column and spans both text rows.
        head.add( info, new GridBagConstraints( 1, 0, 1, 2, 0, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets( 10, 37, 10, 10 ), 0, 0 ) );
        URL iconURL = RecoveryConfiguration.class.getResource("Config_32.png");
        // A missing icon resource leaves the label without an icon instead of failing.
        info.setIcon(iconURL != null ? new ImageIcon(iconURL) : null);
        contentPane.add( head, BorderLayout.NORTH );
        JLabel warning = new JLabel( ConfigurationManager.isHelpCenterMode()
                            ?   "<html><center>"
                                + "<p>This tool is mainly designed for help purposes."
                                + "<p style='padding-top: 5px;'><span style='color: #aa0000; font-size: 80%;'>Attention: the access is localhost only and does not provide all server functionality.</span>"
                            :   "<html><center>"
                                + "<p>This tool is mainly designed for configuration recovery purposes."
                                + "<p>All features from the remote configuration manager are available."
                                + "<p style='padding-top: 5px;'><span style='color: #aa0000; font-size: 80%;'>Attention: the access is localhost only and does not provide all server functionality.</span>"
                    );

        // Reads url when clicked, so the copied text is whatever start has set by then.
        copyUrlAction = new AbstractAction("Copy URL to clipboard") {

            @Override
            public void actionPerformed(ActionEvent e) {
                StringSelection str = new StringSelection(url);
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(str, str);
            }
        };
        // Stays disabled while url still holds the placeholder; start enables it after setting the
        // real address.
        copyUrlAction.setEnabled( false );
        JPopupMenu popup = new JPopupMenu();
        popup.add( copyUrlAction);
        // HTML text lets the hover handler underline the URL with a u tag.
        urlLabel = new JLabel("<html>" + url + "</html>");
        urlLabel.setFont( new Font( "Dialog", Font.PLAIN, 20));
        urlLabel.setForeground(new Color(0x41b7));
        urlLabel.setCursor( new Cursor( Cursor.HAND_CURSOR ) );
        urlLabel.setComponentPopupMenu( popup );
        urlLabel.addMouseListener( new MouseListener()
        {

            @Override
            public void mouseReleased( MouseEvent e )
            {
            }

            @Override
            public void mousePressed( MouseEvent e )
            {
            }

            @Override
            public void mouseExited( MouseEvent e )
            {
                // Restores the plain text when the mouse leaves the label.
                urlLabel.setText( "<html>" + url + "</html>");
            }

            @Override
            public void mouseEntered( MouseEvent e )
            {
                // Underlines only a real http URL, never the placeholder.
                if( url.startsWith("http")) {
                    urlLabel.setText( "<html><u>" + url + "</u></html>" );
                }
            }

            @Override
            public void mouseClicked( MouseEvent e )
            {
                try
                {
                    // Only a left click on a real URL opens the browser; any failure is logged
                    // instead of shown.
                    if( e.getButton()== MouseEvent.BUTTON1 && url.startsWith("http"))
                    {
                        openBrowser( new URI(url));
                    }
                }
                catch( Exception e1 )
                {
                    LogManager.getConfigLogger().error( e1 );
                }

            }
        } );

        JPanel panel = new JPanel();
        panel.setLayout( new GridBagLayout() );
        panel.add( warning, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 20, 0 ), 0, 0 ) );
        panel.add( urlLabel, new GridBagConstraints( 1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        Dimension preferredSize = panel.getPreferredSize();
        // Keeps the center panel at least 200 pixels high even if its content needs less.
        preferredSize.height = Math.max( 200, preferredSize.height );
        panel.setPreferredSize( preferredSize );

        contentPane.add( panel, BorderLayout.CENTER );
        // define buttons
        JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        // Overriding fireActionPerformed makes a click end the JVM directly. As the root pane's
        // default button, pressing Enter in the window also shuts it down.
        JButton shutdown = new JButton( "Shutdown" ) {
            @Override // on click on shutdown we close the application
            protected void fireActionPerformed( ActionEvent event )
            {
                System.exit(0);
            }
        };
        frame.getRootPane().setDefaultButton( shutdown );
        buttonPanel.add( shutdown );
        contentPane.add( buttonPanel, BorderLayout.SOUTH );

        // pack runs before centering so the frame's final size is known.
        frame.pack();

        frame.setLocationRelativeTo( null );
        frame.setVisible( true );
    }

    /**
     * Import the config with the given name and the specified properties file.
     * @param configName the name of the config
     * @param fileName the name of the properties file
     * @param overwrite if true,the config will be overwritten. If not, test it the name already exists
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No remote user input is used")
    private void importConfig(String configName, String fileName, boolean overwrite) {
        // The first message tells whether an existing configuration may be replaced.
        if( overwrite) {
            System.out.println("Forced import of configuration requested (will overwrite old configuration if necessary).");
        } else {
            System.out.println("Import of configuration requested.");
        }
        // Checks run in order: name present, file present, "scope/name" format, known and writable
        // scope, non-empty name, existing-configuration rule, readable file. Each failure prints
        // to System.err and returns without throwing.
        if (configName != null) {
            if (fileName != null) {
                // Only the first '/' splits. "User/myConfig" gives scope "User" and name
                // "myConfig"; "User/a/b" gives the name "a/b"; "User/" gives an empty name, which
                // is rejected below.
                int separator = configName.indexOf('/');
                if (separator >= 0) {
                    //Writes the configuration to the specified scope with the specified name
                    FileInputStream fin = null;
                    String scopeName = configName.substring(0, separator);
                    String config = configName.substring(separator + 1);
                    int scope = getScopeId( scopeName );

                    // An unknown scope prefix gives -1 from getScopeId, which checkWriteScope
                    // rejects with its own message.
                    if (checkWriteScope(scope)) {
                        if (config.length() > 0) {
                            ConfigurationManager cm = ConfigurationManager.getInstance();
                            // An existing configuration without the force option only prints a
                            // suggestion and imports nothing.
                            if ((cm.get(scope, config) != null) && !overwrite) {
                                System.err.println("A configuration with the name \"" + config
                                    + "\" already exists in the scope \"" + ConfigurationManager.getScopeName(scope)
                                    + "\". Please specify another name,\nor use the command line argument forceImportConfig instead, to overwrite the configuration, e.g.:\n"
                                    + "java -cp inetcore.jar com.inet.config.recovery.RecoveryConfiguration -forceImportConfig " + configName + " " + fileName);
                            } else {
                                File sourceFile = new File(fileName);
                                if (checkSourceFile(sourceFile)) {
                                    try {
                                        // The file is opened before any deletion. The old
                                        // configuration is deleted only with overwrite, and the
                                        // import then writes into the same scope and name.
                                        fin = new FileInputStream(sourceFile);
                                        if (cm.get(scope, config) != null) {
                                            if (overwrite) {
                                                System.out.println("Deleting old configuration at " + configName + "...");
                                                cm.delete(scope, config);
                                            }
                                        }
                                        System.out.println("Importing configuration into " + configName + "...");
                                        cm.importFromStream(scope, config, fin);
                                        fin.close();
                                        cm.get(scope, config);
                                        System.out.print("The configuration \"" + config + "\" was successfully imported into the scope \""
                                            + ConfigurationManager.getScopeName(scope) + "\"");
                                        // For scope 2 the success message adds the operating
                                        // system user name.
                                        if( scope == 2) {
                                            System.out.println(" for the user \"" + System.getProperty("user.name") + "\".");
                                        } else {
                                            System.out.println(".");
                                        }
                                    } catch (SecurityException e) {
                                        // SecurityException, IOException and
                                        // IllegalArgumentException each get their own message; any
                                        // other unchecked exception leaves this method and reaches
                                        // main.
                                        System.err.println("A SecurityException occurred, please check your rights for the selected scope.");
                                        System.err.println(e.getLocalizedMessage());
                                    } catch (IOException e) {
                                        System.err.println("A exception occurred while reading from the specified file.");
                                        System.err.println(e.getLocalizedMessage());
                                    } catch (IllegalArgumentException e) {
                                        System.err.println("Importing failed due to the following problem:");
                                        System.err.println(e.getLocalizedMessage());
                                    } finally {
                                        // The stream is closed again here after the close above;
                                        // errors from this close are ignored.
                                        if (fin != null) {
                                            try {
                                                fin.close();
                                            } catch (IOException e) {
                                                //Ignore. Cannot be handled anywhere
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            System.err.println("A name for the new configuration must be specified.");
                        }
                    }
                } else {
                    System.err.println("The configuration name must be in the format scope/name, e.g. User/myConfig");
                }
            } else {
                if( overwrite) {
                    System.err.println("A properties file must be specified.");
                    System.err.println("Usage: java -cp inetcore.jar com.inet.config.recovery.RecoveryConfiguration -forceImportConfig <name> < file>");
                } else {
                    System.err.println("A properties file must be specified.");
                    System.err.println("Usage: java -cp inetcore.jar com.inet.config.recovery.RecoveryConfiguration -importConfig <name> < file>");
                }
            }
        } else {
            if( overwrite) {
                System.err.println("The new configuration name must be specified in the format scope/name, e.g. User/myConfig");
                System.err.println("Usage: java -cp inetcore.jar com.inet.config.recovery.RecoveryConfiguration -forceImportConfig <name> < file>");
            } else {
                System.err.println("The new configuration name must be specified in the format scope/name, e.g. User/myConfig");
                System.err.println("Usage: java -cp inetcore.jar com.inet.config.recovery.RecoveryConfiguration -importConfig <name> < file>");
            }

        }
    }

    /**
     * Tests in order that the file exists, is a regular file and is readable, and prints a message
     * for the first test that fails.
     */
    private static boolean checkSourceFile(File sourceFile) {
        if (!sourceFile.exists()) {
            System.err.println("A file with the name \"" + sourceFile.getName() + "\" does not exist.");
            return false;
        }
        if (!sourceFile.isFile()) {
            System.err.println("The specified source file \"" + sourceFile.getName() + "\" is not a file.");
            return false;
        }
        if (!sourceFile.canRead()) {
            System.err.println("The specified source file \"" + sourceFile.getName() + "\" is not readable.");
            return false;
        }
        return true;
    }

    /**
     * Rejects the -1 of an unknown scope name first, then any scope that isn't writable. For scope
     * 2 without file persistence the message adds a hint to use the system scope.
     */
    private static boolean checkWriteScope(int scope) {
        if (scope == -1) {
            System.err.println("Only the import to scope \"" + ConfigurationManager.getScopeName(2)
                + "\" or \"" + ConfigurationManager.getScopeName(1)
                + "\" is possible.");
            return false;
        }

        if (!ConfigurationManager.isWriteable(scope)) {
            String message = "You have no writing rights to scope \""
                + ConfigurationManager.getScopeName(scope) + "\".";
            if ((scope == 2) && !Persistence.isFilePersistence()) {
                message += "\nIf you do not use the file based persistence then you have to use the SYSTEM scope.";
            }

            System.err.println(message);
            return false;
        }
        return true;
    }

    /**
     * The read counterpart of checkWriteScope: it rejects the -1 of an unknown scope name, then
     * any scope that isn't readable.
     */
    private static boolean checkReadScope(int scope) {
        if (scope == -1) {
            System.err.println("Only the export from scope \"" + ConfigurationManager.getScopeName(2)
                + "\" or \"" + ConfigurationManager.getScopeName(1)
                + "\" is possible.");
            return false;
        }

        if (!ConfigurationManager.isReadable(scope)) {
            System.err.println("You have no rights to read from scope \"" + ConfigurationManager.getScopeName(scope) + "\".");
            return false;
        }
        return true;
    }

    /**
     * Compares case-insensitively against the names of scope 2, then scope 1; any other prefix
     * gives -1. Example: "user" matches if scope 2's name is "User".
     */
    private static int getScopeId(String scopeName) {
        int scope = -1;
        if (scopeName.equalsIgnoreCase(ConfigurationManager.getScopeName(2))) {
            scope = 2;
        } else if (scopeName.equalsIgnoreCase(ConfigurationManager.getScopeName(1))) {
            scope = 1;
        }
        return scope;
    }

    /**
     * @param configName the name of the configuration.
     * @param fileName the name ofthe target file.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No remote user input is used")
    private void exportConfig(String configName, String fileName) throws SecurityException, IOException {
        // Uses the same "scope/name" format as the import; each invalid case prints a message and
        // returns, and nothing is written.
        System.out.println("Export of configuration requested.");
        if (configName == null || fileName == null) {
            System.err.println("The configuration name (in the format scope/name, e.g. User/myConfig) and a file to export to must be specified.");
            System.err.println("Usage: java -cp inetcore.jar com.inet.config.recovery.RecoveryConfiguration -exportConfig <name> < file>");
            return;
        }

        int separator = configName.indexOf('/');
        if (separator < 0) {
            System.err.println("The configuration name must be in the format scope/name, e.g. User/myConfig");
            return;

        }

        String scopeName = configName.substring(0, separator);
        String config = configName.substring(separator + 1);
        int scope = getScopeId(scopeName);

        if (checkReadScope(scope)) {
            if (config.length() > 0) {
                ConfigurationManager cm = ConfigurationManager.getInstance();
                try {
                    // A SecurityException while looking up the configuration is reported as denied
                    // access rather than thrown.
                    if (cm.get(scope, config) == null) {
                        System.err.println("The Configuration " + ConfigurationManager.getScopeName(scope) + "/" + config + " does not exist.");
                        return;
                    }
                } catch (SecurityException e) {
                    System.err.println("Access denied for the scope " + ConfigurationManager.getScopeName(scope) + ".");
                    return;
                }
                // The target file is created, and an existing one truncated, only after every
                // check passes. Exceptions from creating or writing it propagate to consumeArgs,
                // which prints their message.
                cm.exportToStream(scope, config, new FileOutputStream(new File(fileName)));
            } else {
                System.err.println("A name for the configuration must be specified.");
            }
        }
    }

    /**
     * Prints out all available configurations
     */
    private static void listConfigurations() {
        // Scope 1 is listed under "System Scope" and scope 2 under "User Scope".
        System.out.println("System Scope");
        System.out.println("------------");
        printConfigurations(1);
        System.out.println();
        System.out.println("User Scope");
        System.out.println("----------");
        printConfigurations(2);

    }

    private static void printConfigurations(int scope) {
        // Prints only the names, one per line, in the order getAll returns them.
        for (Configuration cfg : ConfigurationManager.getInstance().getAll(scope)) {
            System.out.println(cfg.getName());
        }
    }

    /**
     * Try to open a browser.
     *
     * @param url the url to display
     */
    private static void openBrowser(URI url)
    {
        try
        {
            // Any Throwable here, e.g. an unsupported desktop or a headless environment, is logged
            // as a warning and leads to the OS command fallback.
            Desktop.getDesktop().browse( url );
        }
        catch( Throwable e )
        {
            LogManager.getConfigLogger().warn( e );
            // browsing the desktop is not supported -> try to use a command line
            openWithOsCommand( url );
        }
    }

    /**
     * Chooses a command by getOsType: 1 for Windows, 2 for Mac, anything else for the Unix branch.
     * Any Throwable, including a failure of the Mac reflection call, is wrapped in a
     * RuntimeException with the original as its cause.
     */
    @SuppressFBWarnings(value = "COMMAND_INJECTION", justification = "No client parameter are used")
    private static void openWithOsCommand(Object url) throws RuntimeException
    {
        int osType = getOsType();
        String cmd = null;
        String urlStr = url.toString();
        try
        {
            switch( osType )
            {
            case 1: // window
                // the call of cmd will be executing the URL
                cmd = "cmd.exe /C explorer \"" + urlStr + '"';

                // On Windows the process is started and not waited for.
                Runtime.getRuntime().exec( cmd );
                break;

            case 2: // mac
                // On Mac, open is run and awaited; only a non-zero exit code leads to the
                // reflective openURL call.
                if( (Runtime.getRuntime().exec( new String[]{"open", urlStr} ).waitFor() != 0) )
                {
                    Class<?> fileMgr = Class.forName( "com.apple.eio.FileManager" );
                    Method openURL = fileMgr.getDeclaredMethod( "openURL", new Class[]{String.class} );
                    openURL.invoke( null, url );
                }
                break;

            case 0:
            default: // unix or other
                // lets guess. (openURL from mac is not available in Linux)
                String[] browsers = {
                    "xdg-open", "gnome-open", "kfmclient exec", "sensible-browser", "x-www-browser", "firefox", "google-chrome", "opera", "konqueror", "epiphany", "netscape",
                    "mozilla" };
                // Tries each command in order until one exits with code 0. A command that can't be
                // started throws, is caught and the next is tried. Multi-word entries are split on
                // whitespace, so "kfmclient exec" runs as ["kfmclient", "exec", url]. If none
                // succeeds, the method ends without an error.
                for( int i = 0; i < browsers.length; i++ )
                {
                    try
                    {
                        String pattern = "\\s+";
                        String[] parts = browsers[i].split( pattern );
                        String[] cmdStr = new String[parts.length + 1];
                        System.arraycopy( parts, 0, cmdStr, 0, parts.length );
                        cmdStr[cmdStr.length - 1] = urlStr;
                        int returnValue = Runtime.getRuntime().exec( cmdStr ).waitFor();
                        if( returnValue == 0 )
                        {
                            break;
                        }
                        continue;
                    }
                    catch( Exception e )
                    {
                        // we just test all browsers
                    }
                }
                break;
            }
        }
        catch( Throwable e )
        {
            throw new RuntimeException( "The using the os specific fallback failed: " + e.getMessage(), e );
        }
    }

    private static int getOsType()
    {
        // An os.name containing "Win" gives 1 and is tested before "Mac", which gives 2; any other
        // name gives 0. An exception, such as a missing os.name, also leaves 0.
        int osType = 0; // unknown

        try
        {
            String osName = System.getProperty( "os.name" );
            if( osName.indexOf( "Win" ) != -1 )
                osType = 1; // Windows
            else if( osName.indexOf( "Mac" ) != -1 )
                osType = 2; // mac
        }
        catch( Exception e )
        {
        }
        return osType;
    }

    /**
     * The IP addresses to listen on as "," separated values.
     * @return the bind addresses
     */
    @Nonnull
    private static String getBindAddresses()
    {
        String addresses = "127.0.0.1";
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while( interfaces.hasMoreElements() )
            {
                Enumeration<InetAddress> ips = interfaces.nextElement().getInetAddresses();
                while( ips.hasMoreElements() )
                {
                    InetAddress ip = ips.nextElement();
                    if( ip instanceof Inet6Address )
                    {
                        return addresses + ",::1";
                    }
                }
            }
        }
        catch( Throwable e )
        {
            LogManager.getConfigLogger().debug( e );
        }
        return addresses;
    }
}
