package com.inet.config.structure.model;

import com.inet.annotations.JsonData;
import com.inet.lib.util.IOFunctions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Configuration model that allows to upload
 */
@JsonData
public class FileUploadConfigProperty extends ConfigProperty
{

    private String fileNamePattern;

    /**
     * Creates a new instance.
     *
     * @param sortid an ID used to sort this configCategroy between other categories
     * @param key the unique key of the property
     * @param currentUrl current uploaded url
     * @param name the name of the property.
     * @param buttonLabel the button label, used as placeholder of the property.
     * @param tooltip the tooltip of the property.
     * @param fileNamePattern the pattern used for new files
     */
    public FileUploadConfigProperty( int sortid, final @Nonnull String key, String currentUrl, String name,
                                     @Nullable String buttonLabel, @Nullable String tooltip, String fileNamePattern )
    {
        // As in FileOrUploadConfigProperty, null becomes "" and the button label becomes the
        // placeholder.
        super( sortid, key, ConfigProperty.FILEUPLOAD, name, currentUrl == null ? "" : currentUrl, tooltip,
               buttonLabel );
        this.fileNamePattern = fileNamePattern;
    }

    /**
     * Decodes a single upload data object.
     * 
     * @param data Result from ConfigurationsSerlvet client request
     * @return The byte the upload data represents
     * @throws IOException If en IO error occur
     */
    public static byte[] decodeUploadDataAsBytes( String data ) throws IOException
    {
        // Reads the whole decoded content into memory.
        return IOFunctions.readBytes( decodeUploadData( data ) );
    }

    /**
     * Decodes a single upload data object.
     * 
     * @param data Result from ConfigurationsSerlvet client request
     * @return An input stream with more or less the content the upload creates
     * @throws IOException If en IO error occur
     */
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Only data protocoll acepted" )
    public static InputStream decodeUploadData( String data ) throws IOException
    {
        // A string that is not a valid URL throws MalformedURLException, which is an IOException.
        URL url = new URL( data );
        // The protocol is checked before any stream is opened, so only data URLs are ever read.
        if( !"data".equals( url.getProtocol() ) )
        {
            throw new IOException( "Unsupported upload protocol: " + url.getProtocol() );
        }
        // The caller must close the returned stream.
        return url.openStream();
    }

}
