package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.shared.utils.Version;

import java.util.Date;

@InternalApi
public class PDFCVersion {

    /**
     * The current date
     */
    static final Date CURRENT_DATE = new Date();
    public static final int YEAR = 2025;

    /**
     * The version of the product provided at runtime
     */
    public static final String VERSION_BASE = "25.10.259";

    /**
     * The version of the product with its build date
     */
    public static final String VERSION = VERSION_BASE + " (2025-12-01)";

    /**
     * Returns VERSION unchanged unless includeBeta is set, in which case the technical build
     * suffix from Version is appended after the bracketed build date.
     */
    static String getVersion(boolean includeBeta) {
        String version = VERSION;
        if( includeBeta ) {
            version += Version.getTechnicalBuildSuffix();
        }
        return version;
    }
}
