package com.inet.lib.util;

import com.inet.classloader.I18nMessages;
import com.inet.error.ErrorCode;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.io.SuffixFilter;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.permissions.AccessDeniedException;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;
import javax.imageio.ImageIO;

/**
 * Some utility methods for InputStreams, Files etc.
 */
public class IOFunctions
{
    /**
     * ZIP file prefix
     */
    public static final byte[] PREFIX_ZIP = new byte[]{ 0x50, 0x4b }; // ASCII bytes "PK"

    /**
     * ERROR, text file prefix
     */
    public static final byte[] PREFIX_ERROR = new byte[]{ 0x45, 0x52, 0x52, 0x4F, 0x52 }; // ASCII bytes "ERROR"

    private final static I18nMessages messages = new I18nMessages("com.inet.lib.i18n.LanguageResources", IOFunctions.class );

    private final static byte[] PNG_DATA_URL_PREFIX = "data:image/png;base64,".getBytes( StandardCharsets.UTF_8 );

    /**
     * Only static methods.
     */
    private IOFunctions()
    {
    }

    /**
     * Silent close an InputStream
     */
    public final static void close( InputStream in )
    {
        // A failed close is only logged at debug level. A null argument is ignored.
        if( in != null )
        {
            try
            {
                in.close();
            }
            catch( IOException e )
            {
                LogManager.getApplicationLogger().debug( messages.getMsg( "inet.lib.closefailed", e.getMessage(), StringFunctions.traceToString( e ) ) );
            }
        }
    }

    /**
     * Silent close an OutputStream
     */
    public final static void close( OutputStream out )
    {
        if( out != null )
        {
            try
            {
                out.close();
            }
            catch( IOException e )
            {
                LogManager.getApplicationLogger().debug( messages.getMsg( "inet.lib.closefailed", e.getMessage(), StringFunctions.traceToString( e ) ) );
            }
        }
    }

    /**
     * Silent close an Reader
     */
    public final static void close( Reader in )
    {
        if( in != null )
        {
            try
            {
                in.close();
            }
            catch( IOException e )
            {
                LogManager.getApplicationLogger().debug( messages.getMsg( "inet.lib.closefailed", e.getMessage(), StringFunctions.traceToString( e ) ) );
            }
        }
    }

    /**
     * Silent close an Writer
     */
    public final static void close( Writer out )
    {
        if( out != null )
        {
            try
            {
                out.close();
            }
            catch( IOException e )
            {
                LogManager.getApplicationLogger().debug( messages.getMsg( "inet.lib.closefailed", e.getMessage(), StringFunctions.traceToString( e ) ) );
            }
        }
    }

    /**
     * Loads a list from a file.
     *
     * @param file file to read
     * @return the String List allways not null
     */
    public final static String[] loadList( File file )
    {
        ArrayList<String> list = new ArrayList<String>();
        // A missing path or a directory yields an empty array. Lines are trimmed and blank lines
        // dropped. FileReader decodes with the default charset.
        if( file.isFile() )
        {
            FileReader fr = null;
            BufferedReader br = null;
            try
            {
                fr = new FileReader( file );
                br = new BufferedReader( fr );
                String line = br.readLine();
                while( line != null )
                {
                    String s = line.trim();
                    if( s.length() > 0 )
                    {
                        list.add( s );
                    }
                    line = br.readLine();
                }
            }
            catch( FileNotFoundException e )
            {
                // ignore, an empty list is returned
            }
            catch( IOException e )
            {
                LogManager.getApplicationLogger().debug( messages.getMsg( "inet.lib.iofailure", e.getMessage(), StringFunctions.traceToString( e ) ) );
            }
            finally
            {
                close( br );
                close( fr );
            }
        }
        String[] theFiles = new String[list.size()];
        list.toArray( theFiles );
        return theFiles;
    }

    /**
     * Saves the given lines to a file, one entry per line.
     *
     * @param file file to write
     * @param names the lines to write
     */
    public final static void saveList( File file, String[] names )
    {
        FileOutputStream fos = null;
        PrintStream ps = null;
        try
        {
            // An existing file is overwritten. PrintStream never throws IOException. Write errors
            // only set its error flag and are not reported here.
            fos = new FileOutputStream( file );
            ps = new PrintStream( fos );
            for( String name : names )
            {
                ps.println( name );
            }
        }
        catch( FileNotFoundException e )
        {
            LogManager.getApplicationLogger().debug( messages.getMsg( "inet.lib.iofailure", e.getMessage(), StringFunctions.traceToString( e ) ) );
        }
        finally
        {
            close( ps );
            close( fos );
        }
    }

    /**
     * Collects the files below the directory that match the suffixes.
     *
     * @return an iterator with the file objects.
     */
    public final static Iterator<File> fileIterator( File basedir, String[] suffixes )
    {
        return fileIterator( basedir, new SuffixFilter( suffixes, "" ), false );
    }

    /**
     * Collects the files below the directory that match the suffixes.
     *
     * @return an iterator with the file objects.
     */
    public final static Iterator<File> fileIterator( File basedir, String[] suffixes, boolean appendSubDir )
    {
        return fileIterator( basedir, new SuffixFilter( suffixes, "" ), appendSubDir );
    }

    /**
     * Collects the files below the directory that are accepted by the filter.
     *
     * @return an iterator with the file objects allways not null.
     */
    public final static Iterator<File> fileIterator( File basedir, FileFilter suffixFilter )
    {
        return fileIterator( basedir, suffixFilter, false );
    }

    /**
     * Collects the files below the directory that are accepted by the filter.
     *
     * @return an iterator with the file objects allways not null.
     */
    public final static Iterator<File> fileIterator( File basedir, FileFilter suffixFilter, boolean appendSubDir )
    {
        ArrayList<File> list = new ArrayList<File>();
        collectFiles( list, basedir, suffixFilter, appendSubDir );
        return list.iterator();
    }

    /**
     * Adds recursively all files of the directory path to the list.
     *
     * @param path base path
     * @param suffixFilter filter, or null
     */
    private final static void collectFiles( List<File> list, File path, FileFilter suffixFilter, boolean appendSubDir )
    {
        File[] files = null;
        if( suffixFilter != null )
        {
            // The filter also applies to directories, so a directory is walked only if the filter
            // accepts it.
            files = path.listFiles( suffixFilter );
        }
        else
        {
            files = path.listFiles();
        }
        // listFiles returns null for a non-directory or on an I/O error, and then nothing is
        // added.
        if( files != null )
        {
            for( File element : files )
            {
                if( element.isDirectory() )
                {
                    // With appendSubDir, a directory is added before its contents.
                    if( appendSubDir )
                    {
                        list.add( element );
                    }
                    collectFiles( list, element, suffixFilter, appendSubDir );
                }
                else
                {
                    list.add( element );
                }
            }
        }
    }

    /**
     * Check if the given stream is a ZIP file.
     * @param stream the stream to test
     * @return true, if it is a ZIP file, false if it is not
     * @throws IOException if the stream can not be readed
     * @see #startsWith(FastBufferedInputStream, byte[])
     */
    public static boolean isZipFile( FastBufferedInputStream stream ) throws IOException
    {
        return startsWith( stream, PREFIX_ZIP );
    }

    /**
     * Check if the given stream starts with an array of bytes.
     * @param stream the stream to test
     * @param testingBytes the bytes to test
     * @return true, if the stream starts with this bytes, false if not
     * @throws IOException if the stream can not be readed
     * @see #isZipFile(FastBufferedInputStream)
     */
    public static boolean startsWith( FastBufferedInputStream stream, byte[] testingBytes ) throws IOException
    {
        // mark and reset leave the stream at its old position, so the caller still reads the
        // prefix. A stream shorter than the prefix leaves zero bytes in the buffer, so neither
        // PREFIX_ZIP nor PREFIX_ERROR can match.
        stream.mark( testingBytes.length );
        byte[] readbytes = new byte[testingBytes.length];
        stream.read( readbytes, 0, testingBytes.length );
        stream.reset();
        return Arrays.equals( readbytes, testingBytes );
    }

    /**
     * Check if the given reader is a zip file
     * @param reader to test
     * @return true if it is a zip file, false otherwise
     * @throws IOException
     */
    public static boolean isZipFile( BufferedReader reader ) throws IOException
    {
        if( reader == null )
        {
            return false;
        }
        // Characters are compared, so the result depends on how the reader's charset decodes "PK".
        // reset restores the position.
        reader.mark( PREFIX_ZIP.length );
        char[] readBytes = new char[PREFIX_ZIP.length];
        reader.read( readBytes, 0, readBytes.length );
        reader.reset();
        return Arrays.equals( readBytes, new char[]{'P','K'} );
    }

    /**
     * Check if an URL describe a directory.
     *
     * @param url
     * @return true, if the URl is a directory.
     */
    public static boolean isDirectory( URL url )
    {
        // Only file URLs can be checked. Any other protocol counts as not a directory.
        if( "file".equals( url.getProtocol() ) )
        {
            return getFile( url ).isDirectory();
        }
        return false;
    }

    /**
     * Delete a directory, and all of its sub directories and files.
     *
     * @param dir directory
     * @return true if the delete is successful.
     */
    public static boolean deleteDir( File dir )
    {
        // A one-element array lets the recursive helper count into a shared cell. There are up to
        // ten passes. A pass that deletes nothing ends the loop, since repeating it would change
        // nothing. The final delete() decides the result.
        final int[] ndeleted = new int[1];
        for( int i = 0; i < 10; i++ )
        {
            ndeleted[0] = 0;
            boolean success = deleteFilesCounting( dir, ndeleted );
            if( success )
            {
                if( dir.delete() )
                {
                    return true;
                }
                if( !dir.exists() )
                {// deleted even if dir.delete() failed
                    return false;
                }
            }
            if( ndeleted[0] == 0 )
            {
                break;
            }
        }
        return dir.delete();
    }

    /**
     * Delete a directory, and all of its sub directories and files, and increments "ndeleted" array cell by 0 or 1
     * for each file / directory actually deleted.
     */
    private static boolean deleteFilesCounting( File parent, int[] ndeleted )
    {
        boolean success = true;
        File[] files = parent.listFiles();
        if( files != null )
        {
            for( File file : files )
            {
                if( file.isDirectory() )
                {
                    // Children are deleted before their directory. The directory's delete is still
                    // tried after a failure below it, and then it fails too.
                    success &= deleteFilesCounting( file, ndeleted );
                }
                if( file.delete() )
                {
                    ndeleted[0] += 1;
                }
                else
                {
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Delete a directory, and all of its sub directories and files.
     *
     * @param path the path to delete.
     * @throws IOException Only the first delete error
     */
    public static void deleteDir( Path path ) throws IOException
    {
        // One-element arrays are used because the anonymous visitor may only use effectively final
        // locals.
        final IOException[] ioException = new IOException[1];
        final int[] ndeleted = new int[1];
        try
        {
            for( int i = 0; i < 10; i++ )
            {
                // With NOFOLLOW_LINKS, a dangling symbolic link still counts as existing and is
                // deleted rather than skipped.
                if( Files.notExists( path, LinkOption.NOFOLLOW_LINKS ) )
                {
                    break;
                }
                // Failures of the walk itself, such as a file that cannot be visited, are rethrown
                // by SimpleFileVisitor and leave this method directly.
                Files.walkFileTree( path, new SimpleFileVisitor<Path>()
                {
                    @Override
                    public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException
                    {
                        return deletePath( file );
                    }

                    @Override
                    public FileVisitResult postVisitDirectory( Path dir, IOException exc ) throws IOException
                    {
                        // Overriding this tries the directory delete even when listing it failed.
                        // The default would rethrow exc instead.
                        return visitDirectoryDone( dir, exc );
                    }

                    public FileVisitResult visitDirectoryDone( Path dir, IOException exc ) throws IOException
                    {
                        return deletePath( dir );
                    }

                    private FileVisitResult deletePath( Path file )
                    {
                        try
                        {
                            Files.delete( file );
                            ndeleted[0] += 1;
                        }
                        catch( NoSuchFileException e )
                        {
                            // don't report failure, otherwise we will loop unnecessarily
                        }
                        catch( IOException e )
                        {
                            // Only the first failure of a pass is kept. It is thrown after the
                            // last pass.
                            if( ioException[0] == null )
                            {
                                ioException[0] = e;
                            }
                        }
                        return FileVisitResult.CONTINUE;
                    }
                } );
                // Another pass is made only when this pass both deleted something and hit an
                // error. Both values are reset so the next pass reports only its own failure.
                if( ndeleted[0] == 0 || ioException[0] == null )
                {
                    break;
                }
                ndeleted[0] = 0;
                ioException[0] = null;
            }
        }
        catch( NoSuchFileException e )
        {// silent ignore if file is already deleted
            LogManager.getApplicationLogger().debug( e );
        }
        if( ioException[0] != null )
        {
            throw ioException[0];
        }
    }

    /**
     * Copy a directory. The source directory is not deleted.
     *
     * @param srcDir will be copied
     * @param dstDir destination directory.
     * @exception IOException an I/O error occurs.
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Caller must check it" )
    public static void copyDirectory( File srcDir, File dstDir ) throws IOException
    {
        if( srcDir.isDirectory() )
        {
            if( !dstDir.exists() )
            {
                dstDir.mkdir();
            }
            // A directory that cannot be listed raises a NullPointerException instead of copying
            // nothing.
            for( String element : Objects.requireNonNull( srcDir.list() ) )
            {
                copyDirectory( new File( srcDir, element ), new File( dstDir, element ) );
            }
        }
        else
        {
            // A non-directory is copied as a file and replaces an existing destination. This also
            // ends the recursion.
            copy( srcDir, dstDir );
        }
    }

    /**
     * Gets all file bytes from the URL.
     *
     * @param url from here the file is loaded
     * @return a byte arry with the file content
     */
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Caller must check it" )
    public static byte[] getFileBuffer( @Nonnull URL url ) throws IOException
    {
        // The 5000 ms timeout applies to connecting and to each read separately.
        try (InputStream fis = openStreamSupportingRedirect( url, 5000 ))
        {
            return readBytes( fis );
        }
    }

    /**
     * Constructs an URL for a file.
     *
     * @param filepath file or URL path
     * @return URL
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Caller must check it" )
    public static URL getFileURL( String filepath ) throws MalformedURLException
    {
        // The check is case-sensitive. The string is first parsed as a URL and round-tripped
        // through URI for its escaped form. If either step fails, the five-character "file:"
        // prefix is cut off and the rest is used as a path, e.g. "file:C:/a b" becomes "C:/a b".
        if( filepath.startsWith( "file:" ) )
        {
            try
            {
                URL url = new URL( filepath );
                url = url.toURI().toURL();
                return url;
            }
            catch( Exception e )
            {
                filepath = filepath.substring( 5 );
            }
        }
        File theFile = new File( filepath );
        return getFileURL( theFile );
    }

    /**
     * Constructs an URL for a file.
     *
     * @param file the file
     * @return URL
     */
    public static URL getFileURL( File file ) throws MalformedURLException
    {
        try
        {
            // Relative paths become relative file URLs and are not resolved against the working
            // directory. Backslashes become '/' first.
            if( !file.isAbsolute() )
            {
                String path = file.getPath().replace( '\\', '/' );
                if( !path.startsWith( "/" ) ) // a path that starts with "/" could be absolute too
                {
                    // The URI constructor quotes characters that are illegal in a path, e.g. a
                    // space becomes %20, and getRawPath keeps that escaped form. A first segment
                    // containing ':' is read as a scheme and rejected.
                    URI uri = new URI( null, null, path, null );
                    if( uri.getScheme() != null )
                    {
                        throw new MalformedURLException( "Not a file protocol: " + uri.getScheme() );
                    }

                    return new URL( "file", "", uri.getRawPath() );
                }
            }
        }
        catch( URISyntaxException e )
        {
            // ignore and use the full API code
        }
        // File.toURI leaves '+' literal. Encoding it as %2B keeps it a plus sign for decoders that
        // turn '+' into a space.
        return new URL( null, file.toURI().toASCIIString().replace( "+", "%2B" ) );
    }

    /**
     * Returns the filename to a file URL string.
     *
     * @param theURL
     * @return the raw path of file url
     * @exception IllegalArgumentException if protocol is not file.
     */
    public static String getFileName( URL theURL ) throws IllegalArgumentException
    {
        return getFile( theURL ).getPath();
    }

    /**
     * Gets a file to a file URL
     *
     * @param theURL url of the file
     * @return the File
     * @exception IllegalArgumentException if protocol is not file.
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Caller must check it" )
    public static File getFile( URL theURL ) throws IllegalArgumentException
    {
        if( !"file".equals( theURL.getProtocol() ) )
        {
            throw new IllegalArgumentException( "Protocol is not file: " + theURL );
        }

        String path = EncodingFunctions.decodeUrlPath( theURL.getPath() );
        String hostname = theURL.getHost();
        if( hostname != null && hostname.length() > 0 )
        {
            path = "//" + hostname + path;
        }
        return new File( path );
    }

    /**
     * Get an URL to the entered Value
     *
     * @param enteredURL is an URL or a Filename
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Caller must check it" )
    public static @Nullable URL getURLFromString( String enteredURL )
    {
        if( enteredURL == null )
        {
            return null;
        }

        // This check is case-insensitive. If getFileURL throws, the input is parsed as an ordinary
        // URL below.
        if( enteredURL.toLowerCase().startsWith( "file:" ) )
        {
            try
            {
                return getFileURL( enteredURL );
            }
            catch( Throwable e )
            {
                // ok no valid URI
            }
        }

        URL theURL = null;
        try
        {
            theURL = new URL( enteredURL );
        }
        catch( Throwable e1 )
        {
            // ok it is not an URL
        }

        if( theURL != null )
        {
            try
            {
                // check for scheme and if the URL compiles with the java.net.URI class , e.g. containing non escaped %
                return theURL.toURI().toURL();
            }
            catch( Throwable e )
            {
                try
                {
                    // build correct URL form different parts to resolve non-escaped %
                    return new URI( null, enteredURL, null ).toURL();
                }
                catch( Throwable e2 )
                {
                    return theURL; // maybe it will work, the URL was parsed successfully
                }
            }
        }
        // otherwise treat the input as a file path
        try
        {
            // Input that is not a URL is taken as a file path. File.toURI makes it absolute
            // against the working directory.
            return new File( enteredURL ).toURI().toURL();
        }
        catch( Throwable e2 )
        {
            // theURL is always null here, so a failure returns null.
            return theURL;
        }
    }

    /**
     * Get a data URL string for the entered value
     * @param contentType is type and subtype
     * @param data the data
     * @return a data:URL String (not a URL object because of the length of the query)
     */
    public static String getDataUrlString( String contentType, byte @Nonnull [] data )
    {
        return "data:" + contentType + ";base64," + Base64.getEncoder().encodeToString( data );
    }

    /**
     * Get an URL to the entered Value
     * @param contentType is type and subtype
     * @param data the data
     * @return an url for the data
     */
    public static URL getDataUrl( String contentType, byte @Nonnull [] data )
    {
        try
        {
            return new URL( getDataUrlString( contentType, data ) );
        }
        catch( MalformedURLException e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * Replace a (by File.createTempFile()) temporarily existing file with a directory that is deleted if the program exits.
     * @param tempFile a temporarily (by File.createTempFile()) existing file.
     * @return an directory with the same path and name as the given file.
     * @throws IOException
     */
    public static File replaceTempFileWithDirectory( File tempFile ) throws IOException
    {
        if( !tempFile.delete() )
        {
            throw new IOException( "Could not delete temp file: " + tempFile.getAbsolutePath() );
        }
        if( !tempFile.mkdir() )
        {
            throw new IOException( "Could not create temp directory: " + tempFile.getAbsolutePath() );
        }
        // deleteOnExit uses a plain delete, so the directory is removed at exit only if it is
        // empty by then.
        tempFile.deleteOnExit();
        return tempFile;
    }

    /**
     * Copy a file. An existing destination file is replaced.
     * @param src source file
     * @param dst destination file
     * @throws IOException if the copy failed or the destination path is not writeable
     */
    public static void copy( File src, File dst ) throws IOException
    {
        copy( src.toPath(), dst.toPath() );
    }

    /**
     * Gets a stream with the bytes of a String. Only the lower 8 bits of every character are used.
     * @param content the string
     * @return stream with the data bytes
     */
    public static @Nonnull InputStream getAsciiStream( String content )
    {
        byte[] bytes = new byte[content.length()];
        // This overload keeps only the low 8 bits of each char, e.g. 0x20AC becomes 0xAC, so there
        // is one byte per char.
        content.getBytes( 0, bytes.length, bytes, 0 );
        return new FastByteArrayInputStream( bytes );
    }

    /**
     * Gets a data to a String
     * @param in  stream with a data
     * @return Data bytes as String, every byte is one character (ISO-8859-1).
     * @throws IOException if data can't read
     */
    public static @Nonnull String readAsciiString( InputStream in ) throws IOException
    {
        byte[] bytes = readBytes( in );
        // The hibyte-0 constructor maps each byte to the char of the same value. For chars below
        // 256 this reverses getAsciiStream.
        return new String( bytes, 0 );
    }

    /**
     * Gets a data to a String
     * @param file  file with a data
     * @return Data bytes as String, every byte is one character (ISO-8859-1).
     * @throws IOException if data can't read
     */
    public static @Nonnull String readAsciiString( File file ) throws IOException
    {
        byte[] bytes = readBytes( file );
        return new String( bytes, 0 );
    }

    /**
     * Gets a data to a String
     * @param in streams with data
     * @param charset character set
     * @return Data bytes decoded with the given character set.
     * @throws IOException if data can't read
     */
    public static @Nonnull String readString( InputStream in, Charset charset ) throws IOException
    {
        byte[] bytes = readBytes( in );
        return new String( bytes, charset );
    }

    /**
     * Gets a data to a String
     * @param file with data
     * @param charset character set
     * @return Data bytes decoded with the given character set.
     * @throws IOException if data can't read
     */
    public static @Nonnull String readString( File file, Charset charset ) throws IOException
    {
        byte[] bytes = readBytes( file );
        return new String( bytes, charset );
    }

    /**
     * Reads an entire file into an byte array.
     *
     * @param file the file to read in
     * @return all bytes of the file
     * @throws IOException if the file is not readable or not exists
     */
    public static byte[] readBytes( File file ) throws IOException
    {
        if( file == null )
        {
            throw new IllegalArgumentException( "file is null" );
        }
        // The stream is opened outside the try, so a missing file throws FileNotFoundException
        // before anything needs closing.
        FileInputStream in = new FileInputStream( file );
        try
        {
            return readBytes( in );
        }
        finally
        {
            close( in );
        }
    }

    /**
     * Reads an entire InputStream into an byte array.
     * @param in to read
     * @return all bytes of the in Stream.
     * @throws IOException if the file is not readable or not exists
     */
    public static byte[] readBytes( InputStream in ) throws IOException
    {
        if( in == null )
        {
            return null;
        }
        // available() only sizes the initial capacity, and the copy reads to end of stream anyway.
        // A null stream yields null, not an empty array.
        FastByteArrayOutputStream out = new FastByteArrayOutputStream( in.available() );
        copyData( in, out );
        return out.toByteArray();
    }

    /**
     * Forward all data from in stream to the out stream.
     * @param in to read
     * @param out to write
     * @return number of transferred bytes.
     * @throws IOException if the file is not readable or not exists
     */
    public static long copyData( InputStream in, OutputStream out ) throws IOException
    {
        // The buffer size is available() clamped to 4 KB..64 KB: 0 gives 4096, 10000 gives 10000,
        // and 1 MB gives 65536.
        byte[] b = new byte[Math.max( 4096, Math.min( 64 * 1024, in.available() ) )];
        int rc = 0;
        long wc = 0;
        // The loop ends at end of stream. Neither stream is closed here.
        while( (rc = in.read( b )) > 0 )
        {
            out.write( b, 0, rc );
            wc += rc;
        }
        return wc;
    }

    /**
     * read an inpust stream completele
     *
     * @param in Stream
     */
    public static void skipAll( InputStream in )
    {
        try
        {
            // The stream is drained into a sink that discards everything. An IOException ends it
            // silently, and the stream is not closed.
            copyData( in, new OutputStream()
            {
                @Override
                public void write( int arg0 )
                {
                }

                @Override
                public void write( byte[] b, int off, int len )
                {
                }
            } );
        }
        catch( IOException e )
        {
            // ignore it
        }
    }

    /**
     * Read data from the InputStream to fill the byte array. If not enough bytes on the stream are
     * avaliable, the maximum number of avaliable tokens are readed.
     *
     * @param in stream if read
     * @param b buffer to fill
     * @return the number of tokens readed
     * @throws IOException an IO error occurs
     */
    public static int readCompletely( InputStream in, byte[] b ) throws IOException
    {
        return readCompletely( in, b, 0, b.length );
    }

    /**
     * Read data from the <code>in</code> stream into the byte array <code>b</code>.
     * This method blocks until all bytes requested are actually read or the end of
     * stream (eof) is reached.
     *
     *
     * @param in stream if read
     * @param b the buffer into which the data is read.
     * @param off the start offset of data.
     * @param len the maximum number of bytes to read
     * @return the total number of bytes read into the buffer, or <code>-1</code>
     *         if there is no more data because the end of the stream has been
     *         reached.(eof)
     * @throws IOException an IO error occurs
     */
    public static int readCompletely( InputStream in, byte[] b, final int off, final int len ) throws IOException
    {
        int totalread = 0;
        while( totalread < len )
        {
            // A read may return fewer bytes than requested, so the loop keeps filling the rest.
            int read = in.read( b, off + totalread, len - totalread );
            if( read < 0 )
            {
                // -1 comes only when end of stream is reached before any byte. Otherwise the short
                // count is returned, and the next call gives -1.
                return totalread == 0 ? -1 : totalread; // reached eof?
            }
            totalread += read;
        }
        return totalread;
    }

    /**
     * Compare to ip-adresses if the first is equal, smaller or bigger the second.
     *
     * @param address1 ip-adress Formats: IPv4 standard (see RFC 791) or IPv6
     *            (see RFC 1884), head of address or complete address
     * @param address2 address to compare Formats: IPv4 standard (see RFC 791) or
     *            IPv6 (see RFC 1884), head of address or complete address
     * @return 0 if the ip-adresses are equal, -1 if address1 is less then address2
     *         and +1 if address1 is higher then address2
     * @exception Exception, if an address is empty or null, or if an address has an unknown format
     */
    public static int compareIPAdress( String address1, String address2 ) throws Exception
    {
        if( address1 == null || address2 == null || address1.length() == 0 || address2.length() == 0 )
        {
            throw new Exception( "comparing address \"" + address1 + "\" with \"" + address2 + "\" is not possible" );
        }
        int[] addr1 = parseIpAddress( address1 );
        int[] addr2 = parseIpAddress( address2 );

        // Both arrays always have ten slots, compared from the left, and the first difference
        // decides. A head like "192.168" fills only slots 6 and 7, so it compares like
        // 192.168.0.0.
        for( int i = 0; i < addr2.length; i++ )
        {
            if( addr1[i] < addr2[i] )
            {
                return -1;
            }
            if( addr1[i] > addr2[i] )
            {
                return 1;
            }
        }
        return 0;
    }

    private static int[] parseIpAddress( String address ) throws Exception
    {
        int[] ip = new int[10];
        try
        {
            int localForwarder = address.lastIndexOf( '%' );
            if( localForwarder != -1 )
            {// remove a interface forwarder e.g.: 127.0.0.1%eth0
                address = address.substring( 0, localForwarder );
            }

            // an IPv6 address can contain a prefix-length
            int prefix = address.indexOf( '/' );
            if( prefix != -1 )
            {
                String postFix = address.substring( prefix + 1, address.length() );
                int prefixlen = -1;
                try
                {
                    prefixlen = Integer.parseInt( postFix );
                }
                catch( NumberFormatException ex )
                {
                    // not a prefix length, possibly a netmask
                }
                if( prefixlen >= 0 && prefixlen <= 128 )
                {
                    address = address.substring( 0, prefix );
                }
                else
                {
                    address = address.substring( prefix + 1, address.length() );
                }
            }

            // Dots without colons mean IPv4. A dotted part inside an IPv6 address is handled in
            // the branch below.
            if( address.indexOf( '.' ) != -1 && address.indexOf( ':' ) == -1 )
            {
                StringTokenizer st = new StringTokenizer( address, "." );
                int idx = 6;
                while( st.hasMoreElements() )
                {
                    String token = st.nextToken();
                    ip[idx] = Integer.parseInt( token );
                    idx++;
                }
            }
            else
            {
                if( address.indexOf( ':' ) == -1 )
                {
                    throw new Exception( "Address \"" + address
                            + "\" is neither an Internet Protocol version 4 (IPv4) address nor an Internet Protocol version 6 (IPv6) address." );
                }
                // Normalizing first expands "::" into zero groups, so every group lands in its
                // fixed slot.
                address = normalizeIPv6( address );
                StringTokenizer st = new StringTokenizer( address, ":" );
                int idx = 0;
                while( st.hasMoreElements() )
                {
                    String token = st.nextToken();
                    // An embedded IPv4 part is decimal and takes one slot per byte. Hex groups
                    // take one slot each.
                    if( token.indexOf( '.' ) != -1 )
                    {
                        StringTokenizer st2 = new StringTokenizer( token, "." );
                        while( st2.hasMoreElements() )
                        {
                            token = st2.nextToken();
                            ip[idx] = Integer.parseInt( token );
                            idx++;
                        }
                    }
                    else
                    {
                        ip[idx] = Integer.parseInt( token, 16 );
                        idx++;
                    }
                }
            }
        }
        catch( NumberFormatException e )
        {
            throw new Exception( "Address \"" + address + "\" is invalid" );
        }
        catch( ArrayIndexOutOfBoundsException e )
        {
            throw new Exception( "Address \"" + address + "\" is invalid" );
        }
        return ip;
    }

    /**
     * Normalize a IPv6 address. E.g. leading or omitted "0" are restored and the
     * "::" block is replaced by the corresponding zero blocks.
     *
     * @param addressString a String containing a IPv6 address.
     * @return normalized IPv6 address, if addressString is "::1" the result is:
     *         "0:0:0:0:0:0:0:1" as example.
     */
    public static String normalizeIPv6( String addressString )
    {
        String[] args = addressString.split( ":" );
        StringBuilder buffer = new StringBuilder();
        for( int i = 0; i < args.length; i++ )
        {
            if( args[i].length() == 0 && i > 0 )
            {
                // There are args.length - 1 groups present, because "::" inside the address yields
                // one empty element. "fe80::1" splits into ["fe80", "", "1"], so 8 - 2 = 6 zero
                // groups are inserted, giving "fe80:0:0:0:0:0:0:1". A leading "::" yields a second
                // empty element at index 0, which writes one "0" itself, so "::1" also ends with
                // eight groups.
                int paddingZeros = 8 - (args.length - 1);
                // check if the last block is a IPv4 address
                String lastBlock = args[args.length - 1];
                if( paddingZeros > 0 && lastBlock != null && lastBlock.indexOf( '.' ) != -1 )
                {
                    // in this case the amount of zero blocks decreases
                    paddingZeros--;
                }
                for( int j = 0; j < paddingZeros; j++ )
                {
                    if( buffer.length() > 0 )
                    {
                        buffer.append( ":" );
                    }
                    buffer.append( "0" );
                }
            }
            else
            {
                if( buffer.length() > 0 )
                {
                    buffer.append( ":" );
                }
                // An empty element at index 0 comes from a leading "::".
                if( args[i].length() == 0 )
                {
                    buffer.append( "0" );
                }
                else
                {
                    buffer.append( args[i] );
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Serializes a throwable. If this fails, the deepest causes are detached one after another and as last resort
     * a plain exception with the message and the stack trace of the given throwable is serialized.
     * @param ex working exception
     * @return byte array that describe the given exception
     */
    public static byte[] serialize( Throwable ex )
    {
        try
        {
            return serializeToBytes( ex );
        }
        catch( IOException e )
        {
            // Each retry detaches the deepest cause, which shortens the chain by one. The
            // recursion ends once ex has no cause left. The cause chain of the passed throwable
            // itself is changed.
            if( detachDeepCause( ex ) )
            {
                return serialize( ex );
            }
            // create an general exception with an message
            try
            {
                // As a last resort, a plain Exception keeps only the text of ex.toString() and the
                // stack trace. The original type and fields are lost.
                Exception exception = new Exception( ex.toString() );
                exception.setStackTrace( ex.getStackTrace() );
                return serializeToBytes( exception );
            }
            catch( Exception e1 )
            {
                RuntimeException e2 = new RuntimeException();
                e2.initCause( e1 );
                throw e2;
            }
        }
    }

    /**
     * Set the deepest cause for an ex as cause imself to detach it.
     * @param exeption the exception to work
     * @return true, if a cause was detached
     */
    private static boolean detachDeepCause( Throwable exeption )
    {
        try
        {
            // remove the deepest cause
            Field causeField = Throwable.class.getDeclaredField( "cause" );
            // If reflective access is refused, the catch below returns false and serialize falls
            // back to the plain exception.
            causeField.setAccessible( true );
            Throwable inner = exeption;
            while( true )
            {
                Throwable newInner = inner.getCause();
                if( newInner == null )
                {
                    break;// exeption has no cause
                }
                if( newInner.getCause() == null )
                {// we found the bottom step
                    // Throwable.getCause() returns null when the cause field refers to the
                    // throwable itself. Pointing inner at itself therefore cuts off newInner, the
                    // last link.
                    causeField.set( inner, inner );
                    return true;
                }
                inner = newInner;
            }
        }
        catch( Exception e2 )
        {
            // unable cut the stack
        }
        return false;
    }

    private static byte[] serializeToBytes( Throwable ex ) throws IOException
    {
        // Closing the ObjectOutputStream flushes its internal buffer, so the close must come
        // before toByteArray.
        FastByteArrayOutputStream out = new FastByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream( out );
        oos.writeObject( ex );
        oos.close();
        return out.toByteArray();
    }

    /**
     * Copy a file. An existing destination file is replaced.
     * @param src source file
     * @param dst destination file
     * @throws IOException if the copy failed or the destination path is not writeable
     */
    public static void copy( Path src, Path dst ) throws IOException
    {
        // REPLACE_EXISTING replaces files, but Files.copy still fails with
        // DirectoryNotEmptyException when dst is a non-empty directory.
        Files.copy( src, dst, StandardCopyOption.REPLACE_EXISTING );
    }

    /**
     * Copy a directory. The source directory is not deleted.
     *
     * @param srcDir will be copied
     * @param targetDir destination directory.
     * @throws IOException an I/O error occurs.
     */
    public static void copyDirectory( Path srcDir, Path targetDir ) throws IOException
    {
        if( Files.isDirectory( srcDir ) )
        {
            // Creating the target first makes the root's own directory copy hit
            // FileAlreadyExistsException, which keeps it. If srcDir is a plain file, the walk
            // copies it straight onto targetDir.
            Files.createDirectories( targetDir );
        }

        Files.walkFileTree( srcDir, new FileVisitor<Path>()
        {
            public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException
            {
                return copyFileEntry( file, attrs );
            }

            public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attrs ) throws IOException
            {
                return copyDirectoryEntry( dir, attrs );
            }

            public FileVisitResult visitFileFailed( Path file, IOException exc ) throws IOException
            {
                return rethrowFailure( file, exc );
            }

            public FileVisitResult postVisitDirectory( Path dir, IOException exc ) throws IOException
            {
                return skipFailedDirectory( dir, exc );
            }

            private FileVisitResult copyDirectoryEntry( Path dir, BasicFileAttributes attrs ) throws IOException
            {
                CopyOption[] copyOptions = new CopyOption[]{};
                // Relativizing absolute paths also works for a relative srcDir. Going through a
                // String lets targetDir resolve it even on another file system. The root maps to
                // targetDir itself.
                Path newDir = targetDir.resolve( srcDir.toAbsolutePath().relativize( dir.toAbsolutePath() ).toString() );
                try
                {
                    // Files.copy on a directory creates only an empty directory, and its entries
                    // arrive through later visits. Without options, an existing target directory
                    // is kept.
                    Files.copy( dir, newDir, copyOptions );
                }
                catch( FileAlreadyExistsException e1 )
                {
                    // Keep the directory
                }
                return FileVisitResult.CONTINUE;
            }

            private FileVisitResult copyFileEntry( Path file, BasicFileAttributes attrs ) throws IOException
            {
                Path targetFile = targetDir.resolve( srcDir.toAbsolutePath().relativize( file.toAbsolutePath() ).toString() );
                Files.copy( file, targetFile, StandardCopyOption.REPLACE_EXISTING );
                return FileVisitResult.CONTINUE;
            }

            private FileVisitResult skipFailedDirectory( Path file, IOException exc ) throws IOException
            {
                // Errors while listing a directory are ignored and the walk goes on.
                return FileVisitResult.CONTINUE;
            }

            private FileVisitResult rethrowFailure( Path file, IOException exc ) throws IOException
            {
                // An entry that cannot be visited aborts the whole copy.
                throw exc;
            }
        } );
    }

    /**
     * An open inputstream for the given URL. The stream is already connected and the redirected URL is used if needed.
     * @param url the URL, must not be null
     * @param timeoutMillis timeout in milliseconds
     * @return the input stream
     * @throws IOException in a open or connect exception occur
     * @see #openConnectionSupportingRedirect(URL, int, Map)
     */
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Caller must check it" )
    public static InputStream openStreamSupportingRedirect( @Nonnull URL url, int timeoutMillis ) throws IOException
    {
        // The check given here does nothing, so no host check is made on this path and no extra
        // headers are sent.
        return openConnectionSupportingRedirect( url, timeoutMillis, null, u -> {} ).getInputStream();
    }

    /**
     * An open connection for the given URL. The stream is already connected and the redirected URL is used if needed.
     * @param url the URL, must not be null
     * @param timeoutMillis timeout in milliseconds
     * @param extraHeaders extra headers to send for http and https if they are send to the same host, e.g. an "Authorization" header, optional
     * @return the connected URL connection
     * @throws IOException in a open or connect exception occur
     * @throws AccessDeniedException if one url violate the security check
     * @see #openConnectionSupportingRedirect(URL, int, Map, Consumer)
     */
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Every URL is checked for the client of the current request before connecting" )
    public static @Nonnull URLConnection openConnectionSupportingRedirect( @Nonnull URL url, int timeoutMillis,
                                                                           @Nullable Map<String, String> extraHeaders )
            throws IOException, AccessDeniedException
    {
        // The client address is read once, on the calling thread. The same value is used for the
        // host check of every hop.
        InetAddress clientAddress = SessionStore.getClientAddress();
        return openConnectionSupportingRedirect( url, timeoutMillis, extraHeaders, u -> NetworkFunctions.checkHostForClient( u, clientAddress ) );
    }

    /**
     * An open connection for the given URL. The stream is already connected and the redirected URL is used if needed.
     * @param url the URL, must not be null
     * @param timeoutMillis timeout in milliseconds
     * @param extraHeaders extra headers to send for http and https if they are send to the same host, e.g. an "Authorization" header, optional
     * @param check check executed before every URL is opened
     * @return the connected URL connection
     * @throws IOException in a open or connect exception occur
     * @throws AccessDeniedException if one url violate the security check
     */
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Every URL is passed to the check of the caller before connecting" )
    public static @Nonnull URLConnection openConnectionSupportingRedirect( @Nonnull URL url, int timeoutMillis,
                                                                           @Nullable Map<String, String> extraHeaders,
                                                                           @Nonnull Consumer<@Nonnull URL> check ) throws IOException
    {
        // Redirects are followed by hand so that every hop, redirect targets included, goes
        // through check before it is opened, and so that extra headers can be limited to the first
        // origin. At most five redirects are followed. The sixth redirect response raises an
        // IOException, so no more than six requests are made.
        URL original = url;
        int redirectCount = 0;
        while( true )
        {
            // The check runs before openConnection. An exception from it stops the whole chain,
            // also in the middle of a redirect sequence.
            check.accept( url );
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout( timeoutMillis );
            connection.setReadTimeout( timeoutMillis );
            // Extra headers go only to hops with the same protocol, host and effective port as the
            // first URL. A header such as Authorization is therefore not carried to another host
            // after a redirect.
            if( extraHeaders != null && isSameOrigin( original, url ) )
            {
                for( Map.Entry<String, String> header : extraHeaders.entrySet() )
                {
                    connection.setRequestProperty( header.getKey(), header.getValue() );
                }
            }
            // Non-HTTP connections, such as file or jar URLs, have no redirects. They are
            // connected and returned directly.
            if( !(connection instanceof HttpURLConnection) )
            {
                connection.connect();
                return connection;
            }
            HttpURLConnection http = (HttpURLConnection)connection;
            // This must stay false. Automatic following would open redirect targets without the
            // check and without the header rule.
            http.setInstanceFollowRedirects( false );
            // User info in the URL, e.g. "user:pw@host", is sent as Basic credentials for the hop
            // that carries it. It is Base64 of the UTF-8 bytes.
            if( url.getUserInfo() != null )
            {
                http.setRequestProperty( "Authorization", "Basic " + Base64.getEncoder().encodeToString( url.getUserInfo().getBytes( StandardCharsets.UTF_8 ) ) );
            }
            http.connect();

            // Only these status codes count as redirects. Any other code is handed back to the
            // caller with its connection.
            boolean redirect = switch( http.getResponseCode() )
            {
                case 301, 302, 303, 307, 308 -> true;
                default -> false;
            };

            String location = http.getHeaderField( "Location" );
            // A redirect status without a Location header is also returned as it is.
            if( !redirect || location == null )
            {
                return http;
            }

            // The body of the redirect response is closed before the next request is made.
            http.getInputStream().close();
            if( redirectCount >= 5 )
            {
                throw new IOException( "Too many redirects: " + original );
            }

            // Location may be relative. It is resolved against the current hop, not against the
            // first URL.
            URL redirectUrl = new URL( url, location );
            String protocol = redirectUrl.getProtocol();
            // Only http and https are accepted as redirect targets, so a redirect never switches
            // to file or another protocol.
            if( !"http".equalsIgnoreCase( protocol ) && !"https".equalsIgnoreCase( protocol ) )
            {
                throw new IOException( "Redirect to protocol " + protocol + " is not supported: " + original );
            }

            url = redirectUrl;
            redirectCount++;
        }
    }

    private static boolean isSameOrigin( @Nonnull URL url1, @Nonnull URL url2 )
    {
        int port1 = url1.getPort() < 0 ? url1.getDefaultPort() : url1.getPort();
        int port2 = url2.getPort() < 0 ? url2.getDefaultPort() : url2.getPort();
        return url1.getProtocol().equalsIgnoreCase( url2.getProtocol() )
                && url1.getHost().equalsIgnoreCase( url2.getHost() )
                && port1 == port2;
    }

    /**
     * Check if a file path could be a path traversal reference.
     * @param fileName the file name to test
     * @return true, if the file path contains ".." as a path segment
     */
    public static boolean isPathTraversal( @Nullable String fileName )
    {
        if( fileName == null )
        {
            return false;
        }
        if( !fileName.contains( ".." ) )
        {
            return false;
        }
        // Backslashes count as separators, and ".." must be a whole segment. "a/../b", "..\x" and
        // ".." match, while "a..b" and "..." do not.
        fileName = fileName.replace( '\\', '/' );
        if( !fileName.contains( "/../" ) && !fileName.startsWith( "../" ) && !fileName.endsWith( "/.." ) && !fileName.equals( ".." ) )
        {
            return false;
        }
        return true;
    }

    /**
     * Read the complete data of a RandomAccessFile into a DataInputStream
     * @param randomAccessFile the file to read. A specified number of bytes starting at the file pointer's current position is loaded into the DataInputStream.
     * @param length the number of bytes to read.
     * @return the filled DataInputStream
     * @throws IOException if the bytes cannot be read
     */
    public static @Nonnull DataInputStream loadDataInputStream( @Nonnull RandomAccessFile randomAccessFile, int length ) throws IOException
    {
        byte[] b = new byte[length];
        // readFully throws EOFException when fewer than length bytes remain after the file
        // pointer. On success the pointer advances by length.
        randomAccessFile.readFully( b );
        return new DataInputStream( new FastByteArrayInputStream( b ) );
    }

    /**
     * Write an int to an WritableByteChannel
     * @param byteChannel the channel to write in
     * @param i the integer to write
     * @throws IOException if writing to the channel fails
     */
    public static void writeInt( @Nonnull WritableByteChannel byteChannel, int i ) throws IOException
    {
        // The absolute putInt leaves the position at 0, so the whole four bytes are written, in
        // big-endian order.
        byteChannel.write( ByteBuffer.allocate( 4 ).putInt( 0, i ) );
    }

    /**
     * Read an int from an ReadableByteChannel
     * @param byteChannel the channel to read from
     * @return the read integer
     * @throws IOException if reading from the channel fails
     */
    public static int readInt( ReadableByteChannel byteChannel ) throws IOException
    {
        ByteBuffer buffer = ByteBuffer.allocate( 4 );
        byteChannel.read( buffer );
        // getInt(0) reads big-endian from index 0 regardless of position, matching writeInt.
        return buffer.getInt( 0 );
    }

    /**
     * Create possible zero Json String 
     * @param object to transfer
     * @return the String.
     */
    public static @Nullable String toJsonNullable( @Nullable Object object )
    {
        if( object == null )
        {
            return null;
        }
        return new Json().toJson( object );
    }

    /**
     * Create the fitting zero Object from an JSONString
     * @param json the json content
     * @param classOfT the class to transform it to.
     * @return new Object
     */
    public static <T> @Nullable T fromJsonNullable( @Nullable String json, @Nonnull Class<T> classOfT )
    {
        // The literal text "null" gives null without calling the parser.
        if( json == null || json.equals( "null" ) )
        {
            return null;
        }
        return new Json().fromJson( json, classOfT );
    }

    /**
     * Create the fitting zero Object from an JSONString
     * @param json the json content
     * @param classOfT the class to transform it to.
     * @return new Object
     */
    public static <T> @Nullable T fromJsonNullable( @Nullable String json, @Nonnull Type classOfT )
    {
        if( json == null || json.equals( "null" ) )
        {
            return null;
        }
        return new Json().fromJson( json, classOfT );
    }

    /**
     * Create the fitting zero Object from an JSONString
     * @param json the json content
     * @param classOfT the class to transform it to.
     * @param jsonExtraFields Map with key=Object and value=Map of field name to extra literal JSON content.
     * @return new Object
     */
    public static <T> @Nullable T fromJsonNullable( @Nullable String json, @Nonnull Type classOfT, Map<Object, Map<String, String>> jsonExtraFields )
    {
        if( json == null || json.equals( "null" ) )
        {
            return null;
        }
        return new Json().fromJson( json, classOfT, jsonExtraFields );
    }

    /**
     * Create an data url to the given BufferedImage
     * @param img to get
     * @return the bytes of the data url
     * @throws IOException if the image can not be accessed
     */
    public static byte[] getDataURL( BufferedImage img ) throws IOException
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The prefix goes straight to the raw stream, so it stays plain text. Only the PNG bytes
        // after it are Base64 encoded.
        outputStream.write( PNG_DATA_URL_PREFIX );
        OutputStream encodedStream = Base64.getEncoder().wrap( outputStream );
        ImageIO.write( img, "png", encodedStream );
        // Closing the encoder writes the final Base64 characters and padding, which toByteArray
        // would otherwise miss. Closing a ByteArrayOutputStream has no effect, so it can still be
        // read.
        encodedStream.close();
        return outputStream.toByteArray();
    }

}
