package com.inet.plugin.website.data;

import com.inet.annotations.JsonData;

/**
 * This data is used to read the json response.
 */
@JsonData
public class DownloadLink
{

    /**
     * Fields are filled from JSON by name through the empty constructor. Absent string fields stay
     * null.
     */
    private String systemType;

    private String link;

    /**
     * Primitive long, so a size missing in the JSON reads as 0.
     */
    private long size;

    private String sha1;

    /**
     * Empty constructor for JSON
     */
    public DownloadLink()
    {

    }

    /**
     * Creates a new download link.
     *
     * @param systemType type of the system
     * @param link the download link
     * @param size size of the file
     * @param sha1 SHA-1 hash of the file
     */
    public DownloadLink( String systemType, String link, long size, String sha1 )
    {
        this.systemType = systemType;
        this.link = link;
        this.size = size;
        this.sha1 = sha1;
    }

    /**
     * Returns the type of the system
     * 
     * @return type of the system
     */
    public String getSystemType()
    {
        return systemType;
    }

    /**
     * Returns the download link.
     * 
     * @return the download link.
     */
    public String getLink()
    {
        return link;
    }

    /**
     * Size of the file
     * 
     * @return Size of the file
     */
    public long getSize()
    {
        return size;
    }

    /**
     * Returns the SHA-1 hash key of the file
     *
     * @return SHA-1 hash key of the file
     */
    public String getSHA()
    {
        // Returns the value of the sha1 field, which keeps the JSON name.
        return sha1;
    }
}
