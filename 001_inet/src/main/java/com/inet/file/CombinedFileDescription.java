package com.inet.file;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Descriptor for multiple files which gets serverside combined to one file.
 * <p>
 * The CombinedFileDescriptions can be extended with other descriptions via the ServerPluginManager.
 * 
 * @see JavaScriptModule#registerJavaScriptModule(com.inet.plugin.ServerPluginManager, Class, String)
 */
public class CombinedFileDescription
{

    /**
     * FileCombiner reads this once in its constructor and copies it. Replacing or changing it
     * afterwards does not affect a combiner already built.
     */
    @Nonnull
    private FileCombiner.CombinedFile combinedFile;

    /**
     * FileCombiner merges contributions by this name. Descriptions with the same name and app key
     * end up in one CombinedFile.
     */
    @Nonnull
    private String resourceName;

    /**
     * Null means the file is not language specific.
     */
    private String language;

    /**
     * This is compared with equals against the FileCombiner app key. Descriptions with another key
     * are ignored by that combiner.
     */
    @Nonnull
    private String appKey;

    private int prio = 0; // orders multiple contributions for the same resource; lower values come first

    /**
     * @param appKey the application key
     * @param prio an integer number for the order of files on multiple contributions to one resource.
     * @param language the language of this file if language specific
     * @param resourceName part of the request URL.<br>
     *            E.g.:<BR>
     *            For a request URL ending in <i>resources/remotegui/dependencies.js</i> the
     *            part <i>resources/remotegui/dependencies.js</i> will be the resourceName. <br>
     *            Or for a URL ending in <i>resources/remotegui/i18n/dependencies_de.js</i> the
     *            part <i>resources/remotegui/i18n/dependencies_de.js</i> will be the resourceName.
     * @param combinedFile the data of the file
     */
    public CombinedFileDescription( @Nonnull String appKey, int prio, @Nullable String language,
            @Nonnull String resourceName, @Nonnull FileCombiner.CombinedFile combinedFile )
    {
        this.appKey = appKey;
        setPrio( prio );
        this.language = language;
        this.resourceName = resourceName;
        this.combinedFile = combinedFile;
    }

    /**
     * @param appKey the application key
     * @param prio an integer number for the order of files on multiple contributions to one resource.
     * @param resourceName part of the request URL.<br>
     *            E.g.:<BR>
     *            For a request URL ending in <i>resources/remotegui/dependencies.js</i> the
     *            part <i>resources/remotegui/dependencies.js</i> will be the resourceName. <br>
     * @param combinedFile the data of the file
     */
    public CombinedFileDescription( @Nonnull String appKey, int prio, @Nonnull String resourceName, @Nonnull FileCombiner.CombinedFile combinedFile )
    {
        this( appKey, prio, null, resourceName, combinedFile );
    }

    /**
     * @param appKey the application key
     * @param resourceName part of the request URL.<br>
     *            E.g.:<BR>
     *            For a request URL ending in <i>resources/remotegui/dependencies.js</i> the
     *            part <i>resources/remotegui/dependencies.js</i> will be the resourceName. <br>
     *            Or for a URL ending in <i>resources/remotegui/i18n/dependencies_de.js</i> the
     *            part <i>resources/remotegui/i18n/dependencies_de.js</i> will be the resourceName.
     * @param combinedFile the data of the file
     */
    public CombinedFileDescription( @Nonnull String appKey, @Nonnull String resourceName, @Nonnull FileCombiner.CombinedFile combinedFile )
    {
        // Defaults to prio 0 and no language.
        this( appKey, 0, null, resourceName, combinedFile );
    }

    /**
     * @param appKey the application key
     * @param language the language of this file if language specific
     * @param resourceName part of the request URL.<br>
     *            E.g.:<BR>
     *            For a request URL ending in <i>resources/remotegui/dependencies.js</i> the
     *            part <i>resources/remotegui/dependencies.js</i> will be the resourceName. <br>
     *            Or for a URL ending in <i>resources/remotegui/i18n/dependencies_de.js</i> the
     *            part <i>resources/remotegui/i18n/dependencies_de.js</i> will be the resourceName.
     * @param combinedFile the data of the file
     */
    public CombinedFileDescription( @Nonnull String appKey, @Nullable String language, @Nonnull String resourceName,
            @Nonnull FileCombiner.CombinedFile combinedFile )
    {
        this( appKey, 0, language, resourceName, combinedFile );
    }

    /**
     * Gets the combined file data
     * 
     * @return the combined file data
     */
    public @Nonnull FileCombiner.CombinedFile getCombinedFile()
    {
        return combinedFile;
    }

    /**
     * Set the data of the file
     * 
     * @param combinedFile the data of the file
     */
    public void setCombinedFile( @Nonnull FileCombiner.CombinedFile combinedFile )
    {
        this.combinedFile = combinedFile;
    }

    /**
     * Gets the resource Name (the request URL)
     * 
     * @return the resource Name
     */
    public @Nonnull String getResourceName()
    {
        return resourceName;
    }

    /**
     * Set the resource Name under which this file will be called
     * 
     * @param resourceName the request URL
     */
    public void setResourceName( @Nonnull String resourceName )
    {
        this.resourceName = resourceName;
    }

    /**
     * Get the language for which this file is contributed
     * 
     * @return the language or null if no language is given
     */
    public @Nullable String getLanguage()
    {
        return language;
    }

    /**
     * Gets the application key.
     * 
     * @return the application key
     */
    public @Nonnull String getAppKey()
    {
        return appKey;
    }

    /**
     * Gets the priority. Lower values come first.
     * 
     * @return the priority
     */
    public int getPrio()
    {
        return prio;
    }

    /**
     * Sets the priority. Lower values come first.
     * 
     * @param prio the priority
     */
    public void setPrio( int prio )
    {
        // The order takes effect only when a FileCombiner sorts the descriptions in its
        // constructor. Changing it later does not reorder an existing combiner.
        this.prio = prio;
    }

}
