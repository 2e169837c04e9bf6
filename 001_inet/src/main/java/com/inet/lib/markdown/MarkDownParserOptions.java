package com.inet.lib.markdown;

/**
 * Options to customize the markdown parser
 */
public class MarkDownParserOptions {

    /**
     * Only one extension is held; setting another replaces it, and null means none.
     */
    private MarkDownExtension extension;

    private boolean emptyLine;

    /**
     * Scanning for URLs is on by default, while empty-line tokens are off by default.
     */
    private boolean scanForHyperlinks = true;

    /**
     * Define an extension to parse custom syntax
     *
     * @param ext the extension
     */
    public void setExtension(MarkDownExtension ext) {
        this.extension = ext;
    }

    /**
     * @return the extension
     */
    public MarkDownExtension getExtension() {
        return extension;
    }

    /**
     * @param emptyLine true, to add MarkDown tokens for empty lines
     */
    public void setEmptyLine(boolean emptyLine) {
        this.emptyLine = emptyLine;
    }

    /**
     * @return true, if empty line tokens will added
     */
    public boolean isEmptyLine() {
        return emptyLine;
    }

    /**
     * @param scanForHyperlinks if set to true, the engine will search for URLs in the text
     */
    public void setScanForHyperlinks(boolean scanForHyperlinks) {
        this.scanForHyperlinks = scanForHyperlinks;
    }

    /**
     * @return true, if the engine will search for urls in the text and convert them into links
     */
    public boolean isScanForHyperlinks() {
        return scanForHyperlinks;
    }
}
