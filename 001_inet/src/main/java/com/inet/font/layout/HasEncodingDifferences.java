package com.inet.font.layout;

import com.inet.shared.utils.MemoryStream;

/**
 * A font that uses an encoding which differs from the base encoding of the font.
 */
public interface HasEncodingDifferences {

    /**
     * The content of the Differences array of the PDF encoding dictionary, without the brackets.
     *
     * @return the differences
     */
    MemoryStream getDifferences();
}
