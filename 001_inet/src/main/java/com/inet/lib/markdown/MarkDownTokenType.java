package com.inet.lib.markdown;

import javax.annotation.Nonnull;

/**
 * Implements MarkDownToken so that constants can go straight into token lists for tokens without
 * data of their own. getType returns the constant itself.
 */
public enum MarkDownTokenType implements MarkDownToken {

    Text,

    /** A hyperlink: [text](url) */
    Hyperlink,

    HyperlinkClose,

    /** An image: ![alt](url) */
    Image,

    Italic("*"),

    ItalicClose,

    Bold("**"),

    BoldClose,

    Underline("__"),

    UnderlineClose,

    Strikethrough("~~"),

    StrikethroughClose,

    /** A break of the line by '\'+'\n' or two space+'\n' */
    HardBreak("\n"),

    /** A break of the line by a new line */
    SoftBreak("\n"),

    /**
     * Start of a new paragraph. The paragraph is the default mark down text way<br>
     * This paragraph ends with an other paragraph with an empty line or an other mark down type like Header<br>
     * A paragraph without an other styling is wrapped with a "p" tag
     */
    Paragraph,

    ParagraphClose,

    /** Start an header block: #h */
    Heading1("#"),

    /** Start an header block: ##h */
    Heading2("##"),

    /** Start an header block: ###h */
    Heading3("###"),

    /** Start an header block: ####h */
    Heading4("####"),

    /** Start an header block: #####h */
    Heading5("#####"),

    /** Start an header block: ######h */
    Heading6("######"),

    Heading1Close,

    Heading2Close,

    Heading3Close,

    Heading4Close,

    Heading5Close,

    Heading6Close,

    Code("`"),

    CodeClose,

    /** Start and end of a preformatted text: ```Hallo``` */
    PreCode("```"),

    /** Closed code block */
    PreCodeClose,

    /** Start and end of a block with spaces: Hallo */
    IndentedBlock("    "),

    Blockquote(">"),

    BlockquoteClose,

    /** Start unordered list: -Text */
    BulletList("-"),

    BulletListClose,

    /** Start of a ordered list: 1.Text */
    OrderedList,

    OrderedListClose,

    /** Item in an List */
    ListItem,

    ListItemClose,

    /** Horizontal line */
    HR("---"),

    /** A Table */
    Table,

    TableClose,

    /** Table header */
    Thead,

    TheadClose,

    /** Table body */
    Tbody,

    TbodyClose,

    /** Table row */
    Tr,

    TrClose,

    /** Table header cell */
    Th,

    ThClose,

    /** Table cell */
    Td,

    TdClose,

    /**
     * No case in MarkDown2Html handles these types, so a MarkDownExtension must format them,
     * otherwise conversion throws an Error.
     */
    Extension1,

    Extension2,

    Extension3;

    /**
     * The markdown marker of the type. It is empty for types without a fixed marker, e.g.
     * OrderedList, for which MarkDown2Html then uses start 1.
     */
    private final String replaceText;

    /**
     * Create an new MarkDown Type with empty replace text
     */
    MarkDownTokenType() {
        // The empty string default means getReplaceText never returns null.
        this("");
    }

    /**
     * Create an new MarkDown Type with a replace text
     *
     * @param replaceText the text that will replace this type
     */
    MarkDownTokenType(@Nonnull String replaceText) {
        this.replaceText = replaceText;
    }

    @Override
    public @Nonnull MarkDownTokenType getType() {
        return this;
    }

    /**
     * Create the markdown text of the current token
     *
     * @return the text that results in the generating this token
     */
    @Nonnull
    @Override
    public String getReplaceText() {
        return replaceText;
    }
}
