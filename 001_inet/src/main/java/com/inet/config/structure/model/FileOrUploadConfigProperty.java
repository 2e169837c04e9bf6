package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration Property that allows to select on-server files or to upload on.
 */
@JsonData
public class FileOrUploadConfigProperty extends ConfigProperty
{

    private String fileNamePattern;

    /**
     * Used only when a file on the server is selected, not for uploads.
     */
    private String[] filter;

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
     * @param filter the filter for the browser. Is only used for the file select case
     */
    public FileOrUploadConfigProperty( int sortid, final @Nonnull String key, String currentUrl, String name,
                                       @Nullable String buttonLabel, @Nullable String tooltip, String fileNamePattern,
                                       String[] filter )
    {
        // A null current url is stored as "", so the value is never null. The button label is
        // passed in the placeholder slot.
        super( sortid, key, ConfigProperty.FILEORUPLOAD, name, currentUrl == null ? "" : currentUrl, tooltip,
               buttonLabel );
        this.fileNamePattern = fileNamePattern;
        this.filter = filter;
    }

}
