package com.inet.plugin.help;

import com.inet.annotations.JsonData;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data class that holds data from a helpset about a page and its entries in the index.
 */
@JsonData
public class HelpSearchRecord implements Serializable, Comparable<HelpSearchRecord>
{

    /**
     * Fixed serialization id. Changing it stops previously serialized records from being read.
     */
    private static final long serialVersionUID = -8326858701077307884L;

    /**
     * title of page in default language.
     */
    @Nonnull
    private String pageTitle;

    /**
     * link to the page inside the help.
     */
    @Nonnull
    private String key;

    /**
     * search details providing feedback to the user what in the found document matched his query
     * string.
     */
    @Nullable
    private String searchDetails;

    /**
     * whether the text this record is based on could possibly contain HTML.
     */
    private boolean mayContainHTML = false;

    /**
     * Creates a new {@link HelpSearchRecord} without search details or terms.
     * 
     * @param pageTitle title of the page to create the record for
     * @param key key of the page to create the record for
     * @see #HelpSearchRecord(String, String, String) HelpSearchRecord(String, String, String)
     */
    public HelpSearchRecord( @Nonnull String pageTitle, @Nonnull String key )
    {
        // Delegates with null search details. The HTML flag stays false until setMayContainHTML is
        // called.
        this( pageTitle, key, null );
    }

    /**
     * Creates a new {@link HelpSearchRecord} with a given key
     * 
     * @param pageTitle the page title
     * @param key the key to identify the page the record is for. 
     * @param searchDetails search details to list what in this page caused it to be found
     */
    public HelpSearchRecord( @Nonnull String pageTitle, @Nonnull String key, @Nullable String searchDetails )
    {
        this.pageTitle = pageTitle;
        this.key = key;
        this.searchDetails = searchDetails;
    }

    /**
     * Leaves all fields null or false until the reflective creator fills them, which is why equals
     * and hashCode handle nulls despite the annotations.
     */
    private HelpSearchRecord()
    {
        // used for reflective instantiation, e.g. JSON deserialization
    }
    
    /**
     * Get the page title
     * 
     * @return the page title
     */
    public String getPageTitle()
    {
        return pageTitle;
    }

    /**
     * get the key of the page.
     * 
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the searchDetails
     */
    public String getSearchDetails()
    {
        return searchDetails;
    }

    /**
     * Set whether the text this record is based on could possibly contain HTML.
     * 
     * @param mayContainHTML true if the text this record is based on could possibly contain HTML,
     *            otherwise false.
     * @see #mayContainHTML
     */
    public void setMayContainHTML( boolean mayContainHTML )
    {
        // Not set by any constructor, yet it takes part in equals and hashCode.
        this.mayContainHTML = mayContainHTML;
    }

    /**
     * Retrieve whether the text this record is based on could possibly contain HTML.
     * 
     * @return True if the text this record is based on could possibly contain HTML, otherwise false.
     * @see #mayContainHTML
     */
    public boolean mayContainHTML()
    {
        return mayContainHTML;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Mixes the same four fields that equals compares, keeping the two consistent. A null
        // field contributes 0.
        result = prime * result + ( ( key == null ) ? 0 : key.hashCode() );
        result = prime * result + ( ( pageTitle == null ) ? 0 : pageTitle.hashCode() );
        result = prime * result + ( ( searchDetails == null ) ? 0 : searchDetails.hashCode() );
        result = prime * result + ( mayContainHTML ? 1 : 0 );
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        // Requires an exact class match, so a subclass instance never equals a base record.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        HelpSearchRecord other = (HelpSearchRecord)obj;
        if( key == null )
        {
            if( other.key != null )
            {
                return false;
            }
        }
        else if( !key.equals( other.key ) )
        {
            return false;
        }
        if( pageTitle == null )
        {
            if( other.pageTitle != null )
            {
                return false;
            }
        }
        else if( !pageTitle.equals( other.pageTitle ) )
        {
            return false;
        }
        if( searchDetails == null )
        {
            if( other.searchDetails != null )
            {
                return false;
            }
        }
        else if( !searchDetails.equals( other.searchDetails ) )
        {
            return false;
        }
        if( mayContainHTML != other.mayContainHTML )
        {
            return false;
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int compareTo( @Nonnull HelpSearchRecord o )
    {
        // Orders by page title only. Records with the same title but different keys compare as 0
        // yet are not equal, so a sorted set or map keeps just one of them.
        return pageTitle.compareTo( o.pageTitle );
    }
}
