package com.inet.plugin.website.data;

import com.inet.annotations.JsonData;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * This class will be initialized directly for json response. It contains the data that is mapped onto java.
 */
@JsonData
public class WebsiteDownloadResponseData
{

    private String version;

    private String orderVersion;

    private String lastUpdate;

    /**
     * May be null when the response has no downloadLinks entry.
     */
    private List<@Nonnull DownloadLink> downloadLinks;

    /**
     * Transient so the parsed cache is not part of the JSON mapping.
     */
    private transient Date lastUpdateDate;

    /**
     * Empty constructor for JSON
     */
    public WebsiteDownloadResponseData()
    {

    }

    /**
     * Creates a new data object
     *
     * @param version Version of the available product
     * @param orderVersion Order version of the available product
     * @param lastUpdate Last update of the available product
     * @param downloadLinks Links to download the product
     */
    public WebsiteDownloadResponseData( String version, String orderVersion, String lastUpdate,
                                        List<@Nonnull DownloadLink> downloadLinks )
    {
        super();
        this.version = version;
        this.orderVersion = orderVersion;
        this.lastUpdate = lastUpdate;
        this.downloadLinks = downloadLinks;
    }

    /**
     * Returns the version of the product that is been offered.
     *
     * @return the version of the product that is been offered.
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * Returns the order version of the product that is been offered.
     *
     * @return the order version of the product that is been offered.
     */
    public String getOrderVersion()
    {
        return orderVersion;
    }

    /**
     * Returns date of the last update.
     *
     * @return date of the last update.
     */
    public String getLastUpdate()
    {
        return lastUpdate;
    }

    /**
     * Returns date of the last update as {@link Date} object.
     *
     * @return the date
     */
    @Nonnull
    public Date getLastUpdateDate()
    {
        // Parsed lazily and cached, so every later call returns the same Date, even when that date
        // is a fallback.
        if( lastUpdateDate == null )
        {
            // A missing lastUpdate becomes "" and fails both parses, so it ends at the current
            // date.
            String lastestStr = Objects.requireNonNullElse( lastUpdate, "" );
            // Day without padding, English short month and four-digit year, separated by dashes.
            SimpleDateFormat dateFormat = new SimpleDateFormat( "d-MMM-yyyy", Locale.ENGLISH );
            try
            {
                lastUpdateDate = dateFormat.parse( lastestStr );
            }
            catch( ParseException ex )
            {
                // Try the medium date format
                try
                {
                    // The second attempt uses the English medium style of the JDK.
                    lastUpdateDate = SimpleDateFormat.getDateInstance( DateFormat.MEDIUM, Locale.ENGLISH ).parse( lastestStr );
                }
                catch( ParseException ex1 )
                {
                    // Guarantees a non-null result; an unparseable value is never retried.
                    lastUpdateDate = new Date(); // fall back to the current date
                }
            }
        }
        return lastUpdateDate;
    }

    /**
     * Returns all links useable to download the product.
     *
     * @return all links useable to download the product.
     */
    public List<@Nonnull DownloadLink> getDownloadLinks()
    {
        return downloadLinks;
    }
}
