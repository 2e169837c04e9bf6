package com.inet.lib.markdown.parser;

import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.MarkDownTokenType;
import com.inet.lib.markdown.TextMarkDownToken;
import com.inet.lib.util.StringFunctions;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A block for fenced code. These are code lines starting with at least three "`"/"~".
 */
class FencedCodeBlock implements MarkDownBlock {

    /**
     * Info string of the opening fence, trimmed; an empty one gives a PreCode without text.
     */
    private String language;

    @Nonnull
    private String content;

    private FencedCodeBlock( String language, @Nonnull String content ) {
        this.language = language;
        this.content = content;
    }

    /**
     * Parse a fenced code block.<br>
     * <br>
     * The line:<br>
     * <code>``` comment<br>
     * Any other lines<br>
     * until the closing ```</code><br>
     * will result in the tokens {PreCode with text "comment",text like "Any other lines",newline,text like "until the closing
     * `",PreCodeClose }
     * @param reader the input
     * @param startChar the character which start the code block
     * @param indent the indent of the opening fence
     * @return the block for the code block or null
     * @throws IOException reading failed
     */
    static @Nullable MarkDownBlock parse( @Nonnull PushbackLineReader reader, char startChar, int indent )
            throws IOException {

        int fenceLength;
        int c;
        // Starts at 1 because parseBlock already consumed the first fence character; "```" ends
        // with fenceLength 3.
        for (fenceLength = 1; (c = reader.read()) == startChar; fenceLength++) {
            // no action
        }
        // End of input (-1) is not pushed back.
        if (c != -1) {
            reader.unread(c);
        }
        // With fewer than 3, every fence character goes back, including the one parseBlock read,
        // so the line is parsed as text.
        if (fenceLength < 3) {
            // unread all x' as resulting text
            for (int i = 0; i < fenceLength; i++) {
                reader.unread(startChar);
            }
            return null; // the "~~"/"\`\`" are part of a paragraph
        }
        // The rest of the opening line is the info string.
        String comment = ParserUtils.readText(reader, false, true);
        boolean firstLine = true;
        StringBuilder content = new StringBuilder();
        String codeLine;
        // Lines are read until a closing fence or end of input, so an unclosed fence takes the
        // rest of the document.
        while ((codeLine = ParserUtils.readText(reader, true, false)) != null) {
            // check for closing fence
            if (isClosingFence(codeLine, startChar, fenceLength)) {
                break;
            }
            // Lines are joined with '\n'; the content has no trailing newline.
            if (!firstLine) {
                content.append('\n');
            }
            firstLine = false;
            // the lines have sometimes indent spaces which must be removed before setting it into a pre-code tag.
            if (indent == 0) {
                content.append(codeLine);
            } else {
                // Scan the opening fence indent
                int indentRemove = 0;
                int length = codeLine.length();
                // Removes at most indent leading spaces and stops at the first other character, so
                // a less indented line keeps all its text. With indent 2, "   x" becomes " x".
                scan: while (indentRemove < indent && indentRemove < length) {
                    switch (codeLine.charAt(indentRemove)) {
                        case ' ':
                            indentRemove++;
                            break;
                        case '\t':
                            // fill the rest of the tab stop with spaces
                            for (int fill = indentRemove + 4; fill >= indent; fill--) {
                                content.append(' ');
                            }
                            // Remove the tab
                            indentRemove++;
                            break scan;
                        default:
                            // don't increase the indent
                            break scan;
                    }
                }
                content.append(codeLine.substring(indentRemove));
            }
        }
        return new FencedCodeBlock(comment.trim(), content.toString());
    }

    /**
     * A fenced code block content must be closed later.
     * @param line the line, which must start with fence
     * @param startChar the character used for the fence
     * @param fenceLength the number of startChar characters
     * @return true, if this line is closing the given fence
     */
    private static boolean isClosingFence( String line, char startChar, int fenceLength ) {
        // A closing fence has up to 3 leading spaces, then the same fence character; a tab or any
        // other first character makes the line content. It is accepted as soon as fenceLength
        // fence characters are counted, and rejected by a different character before that. After a
        // 4-backtick fence, "```" is content and "````" closes.
        int fenceSpaces = 0;
        int currentLength = 0;
        int lineLength = line.length();
        int lineIndex = 0;
        loop: for (; lineIndex < lineLength;) {
            char lineChar = line.charAt(lineIndex);
            switch (lineChar) {
                case ' ':
                    if (fenceSpaces++ < 3) {
                        // spaces are OK
                        lineIndex++;
                    } else {
                        // 4 or more spaces are belonging to the content
                        return false;
                    }
                    break;
                default:
                    if (lineChar == startChar) {
                        // as many fence character OK
                        break loop;
                    }
                    return false;
            }
        }
        for (; lineIndex < lineLength; lineIndex++) {
            if (line.charAt(lineIndex) == startChar) {
                if (++currentLength >= fenceLength) {
                    return true;
                }
            } else {
                // other character are not allowed after fences
                return false;
            }
        }
        return false;
    }

    @Override
    public void tokenizeTo( @Nonnull TokenState state, @Nonnull MarkDownParserOptions options, boolean tight ) {
        List<MarkDownToken> tokens = state.tokens;
        // Without a language the PreCode token carries no text.
        if (StringFunctions.isEmpty(language)) {
            tokens.add(MarkDownTokenType.PreCode);
        } else {
            tokens.add(new TextMarkDownToken(language, MarkDownTokenType.PreCode));
        }
        // An empty block yields PreCode directly followed by PreCodeClose.
        if (!content.isEmpty()) {
            tokens.add(new TextMarkDownToken(content));
        }
        tokens.add(MarkDownTokenType.PreCodeClose);
    }

}
