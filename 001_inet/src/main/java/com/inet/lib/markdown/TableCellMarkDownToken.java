package com.inet.lib.markdown;

import javax.annotation.Nonnull;

/**
 * Store all relevant information of an table cell.
 */
public class TableCellMarkDownToken implements MarkDownToken {

    /**
     * Markdown align of cells
     */
    public enum Alignment {Default, left, center, right}

    /**
     * Should be Th or Td, because MarkDown2Html casts tokens of those types to this class.
     */
    @Nonnull
    private MarkDownTokenType type;

    /**
     * Constant names other than Default are written directly as the HTML align value, which is why
     * they are lowercase.
     */
    @Nonnull
    private Alignment alignment;

    /**
     * @param type      Th or Td
     * @param alignment the alignment
     */
    public TableCellMarkDownToken(@Nonnull MarkDownTokenType type, @Nonnull Alignment alignment) {
        this.type = type;
        this.alignment = alignment;
    }

    @Override
    public @Nonnull MarkDownTokenType getType() {
        return type;
    }

    @Override
    public @Nonnull String getReplaceText() {
        // The same separator is returned for every cell, whatever its type or alignment.
        return "| ";
    }

    /**
     * @return the cell alignment
     */
    public @Nonnull Alignment getAlignment() {
        return alignment;
    }
}
