package com.inet.plugin.help;

import java.net.URL;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Per-locale access to the help pages, their content and the help search.
 */
public interface HelpAdminBackdoor
{
    URL getResource( String path );

    <T extends HelpPage> List<T> getRootHelpPages( Locale locale );

    /**
     * @param locale - Locale
     * @param key - the startpage key
     * @return the content of the topic
     * @see #getHelpPageContent(Locale, String, boolean)
     */
    default @Nullable String getHelpPageContent( @Nonnull
    Locale locale, @Nonnull
    String key )
    {
        // Leaves internal help URLs unchanged in the returned content.
        return getHelpPageContent( locale, key, false );
    }

    /**
     * @param locale - Locale
     * @param key - the startpage key
     * @param replaceInternalUrls define if internal help url must replaced by external url
     * @return the content of the topic
     */
    @Nullable
    String getHelpPageContent( @Nonnull
    Locale locale, @Nonnull
    String key, boolean replaceInternalUrls );

    /**
     * @param url - the url of the topic
     * @param locale - locale
     * @return the help page key
     */
    @Nullable
    String getPageKeyForUrl( @Nonnull
    String url, @Nonnull
    Locale locale );

    /**
     * searchText may be null.
     */
    HelpSearchResult search( @Nonnull
    Locale locale, @Nullable
    String searchText );

    HelpPage getHelpPageForKey( @Nonnull
    Locale locale, @Nonnull
    String key );

    void addPage( String key, URL url );

    void initSearch( @Nonnull
    Locale locale );

    boolean isSearchCacheInitialized( @Nonnull
    Locale locale );

    /**
     * Check if help page re-index is running
     * 
     * @param locale
     * @return true if re-index running
     */
    boolean isSearchReindexRunning( @Nonnull Locale locale );

    /**
     * Clears the search state for every locale, since it takes no locale.
     */
    void resetSearch();
}
