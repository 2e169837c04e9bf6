package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.shared.utils.Version;

import java.util.Date;

/**
 * Main version class file of this release for the PDFC package.
 */
@InternalApi
public class PDFCVersion {
    /**
     * Set once when the class loads, so it holds the load time rather than the build time.
     */
    static final Date CURRENT_DATE = new Date();
    public static final int YEAR = 2025;
    public static final String VERSION_BASE = "25.10.219"; // NON-NLS
    public static final String VERSION = VERSION_BASE + " (2025-10-22)"; // NON-NLS

    /**
     * Get the current version of this library.
     * 
     * @param appendBeta if true, the technical build suffix will be appended to the version string
     * @return the version
     */
    static String getVersion( boolean appendBeta )
    {
        String version = VERSION;
        if( appendBeta )
        {
            // The suffix goes after the parenthesised part of VERSION; the constant itself stays
            // unchanged.
            version += Version.getTechnicalBuildSuffix();
        }
        return version;
    }
}
