package com.inet.logging;

import com.inet.plugin.ServerPluginManager;
import com.inet.thread.ThreadUtils;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Static logging helper. <br>
 * Contains cache of all loggers and all available appenders for logging output.
 */
public class LogManager extends LogSetup {

    /**
     * Also serves as the lock for every write to spoolerThread.
     */
    private static final Map<String, Logger> loggerCache = new ConcurrentHashMap<>();

    /**
     * The lists are changed only under their own lock, and the arrays are rebuilt from them for
     * iteration without a lock. toArray reuses the old array when it is large enough and writes
     * null after the last element. For example, removing one of 3 appenders leaves [a, b, null],
     * which is why dispatch stops at the first null.
     */
    private static final List<LoggingAppender> appenderList = new ArrayList<>();

    private static LoggingAppender[] appenderArray = new LoggingAppender[0];

    private static final List<LoggingAppender> preparerList = new ArrayList<>();

    private static LoggingAppender[] preparerArray = new LoggingAppender[0];

    /**
     * Replaced as a whole by the synchronized addSourceFactory and read without a lock in log().
     */
    private static SourceFactory[] sourceFactoryArray = new SourceFactory[0];

    private static final StreamAppender defaultAppender = new StreamAppender();

    private static Thread spoolerThread;

    private static Logger configLogger;

    private static Logger applicationLogger;

    static {
        // Registered synchronously, so output works before the asynchronous setup below has
        // finished.
        addLoggingAppender(defaultAppender);

        // Captures the stack of the class initialization and attaches it to any failure of the
        // asynchronous setup.
        final Exception startException = new Exception();
        // finish the logging setup in a separated thread
        ForkJoinPool.commonPool().execute(() -> {
            try {
                // start of config logging
                configLogger = getLogger("Config");

                // attach the default file logger
                addLoggingAppender(new FileAppender());

                // start event spooler that passes events to appenderArray asynchronous
                startSpooler();
            } catch (Throwable t) {
                t.addSuppressed(startException);
                t.printStackTrace();
            }
        });
    }

    /**
     * Starts the thread that passes the queued events to the appenders.
     */
    private static void startSpooler() {
        synchronized (loggerCache) {
            if (spoolerThread == null && defaultAppender != null) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        spoolerThread = Thread.currentThread();
                        LogID.setID("logger");
                        while (true) {
                            // The loop ends only after a stop was requested and the queue is
                            // drained.
                            if (spoolerThread == null && EventQueue2.isEmpty()) {
                                break;
                            }
                            try {
                                dispatch(EventQueue2.take(), appenderArray);
                            } catch (InterruptedException e) {
                                // An interrupt requests a stop, and the loop still drains the
                                // remaining events before exiting.
                                spoolerThread = null;
                            } catch (OutOfMemoryError e) {
                                // too bad if we are in OOM
                            } catch (Throwable t) {
                                //unexpected exception, can not do much, better keep this worker alive
                                try {
                                    // log that exception to trace file.
                                    getConfigLogger().debug(t);
                                } catch (Throwable t2) {
                                    // nothing more we can do, so print the exception
                                    t2.printStackTrace(System.err);
                                }
                            }
                        }
                        synchronized (loggerCache) {
                            spoolerThread = null;
                        }
                        getConfigLogger().debug("Logging Spooler stopped");
                    }
                }, "Logging Spooler");
                thread.setDaemon(true);
                thread.start();
                spoolerThread = thread;
            }
        }
    }

    /**
     * Stop the logging. This should not be used normally but only in case of shutdown.
     */
    public static void stopSpooler() {
        // The thread is read before clearing. Once cleared, log() dispatches on the calling thread
        // instead of queuing.
        Thread thread = spoolerThread;
        synchronized (loggerCache) {
            spoolerThread = null;
        }
        // allow the spooler to end gracefully
        if (thread != null) {
            // Waits up to 100 × 10 ms, about 1 s, for the spooler to drain the queue.
            for (int i = 0; i < 100; i++) {
                if (EventQueue2.isEmpty() || !thread.isAlive()) {
                    break;
                }
                try {
                    thread.join(10);
                } catch (InterruptedException e) {
                    // can be ignored
                }
            }

            // interrupt to force close in any case
            thread.interrupt();

            // After the interrupt, waits up to 10 × 10 ms more for the thread to end.
            for (int i = 0; i < 10; i++) {
                try {
                    thread.join(10);
                    if (!thread.isAlive()) {
                        break;
                    }
                } catch (InterruptedException e) {
                    // can be ignored
                }
            }
        }
        // now interrupted or ended we can empty the queue
        while (!EventQueue2.isEmpty()) {
            try {
                // Events still left in the queue are written on this thread.
                dispatch(EventQueue2.take(), appenderArray);
            } catch (InterruptedException e) {
                e.printStackTrace(System.err);
            }
        }
        // now we can close the stream
        defaultAppender.closeLogStream();
    }

    /**
     * Generate or get existing Logger for the given module.<br>
     * Package like names of some libraries are mapped to a module name. The name of the module is used in log lines.
     *
     * @param module name of module to log, the name is used on logging output
     * @return Logger for module
     */
    @Nonnull
    public static Logger getLogger(@Nonnull String module) {
        // Any getLogger call after stopSpooler starts a new spooler.
        if (spoolerThread == null) {
            startSpooler();
        }
        String modifiedModule = module;
        modifiedModule = mapModuleName(modifiedModule);
        Logger log = loggerCache.get(modifiedModule);
        if (log == null) {
            // A mapping that only changes letter case is not reported.
            if (!module.equalsIgnoreCase(modifiedModule)) {
                getConfigLogger().debug("Changed Logger '" + module + "' to '" + modifiedModule + "'");
            }
            log = new ConfigLevelLogger(modifiedModule);
            loggerCache.put(modifiedModule, log);
        }
        return log;
    }

    @Nonnull
    private static String mapModuleName(@Nonnull String module) {
        // map package like names to module names
        int firstDot = module.indexOf('.');
        // Fixed prefixes are checked before the generic rule. Prefixes without a trailing dot also
        // match longer names such as "org.jose4jx". Names without a dot, or starting with one, are
        // returned as they are.
        if (firstDot > 0) {
            if (module.startsWith("waffle.")) {
                return "Authentication";
            }
            if (module.startsWith("com.bradmcevoy.")) {
                return "Webdav";
            }
            if (module.startsWith("net.sf.ehcache.")) {
                return "Cache";
            }
            if (module.startsWith("com.asual.lesscss.")) {
                return "Theme";
            }
            if (module.startsWith("org.eclipse.jetty.")) {
                return "Webserver";
            }
            if (module.startsWith("com.inet.http.")) {
                return "Webserver";
            }
            if (module.startsWith("com.inet.webserver.")) {
                return "Webserver";
            }
            if (module.startsWith("org.shredzone.acme4j")) {
                return "Webserver";
            }
            if (module.startsWith("org.jose4j")) {
                return "Webserver";
            }
            if (module.startsWith("org.mongodb.")) {
                return "Persistence";
            }
            if (module.startsWith("org.bson.")) {
                return "Persistence";
            }
            if (module.startsWith("com.azure.cosmos.")) {
                return "Cosmos DB";
            }
            if (module.startsWith("com.azure.core.")) {
                return "Cosmos DB";
            }
            if (module.startsWith("com.azure.identity.")) {
                return "Cosmos DB";
            }
            if (module.startsWith("com.microsoft.aad.msal4j.")) {
                return "Cosmos DB";
            }
            if (module.startsWith("io.netty.")) {
                return "Netty";
            }
            if (module.startsWith("reactor.")) {
                return "Netty";
            }
            if (module.startsWith("software.amazon.awssdk.")) {
                return "DynamoDB";
            }
            // capitalize to have a common look of the loggers
            if (firstDot > 3) {
                return capitalize(module.substring(0, firstDot));
            }
            int secondDot = module.indexOf('.', firstDot + 1);
            if (secondDot > 0) {
                // short first part like "com" or "org": use the second part
                String moduleName = capitalize(module.substring(firstDot + 1, secondDot));
                // add the third part if there is one
                int thirdDot = module.indexOf('.', secondDot + 1);
                // "org.apache.http.client" gives "Apache Http", while "org.apache.x" gives
                // "Apache". An empty third part, as in "org.foo..x", is skipped. "org.apache" has
                // no second dot and is returned unchanged.
                if (thirdDot > 0 && thirdDot - secondDot > 1) {
                    return moduleName + ' ' + capitalize(module.substring(secondDot + 1, thirdDot));
                }
                return moduleName;
            }
        }
        return module;
    }

    private static String capitalize(@Nonnull String string) {
        // Only a lowercase first character is changed, and an empty string is returned as it is.
        if (string.length() > 0 && Character.isLowerCase(string.charAt(0))) {
            return Character.toUpperCase(string.charAt(0)) + string.substring(1);
        }
        return string;
    }

    /**
     * Get a list of all active log modules that created a logger instance.
     *
     * @return List of all active log modules.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static List<String> getCreatedLoggerNames() {
        // A sorted snapshot; later loggers do not appear in the returned fixed-size list.
        Object[] logs = loggerCache.keySet().toArray();
        Arrays.sort(logs);
        return (List)Arrays.asList(logs);
    }

    /**
     * Add a new appender to events from logger.
     *
     * @param appender LoggingAppender to use
     */
    public static void addLoggingAppender(LoggingAppender appender) {
        // Null is rejected because dispatch treats a null entry as the end of the array.
        if (appender == null) {
            throw new NullPointerException("LoggingAppender is null");
        }
        synchronized (appenderList) {
            appenderList.add(appender);
            appenderArray = appenderList.toArray(appenderArray);
        }
    }

    /**
     * Remove a preparer from logger.
     *
     * @param preparer LoggingAppender to remove
     */
    public static void removeLoggingPreparer(LoggingAppender preparer) {
        synchronized (preparerList) {
            preparerList.remove(preparer);
            preparerArray = preparerList.toArray(preparerArray);
        }
    }

    /**
     * Add a new preparer to events from logger.
     *
     * @param preparer LoggingAppender to use
     */
    public static void addLoggingPreparer(LoggingAppender preparer) {
        if (preparer == null) {
            throw new NullPointerException("LoggingAppender is null");
        }
        synchronized (preparerList) {
            preparerList.add(preparer);
            preparerArray = preparerList.toArray(preparerArray);
        }
    }

    /**
     * Remove an appender from logger.
     *
     * @param appender LoggingAppender to remove
     */
    public static void removeLoggingAppender(LoggingAppender appender) {
        synchronized (appenderList) {
            appenderList.remove(appender);
            appenderArray = appenderList.toArray(appenderArray);
        }
    }

    /**
     * Set the PrintStream for log output.
     *
     * @see #getLogStream()
     * @param out the new PrintStream
     */
    public static void setLogStream(final PrintStream out) {
        defaultAppender.setLogStream(out);
    }

    /**
     * Returns the currently used PrintStream. <br>
     *
     * @return PrintStream
     * @see #setLogStream(PrintStream)
     */
    @Nullable
    public static PrintStream getLogStream() {
        return defaultAppender.getLogStream();
    }

    synchronized public static void addSourceFactory(SourceFactory factory) {
        ArrayList<SourceFactory> factories = new ArrayList<SourceFactory>(Arrays.asList(sourceFactoryArray));
        factories.add(factory);
        sourceFactoryArray = factories.toArray(sourceFactoryArray);
    }

    /**
     * Set the TraceCounter for each log line
     *
     * @param newCounter TraceCounter, can be null
     */
    public static void setTraceCounter(TraceCounter newCounter) {
        defaultAppender.setTraceCounter(newCounter);
    }

    /**
     * Get the config logger.
     * @return config logger
     **/
    @Nonnull
    public static Logger getConfigLogger() {
        Logger config = configLogger;
        // Until the asynchronous setup has set configLogger, every call returns a new temporary
        // logger.
        if (config != null) {
            return config;
        }
        // config is not yet initialized, so use a StaticLogger which delegates to it once available
        return new StaticLogger("Config") {
            @Override
            protected void log(LogLevel level, String prefix, Object msg) {
                Logger config = configLogger;
                // Output is forwarded only when the config logger is itself a StaticLogger.
                // Otherwise throwables go to standard error, and other messages go to standard
                // output if their level passes.
                if (config instanceof StaticLogger) {
                    ((StaticLogger)config).log(level, prefix, msg);
                } else {
                    if (msg instanceof Throwable) {
                        ((Throwable)msg).printStackTrace();
                    } else if (level.getValue() <= getLogLevel()) {
                        System.out.println(msg);
                    }
                }
            }

            @Override
            public void setLogLevel(int level) {
                super.setLogLevel(level);
                Logger config = configLogger;
                if (config != null) {
                    // The level is applied to the real config logger as well, once that exists.
                    config.setLogLevel(level);
                }
            }
        };
    }

    /**
     * Log for general considered log out, that should be visible with application based messages.
     *
     * @return logger
     */
    @Nonnull
    public static Logger getApplicationLogger() {
        if (applicationLogger == null) {
            // The core plugin id is matched case-insensitively against the loggers already
            // created. Until a match exists, the config logger is returned and the search repeats
            // on every call.
            String id = ServerPluginManager.getInstance().getCorePluginId();
            for (String logID : loggerCache.keySet()) {
                if (logID.equalsIgnoreCase(id)) {
                    applicationLogger = getLogger(logID);
                    break;
                }
            }
            if (applicationLogger == null) {
                // no logger of the core plugin created yet
                return getConfigLogger();
            }
        }
        return applicationLogger;
    }

    /**
     * Log a warning to the application logger and indicate that a deprecated method was called.
     */
    public static void deprecatedMessage() {
        // Everything is caught, so reporting a deprecation never throws into the caller.
        try {
            Logger logger = LogManager.getApplicationLogger();
            if (logger.isWarning()) {
                String deprecatedMethod = ThreadUtils.getCallerName(1);
                logger.warn("The method '" + deprecatedMethod + "' is deprecated and will be removed in future major versions."
                    + " See the API documentation for details of replacement. It is called from '" + ThreadUtils.getCallerName(2) + "'");
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Log some basics from runtime.
     *
     * @param connection to database to test connection ping.
     */
    public static void logDiagnostics(@Nullable final Connection connection) {
        // All lines use error level, so they pass any filter except level 0.
        final Logger logger = LogManager.getConfigLogger();
        if (connection != null) {
            // The ping runs on the common pool and is done only for Oracle, SQL Server and MySQL
            // or MariaDB. SQL Server also lists its running queries.
            ForkJoinPool.commonPool().execute(() -> {
                try {
                    String dbName = connection.getMetaData().getDatabaseProductName().toLowerCase();
                    String check = null;
                    if (dbName.contains("oracle")) {
                        check = "SELECT 1 FROM DUAL";
                    } else if (dbName.contains("sql server")) {
                        check = "SELECT 1";
                        logRunningQueries(connection);
                    } else if (dbName.contains("mysql") || dbName.contains("mariadb")) {
                        check = "SELECT 1";
                    }
                    if (check != null) {
                        long time = System.currentTimeMillis();
                        connection.createStatement().executeQuery(check).next();
                        logger.error("\tdatabase ping:             " + (System.currentTimeMillis() - time) + " ms");
                    }
                } catch (SQLException ex) {
                    logger.error(ex);
                }
            });
        }

        OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();

        logger.error("\tavailable processors:      " + bean.getAvailableProcessors());
        // This is negative when the platform does not provide a load average.
        logger.error("\tsystem load average:       " + bean.getSystemLoadAverage());
        // Integer division truncates to whole MB, so 3,221,225,472 bytes become 3072 MB.
        logger.error("\tmax heap memory:           " + Runtime.getRuntime().maxMemory() / 1024 / 1024 + " MB");
        logger.error("\ttotal heap memory:         " + Runtime.getRuntime().totalMemory() / 1024 / 1024 + " MB");
        logger.error("\tfree heap memory:          " + Runtime.getRuntime().freeMemory() / 1024 / 1024 + " MB");
        // The extended values are available only where the JDK provides com.sun.management.
        if (bean instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean ext = (com.sun.management.OperatingSystemMXBean)bean;
            logger.error("\tfree physical memory:      " + ext.getFreeMemorySize() / 1024 / 1024 + " MB");
            logger.error("\ttotal physical memory:     " + ext.getTotalMemorySize() / 1024 / 1024 + " MB");
            logger.error("\tfree swap space:           " + ext.getFreeSwapSpaceSize() / 1024 / 1024 + " MB");
            logger.error("\ttotal swap space:          " + ext.getTotalSwapSpaceSize() / 1024 / 1024 + " MB");
            logger.error("\tcommitted virtual memory:  " + ext.getCommittedVirtualMemorySize() / 1024 / 1024 + " MB");
            logger.error("\tsystem cpu load size:      " + ext.getCpuLoad());
            logger.error("\tprocess cpu load size:     " + ext.getProcessCpuLoad());
            logger.error("\tOperating system name:     " + ext.getName());
            logger.error("\tOperating system version:  " + ext.getVersion());
            logger.error("\tsystem architecture:       " + ext.getArch());
        }
    }

    /**
     * Uses SQL Server system views and logs one line per column of each running request.
     */
    private static void logRunningQueries(Connection connection) throws SQLException {
        if (connection.isClosed()) {
            return;
        }
        Logger logger = LogManager.getConfigLogger();
        String queryStatement = "SELECT  *\r\n" + "FROM    sys.dm_exec_requests  \r\n"
            + "        CROSS APPLY sys.dm_exec_sql_text(sql_handle)  ";
        try (Statement statement = connection.createStatement()) {
            try (ResultSet queryRes = statement.executeQuery(queryStatement);) {
                logger.error("Currently running Queries:");
                while (queryRes.next()) {
                    logger.error("NEXT Query:");
                    ResultSetMetaData md = queryRes.getMetaData();
                    int columnCount = md.getColumnCount();
                    for (int i = 1; i <= columnCount; i++) {
                        logger.error(md.getColumnLabel(i) + ": " + queryRes.getObject(i));
                    }
                }
            }
        }
    }

    static void log(String module, LogLevel level, String prefix, Object msg) {

        SourceDescription source = null;
        // The first factory that returns a non-null description wins, and with no factory the
        // source stays null.
        for (SourceFactory factory : sourceFactoryArray) {
            source = factory.getSourceDescription();
            if (source != null) {
                break;
            }
        }

        // LogID is read here on the logging thread, so a queued event keeps the id of the thread
        // that logged it.
        LoggingEvent event = new LoggingEvent(module, source, level, prefix, msg, LogID.getID());
        // the preparers get the event first and synchronously
        dispatch(event, preparerArray);
        // The spooler dispatches its own events directly instead of queuing them to itself.
        // Without a spooler, events go straight to the appenders on the calling thread.
        if (spoolerThread != null && spoolerThread != Thread.currentThread()) {
            // for all other threads we let the EventQueue fill asynchronous
            EventQueue2.put(event);
        } else {
            // in case of the spooler thread itself or in case of shutdown without thread we directly dispatch
            dispatch(event, appenderArray);
        }
    }

    /**
     * Dispatch to the given appenders. Stops at the first null entry.
     * @param event with content to dispatch
     * @param listener list of appender to receive the event.
     */
    static void dispatch(@Nonnull LoggingEvent event, LoggingAppender[] listener) {
        for (LoggingAppender dispatch : listener) {
            // A null entry marks the end of the used part of an array reused by toArray.
            if (dispatch == null) {
                return; // just ignore this log event
            }
            dispatch.append(event);
        }
    }

}
