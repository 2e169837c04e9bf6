package com.inet.config.structure.model;

import com.inet.config.structure.ConfigStructure;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Model for the ConfigPage
 */
public interface ConfigPage
{

    /**
     * Get the key of this page, it needs to be unique between all configuration pages
     *
     * @return the unique key of this page
     */
    public String getPageKey();

    /**
     * Get the key of the parent page OR null if this is a top page
     *
     * @return the key of the parent page
     */
    public String getParentKey();

    /**
     * The priority of this page, this is what is used for sorting pages OR null for auto sorting
     *
     * @return the priority of this page
     */
    default public Integer getOptionalPriority()
    {
        // Returning null leaves the page to automatic sorting.
        return null;
    }

    /**
     * Get the short display name, this should be a shortened name that would be fitting in an overview
     *
     * @return short display name
     */
    public String getShortDisplayName();

    /**
     * Get the full display name, this should be the explicit name of the page in a meaningful length (probably not
     * longer than 256?)
     *
     * @return full display name
     */
    public String getFullDisplayName();

    /**
     * Get the description, the more detail and documented the better
     *
     * @return description
     */
    public String getDescription();

    /**
     * Get the url to the icon as seen on the page
     *
     * @return URL
     */
    public URL getIconURL();

    /**
     * Determines if this page is expected to have a common header
     *
     * @return true if there is a header, otherwise false
     */
    default public boolean displaysHeader()
    {
        // Pages get the common header unless they override this.
        return true;
    }

    /**
     * Request if the current user is allowed to access this Page
     *
     * @return true if access is allowed
     */
    public abstract boolean isAccessAllowed();

    /**
     * Gets all children of this page. A child page will be a sub-page of this page
     *
     * @param structure {@link ConfigStructure}
     * @return null (not implemented)
     */
    default public List<ConfigPage> getChildren( ConfigStructure structure )
    {
        // Returns null, not an empty list, so callers must check for null.
        return null;
    }

    /**
     * The templateUrl relative to the ConfigStructure BaseUrl (needs to be public!)
     *
     * @return template url or null (not implemented -> legacy page, might now be shown)
     */
    default public String getRelativeTemplateUrl()
    {
        // Null here marks a legacy page, which might not be shown.
        return null;
    }

    /**
     * Returns the list of config groups to include on this page
     *
     * @param structure {@link ConfigStructure}
     * @return list of config groups or null (not implemented -> legacy page, might now be shown)
     */
    default public Set<String> getIncludedConfigGroups( ConfigStructure structure )
    {
        // Like the template url, null marks a legacy page rather than a page with no groups.
        return null;
    }

    /**
     * Returns the key used for online help lookups
     *
     * @return help key
     */
    default public String getHelpKey()
    {
        // Null means the page has no online help key.
        return null;
    }

    /**
     * Returns a list of search suggestions for a given search input
     * 
     * @param search the user search input, this can include any user input or be null for an empty search
     * @param settings the properties
     *
     * @return list of search suggestions
     */
    default public List<ConfigSearchSuggestion> getSearchSuggestions( String search, Map<String, String> settings )
    {
        // Null means there are no suggestions. The search may be null for an empty search.
        return null;
    }

}
