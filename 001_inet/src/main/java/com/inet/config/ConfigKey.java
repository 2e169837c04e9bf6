package com.inet.config;

import com.inet.lib.json.Json;
import com.inet.logging.LogLevelsDefaults;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A configuration key and the associated data including the preset default value.
 *
 */
public class ConfigKey implements Serializable {

	/**
	 * This map must stay declared above every ConfigKey constant. Static fields initialize in
	 * textual order, and each constant's constructor registers itself here, so moving it below
	 * would hit a null map during class initialization. All access synchronizes on the map itself.
	 */
	@Nonnull
	private static final HashMap<String, ConfigKey> keyRegistry = new HashMap<>();
	public static final int MAX_KEY_LENGTH = 80;

	/** Metadata of the setup proxy. Has no default value. */
	@Nonnull
	public static final ConfigKey SETUP_PROXY_METADATA = new ConfigKey( "setupProxyMetaData", null, String.class );

	/** The versions from which the Plugin on this product has been set up. The structure is an json object where the key is the product module(plugin)
	 * id and the value is the plugin version. */
	@Nonnull
	public static final ConfigKey SETUP_LAST_MIGRATED_PLUGIN_VERSIONS = new ConfigKey( "lastMigratedPluginVersion", "{}", Map.class );
	@Nonnull
	public static final ConfigKey LICENSEKEY = new ConfigKey( "licensekey", "", String.class );
	@Nonnull
	public static final ConfigKey APPLICATION = new ConfigKey( "application", "", String.class );
	/**
	 * Map has neither valueOf(String) nor a constructor, so "{}" and any stored value convert
	 * through the Json stage.
	 */
	@Nonnull
	public static final ConfigKey LICENSETOKEN = new ConfigKey( "licensetoken", "{}", Map.class );
	/**
	 * Deprecated keys are still constructed and registered, so their key strings stay reserved and
	 * valueOf still resolves them.
	 */
	@Deprecated
	public static final ConfigKey REMOTEINTERFACE_ENABLED = new ConfigKey( "remoteInterface.enabled", "false", Boolean.class );
	/** Controls which page is shown on the login page. Values are 'product', 'cloud' or a URL. */
	@Deprecated
	public static final ConfigKey STARTPAGE_LOCATION = new ConfigKey( "startpage.location", "", String.class );
	/** URL of the logo for the publisher imprint (http or https). */
	@Nonnull
	public static final ConfigKey IMPRINT_LOGO_URL = new ConfigKey( "imprint.logo.url", "", String.class );
	/** Display the imprint text or only the logo. Has only influence when the logo url is set */
	@Nonnull
	public static final ConfigKey IMPRINT_LOGO_WITH_TEXT = new ConfigKey( "imprint.logo.withtext", "true", Boolean.class );
	/** ULR to the page that contains the publisher imprint (http or https). */
	@Nonnull
	public static final ConfigKey IMPRINT_CONTENT_URL = new ConfigKey( "imprint.content.url", "", String.class );
	/** The text displayed on the link for the imprint context information */
	@Nonnull
	public static final ConfigKey IMPRINT_CONTENT_LINKTEXT = new ConfigKey( "imprint.content.linktext", "", String.class );

	/** The user agent for the pwa prompt. Only on web browsers with this key in the user agent the prompt will be shown.
	 * If empty, the prompt will be shown on any browser. */
	@Nonnull
	public static final ConfigKey PWA_PROMPT_FILTER = new ConfigKey( "pwa.prompt.filter", "", String.class );

	/** Display a cookie banner. If an URL is set, only the link is displayed */
	@Nonnull
	public static final ConfigKey COOKIEBANNER_ACTIVE = new ConfigKey( "cookiebanner.active", "true", Boolean.class );

	/** the cookie banner message. Supports html code (no script). With an empty message only the link from {@link #COOKIEBANNER_LINK} is displayed */
	@Nonnull
	public static final ConfigKey COOKIEBANNER_MESSAGE = new ConfigKey( "cookiebanner.message", "", String.class );

	/** the cookie banner link to a privacy policy statement. With an empty message only the link is displayed */
	@Nonnull
	public static final ConfigKey COOKIEBANNER_LINK = new ConfigKey( "cookiebanner.link", "", String.class );

	/** The port type for the web listener either "plain", "ssl" (ssl only), "dual" or "proxy" */
	@Nonnull
	public static final ConfigKey LISTENER_CONNECTION_TYPE = new ConfigKey( "listener.connectiontype", "plain", String.class );
	/** The port for the listener useful values are from 0 to 65535 */
	@Nonnull
	public static final ConfigKey LISTENER_PORT = new ConfigKey( "listener.port", "", Integer.class );

	/**
	 * An empty stored value returns this empty default, so getCurrent gives "" here rather than
	 * null.
	 */
	@Nonnull
	public static final ConfigKey LISTENER_BIND_ADDRESS = new ConfigKey( "listener.bindaddress", "", String.class );
	/** The ssl port for the listener useful values are from 0 to 65535 */
	@Nonnull
	public static final ConfigKey LISTENER_SSL_PORT = new ConfigKey( "listener.ssl.port", "", Integer.class );
	/** If true, the unsecured port will redirect to the SSL port */
	@Nonnull
	public static final ConfigKey LISTENER_SSL_REDIRECT = new ConfigKey( "listener.ssl.redirect", "false", Boolean.class );
	/** ssl.certificate key: filename of the certificate file for SSL connections (HTTPS) */
	@Nonnull
	public static final ConfigKey LISTENER_SSL_CERTIFICATE = new ConfigKey( "listener.ssl.certificate", "", String.class );
	/** ssl.privatekey key: filename of the private key file for SSL connections. If the file is a pfx or jks file then the password of the file must be
	 *  entered in the PasswordField too */
	@Nonnull
	public static final ConfigKey LISTENER_SSL_PRIVATEKEY = new ConfigKey( "listener.ssl.privatekey", "", String.class );
	/** The absolute server base URL for the outer world. Normally this is autodiscovered. If the access is done via a load balancer or a proxy, this value
	 * may need to be set. */
	@Nonnull
	public static final ConfigKey SERVER_URL = new ConfigKey( "serverURL", "", String.class );
	/** The value of the cookie SameSite attribute. The default value is lax.*/
	@Nonnull
	public static final ConfigKey COOKIE_SAME_SITE = new ConfigKey( "cookie.sameSite", "Lax", String.class );
	/** May the web listener page accepted by a iFrame on an other page. This can contain an comma separated list of URLs.
	 * Root URLs with http or https are supported and match the two protocols.
	 * Other URLs must match the entire absolute URI. "None" means that this is not allowed.*/
	@Nonnull
	public static final ConfigKey ALLOW_FRAME_EMBEDDING = new ConfigKey( "listener.frameembedding", "None", String.class );

	/** The content of the crossdomain.xml file which define the access from other client environments like the Adobe Flash player. */
	@Nonnull
	public static final ConfigKey CROSSDOMAIN_XML = new ConfigKey( "crossdomain.xml", "", String.class );
	@Nonnull
	public static final ConfigKey ROBOTS_TXT = new ConfigKey( "robots.txt", "", String.class );
	/** The content of the security.txt file. */
	@Nonnull
	public static final ConfigKey SECURITY_TXT = new ConfigKey( "security.txt", "", String.class );

	/** Maximum number of concurrent servlet requests. Each concurrent request is represented by a thread in the application server. */
	@Nonnull
	public static final ConfigKey MAX_CONCURRENT_REQUESTS = new ConfigKey( "MaxConcurrentRequests", "500", Integer.class );
	@Nonnull
	public static final ConfigKey MAX_HTTP_REQUESTS = new ConfigKey( "MaxHttpRequests", "250", Integer.class );
	@Nonnull
	public static final ConfigKey MAX_CONNECTIONS = new ConfigKey( "MaxConnections", "5", Integer.class );
	/**
	 * Double key: "10" converts to 10.0. Integer-style text is accepted because Double.valueOf
	 * parses it directly.
	 */
	@Nonnull
	public static final ConfigKey CONNECTION_POOL_TIMEOUT = new ConfigKey( "ConnectionPoolTimeout", "10", Double.class );
	@Nonnull
	public static final ConfigKey LOGIN_TIMEOUT = new ConfigKey( "LoginTimeout", "30", Integer.class );
	@Nonnull
	public static final ConfigKey QUERY_TIMEOUT = new ConfigKey( "QueryTimeout", "300", Integer.class );
	/** If the metadata cache is activated {@link MetaDataCache} */
	@Nonnull
	public static final ConfigKey METADATACACHE_ENABLED = new ConfigKey( "metaDataCache.enabled", "false", Boolean.class );

	/** The timeout for an internal meta data cache */
	@Nonnull
	public static final ConfigKey METADATACACHE_TIMEOUT = new ConfigKey( "metaDataCache.timeout", "10", Double.class );
	/** First condition to stop processing engine request. Number of pages. */
	@Nonnull
	public static final ConfigKey STOP_AFTER_PAGE = new ConfigKey( "stopAfterPage", "100000", Integer.class );
	/** First condition to stop processing engine request. Number of rows. */
	@Nonnull
	public static final ConfigKey ROW_LIMIT = new ConfigKey( "rowLimit", "100000", Integer.class );

	/** limit to stop processing engine request in crosstab. Number of cells. */
	@Nonnull
	public static final ConfigKey CROSSTAB_CELL_LIMIT = new ConfigKey( "crosstabCellLimit", "10000", Integer.class );
	/**
	 * The stored key is "MaxActiveRequests", not the constant's name. Configuration files use the
	 * string, so renaming the constant is harmless, but changing the string leaves existing stored
	 * values unread.
	 */
	@Nonnull
	public static final ConfigKey JOB_CONCURRENT_TASKS = new ConfigKey( "MaxActiveRequests", "0", Integer.class );
	@Nonnull
	public static final ConfigKey JOB_TIME_UNTIL_NEXT_JOB_PAUSED = new ConfigKey( "job_time_until_next_paused", "30000", Integer.class );
	@Nonnull
	public static final ConfigKey JOB_TIMEOUT = new ConfigKey( "job_timeout", "3600", Integer.class );
	@Nonnull
	public static final ConfigKey JOB_TIMEOUT_HARDKILL = new ConfigKey( "job_timeout_hard", "300", Integer.class );
	/**
	 * A list of paths to search for jasper libraries. Entries are separated by semicolons.
	 */
	@Nonnull
	public static final ConfigKey LIB_DIRECTORY = new ConfigKey( "libDirectory", "", String.class );
	@Nonnull
	public static final ConfigKey FORMULA_EXPANDER_CLASS = new ConfigKey( "formulaExpanderClass", "", String.class );
	@Nonnull
	public static final ConfigKey PROPERTY_CHECKER = new ConfigKey( "PropertyChecker", "", String.class );
	/** Don't use this property, its content is part of {@link #SERVLET_FILTER} */
	@Deprecated
	public static final ConfigKey REQUEST_HANDLER = new ConfigKey( "requesthandler", "", String.class );
	/** servlet.filter key: comma separated list of filters, e.g. "SetContentHeader,... ,RequestHandler"
	* (see PAR_EngineRequestFilter) */
	@Nonnull
	public static final ConfigKey SERVLET_FILTER = new ConfigKey( "servlet.filter", "", String.class );

	/** languageResource key: the resource name for fallback translations. See {@link LanguageResourceImpl} */
	@Nonnull
	public static final ConfigKey LANGUAGE_RESOURCE = new ConfigKey( "LanguageResource", "", String.class );

	/**
	 * Boolean keys convert with Boolean.valueOf, so only "true" in any letter case enables this.
	 * "1" or "yes" read as false with no log entry.
	 */
	@Nonnull
	public static final ConfigKey COLLATION_DEFAULTCOLLATION = new ConfigKey( "collation.defaultCollation", "true", Boolean.class );
	@Nonnull
	public static final ConfigKey COLLATION_LOCALE = new ConfigKey( "collation.locale", "en_US", String.class );
	@Nonnull
	public static final ConfigKey COLLATION_STRENGTH = new ConfigKey( "collation.strength", "PRIMARY", String.class );
	/** Level for general debugging messages from the JDBC driver as a {@link Boolean}. Non severe messages like a defect DataSource configuration
	 * will be puplished if this and {@link #LOG_SERVER} are disabled. */
	@Nonnull
	public static final ConfigKey LOG_DRIVER = new ConfigKey( "log.driver", "false", Boolean.class );

	/** Level for the jdbc frame engine as a {@link Boolean}. */
	@Nonnull
	public static final ConfigKey LOG_ENGINE = new ConfigKey( "log.engine", "true", Boolean.class );
	/** Level for severe messages and {@link ProductLogging} as a {@link Boolean}. With enabled {@link #LOG_ENGINE} the engine log is split in an other
	 * log file where with disabled {@link #LOG_SERVER} the messages are routed to the "driver" log file. */
	@Deprecated
	public static final ConfigKey LOG_SERVER = new ConfigKey( "log.server", "false", Boolean.class );
	/** General log level as a {@link Integer}. */
	@Deprecated
	public static final ConfigKey LOG_LEVEL = new ConfigKey( "log.level", "1", Integer.class );
	/** General log level as a {@link LogLevelsDefaults} object. */
	@Nonnull
	public static final ConfigKey LOG_LEVELS = new ConfigKey( "log.levels", "{\"Reporting\":1}", LogLevelsDefaults.class );
	/** The name and path of the log file.*/
	@Nonnull
	public static final ConfigKey LOG_FILE = new ConfigKey( "log.file", "", String.class ) {

		// The base String conversion replaces an empty value with the current default, which
		// setDefault can change at runtime. This override keeps an explicitly empty log file
		// setting as "" whatever the default is.
		@Override
		public <T> T convert( @Nonnull String strValue ) throws IllegalArgumentException {
			// Null is not matched here and goes on to the base conversion.
			if( strValue != null && strValue.isEmpty() ) {
				return (T) "";
			}
			return super.convert( strValue );
		}
	};
	/** dateformat: the format for timestamps in log files. Used by SimpleDateFormat */
	@Nonnull
	public static final ConfigKey LOG_DATEFORMAT = new ConfigKey( "log.dateformat", "M/d H:mm:ss", String.class );
	/** The size of the log file in MB */
	@Nonnull
	public static final ConfigKey LOG_MAXSIZE = new ConfigKey( "log.maxsize", "100", Integer.class );
	/** Number of log files. */
	@Nonnull
	public static final ConfigKey LOG_MAXNUMBER = new ConfigKey( "log.maxnumber", "10", Integer.class );
	/** if true, the complete report data becomes written to a log file (path and name of the file is configurable).*/
	@Nonnull
	public static final ConfigKey LOG_DATA = new ConfigKey( "logData", "false", Boolean.class );
	/** The file name for core report data.*/
	@Nonnull
	public static final ConfigKey CORE_FILE = new ConfigKey( "coreFile", "", String.class );

	/*cache*/
	/** cacheType key: the type of cache (see {@link PAR_CacheManagerFactory CacheManager}) */
	@Nonnull
	public static final ConfigKey CACHE_TYPE = new ConfigKey( "cache.type", "2", Integer.class );
	/** EngineCacheTimeout: timeout for engine cache (in days) */
	@Nonnull
	public static final ConfigKey ENGINE_CACHE_TIMEOUT = new ConfigKey( "EngineCacheTimeout", "15", Double.class );
	/** ReloadOnNewRequest: if true, the engine instance and server reloads on new request */
	@Nonnull
	public static final ConfigKey RELOAD_ON_NEW_REQUEST = new ConfigKey( "ReloadOnNewRequest", "false", Boolean.class );
	/** If a file request is dispatched the the cache is cleared. */
	@Deprecated
	public static final ConfigKey CACHE_CLEAR_ON_REQUEST = new ConfigKey( "cache.clearOnRequest", "false", Boolean.class );
	/** If the cache type is db, the database URL */
	@Nonnull
	public static final ConfigKey CACHE_DB_URL = new ConfigKey( "cache.db.url", "", String.class );
	/** If the cache type is db, the database user name */
	@Nonnull
	public static final ConfigKey CACHE_DB_USERNAME = new ConfigKey( "cache.db.username", "", String.class );
	/** If the cache type is db, the database password */
	@Nonnull
	public static final ConfigKey CACHE_DB_PASSWORD = new ConfigKey( "cache.db.password", "", String.class );
	/** If the cache type is db, the database driver class */
	@Nonnull
	public static final ConfigKey CACHE_DB_DRIVERCLASS = new ConfigKey( "cache.db.driverclass", "", String.class );
	/** If the cache type is hd, the root directory of the cache */
	@Nonnull
	public static final ConfigKey CACHE_HD_ROOT_DIRECTORY = new ConfigKey( "cache.hd.root_directory", "", String.class );
	/** If the cache type is hd, the sub size of the cache in MB */
	@Deprecated
	public static final ConfigKey CACHE_HD_SUB_DIRECTORY = new ConfigKey( "cache.hd.sub_directory", "0", Integer.class );
	/** Activate RowSourceCache */
	@Nonnull
	public static final ConfigKey ROWSOURCE_CACHE_ENABLED = new ConfigKey( "rowSourceCache.enabled", "true", Boolean.class );
	/**
	 * Value for the rowSourceCache heapsize. (Entries will be discarded if this value is reached)
	 * This value is defined in MBytes.
	 * @deprecated not used anymore
	 */
	@Deprecated
	public static final ConfigKey ROWSOURCE_CACHE_HEAP_SIZE = new ConfigKey( "rowSourceCache.heapsize", "20", Integer.class );
	/**
	 * Value for the rowSourceCache disksize. (Entries will be discarded if this value is reached)
	 * This value is defined in MBytes.
	 * @deprecated not used anymore
	 */
	@Deprecated
	public static final ConfigKey ROWSOURCE_CACHE_DISK_SIZE = new ConfigKey( "rowSourceCache.disksize", "200", Integer.class );
	/**
	 * Value for the rowSourceCache with 30min as default.
	 * This value is defined in seconds.
	 */
	@Nonnull
	public static final ConfigKey ROWSOURCE_CACHE_TIME_TO_LIVE =
		new ConfigKey( "rowSourceCache.timetolive", String.valueOf( 30 * 60 ), Integer.class );
	/**
	 * The maximum time between requests for a cached entry to be considered valid
	 * This value is defined in seconds.
	 * @deprecated not used anymore
	 */
	@Deprecated
	public static final ConfigKey ROWSOURCE_CACHE_TIME_TO_IDLE =
		new ConfigKey( "rowSourceCache.timetoidle", String.valueOf( 10 * 60 ), Integer.class );
	/*core*/
	/** fontPath: absolute path, where the system looks for fonts to load */
	@Nonnull
	public static final ConfigKey FONT_PATH = new ConfigKey( "FontPath", "", String.class );
	/** UseNativeFonts: if true, the system tries to load OS fonts for calculation and rendering */
	@Nonnull
	public static final ConfigKey USE_NATIVE_FONTS = new ConfigKey( "UseNativeFonts", "true", Boolean.class );
	/** allows to scale the fonts with 1/60 pixel precision. Works not with all viewers. */
	@Nonnull
	public static final ConfigKey FONT_AUTO_SCALING = new ConfigKey( "FontAutoScaling", "true", Boolean.class );
	/** controls the compression of the font data in the HTML page of the web viewer. if true, the font data becomes compressed. */
	@Nonnull
	public static final ConfigKey COMPRESS_FONT_VIEWER = new ConfigKey( "compress.font.viewer", "false", Boolean.class );
	/** If the orientation is not set in the frameengine config, this value gets used. This value is an int like
	 * {@link PageFormat#PORTRAIT} */
	@Nonnull
	public static final ConfigKey DEFAULT_ORIENTATION = new ConfigKey( "default_Orientation", "1", Integer.class );

	/** compute the papersize by the country of the default locale
	 * @return "1" = Letter for US and CA, otherwise "9" */
	private static String defaultPaperSize() {
		// This runs once during class initialization, so DEFAULT_PAPERSIZE follows the JVM default
		// locale at that moment. Later locale changes do not affect it. A locale without a country
		// yields "" and gets "9".
		String country = Locale.getDefault().getCountry();
		if( "US".equals( country ) || "CA".equals( country ) ) {
			return "1";
		}
		return "9";
	}

	/** If the papersize is not set in the frameengine config, this value gets used. This value is an int. For a list of the supported style please see
	 * the documentation of the Paper class of the Java API on your system (its varies between Unix and Windows). */
	@Nonnull
	public static final ConfigKey DEFAULT_PAPERSIZE = new ConfigKey( "default_PaperSize", defaultPaperSize(), Integer.class );
	/*feature*/
	/** OnError_ExecuteSQL_WithoutSF: if true, the SQL Statement gets always executed. only with SF (see {@link RootAPIProviderInterface#getEngine}) */
	@Nonnull
	public static final ConfigKey ONERROR_EXECUTESQL_WITHOUTSF = new ConfigKey( "OnError_ExecuteSQL_WithoutSF", "true", Boolean.class );
	@Nonnull
	public static final ConfigKey USE_CLIENT_LOCALE = new ConfigKey( "useClientLocale", "true", Boolean.class );
	@Nonnull
	public static final ConfigKey USE_CLIENT_TIMEZONE = new ConfigKey( "useClientTimezone", "false", Boolean.class );
	@Nonnull
	public static final ConfigKey HAS_GROUP_TREE = new ConfigKey( "hasGroupTree", "true", Boolean.class );
	/** if false, reports are not allowed which use an other dataSource as our own. */
	@Nonnull
	public static final ConfigKey PERMISSION_ALLOW_UNKNOWN_DATASOURCE = new ConfigKey( "permission.allowunknowndatasource", "false", Boolean.class );
	/** PromptBehavior, predefined values: VALUES_MUST_BE_EXPLICITLY_SET, USE_DEFAULT_ON_MISSING,
	 *  USE_NULL_ON_MISSING, USE_EMPTY_STRING_ON_MISSING. */
	@Nonnull
	public static final ConfigKey PROMPT_BEHAVIOR =
		new ConfigKey( "PromptBehavior", "VALUES_MUST_BE_EXPLICITLY_SET", String.class );
	/** The compatibility level of database objects e.g. Paramters of stored procedures. In a release 'current-n' only levels 'since-n' are supported. For
	 * example: if this config is set to 1 and the SQL-Server metadata has setting for new parameters added in 2 then this parameter is not used in the
	 * SQL statement and a warning is logged. */
	@Nonnull
	public static final ConfigKey COMPATIBILITY_LEVEL =
		new ConfigKey( "compatibilityLevel", "2147483647", Integer.class );
	/** TolerateErrors, if true the viewer shows only a error message if the report is executed */
	@Nonnull
	public static final ConfigKey TOLERATE_ERRORS = new ConfigKey( "TolerateErrors", "true", Boolean.class );
	/** limits the number of failed lines during onerrorsql execution, if 0, every row which fails there is logged. */
	@Nonnull
	public static final ConfigKey MAXIMUM_ERRORS = new ConfigKey( "MaximumErrors", "0", Integer.class );
	/**  html the default format of report pages. May contain the values html, jsf, facelet */
	@Nonnull
	public static final ConfigKey DEFAULT_RENDERING_FORMAT = new ConfigKey( "default.rendering.format", "html", String.class );
	/** used in error messages (e.g. bug reports) as email reply address for the product administration. */
	@Nonnull
	public static final ConfigKey SUPPORT_EMAIL = new ConfigKey( "support.email", "", String.class );
	/**
	 * PDF document: the charset number of the Asian fonts used for RegularText, BoldText, ItalicText. Good examples for Asian fonts are Japanese,
	 * Thai, etc. 932 for Japanese (cp932)
	 */
	@Nonnull
	public static final ConfigKey PDF_ASIAN_FONT_ENCODING = new ConfigKey( "PdfAsianFontEncoding", "932", Integer.class );
	/**
	 * mapping fonts to PDF standard fonts (e.g. "Helvetica")
	 */
	@Nonnull
	public static final ConfigKey MAP_TO_ADOBE_FONTS = new ConfigKey( "mapToAdobeFonts", "true", Boolean.class );
	/**
	 * PDF document: replace characters that are not available in the font by ??
	 */
	@Nonnull
	public static final ConfigKey PDF_REPLACE_MISSING_CHAR = new ConfigKey( "pdf.replacemissingchar", "true", Boolean.class );
	/** compress the PDF file */
	@Nonnull
	public static final ConfigKey COMPRESSED_PDF = new ConfigKey( "CompressedPDF", "true", Boolean.class );
	/**
	 * creates PDF output with tags like H1, H2, TABLE, TR, .. in it.
	 */
	@Nonnull
	public static final ConfigKey TAGGED_PDF = new ConfigKey( "pdf.tagged", "false", Boolean.class );
	/** PDF Viewer: replace not embedded font */
	@Nonnull
	public static final ConfigKey PDF_REPLACE_NOT_EMBEDDED_FONTS = new ConfigKey( "fontmapping.pdf.replaceNotEmbeddedFonts", "true", Boolean.class );
	/**
	 * If a Font is not available in the PDF replace it by the font list
	 */
	@Nonnull
	public static final ConfigKey PDF_SANSSERIF_FONT_LIST = new ConfigKey( "fontmapping.pdf.sansserifFontList", "[]", List.class );
	/**
	 * If a Font is not available in the PDF replace it by the font list
	 */
	@Nonnull
	public static final ConfigKey PDF_SERIF_FONT_LIST = new ConfigKey( "fontmapping.pdf.serifFontList", "[]", List.class );
	/**
	 * If a Font is not available in the PDF replace it by the font list
	 */
	@Nonnull
	public static final ConfigKey PDF_MONOSPACED_FONT_LIST = new ConfigKey( "fontmapping.pdf.monospacedFontList", "[]", List.class );
	/**  enables sign in pdf. Valid values are 'true' or 'false' */
	@Nonnull
	public static final ConfigKey SIGN_PDF_ENABLED = new ConfigKey( "sign.pdf.enabled", "false", Boolean.class );
	/** the KeyStore type. Valid values are 'JKS', 'JCEKS', 'PKCS12', 'BKS' */
	@Nonnull
	public static final ConfigKey SIGN_KEYSTORE_TYPE = new ConfigKey( "sign.keystore.type", "JKS", String.class );
	/** filepath to keystore with password protection */
	@Nonnull
	public static final ConfigKey SIGN_KEYSTORE_FILE = new ConfigKey( "sign.keystore.file", "", String.class );
	/** password, which opens the keystore, may be external encodiert */
	@Nonnull
	public static final ConfigKey SIGN_KEYSTORE_PASSWORD = new ConfigKey( "sign.keystore.password", "", String.class );
	/** the internal key name inside the keystore. This key must be unlocked with a valid password */
	@Nonnull
	public static final ConfigKey SIGN_KEY_NAME = new ConfigKey( "sign.key.name", "", String.class );
	/** password for the internal key named SIGN_KEY_NAME */
	@Nonnull
	public static final ConfigKey SIGN_KEY_PASSWORD = new ConfigKey( "sign.key.password", "", String.class );

	@Nonnull
	public static final ConfigKey USE_SET_PAGE_DEVICE = new ConfigKey( "UseSetPageDevice", "false", Boolean.class );
	@Nonnull
	public static final ConfigKey USE_IMAGE_COMPRESSION = new ConfigKey( "UseImageCompression", "false", Boolean.class );

	@Nonnull
	public static final ConfigKey FONTMAPPING_PS_SERIF = new ConfigKey( "fontmapping.ps.serif", "Times New Roman", String.class );
	@Nonnull
	public static final ConfigKey FONTMAPPING_PS_SANSSERIF = new ConfigKey( "fontmapping.ps.sansserif", "Arial", String.class );
	@Nonnull
	public static final ConfigKey FONTMAPPING_PS_MONOSPACED = new ConfigKey( "fontmapping.ps.monospaced", "Courier New", String.class );
	@Nonnull
	public static final ConfigKey FONTMAPPING_DOCUMENT_SERIF = new ConfigKey( "fontmapping.rtf.serif", "Times New Roman", String.class );
	@Nonnull
	public static final ConfigKey FONTMAPPING_DOCUMENT_SANSSERIF = new ConfigKey( "fontmapping.rtf.sansserif", "Arial", String.class );
	@Nonnull
	public static final ConfigKey FONTMAPPING_DOCUMENT_MONOSPACED = new ConfigKey( "fontmapping.rtf.monospaced", "Courier New", String.class );
	@Nonnull
	public static final ConfigKey FONTMAPPING_XLS_SERIF = new ConfigKey( "fontmapping.xls.serif", "Times New Roman", String.class );
	@Nonnull
	public static final ConfigKey FONTMAPPING_XLS_SANSSERIF = new ConfigKey( "fontmapping.xls.sansserif", "Arial", String.class );
	@Nonnull
	public static final ConfigKey FONTMAPPING_XLS_MONOSPACED = new ConfigKey( "fontmapping.xls.monospaced", "Courier New", String.class );

	/** Export a XLS file with predefined number of cells defined by Width / viewer in HTML
	 * can be changed to the value "flexiblelayout" for a flexible number of cells per viewer */
	@Nonnull
	public static final ConfigKey XLS_CELLDISTRIBUTION =
		new ConfigKey( "xls.celldistribution", "staticlayout", String.class );
	/** Trim the cell text to 32768 (Excel limit) characters as default. */
	@Nonnull
	public static final ConfigKey XLS_CELLTRUNCATE = new ConfigKey( "xls.celltruncate", "true", Boolean.class );

	/** name of font to use when exporting to TXT file (e.g. Dialog, Frame, Serif, SansSerif, Monospaced, DialogInput, or any other font).*/
	@Nonnull
	public static final ConfigKey TXT_FONTNAME = new ConfigKey( "txt.fontname", "Monospaced", String.class );
	/** size of font to use when exporting to TXT file. */
	@Nonnull
	public static final ConfigKey TXT_FONTSIZE = new ConfigKey( "txt.fontsize", "13.33", Double.class );

	/** List of authentication providers with settings to register on the system. */
	@Nonnull
	public static final ConfigKey AUTHENTICATION_SETTINGS =
		new ConfigKey( "authentication.settings", "[{'provider':'system'},{'provider':'product','userCanRegister':'true'}]", HashMap[].class );
	@Nonnull
	public static final ConfigKey AUTHENTICATION_ALLOW_NEW_USER = new ConfigKey( "authentication.allowNewUser", "true", Boolean.class );
	@Nonnull
	public static final ConfigKey AUTHENTICATION_STAY_LOGGED_IN = new ConfigKey( "authentication.stayLoggedIn", "true", Boolean.class );
	/** This key is no real configuration key and is used only to encrypt and decrypt values. */
	@Nonnull
	public static final ConfigKey MASTER_PASSWORD = new ConfigKey( "master.password", null, String.class );

	/**
	 * See LoginPanel#getLoginType()<br>
	 * automatic: uses normal http basic authentication with the web
	 * container<br>
	 * selfmade: uses a self made form and checks the username against
	 * permission.loginurl<br>
	 * anonymous: uses a constant username and missing password<br>
	 * html: uses a html page in frameset
	 */
	@Deprecated
	public static final ConfigKey PERMISSION_LOGINTYPE = new ConfigKey( "permission.logintype", "automatic", String.class );
	@Deprecated
	public static final ConfigKey PERMISSION_LOGINURL = new ConfigKey( "permission.loginurl", "", String.class );
	/** If true then report permissions are not checked and no authentication is needed*/
	@Deprecated
	public static final ConfigKey PERMISSION_LOGINURL_TRUSTALL = new ConfigKey( "permission.loginurl.trustall", "false", Boolean.class );
	/** If true the e-Reports Designer is possible to download anonymous. */
	@Deprecated
	public static final ConfigKey PERMISSION_GUEST_ACTIVATED = new ConfigKey( "permission.guest.activated", "false", Boolean.class );
	/** the guest must be an exist account, which is not protected with a password. */
	@Deprecated
	public static final ConfigKey PERMISSION_GUEST_USERNAME = new ConfigKey( "permission.guest.username", "guest", String.class );

	/**
	 * A comma separated list of urls that are allowed for the remote interface.<br>
	 * Proxy headers like X-Forwarded-For can be used in this list extended by a leading '$' character and only then are evaluated.<br>
	 */
	@Deprecated
	public static final ConfigKey REMOTE_INTERFACE_IPFILTER = new ConfigKey( "remoteInterface.ipfilter", "", String.class );
	/** If a user has full or just read only permissions on the whole system */
	@Nonnull
	public static final ConfigKey SYSTEMPERMISSION_ENABLED = new ConfigKey( "systempermission.enabled", "true", Boolean.class );
	/** If using a guest LoginPanel, determines if to check for rights or give full permissions to guest user */
	@Nonnull
	public static final ConfigKey GUEST_FULL_PERMISSIONS = new ConfigKey( "guest.full.permissions", "false", Boolean.class );
	/** The system-permissions in a XML format */
	@Deprecated
	public static final ConfigKey SYSTEMPERMISSIONS = new ConfigKey( "systempermissions", "", String.class );
	/** If users and groups have individual permissions for artifacts */
	@Deprecated
	public static final ConfigKey PERMISSION_ENABLED = new ConfigKey( "permission.enabled", "false", Boolean.class );
	/** The user permisions a XML format */
	@Deprecated
	public static final ConfigKey PERMISSION = new ConfigKey( "permission", "", String.class );
	/**
	 * Enables the repository location
	 */
	@Nonnull
	public static final ConfigKey REPOSITORY_ENABLED = new ConfigKey( "repository.enabled", "true", Boolean.class );
	/**
	 * Property bin for {@link RepositoryArtifactLocation}
	 */
	@Nonnull
	public static final ConfigKey REPOSITORY = new ConfigKey( "repository", "", String.class );
	/**
	 * Enables the file location in the designer
	 */
	@Nonnull
	public static final ConfigKey FILELOCATION_ENABLED = new ConfigKey( "filelocation.enabled", "true", Boolean.class );
	/**
	 * Enables the jndi location in the designer
	 */
	@Nonnull
	public static final ConfigKey JNDILOCATION_ENABLED = new ConfigKey( "jndilocation.enabled", "true", Boolean.class );
	/**
	 * Enables the server repository location in the designer
	 */
	@Nonnull
	public static final ConfigKey REPOLOCATION_ENABLED = new ConfigKey( "repolocation.enabled", "true", Boolean.class );
	/**
	 * Enables the localhost location in the designer
	 */
	@Nonnull
	public static final ConfigKey LOCALHOST_ENABLED = new ConfigKey( "localhost.enabled", "true", Boolean.class );
	/**
	 * Allows to change the data source in report viewer
	 */
	@Nonnull
	public static final ConfigKey ALLOW_PARAM_DATASOURCE = new ConfigKey( "allow.param.datasource", "false", Boolean.class );
	/**
	 *  Allows to change the database password in report viewer
	 */
	@Nonnull
	public static final ConfigKey ALLOW_PARAM_PASSWORD = new ConfigKey( "allow.param.password", "false", Boolean.class );
	/**
	 *  Allows to use the prompting pages in report viewer
	 */
	@Nonnull
	public static final ConfigKey ALLOW_PARAM_PROMPT = new ConfigKey( "allow.param.prompt", "true", Boolean.class );
	/**
	 * Allows to change the parameters in report viewer
	 */
	@Nonnull
	public static final ConfigKey ALLOW_PARAM_INIT = new ConfigKey( "allow.param.init", "true", Boolean.class );
	/**
	 * Allows to change SProc in report viewer
	 */
	@Deprecated
	public static final ConfigKey ALLOW_PARAM_SPROC = new ConfigKey( "allow.param.sproc", "true", Boolean.class );
	/**
	 * Allows to change SF in report viewer
	 */
	@Nonnull
	public static final ConfigKey ALLOW_PARAM_SF = new ConfigKey( "allow.param.sf", "false", Boolean.class );
	/**
	 * Allows to change GF in report viewer
	 */
	@Nonnull
	public static final ConfigKey ALLOW_PARAM_GF = new ConfigKey( "allow.param.gf", "false", Boolean.class );
	/**
	 * Allows to change the queryfile in report viewer
	 */
	@Deprecated
	public static final ConfigKey ALLOW_PARAM_QUERYFILE = new ConfigKey( "allow.param.queryfile", "false", Boolean.class );
	/**
	 * Allows to change the stopAfterPage parameter in the report viewer
	 */
	@Nonnull
	public static final ConfigKey ALLOW_PARAM_STOPAFTERPAGE = new ConfigKey( "allow.param.stopAfterPage", "true", Boolean.class );

	/**
	 * Like the other Map-typed keys, this converts through the Json stage, and its default "{}" is
	 * used when the stored text cannot be read.
	 */
	@Nonnull
	public static final ConfigKey PLUGINS_ACTIVATED = new ConfigKey( "plugins.activated", "{}", Map.class );

	/** If Ad-hoc reporting is allowed or forbidden. */
	@Deprecated
	public static final ConfigKey ADHOC_ENABLED = new ConfigKey( "adhoc.enabled", "true", Boolean.class );
	/** the location of adhoc from where the adhoc reports are generated. 0 means the tempDirectory (see LOG_DATA),
	 * 1 means a directory. In the case of the directory here is the path specified*/
	@Deprecated
	public static final ConfigKey ADHOC_DATALOCATION_TYPE = new ConfigKey( "adhoc.dataLocation.type", "0", Integer.class );
	/** the directory of adhoc from where the adhoc reports are generated. */
	@Deprecated
	public static final ConfigKey ADHOC_DATALOCATION_DIRECTORY = new ConfigKey( "adhoc.dataLocation.directory", "", String.class );
	/** root directory of adhoc */
	@Deprecated
	public static final ConfigKey ADHOC_DATALOCATION_ROOT = new ConfigKey( "adhoc.dataLocation.root", "adhoc_root", String.class );
	/** to store adhoc reports in a directory, default is to not store adhoc reports*/
	@Deprecated
	public static final ConfigKey ADHOC_SAVE_ENABLED = new ConfigKey( "adhoc.save.enabled", "false", String.class );
	/** the directory for the adhoc reports if rpt files shall be stored on the server */
	@Deprecated
	public static final ConfigKey ADHOC_SAVE_DIRECTORY = new ConfigKey( "adhoc.save.directory", "", String.class );
	/** Increment upload the excel and csv file of adhoc */
	@Nonnull
	public static final ConfigKey ADHOC_UPLOAD_ENABLED = new ConfigKey( "adhoc.upload.enabled", "true", Boolean.class );
	/** The maximal allowed size in kilo bytes for adhoc file uploads. */
	@Nonnull
	public static final ConfigKey ADHOC_UPLOAD_SIZELIMIT = new ConfigKey( "adhoc.upload.sizeLimit", "1024", Integer.class );
	/** The maximal allowed number of columns in a csv file during an upload in adhoc. */
	@Deprecated
	public static final ConfigKey ADHOC_UPLOAD_COLUMNLIMIT = new ConfigKey( "adhoc.upload.columnLimit", "100", Integer.class );
	/** the rendering format of adhoc. Reference to ParameterProviderInterface constants. Values are
	 * ParameterProviderInterface.RENDERING_FORMAT_PLAIN (1) or ParameterProviderInterface.RENDERING_FORMAT_HTML(2). */
	@Deprecated
	public static final ConfigKey ADHOC_RENDERING_FORMAT = new ConfigKey( "adhoc.rendering.format", "1", Integer.class );
	/** enables the download of adhoc state files. */
	@Deprecated
	public static final ConfigKey ADHOC_DOWNLOAD_STATE_ENABLED = new ConfigKey( "adhoc.download.state.enabled", "false", Boolean.class );
	/** enables the download the designed adhoc ZIP file with report for the designer. */
	@Deprecated
	public static final ConfigKey ADHOC_DOWNLOAD_RPT_ENABLED = new ConfigKey( "adhoc.download.rpt.enabled", "false", Boolean.class );
	/** optional list of additional paths for code completion in the e-Reports Designer. E.g. user defined packages for the code.
	 * The path must be separated with newlines. */
	@Nonnull
	public static final ConfigKey CCREPOSITORY_PATHLIST = new ConfigKey( "ccrepository.pathlist", "", String.class );

	/** Activated User Directories + Groups + Groups Feature. If true then report permissions are checked by an internal engine instance. */
	@Nonnull
	public static final ConfigKey USERDIRECTORIES_ENABLED = new ConfigKey( "userdirectories.enabled", "true", Boolean.class );

	@Nonnull
	public static final ConfigKey USERDIRECTORIES_GUEST_ACCOUNT_ENABLED = new ConfigKey( "userdirectories.guestAccountEnabled", "false", Boolean.class );
	/** the Permissions XML for using this feature */
	@Deprecated
	public static final ConfigKey USERDIRECTORIES_PERMISSIONS = new ConfigKey( "userdirectories.permissions", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
		"<reportpermissions><reports pattern=\"*\"><entry type=\"user\" name=\"*\" permission=\"6\"/></reports></reportpermissions>", String.class );

	/** Dedicated path for application data files */
	@Nonnull
	public static final ConfigKey APP_DATA_PATH = new ConfigKey( "AppDataPath", "", String.class );

	/** Path for product backups. */
	@Nonnull
	public static final ConfigKey BACKUP_LOCATION = new ConfigKey( "BackupLocation", "", String.class );
	/**The backup definition file. */
	@Nonnull
	public static final ConfigKey BACKUP_DEFINITIONS = new ConfigKey( "BackupDefinitions", "", String.class );

	/**list of enabled scheduler actions as comma separated string. For example "email,cdo,folder" or "all" for all enabled.*/
	@Deprecated
	public static final ConfigKey SCHEDULER_ENABLED_ACTIONS = new ConfigKey( "scheduler_enabledActions", "", String.class );
	/**parameter for the user defined scheduler actions. See the files in directory com.inet.lib/res for examples. There are various default actions. For
	 * example scheduler_customactiondefinitions="eventlog/eventlog.txml,eventlog/eventlog.tjs;myaction/mydirectory/name.txml,myaction/mydirectory/name.tjs" */
	@Deprecated
	public static final ConfigKey SCHEDULER_CUSTOM_ACTION_DEFINITIONS = new ConfigKey( "scheduler_customactiondefinitions", "", String.class );
	/** Parameter for the custom scheduler actions. Actions are provided via self made bundles. This folder is for archived custom actions. The folder
	 * contains a jar file per action and a other file for custom internal settings. */
	public static final ConfigKey SCHEDULER_ACTIONS = new ConfigKey( "scheduler_Actions", "", String.class );
	/** Defines if the internal scheduler is activated. */
	@Deprecated
	public static final ConfigKey SCHEDULER_ACTIVATED = new ConfigKey( "scheduler_activated", "false", Boolean.class );
	/**parameter for the runtimeOptions which are defined as a string in XML format and following a DTD schema */
	@Deprecated
	public static final ConfigKey SCHEDULER_RUNTIME_OPTIONS = new ConfigKey( "scheduler_runtimeOptions", "", String.class );
	@Nonnull
	public static final ConfigKey SCHEDULER_MAX_WORKER = new ConfigKey( "scheduler.maxworker", "5", Integer.class );
	@Nonnull
	public static final ConfigKey SCHEDULER_PROPERTIES_CHECKER = new ConfigKey( "scheduler.propertieschecker", "", String.class );

	/**
	 * the address of a SMTP E-Mail server
	 */
	@Nonnull
	public static final ConfigKey MAIL_SMTPHOST = new ConfigKey( "mail.smtphost", "", String.class );
	/**
	 * the port of a SMTP E-Mail server. The default port for SMTP E-Mail servers is 25.
	 */
	@Nonnull
	public static final ConfigKey MAIL_SMTPPORT = new ConfigKey( "mail.smtpport", "25", Integer.class );
	/**
	 * the address of a POP E-Mail server
	 */
	@Nonnull
	public static final ConfigKey MAIL_POP3HOST = new ConfigKey( "mail.pop3host", "", String.class );
	/**
	 * the port of a POP3 E-Mail server. The default port for POP3 is 110.
	 */
	@Nonnull
	public static final ConfigKey MAIL_POP3PORT = new ConfigKey( "mail.pop3port", "110", Integer.class );
	/**
	 * username for POP3 and SMTP authentication.
	 */
	@Nonnull
	public static final ConfigKey MAIL_USER = new ConfigKey( "mail.user", "", String.class );
	/**
	 * password for POP3 and SMTP authentication.
	 */
	@Nonnull
	public static final ConfigKey MAIL_PASSWORD = new ConfigKey( "mail.password", "", String.class );
	/**
	 * the email of the sender. Also known as the "reply-address"
	 */
	@Nonnull
	public static final ConfigKey MAIL_SENDER = new ConfigKey( "mail.sender", "", String.class );
	/**
	 * the type of authentication. Valid values are 0=none, 1=before, 2=smtp
	 */
	@Nonnull
	public static final ConfigKey MAIL_AUTHENTICATION = new ConfigKey( "mail.authentication", "0", Integer.class );
	/**
	 * the encryption method for SMTP authentication. Valid values are
	 * "NONE", "SSL", "TLS", for no encryption, SSL encryption and TLS encryption respectively.
	 */
	@Nonnull
	public static final ConfigKey MAIL_ENCRYPTION = new ConfigKey( "mail.encryption", "NONE", String.class );
	/**
	 * allows to Request a public EHLO message from the SMTP mail server.
	 */
	@Nonnull
	public static final ConfigKey MAIL_PUBLIC_EHLO = new ConfigKey( "mail.publicehlo", "false", Boolean.class );
	/** Filter a scheduler job from the reporting job list. */
	@Deprecated
	public static final ConfigKey SCHEDULER_CACHEFILTER_ENABLED = new ConfigKey( "scheduler_cachefilter.enabled", "false", Boolean.class );
	/** the encrypted password is stored in the database.*/
	@Deprecated
	public static final ConfigKey SCHEDULER_PASSWORD = new ConfigKey( "scheduler_password", "", String.class );
	/** The path or url where the ReportCache object get copied to during request process. For best performance it should be a local path but if cache
	 * externalization to the database or a network drive is not expected or value is left empty, then the object is not copied. */
	@Deprecated
	public static final ConfigKey CACHE_CLEARONREQUESTCOPY = new ConfigKey( "cache.clearOnRequestCopy", "", String.class );
	/** enabled commerce cloud cluster support. */
	@Deprecated
	public static final ConfigKey CLUSTER_ENABLED = new ConfigKey( "cluster.enabled", "", String.class );

	/** see cluster.enabled
	 * Important !! this value must not be the same port as in web.xml but close to it. Useful for most applications: 0-65535. */
	@Deprecated
	public static final ConfigKey CLUSTER_PORT = new ConfigKey( "cluster.port", "", String.class );
	/** Creates report instances during report request. A request has to be dispatched first to the load balancer and then to the instance in the private
	 * network. The server in the private network processes the request without dispatching it further. */
	@Deprecated
	public static final ConfigKey CLUSTER_LOAD_BALANCING_ENABLED = new ConfigKey( "cluster.load_balancing_enabled", "", String.class );
	/**
	 *  Number of concurrent requests on the hosts of the cluster gets reduced by this value for each request which is
	 * forwarded. The value should be between 0-20.<br> LOAD BALANCING ONLY !!!
	 */
	@Deprecated
	public static final ConfigKey CLUSTER_LOAD_REDUCTION = new ConfigKey( "cluster.load_reduction", "", String.class );

	/**
	 *   Views all directly and indirectly connected servers of our cluster environment.<br> This requires cluster.enabled=true.
	 */
	@Deprecated
	public static final ConfigKey CLUSTER_SHOWSTATISTIC = new ConfigKey( "cluster.showStatistic", "", String.class );

	/**
	 *  Further IP addresses for accessing the web locator and crystal java services.
	 */
	@Deprecated
	public static final ConfigKey IPADRESSES = new ConfigKey( "ipadresses", "", String.class );

	/**
	 * These deprecated String keys default to "", so an empty or missing value converts to "" and
	 * getCurrent never yields null for them.
	 */
	@Deprecated
	public static final ConfigKey SCHEDULER_CONFIG_ENABLED = new ConfigKey( "scheduler_config.enabled", "", String.class );
	@Deprecated
	public static final ConfigKey SCHEDULER_CONFIG_ADDRESSFILTER = new ConfigKey( "scheduler_config.addressfilter", "", String.class );
	@Deprecated
	public static final ConfigKey ALLOW_PARAM_HOST = new ConfigKey( "allow.param.host", "", String.class );
	@Deprecated
	public static final ConfigKey ALLOW_PARAM_CATALOG = new ConfigKey( "allow.param.catalog", "", String.class );
	@Deprecated
	public static final ConfigKey ALLOW_PARAM_URL = new ConfigKey( "allow.param.url", "", String.class );
	@Deprecated
	public static final ConfigKey ALLOW_PARAM_DATABASE = new ConfigKey( "allow.param.database", "", String.class );
	@Deprecated
	public static final ConfigKey ALLOW_PARAM_SCHEMA = new ConfigKey( "allow.param.schema", "", String.class );
	@Deprecated
	public static final ConfigKey ALLOW_PARAM_USER = new ConfigKey( "allow.param.user", "", String.class );
	@Deprecated
	public static final ConfigKey ALLOW_PARAM_DLL = new ConfigKey( "allow.param.dll", "", String.class );
	@Deprecated
	public static final ConfigKey ALLOW_PARAM_SQL = new ConfigKey( "allow.param.sql", "", String.class );
	/** Custom http response header fields send by the web listener for http connections. An example is: "X-FRAME-OPTIONS:SAMEORIGIN". The value field has
	 * to be empty to remove a default header like {"Server":""} removes the server information. */
	@Nonnull
	public static final ConfigKey HTTP_HEADER_FIELDS = new ConfigKey( "listener.header.http", "{}", Map.class );
	/** Custom http response header fields send by the web listener for https connections. The value field has to be empty to remove a default header like
	 * {"Server":""} removes the server information. */
	@Nonnull
	public static final ConfigKey HTTPS_HEADER_FIELDS = new ConfigKey( "listener.header.https", "{}", Map.class );

	/** The name of the product. This may frame title but may also appear in other messages to identify the product instance. */
	@Nonnull
	public static final ConfigKey PRODUCT_NAME = new ConfigKey( "frameTitle", "", String.class );

	/**
	 * Transient, so a serialized ConfigKey carries only key and defaultValue. Deserialization
	 * bypasses the constructors, so such an instance is not registered either.
	 */
	@Nonnull
	private transient Class<?> valueType;

	/**
	 * Assigned only in the constructors. The registry maps this exact string to the instance, so
	 * it must not change after registration.
	 */
	private String key;

	/**
	 * May be null, meaning no default. getCurrent then returns null for a missing value, and
	 * convert returns null when no conversion works.
	 */
	private String defaultValue;

	/**
	 * Create a new property with if a default value.
	 * <p>
	 * A property with a default value gets always written to the configuration file.<br>
	 * A property without a default value gets only written if a value different to the default value gets set.
	 *
	 * @param key of the property
	 * @param def default value of the property
	 * @param type expected type for converting the configuration value to a object.
	 */
	public ConfigKey( String key, String def, @Nonnull Class<?> type ) {
		// register() reads the key field, so the key must be assigned before register() is called.
		this.key = key;
		this.defaultValue = def;
		this.valueType = type;
		// Registration happens for every instance built with this constructor, including
		// deprecated constants and the anonymous LOG_FILE subclass.
		register();
	}

	/**
	 * Create a new property without a default.
	 * <p>
	 * A property with a default value gets always written to the configuration file.<br>
	 * A property without a default value gets only written if a value different to the default value gets set.
	 *
	 * @param key of the property
	 */
	public ConfigKey( String key ) {
		// This constructor does not register, so valueOf cannot find the key, and the key string
		// may even repeat one already registered. The type is always String and the default "", so
		// convert turns an empty value into "".
		this.key = key;
		this.defaultValue = "";
		this.valueType = String.class;
	}

	private void register() {
		// The check and the insert share one synchronized block, so two threads registering the
		// same key cannot both succeed.
		synchronized (keyRegistry) {
			// Key strings must be unique among all registered keys, including every constant of
			// this class. A duplicate makes the constructor throw, and for a static constant that
			// fails initialization of the whole class.
			if (keyRegistry.containsKey( key )) {
				throw new IllegalStateException( "A property with the same key '" + key + "' already exists." );
			}
			keyRegistry.put( key, this );
		}
	}

	/**
	 * Returns null for unknown keys and for keys built with the one-argument constructor. Matching
	 * is exact and case-sensitive, so "maxconcurrentrequests" does not find
	 * MAX_CONCURRENT_REQUESTS.
	 */
	public static ConfigKey valueOf( String key ) {
		synchronized (keyRegistry) {
			return keyRegistry.get( key );
		}
	}

	@Nonnull
	public String getKey() {
		return key;
	}

	public String getDefault() {
		return defaultValue;
	}

	public void setDefault( String def ) {
		// Objects.equals handles null on either side. Setting the same default again changes
		// nothing and sends no event.
		if( !Objects.equals( def, defaultValue ) ) {
			defaultValue = def;
			// This requires the manager instance to be a ConfigurationManagerImplBase. The new
			// default is already stored by the time this cast runs.
			ConfigurationManagerImplBase configurationManager = (ConfigurationManagerImplBase)ConfigurationManager.getInstance();
			// Before a configuration is loaded the new default is only stored and no event is
			// sent. Otherwise the event names just this one key.
			if( configurationManager.currentConfig != null ) {
				// notify listeners about new key value
				configurationManager.notifyListeners( new ConfigurationModificationEvent(
						configurationManager.currentConfig,
						true,
						Arrays.asList( key ),
						7 ) );
			}
		}
	}

	@Nonnull
	public Class<?> getType() {
		return valueType;
	}

	/**
	 * Get the current value of this key.
	 *
	 * @param <T> the class of the returned object
	 * @return the value as a converted object or null if no value and no default exists.
	 */
	public <T> T getCurrent() {
		// The stored value is read with this key's default passed along as the fallback. A stored
		// empty string still reaches convert, which maps it to the default for String keys.
		String value = ConfigurationManager.getInstance().getCurrent().get( getKey(), getDefault() );
		// Null is returned here without conversion, so convert never receives null from this
		// method.
		if( value == null ) {
			return null;
		}
		// convert can itself return null when nothing works and there is no default, or throw
		// IllegalArgumentException when there is one.
		return convert( value );
	}

	/**
	 * Convert the string into the type of this key.
	 *
	 * @param strValue the string value which needs to get converted
	 * @param <T> the class of the returned object
	 * @return the converted object or null only if the type is String.
	 * @throws IllegalArgumentException if the type can not get handled the default conversion uses Class#valueOf( String )
	 */
	public <T> T convert( @Nonnull String strValue ) throws IllegalArgumentException {
		// Conversion runs through stages in a fixed order: String passes through, Integer first
		// tries a lenient numeric parse, then a static valueOf(String) is used, then a String
		// constructor, then Json. A stage that finds its method but fails on the value retries
		// that method with the default. Control moves to the next stage only when the method is
		// missing or the default fails too.
		Class<?> type = getType();
		try {
			// For String keys an empty value means unset and yields the default. That default can
			// be null, as for SETUP_PROXY_METADATA and MASTER_PASSWORD, and it reflects any change
			// made through setDefault.
			if( type == String.class ) {
				if( strValue.isEmpty() ) {
					return (T)getDefault();
				}
				return (T)strValue;
			}
			// Empty text skips the numeric parse. It then fails in Integer.valueOf without a log
			// entry, because empty values are never logged, and falls back to the default.
			if( type == Integer.class && !strValue.isEmpty() ) {
				try {
					// Parsing through double accepts decimal and exponent forms and truncates
					// toward zero: "2.7" gives 2, "-2.7" gives -2, "1e3" gives 1000. Out-of-range
					// values saturate instead of wrapping, so "3e9" gives 2147483647, and "NaN"
					// gives 0. Text that fails here still gets a second try through
					// Integer.valueOf below.
					return (T)Integer.valueOf( (int)Double.parseDouble( strValue ) );
				} catch( Exception e ) {
					// try more below
				}
			}
			// use the static valueOf(String) of the type
			Method method = type.getMethod( "valueOf", String.class );
			try {
				// Boolean.valueOf never throws: any text other than "true" in any letter case
				// reads as false, so a misspelled flag silently becomes false. Double.valueOf
				// turns "10" into 10.0. Types without a static valueOf(String), such as Map, List
				// or array types, already fail at getMethod and land in the outer catch.
				return (T)method.invoke( null, strValue );
			} catch( Exception e ) {
				logInvalidValue( strValue );
				// If the default is invalid too, for example the empty default of an Integer key,
				// this throws into the outer catch. The constructor stage then retries the
				// original value, so one bad value can be logged more than once.
				return (T)method.invoke( null, getDefault() );
			}
		} catch( Exception e ) {
			try {
				// Reached for types with no usable static valueOf(String). getConstructor also
				// throws for interfaces such as Map and List and for array types, which sends them
				// on to the Json stage.
				Constructor constructor = type.getConstructor( String.class );
				try {
					return (T)constructor.newInstance( strValue );
				} catch( Exception e2 ) {
					logInvalidValue( strValue );
					// A default that also fails here moves on to the Json stage with the original
					// value.
					return (T)constructor.newInstance( getDefault() );
				}
			} catch( Exception e2 ) {
				try {
					try {
						// This stage is where the structured defaults such as "{}", "[]" and the
						// authentication settings list end up, since their types have neither
						// valueOf(String) nor a String constructor.
						return (T)new Json().fromJson( strValue, type );
					} catch( Exception e3 ) {
						logInvalidValue( strValue );
						return (T)new Json().fromJson( getDefault(), type );
					}
				} catch( Exception e3 ) {
					// When every stage has failed and the key has no default, null is returned
					// instead of an exception. This holds for any type, not just String.
					if( getDefault() == null ) {
						return null;
					}
					// The failures of all three stages are attached as suppressed exceptions, so a
					// single stack trace shows the valueOf, constructor and Json causes.
					IllegalArgumentException ex = new IllegalArgumentException( "Not supported class: " + type + "' for key '" + getKey() + "'" );
					ex.addSuppressed( e );
					ex.addSuppressed( e2 );
					ex.addSuppressed( e3 );
					throw ex;
				}
			}
		}
	}

	/**
	 * Null and empty values count as unset and are never logged, so falling back from "" is
	 * silent.
	 */
	private void logInvalidValue( @Nonnull String s ) {
		if( s == null || s.isEmpty() ) {
			return;
		}
		Logger log = LogManager.getConfigLogger();
		// The check avoids building the message when error logging is off. Note that the raw value
		// appears in the message.
		if( log.isError() ) {
			log.error( "Invalid value '" + s + "' for key '" + getKey() + "'. Fallback to default '" + getDefault() + "'." );
		}
	}
}
