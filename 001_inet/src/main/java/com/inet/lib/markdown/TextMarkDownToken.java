package com.inet.lib.markdown;

import javax.annotation.Nonnull;

/**
 * Default Token that store nearly copied text.
 */
public class TextMarkDownToken implements MarkDownToken {

    /**
     * The same string is returned by getReplaceText and toString. MarkDown2Html reads Text content
     * and the PreCode language through toString.
     */
    private final String text;

    private final MarkDownTokenType type;

    /**
     * @param text the text
     */
    public TextMarkDownToken(@Nonnull String text) {
        this(text, MarkDownTokenType.Text);
    }

    /**
     * Create a token with the given type
     *
     * @param text the text
     * @param type the type
     */
    public TextMarkDownToken(@Nonnull String text, @Nonnull MarkDownTokenType type) {
        this.text = text;
        // The type may be any type, so one class carries text for Text, PreCode and other types.
        this.type = type;
    }

    @Override
    public @Nonnull MarkDownTokenType getType() {
        return type;
    }

    @Override
    public @Nonnull String getReplaceText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }

}
