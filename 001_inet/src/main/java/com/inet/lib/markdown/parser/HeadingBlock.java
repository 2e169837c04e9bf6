/*
 * Holds a heading, either one opened by a run of one to six '#' or one built from a paragraph's
 * text, and turns it into a heading open token, inline tokens for its text and a close token.
 * parse counts the '#' run and the private constructor reads the rest of the line, stripping an
 * optional closing '#' sequence; when the run is no heading, parse pushes everything back so the
 * line is read as text.
 */
package com.inet.lib.markdown.parser;

import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownTokenType;
import com.inet.lib.util.StringFunctions;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A header.
 */
class HeadingBlock implements MarkDownBlock {

    /**
     * Heading depth; tokenizeTo accepts only 1 to 6.
     */
    private int level;

    /**
     * Heading text, already trimmed; it may be empty.
     */
    private String text;

    /**
     * Expects the reader just after the '#' run, so the line starts with the separating blank or
     * is empty.
     */
    private HeadingBlock( int level, @Nonnull PushbackLineReader reader ) throws IOException {
        this.level = level;

        String line = ParserUtils.readLine(reader);
        boolean beforeCloseChar = true;
        int length = line.length();
        // Scans backwards: trailing blanks are skipped, then a run of '#' counts as a closing
        // sequence only if a blank precedes it. Example: " Title ##" is cut to " Title " and
        // trimmed to "Title", while " C#" stops at 'C' and keeps "C#".
        scan: while (length > 0) {
            switch (line.charAt(length - 1)) {
                case ' ':
                case '\t':
                    if (beforeCloseChar) {
                        // the trailing spaces will removed later
                        length--;
                        continue;
                    }
                    // cut the closing sequence
                    line = line.substring(0, length);
                    break scan;
                case '#':
                    beforeCloseChar = false;
                    length--;
                    continue;
                default:
                    break scan;
            }
        }
        text = line.trim();
    }

    /**
     * Used when a paragraph followed by a '=' or '-' line becomes a heading; the text comes from
     * that paragraph.
     */
    HeadingBlock( int level, String text ) {
        this.level = level;
        this.text = text.trim();
    }

    /**
     * Parse a heading.<br>
     * <br>
     * Line 1:<br>
     * <code><br>
     * ### Heading 3 #<br>
     * ## Heading 2 ##<br>
     * #Heading 1#<br>
     * </code><br>
     * will result Beginning of Heading3, text like "Heading 3", end of Heading3, Beginning of Heading2, text like "Heading
     * 2", end of Heading2
     * @param reader the markdown stream
     * @return the block for the heading or null
     * @throws IOException reading failed
     */
    static MarkDownBlock parse( @Nonnull PushbackLineReader reader ) throws IOException {
        // count ends as the number of '#' including the one the caller already consumed, because
        // the final non-'#' read is counted too. Example: "### A" reads '#', '#', ' ' and gives
        // level 3. The bound stops the scan on overly long runs.
        int count = 0;
        int c;
        do {
            c = reader.read();
            count++;
        } while (c == '#' && count <= 7);
        // A heading needs a blank, a line end or end of input after the run; the blank or newline
        // is pushed back so the constructor's line still holds it.
        if (count <= 6) {
            switch (c) {
                case -1: // end
                    return new HeadingBlock(count, reader);
                case '\n':
                    reader.unread(c);
                    return new HeadingBlock(count, reader);
                case ' ':
                case '\t':
                    reader.unread(c);
                    return new HeadingBlock(count, reader);
            }
        }

        // no heading, only text
        if (c != -1) {
            // The stopping character is pushed back first and the '#' characters after it,
            // including the caller's one, so they are read again in their written order as
            // paragraph text.
            reader.unread(c);
        }
        for (int i = 0; i < count; i++) {
            reader.unread('#');
        }
        return null;
    }

    @Override
    public void tokenizeTo( @Nonnull TokenState state, @Nonnull MarkDownParserOptions options, boolean tight ) {
        MarkDownTokenType heading;
        MarkDownTokenType headingClose;
        switch (level) {
            case 1:
                heading = MarkDownTokenType.Heading1;
                headingClose = MarkDownTokenType.Heading1Close;
                break;
            case 2:
                heading = MarkDownTokenType.Heading2;
                headingClose = MarkDownTokenType.Heading2Close;
                break;
            case 3:
                heading = MarkDownTokenType.Heading3;
                headingClose = MarkDownTokenType.Heading3Close;
                break;
            case 4:
                heading = MarkDownTokenType.Heading4;
                headingClose = MarkDownTokenType.Heading4Close;
                break;
            case 5:
                heading = MarkDownTokenType.Heading5;
                headingClose = MarkDownTokenType.Heading5Close;
                break;
            case 6:
                heading = MarkDownTokenType.Heading6;
                headingClose = MarkDownTokenType.Heading6Close;
                break;
            default:
                // Reached only for a level outside 1 to 6, which parse never produces.
                throw new Error();
        }
        state.tokens.add(heading);
        // An empty heading emits just the open and close tokens.
        if (!StringFunctions.isEmpty(text)) {
            InlineParser inlineParser = new InlineParser(text);
            inlineParser.parseInto(state, options);
        }
        state.tokens.add(headingClose);
    }

}
