/*
 * Stand-in for the constants of the ad-hoc report engine, which is not part of this tree.
 */
package com.inet.adhoc.base.page;

/**
 * Keys and values that the ad-hoc wizard and the ad-hoc engine share.
 */
public class AHConstants
{
    /**
     * The key in the preferences of a DataUpload request under which the status of the upload is sent.
     */
    public static final String KEY_UPLOAD_STATUS = "uploadStatus";

    /**
     * The status of an upload.
     */
    public enum UploadStatus
    {
        /** Parse the uploaded data anew with the separator and encoding that are sent. */
        REQUEST_REFRESH
    }
}
