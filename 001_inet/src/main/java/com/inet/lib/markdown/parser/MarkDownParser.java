package com.inet.lib.markdown.parser;

import com.inet.error.ErrorCode;
import com.inet.lib.json.FastStringReader;
import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Main entry point for markdown parsing.
 */
public class MarkDownParser extends ContainerBlock {

    /**
     * Wraps the source so block parsers can push characters back and dispatch them again.
     */
    private PushbackLineReader reader;

    /**
     * Constructor.
     *
     * @param markdown the markdown content
     */
    public MarkDownParser( @Nonnull String markdown ) {
        this(new FastStringReader(markdown), new MarkDownParserOptions());
    }

    /**
     * Constructor.
     *
     * @param markdown the markdown content
     * @param options the parser options
     */
    public MarkDownParser( @Nonnull String markdown, @Nonnull MarkDownParserOptions options ) {
        this(new FastStringReader(markdown), options);
    }

    /**
     * Constructor.
     *
     * @param reader the markdown reader
     * @param options the parser options
     */
    public MarkDownParser( @Nonnull Reader reader, @Nonnull MarkDownParserOptions options ) {
        super(options);
        this.reader = new PushbackLineReader(reader);
    }

    /**
     * Parse the markdow content.
     *
     * @return the parsed tokens
     */
    public @Nonnull List<MarkDownToken> tokenize() {
        TokenState state = new TokenState();
        this.tokenizeTo(state, options, false);
        return state.tokens;
    }

    @Override
    public void tokenizeTo( @Nonnull TokenState state, @Nonnull MarkDownParserOptions options, boolean tight ) {
        try {
            // The whole input is parsed into children before any token is written; the root has no
            // parent, so end of input closes it and processLine returns.
            processLine(reader);
            for (MarkDownBlock child : children) {
                child.tokenizeTo(state, options, tight);
            }
        } catch (IOException e) {
            // tokenizeTo declares no checked exception, so a read failure is passed on unchecked
            // through ErrorCode.throwAny.
            throw ErrorCode.throwAny(e);
        }
    }
}
