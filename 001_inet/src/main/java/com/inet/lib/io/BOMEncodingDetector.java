package com.inet.lib.io;

import com.inet.logging.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Utility class to detect the used encoding from the BOM at the beginning of a stream
 */
public class BOMEncodingDetector {

    /**
     * Detect the used text encoding from the BOM in the stream. A detected BOM is consumed, else the stream is reset
     * to its start. The stream must support mark and reset.
     *
     * @param in the stream to read
     * @return the {@link Charset}, the default UTF-8 as fallback
     */
    @Nonnull
    public static Charset detectEncodingFromBOM(@Nonnull InputStream in) {
        try {
            // The mark limit of 4 covers the longest BOM (UTF-32, 4 bytes), so the reset below can
            // rewind over every byte read while testing.
            in.mark(4);
            switch (in.read()) {
                case 0xEF:
                    if (in.read() == 0xBB && in.read() == 0xBF) {
                        return StandardCharsets.UTF_8;
                    }
                    break;
                case 0xFF:
                    if (in.read() == 0xFE) {
                        // The mark is moved past FF FE. A reset then gives back only the two bytes
                        // after the BOM, and the UTF-16LE BOM stays consumed.
                        in.mark(2);
                        if (in.read() == 0 && in.read() == 0) {
                            return Charset.forName("UTF-32LE");
                        }
                        in.reset();
                        return StandardCharsets.UTF_16LE;
                    }
                    break;
                case 0xFE:
                    if (in.read() == 0xFF) {
                        return StandardCharsets.UTF_16BE;
                    }
                    break;
                case 0x00:
                    if (in.read() == 0 && in.read() == 0xFE && in.read() == 0xFF) {
                        return Charset.forName("UTF-32BE");
                    }
                    break;
                default:
                    // no BOM
            }
            in.reset();
        } catch (IOException e) {
            LogManager.getApplicationLogger().warn(e);
        }
        // Also reached after an IOException, so a read failure falls back to UTF-8.
        return StandardCharsets.UTF_8;
    }
}
