package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Definition for the visualization of a File selection field
 */
@JsonData
public class FileConfigProperty extends ConfigProperty {

    /**
     * Shown when no value exists.
     */
    private String defaultPath;

    /**
     * The path where the directory browser starts.
     */
    private String basePath;

    /**
     * Allowed file endings; null means no restriction is passed on.
     */
    private String[] filter;

    /**
     * Always null when the shorter constructor is used.
     */
    private String[] protocols;

    /**
     * Create a new file property.
     *
     * @param sortid      sort id
     * @param key         unique key within ConfigPropertyGroup
     * @param directory   if true then a directory selection is needed, otherwise it is a file selection
     * @param text        the label of the property
     * @param value       preselected the value of the configuration
     * @param tooltip     additional text to show as title
     * @param defaultText a text written into the field if it contains no input
     * @param filter      Define a special filter. The filter are the file ending that are allowed.
     * @param defaultPath the default path if no value exists
     * @param basePath    the path to start under
     */
    public FileConfigProperty( int sortid, @Nonnull String key, boolean directory, String text, @Nullable Object value,
            @Nullable String tooltip, @Nullable String defaultText, @Nullable String[] filter, @Nullable String defaultPath,
            @Nullable String basePath )
    {
        // Same as the full constructor, with protocols left null.
        this( sortid, key, directory, text, value, tooltip, defaultText, filter, defaultPath, basePath, null );
    }

    /**
     * Create a new file property.
     *
     * @param sortid      sort id
     * @param key         unique key within ConfigPropertyGroup
     * @param directory   if true then a directory selection is needed, otherwise it is a file selection
     * @param text        the label of the property
     * @param value       preselected the value of the configuration
     * @param tooltip     additional text to show as title
     * @param defaultText a text written into the field if it contains no input
     * @param filter      Define a special filter. The filter are the file ending that are allowed.
     * @param defaultPath the default path if no value exists
     * @param basePath    the path to start under
     * @param protocols   a list of allowed scheme to select a file on
     */
    public FileConfigProperty( int sortid, @Nonnull String key, boolean directory, String text, @Nullable Object value,
            @Nullable String tooltip, @Nullable String defaultText, @Nullable String[] filter, @Nullable String defaultPath,
            @Nullable String basePath, @Nullable String[] protocols )
    {
        // The directory flag only selects the data type "Directory" or "File"; it is not stored
        // otherwise. text is passed as the label and defaultText as the placeholder.
        super( sortid, key, directory ? "Directory" : "File", text, value, tooltip, defaultText );
        // Arrays are kept by reference, and getFilter() returns this same array.
        this.filter = filter;
        this.defaultPath = defaultPath;
        this.basePath = basePath;
        this.protocols = protocols;
    }

    /**
     * Get the path to open the directory browser.
     *
     * @return the base path
     */
    public String getBasePath()
    {
        return basePath;
    }

    /**
     * Get the default path.
     *
     * @return the default path
     */
    public String getDefaultPath()
    {
        return defaultPath;
    }

    /**
     * The filter restricts the file suffix
     *
     * @return a list of file endings that are allowed
     */
    public String[] getFilter()
    {
        return filter;
    }

}
