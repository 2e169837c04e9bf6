package com.inet.permissions.url.legacy;

/**
 * File <code>ReportPermission</code> defines the permissions of a web user for a report on a URL. It determines the
 * rights for read, write or execute a report.
 */
@Deprecated
public class ReportPermissions {

    /** The identifying value for no report access. */
    public static final int TYPE_NONE = 0;

    /**
     * The identifying value for the report access right "execute". "execute" permits the web user to execute the
     * named report.
     */
    public static final int TYPE_EXECUTE = 1;

    /**
     * The identifying value for the report access right "write". "write" permits the web user to save the named
     * report.
     */
    public static final int TYPE_WRITE = 2;

    /**
     * The identifying value for the report access right "read". "read" permits the web user to load and view the
     * named report.
     */
    public static final int TYPE_READ = 4;

    /** The identifying value for full access for every role and every user. */
    public static final int TYPE_ALL = 7;

    /**
     * Package-visible and not final, so classes of this package can change it at runtime. It
     * starts as true.
     */
    static boolean enabled = true;
}
