package com.inet.shared.http.upload;

/**
 * The kind of an uploaded attachment.
 */
public enum AttachmentType {
    /** The kind is not known. */
    Unknown
}
