package com.inet.pdfc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.shared.utils.Version;

import org.junit.jupiter.api.Test;

/**
 * The version stamp of PDFC.
 */
class PDFCVersionTest {

    @Test
    void versionWithAndWithoutBuildSuffix() {
        assertEquals( "25.10.259 (2025-12-01)", PDFCVersion.getVersion( false ) );
        assertEquals( "25.10.259 (2025-12-01)" + Version.getTechnicalBuildSuffix(), PDFCVersion.getVersion( true ) );
    }
}
