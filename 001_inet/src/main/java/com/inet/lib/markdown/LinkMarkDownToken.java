package com.inet.lib.markdown;

import javax.annotation.Nonnull;

/**
 * Store the values of a link
 */
public class LinkMarkDownToken implements MarkDownToken {

    /**
     * Expected to be Hyperlink or Image, because MarkDown2Html casts tokens of both types to this
     * class.
     */
    private MarkDownTokenType type;

    private String hyperlink;

    private String displayname;

    private String title;

    /**
     * @param type      the type of the token
     * @param hyperlink the target
     * @param alt       the alternative text
     * @param title     the title
     */
    public LinkMarkDownToken(MarkDownTokenType type, String hyperlink, String alt, String title) {
        this.type = type;
        this.hyperlink = hyperlink;
        this.displayname = alt;
        this.title = title;
    }

    @Override
    public @Nonnull MarkDownTokenType getType() {
        return type;
    }

    @Override
    public @Nonnull String getReplaceText() {
        // The title is not part of the rebuilt text.
        return (type == MarkDownTokenType.Image ? "![" : "[") + displayname + "](" + hyperlink + ")";
    }

    /**
     * @return get alternative text
     */
    public String getAlt() {
        return displayname;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the raw target, and MarkDown2Html reads the URL of a link or image through this
     * method.
     */
    @Override
    public String toString() {
        return hyperlink;
    }
}
