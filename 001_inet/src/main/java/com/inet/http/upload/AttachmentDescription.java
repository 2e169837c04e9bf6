package com.inet.http.upload;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.shared.http.upload.AttachmentType;

@JsonData()
public class AttachmentDescription {
    private String name;
    private long lastModified;
    @JsonExcludeNull
    private AttachmentType attachmentType;

    /**
     * Needed for JSON deserialization, which fills the fields directly.
     */
    private AttachmentDescription() {
        // used for json
    }

    public AttachmentDescription(String name, long lastModified, AttachmentType attachmentType) {
        this();
        this.name = name;
        this.lastModified = lastModified;
        this.attachmentType = attachmentType;
    }

    /**
     * Gets the file name with extension.
     *
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the last modified value for the attachment.
     *
     * @return the lastModified value.
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Gets the attachment type.
     *
     * @return the {@link AttachmentType attachment type}.
     */
    public AttachmentType getAttachmentType() {
        // A missing type, for example when the JSON carried no attachmentType because nulls are
        // excluded, is reported as Unknown, so this getter never returns null.
        return attachmentType == null ? AttachmentType.Unknown : attachmentType;
    }
}
