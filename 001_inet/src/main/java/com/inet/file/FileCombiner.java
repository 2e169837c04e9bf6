package com.inet.file;

import com.inet.classloader.I18nMessages;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.Json;
import com.inet.lib.util.DebugUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Combines several files in memory by concatenation.
 */
public class FileCombiner
{

    /**
     * Maps each resource name to the merged file for this app key. It is filled only in the
     * constructor.
     */
    private HashMap<String, CombinedFile> combinedFiles = new HashMap<>();

    /**
     * The <code>FileCombiner</code> is used by servlets to register new files.
     * <p>
     * Uses the descriptions registered at the {@link com.inet.plugin.ServerPluginManager ServerPluginManager}.
     * 
     * @param appKey the application key used for filter the correct {@link #combinedFiles}.
     */
    public FileCombiner( String appKey )
    {
        // Uses all descriptions registered at the plugin manager. The sort in the other
        // constructor reorders the list returned here in place.
        this( appKey, ServerPluginManager.getInstance().get( CombinedFileDescription.class ) );
    }

    /**
     * The <code>FileCombiner</code> is used by servlets to register new files.
     * 
     * @param appKey the application key used for filter the correct {@link #combinedFiles}.
     * @param combinedFileDescription a list of resources for this FileCombiner.
     */
    public FileCombiner( String appKey, List<? extends CombinedFileDescription> combinedFileDescription )
    {
        // sort by prio
        Collections.sort( combinedFileDescription, new Comparator<Object>(){

            // Sorting is ascending by prio, so a lower value is concatenated earlier.
            // Collections.sort is stable, so equal prios keep the order of the given list.
            public int comparePriority( CombinedFileDescription o1, CombinedFileDescription o2 )
            {
                return o1.getPrio() - o2.getPrio();
            }

            @Override
            public int compare( Object o1, Object o2 )
            {
                return comparePriority( (CombinedFileDescription)o1,
                                        (CombinedFileDescription)o2 );
            }
        } );
        // collect all predefined resource within the combiner
        for( CombinedFileDescription cfd : combinedFileDescription )
        {
            // appKey must not be null here.
            if( appKey.equals( cfd.getAppKey() ) )
            {
                String name = cfd.getResourceName();
                CombinedFile combinedFile = combinedFiles.get( name );
                // Contributions after the first, with equal or higher prio, are appended to the
                // file created for the first one.
                if( combinedFile != null )
                {
                    // addAll copies only the URLs. Messages and runtime data are merged separately
                    // below.
                    combinedFile.addAll( cfd.getCombinedFile() );
                    // add all i18n messages to the correct ones
                    ArrayList<I18nMessages> messages = cfd.getCombinedFile().getMessages();
                    if( messages != null )
                    {
                        for( I18nMessages m : messages )
                        {
                            combinedFile.addMessages( m );
                        }
                    }
                    // add all runtimedata to the correct ones
                    ArrayList<RuntimeData> datas = cfd.getCombinedFile().getRuntimeDatas();
                    if( datas != null )
                    {
                        for( RuntimeData data : datas )
                        {
                            combinedFile.addRuntimeData( data );
                        }
                    }
                }
                else
                {
                    // this is the first file with this name so clone the data. Do not change the original list.
                    combinedFiles.put( name, new CombinedFile( cfd.getCombinedFile() ) );
                }
            }
        }
    }

    /**
     * Get the declared file consisting of concatenated external files.
     *
     * @param name Name of the combined file to return.
     * @return the {@link CombinedFile} or <code>null</code>.
     */
    public CombinedFile getCombinedFile( String name )
    {
        return combinedFiles.get( name );
    }

    /**
     * Detailed description how to combine the lines in the file. All parts get separated by <code>\n</code>.
     */
    public static class CombinedFile extends ArrayList<URL>
    {

        /**
         * -1 marks "not computed yet". getLastModified caches its result here.
         */
        private long lastModified = -1;

        private String mimeType;

        /**
         * Both lists stay null until the first add, and their getters return null in that case.
         */
        private ArrayList<I18nMessages> messages;

        private ArrayList<RuntimeData> runtimeDatas;

        /**
         * Create a file entry consisting of multiple URLs. See {@link #add(Class, String)}.
         * 
         * @param mimeType that is sent to the browser when sending the combined file.
         * @param urls Files to combine.
         */
        public CombinedFile( String mimeType, URL... urls )
        {
            this.mimeType = mimeType;
            for( URL url : urls )
            {
                add( url );
            }
        }

        /**
         * Copies the entries, the mime type, the messages and the runtime data of the original file.
         *
         * @param orig the original CombinedFile by an other plugin
         */
        private CombinedFile( @Nonnull CombinedFile orig )
        {
            // This copies the URL list and both lists, but not the I18nMessages or RuntimeData
            // objects. Adding to this file therefore leaves the original unchanged.
            super( orig );
            this.mimeType = orig.mimeType;
            if( orig.messages != null )
            {
                this.messages = new ArrayList<>( orig.messages );
            }
            if( orig.runtimeDatas != null )
            {
                this.runtimeDatas = new ArrayList<>( orig.runtimeDatas );
            }
        }

        /**
         * Adds a URL to this combined file.
         * 
         * @param url to add to this combined file.
         * @return always true
         * @throws NullPointerException if the url is null
         * @deprecated use {@link #add(Class, String)} instead
         */
        @Deprecated
        @Override
        public boolean add( URL url )
        {
            // A null entry would make getLastModified and getData fail later, so it is rejected
            // here.
            if( url == null )
            {
                throw new NullPointerException( "URL is NULL" );
            }
            return super.add( url );
        }

        /**
         * Add a resource as url. Using the class loader of the given class.
         * <p>
         * This method is preferred over {@link #add(URL)}
         * </p>
         *
         * @param clazz Class, that contains the class loader for retrieving external file.
         * @param name Name of the file to read.
         * @return the added URL
         * @throws NullPointerException if the resource was not found
         */
        public URL add( @Nonnull Class<?> clazz, @Nonnull String name )
        {
            // Class.getResource resolves a relative name against the class's package. A name
            // starting with "/" is resolved from the class loader root.
            URL data = clazz.getResource( name );
            if( data == null )
            {
                throw new NullPointerException( "URL is NULL for resource: " + name + " on class loader: " + clazz.getClassLoader() );
            }
            super.add( data );
            return data;
        }

        /**
         * The latest modification time. Only the newest file within the list is returned.
         *
         * @return latest modification time, at least 1
         */
        @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Caller must check that add only save URLs" )
        public long getLastModified()
        {
            // The value is computed once and then cached. In debug mode it is recomputed on every
            // call, so changed files are noticed.
            if( DebugUtils.DEBUG || lastModified < 0 )
            {
                // Starting at 1 means URLs that report 0 (unknown) still give a result of at least
                // 1.
                long max = 1;
                for( URL element : this )
                {
                    try
                    {
                        URLConnection urlConnection = element.openConnection();
                        // returns the last modified time in milliseconds since the epoch, or 0 if not known.
                        long lastModified = urlConnection.getLastModified();
                        max = Math.max( max, lastModified );
                        urlConnection.getInputStream().close();
                    }
                    catch( IOException e )
                    {
                        // A failing URL is logged and skipped, and the others still count toward
                        // the maximum.
                        LogManager.getConfigLogger().error( e );
                    }
                }

                lastModified = max < 0 ? System.currentTimeMillis() : max;
            }
            return lastModified;
        }

        /**
         * Same as {@link #getData(Locale)} but returns a stream. The stream can be used once.
         *
         * @param locale locale for which the file content should be generated
         * @return Concatenated file.
         * @throws IOException on IO problems
         */
        public InputStream getStream( Locale locale ) throws IOException
        {
            return new FastByteArrayInputStream( getData( locale ) );
        }

        /**
         * Same as {@link #getData()} but returns a stream. The stream can be used once.
         *
         * @return Concatenated file.
         * @throws IOException on IO problems
         */
        public InputStream getStream() throws IOException
        {
            return new FastByteArrayInputStream( getData() );
        }

        /**
         * Add an message to this file
         *
         * @param msg the message
         */
        public void addMessages( I18nMessages msg )
        {
            if( messages == null )
            {
                messages = new ArrayList<>();
            }
            messages.add( msg );
        }

        /**
         * Get the messages added to this file
         *
         * @return the messages or null
         */
        public ArrayList<I18nMessages> getMessages()
        {
            return messages;
        }

        /**
         * Add an {@link RuntimeData} to this file
         *
         * @param data the runtimeData
         */
        public void addRuntimeData( RuntimeData data )
        {
            if( runtimeDatas == null )
            {
                runtimeDatas = new ArrayList<>();
            }
            runtimeDatas.add( data );
        }

        /**
         * Get the {@link RuntimeData} added to this files
         *
         * @return the runtimeDatas or null
         */
        public ArrayList<RuntimeData> getRuntimeDatas()
        {
            return runtimeDatas;
        }

        /**
         * Concatenates the runtime data, all external files and the i18n messages for the locale of the current thread.
         * <p>
         * This method should be only used if the result itself is needed. It is also very heavy on memory. So it's
         * better to use {@link #getStream()}
         * </p>
         *
         * @return Concatenated file.
         * @throws IOException on any IO problems
         */
        public byte[] getData() throws IOException
        {
            return getData( ClientLocale.getThreadLocale() );
        }

        /**
         * Concatenates the runtime data, all external files and the i18n messages for the given locale.
         * <p>
         * This method should be only used if the result itself is needed. It is also very heavy on memory. So it's
         * better to use {@link #getStream(Locale)}
         * </p>
         *
         * @param locale locale for which the file content should be generated, null for the default bundle
         * @return Concatenated file.
         * @throws IOException on any IO problems
         */
        @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Caller must check that add only save URLs" )
        public byte[] getData( Locale locale ) throws IOException
        {
            // Output order is runtime data, then the URLs in list order, then one addI18n call.
            // Each runtime data part and each URL is followed by a newline.
            FastByteArrayOutputStream fastByteArrayOutputStream = new FastByteArrayOutputStream();

            if( runtimeDatas != null )
            {
                for( RuntimeData data : runtimeDatas )
                {
                    try (InputStream in = data.getDataStream();)
                    {
                        // A runtime data returning null contributes nothing, not even the newline.
                        // try-with-resources skips close on a null resource.
                        if( in != null )
                        {
                            IOFunctions.copyData( in, fastByteArrayOutputStream );
                            fastByteArrayOutputStream.write( '\n' );
                        }
                    }
                }
            }

            for( URL url : this )
            {
                // Unlike a missing runtime stream, an IOException from a URL aborts the whole
                // call.
                try (InputStream in = url.openStream();)
                {
                    IOFunctions.copyData( in, fastByteArrayOutputStream );
                    fastByteArrayOutputStream.write( '\n' );
                }
            }

            if( messages != null )
            {
                // All messages are merged into one map. A key present in several bundles takes the
                // value from the last message in the list.
                HashMap<String, String> map = new HashMap<>();
                for( I18nMessages m : messages )
                {
                    // A null locale selects the default bundle. getKeys also lists keys inherited
                    // from parent bundles, so fallback texts are included.
                    ResourceBundle bundle = locale != null ? m.getBundle( locale ) : m.getBundle();
                    Enumeration<String> keys = bundle.getKeys();
                    while( keys.hasMoreElements() )
                    {
                        final String key = keys.nextElement();
                        map.put( key, bundle.getString( key ) );
                    }
                }
                UTF8StreamWriter ow = new UTF8StreamWriter( fastByteArrayOutputStream );
                // The messages are written as a single call of the form addI18n({"key":"value"});
                // with the map as JSON.
                ow.append( "addI18n(" );
                new Json().toJson( map, ow );
                ow.append( ");\n" );
            }

            return fastByteArrayOutputStream.toByteArray();
        }

        /**
         * Get the {@link CombinedFile} mimeType
         * 
         * @return the mimeType
         */
        public String getMimeType()
        {
            return mimeType;
        }

        /**
         * Combined files are cacheable at client/browser side
         * 
         * @return always true. See also {@link #getLastModified()}
         */
        public boolean isCachingAllowed()
        {
            // Browser caching is always allowed. Freshness is left to getLastModified.
            return true;
        }
    }

    /**
     * Allows to add data that is only known during runtime to the combined file.
     * <p>
     * If the data is only static (in the classloader), simply use a {@link FileCombiner.CombinedFile}.
     * </p>
     */
    public interface RuntimeData
    {
        /**
         * Gets the runtime data. This method can return null, if the stream is not available.
         * 
         * @return the dynamic loaded data for this file combiner
         */
        InputStream getDataStream();
    }

}
