package com.inet.lib.markdown.parser;

import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownTokenType;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A block quote is style as an inset with border.
 */
class BlockQuote extends ContainerBlock {

    /**
     * Only parse creates quotes, and only after parseBlock has read the '>'.
     */
    private BlockQuote( MarkDownParserOptions options ) {
        super(options);
    }

    /**
     * Parse a block quote.<br>
     * <br>
     * The line:<br>
     * <code><br>
     * &gt; quote 1<br>
     * &gt; quote 2<br>
     * </code><br>
     * will result in the tokens {Blockquote,text like "quote 1",newline,text like "quote 2",BlockquoteClose }
     * @param reader the markdown stream
     * @param options the parser options
     * @return the block for the block quote
     * @throws IOException reading failed
     */
    static MarkDownBlock parse( @Nonnull PushbackLineReader reader, @Nonnull MarkDownParserOptions options )
            throws IOException {
        // parseBlock has already consumed the '>'; only the single optional separator after it is
        // dropped here.
        skipBlockquoteMarker(reader);
        BlockQuote blockQuote = new BlockQuote(options);
        blockQuote.parseLine(reader);
        return blockQuote;
    }

    /**
     * Consumes at most one separator. A tab after '>' is pushed back as 3 spaces and two tabs as
     * 6, so the rest of the line keeps an indent that parseBlock counts.
     */
    private static void skipBlockquoteMarker( @Nonnull PushbackLineReader reader ) throws IOException {
        int c = reader.read();
        switch (c) {
            case -1: // end
            case ' ': // any whitespace can follow >
                break;
            case '\t':
                int skip = 3;
                int next = reader.read();
                if (next == '\t') {
                    skip += 3;
                } else {
                    reader.unread(next);
                }
                ParserUtils.unreadSpaces(reader, skip);
                break;
            default:
                // Any other character is content and must be read again by parseBlock.
                reader.unread(c);
        }
    }

    @Override
    boolean matchLine( @Nonnull PushbackLineReader reader ) throws IOException {
        // A later line continues the quote only if it starts, after indentation, with '>'. That
        // marker is consumed here, outer quotes before inner, because updateMatched runs from the
        // root down.
        if (ParserUtils.consumeIndentedChar(reader, '>')) {
            skipBlockquoteMarker(reader);
            return true;
        }
        return false;
    }

    @Override
    public void tokenizeTo( @Nonnull TokenState state, @Nonnull MarkDownParserOptions options, boolean tight ) {
        state.tokens.add(MarkDownTokenType.Blockquote);
        for (MarkDownBlock child : children) {
            // Children are always tokenized non-tight, whatever tight this quote got.
            child.tokenizeTo(state, options, false);
        }
        state.tokens.add(MarkDownTokenType.BlockquoteClose);
    }

}
