/*
 * Stand-in for the error codes of the ad-hoc report engine, which is not part of this tree.
 */
package com.inet.adhoc.base.i18n;

/**
 * Errors of the ad-hoc engine, each with the key of its message.
 */
public enum ErrorCodes
{
    /** The uploaded file is empty. */
    uploadEmpty;

    /**
     * Returns the key of the message.
     *
     * @return "error." and the name of the code
     */
    public String getI18nKey()
    {
        return "error." + name();
    }
}
