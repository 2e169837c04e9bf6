/*
 * Collects the lines of an indented code block and emits them as one pre-formatted text token.
 * matchLine decides whether a line continues the block by consuming an indent of four spaces or a
 * tab. parseBlock then adds the rest of the line through consumeLine, and blank lines add a
 * newline through appendNewline. tokenizeTo wraps the joined text in PreCode and PreCodeClose
 * after cutting trailing blank lines.
 */
package com.inet.lib.markdown.parser;

import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownTokenType;
import com.inet.lib.markdown.TextMarkDownToken;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Pre code block for texts.
 */
class PreCodeBlock extends ContainerBlock {

    private final StringBuilder codeText;

    /**
     * Single child added in the constructor; appendNewline and parseBlock return it while the
     * lines go into codeText.
     */
    private final MarkDownBlock lineNode;

    private PreCodeBlock(@Nonnull MarkDownParserOptions options) {
        super(options);
        codeText = new StringBuilder();
        lineNode = new ParagraphBlock(null);
        children.add(lineNode);
    }

    static MarkDownBlock parseBlock(@Nonnull PushbackLineReader reader, @Nonnull MarkDownParserOptions options)
        throws IOException {
        PreCodeBlock parsedBlock = new PreCodeBlock(options);
        parsedBlock.consumeLine(reader);
        return parsedBlock;
    }

    @Override
    public void consumeLine(@Nonnull PushbackLineReader reader) throws IOException {
        String line = ParserUtils.readText(reader, false, false);
        // A blank first line is skipped so the block never starts empty; each later line is
        // preceded by a newline separator.
        if (codeText.length() == 0) {
            if (line.isBlank()) {
                return; // ignore the empty line as first
            }
        } else {
            codeText.append('\n');
        }
        codeText.append(line);
    }

    @Override
    public @Nullable MarkDownBlock appendNewline(MarkDownParserOptions options) {
        // Blank lines inside the block are kept as newlines, and tokenizeTo drops the ones at the
        // end.
        codeText.append('\n');
        return lineNode;
    }

    @Override
    boolean matchLine(@Nonnull PushbackLineReader reader) throws IOException {
        if ( !open ) {
            return false;
        }
        // Four spaces or one tab form the code indent and are consumed on success. Otherwise the
        // peeked character and the counted spaces are pushed back, leaving the line unread.
        int spaces = 0;
        while (true) {
            int c = reader.read();
            switch (c) {
                case ' ':
                    if ( ++spaces >= 4 ) {
                        return true;
                    }
                    continue;
                case '\t':
                    return true;
                default:
                    if ( c != -1 ) {
                        reader.unread( c );
                    }
                    ParserUtils.unreadSpaces( reader, spaces );
                    return false;
            }
        }
    }

    @Override
    @Nullable MarkDownBlock parseBlock(@Nonnull PushbackLineReader reader, @Nullable MarkDownBlock parent)
        throws IOException {
        if ( !open) {
            return null;
        }
        setOpen( false ); // we assume we close now if not stated otherwise

        if ( ! ( getParent().isAppendable() ) ) {
            return null;
        }
        // a empty line will mark this block as non-closed, because this
        // block type need 4 or more spaces at the line start
        open = true;

        while (true) {
            int c = reader.read();
            switch (c) {
                case -1:
                    open = false;
                    return null;
                // A blank line keeps the block open.
                case '\n':
                    return appendNewline( options );
                case ' ':
                case '\t':
                    // Leading blanks are skipped only while getAllMatched() is false; otherwise
                    // they fall through and stay in the line.
                    if (!getAllMatched()) {
                        // skip the spaces
                        continue;
                    }
                default:
                    reader.unread(c);
                    setOpen( false ); // we assume we close now if not stated otherwise

                    if (open) {
                        consumeLine(reader);
                        // code block not changed -> no reparsing of block needed.
                        return lineNode;
                    }
                    return null;
            }
        }
    }

    @Override
    public void tokenizeTo(@Nonnull TokenState state, @Nonnull MarkDownParserOptions options, boolean tight) {
        state.tokens.add(MarkDownTokenType.PreCode);
        String txt = codeText.toString();
        int L = txt.length();
        // Walks back over trailing spaces, tabs and newlines, and L moves to each newline found.
        // Trailing blank lines go, but spaces on the last code line stay: for "a \n  \n", L ends
        // at 2 and the text is "a ".
        int i = L - 1;
        while (i >= 0) {
            char ch = txt.charAt(i);
            if (ch == ' ' || ch == '\t') {
                i--;
            } else if (ch == '\n') {
                L = i;
                i--;
            } else {
                break;
            }
        }
        if (L > 0) {
            txt = txt.substring(0, L);
            state.tokens.add(new TextMarkDownToken(txt));
        }
        state.tokens.add(MarkDownTokenType.PreCodeClose);
    }
}
