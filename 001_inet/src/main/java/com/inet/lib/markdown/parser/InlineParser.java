/*
 * Turns the text of one block into a flat list of inline markdown tokens in two passes. parseInto
 * first runs parseTokens, which scans the text with the reader and acts only on marker characters.
 * The characters between markers stay as pending text from textStart to tokenEnd, and addToken
 * flushes that text before each token it appends. Links, images, code spans, autolinks and bare
 * URLs or e-mail addresses are recognized during the scan, and link labels are parsed by a nested
 * parser that writes into the same list. Emphasis markers are emitted unpaired, and
 * resolveEmphasis then pairs each opener with a closer or turns it back into literal text.
 */
package com.inet.lib.markdown.parser;

import com.inet.lib.json.FastStringReader;
import com.inet.lib.markdown.LinkMarkDownToken;
import com.inet.lib.markdown.MarkDownExtension;
import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.MarkDownTokenType;
import com.inet.lib.markdown.TextMarkDownToken;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Splits a plain text into tokens by using specific markers like **bold**, *italic*,
 * __underline__, ~~strikethrough~~, `code`, links and hyperlinks.
 */
class InlineParser {

    /**
     * Whole block text; textStart, tokenEnd and every substring call in the scanners index into
     * it.
     */
    private final String text;
    /**
     * Single cursor shared by all scanners; they move it forward and reset it back when a
     * construct is rejected.
     */
    private final FastStringReader reader;

    /**
     * Output list of the current parseTokens call; resolveEmphasis later rewrites its entries in
     * place. A nested parser is handed either this list or a subList view of it, so its appends
     * land inside this list.
     */
    private List<MarkDownToken> tokens;
    /**
     * The absolute start position of a content text.
     */
    private int textStart;
    /**
     * The absolute end position of the next token. This can differ from the readers
     * position, if a text ends with a space
     */
    private int tokenEnd;

    /**
     * Kept from the last parseTokens call so scanHttpLink and scanEmailLink can check whether
     * hyperlink scanning is on, and passed on to nested parsers.
     */
    private MarkDownParserOptions options;

    /**
     * Create a new token parser for a block text.
     *
     * @param text the text to parse
     */
    InlineParser(@Nonnull String text) {
        this.text = text;
        // The reader starts at index 0, matching textStart and tokenEnd, which also start at 0.
        this.reader = new FastStringReader(text);
    }

    void parseInto(@Nonnull TokenState state, @Nonnull MarkDownParserOptions options) {
        // Records where this block's tokens begin in the shared list, so emphasis resolution
        // leaves tokens of earlier blocks untouched.
        int textPos = state.tokens.size();
        parseTokens(state.tokens, options, false);
        // Runs after the whole scan, because a closing marker can only be chosen once all later
        // tokens exist.
        resolveEmphasis(textPos);
    }

    /**
     * Characters that match no case in the switch are skipped and stay in the pending text range,
     * which the next marker token or the end of input flushes. With nested true, bare URLs and
     * e-mail addresses are not scanned and trailing spaces at the end are kept.
     */
    private void parseTokens(@Nonnull List<MarkDownToken> tokens, @Nonnull MarkDownParserOptions options,
                             boolean nested) {
        this.tokens = tokens;
        this.options = options;
        MarkDownExtension extension = options.getExtension();
        // Extensions get this consumer so that tokens they create also flush the pending text
        // first.
        Consumer<MarkDownToken> consumer = this::addToken;
        while (true) {
            int c = readMarker();
            // An extension that handles the character returns true after advancing the reader
            // itself, and the built-in cases are skipped.
            if (extension != null && extension.read(c, reader, consumer, nested)) {
                continue;
            }
            switch (c) {
                case '\n':
                    // chU starts on the newline and walks back over the spaces before it. For "ab
                    // \n", chU goes 4, 3, 2, 1 and counts 2 spaces, so tokenEnd becomes 2 and the
                    // flushed text is "ab" without its trailing spaces.
                    int chU = reader.getIndexPosition() - 1;
                    int spaces = 0;
                    while (chU > 0 && text.charAt(--chU) == ' ') {
                        spaces++;
                    }
                    tokenEnd = chU + 1;
                    // If we have at least 2 trailing spaces, this is a hard break
                    if (spaces >= 2) {
                        addToken(MarkDownTokenType.HardBreak);
                    } else {
                        // One trailing space or none gives a soft break; in either case the spaces
                        // are dropped from the text.
                        addToken(MarkDownTokenType.SoftBreak);
                    }
                    break;
                case '!':
                    // If the bracket follows but is no image, parseLinkOrImage has already reset
                    // to just after the bracket. The single unread then puts the reader on the
                    // bracket, so the next pass can try it as a plain link.
                    if (readChar() != '[' || !parseLinkOrImage(false)) {
                        // no image, push the char back
                        unreadChar();
                    }
                    break;
                case '[':
                    // On failure the reader is back just after the bracket, which stays in the
                    // pending text.
                    parseLinkOrImage(true);
                    break;
                case '*':
                    // Get the next char:
                    c = readChar();
                    if (c == '*') {
                        addToken(MarkDownTokenType.Bold);
                    } else {
                        // push the char back
                        unreadChar();
                        addToken(MarkDownTokenType.Italic);
                    }
                    break;
                case '_':
                    // A single underscore is plain text; only a double underscore is a marker.
                    c = readChar();
                    if (c == '_') {
                        addToken(MarkDownTokenType.Underline);
                    } else {
                        // push the char back
                        unreadChar();
                    }
                    break;
                case '~':
                    c = readChar();
                    if (c == '~') {
                        addToken(MarkDownTokenType.Strikethrough);
                    } else {
                        // push the char back
                        unreadChar();
                    }
                    break;
                case '\\': // Backslash
                    // tokenEnd still points before the backslash, so any token added below drops
                    // the backslash from the output.
                    c = readChar();
                    switch (c) {
                        case '\n':
                            // Peeks at the character after the newline without consuming it.
                            c = readChar();
                            unreadChar();
                            switch (c) {
                                case -1:
                                    // Keep the backslash as literal text at the end of input.
                                case '\n':
                                    // Steps back once more onto the newline, so the next pass
                                    // handles it as a normal line break and the backslash stays as
                                    // literal text.
                                    unreadChar();
                                    break;
                                default:
                                    // A backslash before a newline inside the text becomes a hard
                                    // break, and both characters are consumed.
                                    addToken(MarkDownTokenType.HardBreak);
                                    break;
                            }
                            break;
                        case '!':
                        case '"':
                        case '#':
                        case '$':
                        case '%':
                        case '&':
                        case '\'':
                        case '(':
                        case ')':
                        case '*':
                        case '+':
                        case ',':
                        case '-':
                        case '.':
                        case '/':
                        case ':':
                        case ';':
                        case '<':
                        case '=':
                        case '>':
                        case '?':
                        case '@':
                        case '[':
                        case '\\':
                        case ']':
                        case '^':
                        case '_':
                        case '`':
                        case '{':
                        case '|':
                        case '}':
                        case '~':
                            // An escaped ASCII punctuation character becomes its own text token,
                            // so it is never treated as a marker.
                            addToken(new TextMarkDownToken(Character.toString(c)));
                            break;
                        default:
                            // Backslashes before other characters are treated as literal text.
                            unreadChar();
                            break;
                    }
                    break;
                case ':':
                    // Bare http and https links are detected at their colon, and only in a
                    // top-level parse.
                    if (!nested) {
                        scanHttpLink();
                    }
                    break;
                case '@':
                    if (!nested) {
                        scanEmailLink();
                    }
                    break;
                case '`':
                    parseCodeSpan();
                    break;
                case -1:
                    if (!nested) {
                        // remove space at end
                        while (tokenEnd > textStart && text.charAt(tokenEnd - 1) == ' ') {
                            tokenEnd--;
                        }
                    }
                    // The last pending text is added directly because no marker token follows to
                    // flush it.
                    if (tokenEnd > textStart) {
                        String s = text.substring(textStart, tokenEnd);
                        this.tokens.add(new TextMarkDownToken(s));
                    }
                    // Reaching the end of input is the only way out of this loop.
                    return;
                case '<':
                    parseAutolink();
                    break;
            }
        }
    }

    /**
     * Read the next marker char from the stream and store the current position as a
     * pending token end.
     *
     * @return the marker char
     */
    private int readMarker() {
        // tokenEnd is set before the read, so it points at the marker character itself and the
        // pending text excludes it.
        tokenEnd = reader.getIndexPosition();
        return reader.read();
    }

    /**
     * Read a single character from the reader.
     *
     * @return the character
     */
    private int readChar() {
        return reader.read();
    }

    private void unreadChar() {
        reader.back();
    }

    private void addToken(@Nonnull MarkDownToken token) {
        // Pending text is flushed first so that token order follows text order.
        if (tokenEnd > textStart) {
            tokens.add(new TextMarkDownToken(text.substring(textStart, tokenEnd)));
        }
        tokens.add(token);
        // Text after the marker, and after anything the caller consumed for it, starts a new
        // pending range here.
        textStart = reader.getIndexPosition();
    }

    private void scanHttpLink() {
        if (!options.isScanForHyperlinks()) {
            return;
        }
        String block = text;
        int I = reader.getIndexPosition();
        int anfang;
        // startsWith returns false for a negative offset, so a colon near the start of the text
        // needs no bounds check.
        if (block.startsWith("https://", I - 6)) {
            anfang = I - 6;
        } else if (block.startsWith("http://", I - 5)) {
            anfang = I - 5;
        } else {
            return;
        }
        // The scheme letters are already in the pending text; addLinkToken flushes only the text
        // before anfang, so they end up inside the link.
        int end = findUrlEnd(block, I);
        String url = block.substring(anfang, end);
        addLinkToken(block, url, url, anfang, end);
    }

    private void scanEmailLink() {
        if (!options.isScanForHyperlinks()) {
            return;
        }
        String block = text;
        int I = reader.getIndexPosition() - 1;
        int end = findUrlEnd(block, I);
        int begin = Math.max(block.lastIndexOf(' ', I) + 1, textStart);
        String address = block.substring(begin, end);
        String url = address.startsWith("mailto:") ? address : "mailto:" + address;
        // substring(7) drops the seven characters of "mailto:" so that only the address is
        // validated; an invalid address leaves the '@' as plain text.
        if (EmailAddressHelper.get().testEmailAddressString(url.substring(7))) {
            addLinkToken(block, url, address, begin, end);
        }
    }

    /**
     * Emits Hyperlink, the visible text and HyperlinkClose directly, without addToken. It then
     * moves both the reader and textStart to end so the URL is not scanned again. The text
     * parameter shadows the field.
     */
    private void addLinkToken(@Nonnull String block, @Nonnull String link, @Nonnull String text, int begin, int end) {
        if (begin > this.textStart) {
            tokens.add(new TextMarkDownToken(block.substring(this.textStart, begin)));
        }
        tokens.add(new LinkMarkDownToken(MarkDownTokenType.Hyperlink, link, null, null));
        tokens.add(new TextMarkDownToken(text));
        tokens.add(MarkDownTokenType.HyperlinkClose);
        reader.setIndexPosition(end);
        this.textStart = end;
    }

    /**
     * CommonMark links and images:
     * <pre>
     * [label](destination "optional title")
     * </pre>
     *
     * @param link true for [label], false for an image
     * @return true if link found.
     */
    private boolean parseLinkOrImage(boolean link) {
        // begin is just after the opening bracket; every failure path resets the reader to it.
        int begin = reader.getIndexPosition();
        // depth counts brackets opened inside the label. In "[a [b] c](u)", the inner "[b]" raises
        // and lowers it, so the label becomes "a [b] c".
        int depth = 0;
        // lastChar lets an image start "![" inside a link label pass without being tried as a
        // nested link.
        int lastChar = 0;
        boolean linkAllowed = true;
        while (true) {
            int c = readChar();
            switch (c) {
                case -1:
                    resetPosition(begin);
                    return false;
                case '\\':
                    // A backslash skips the next character, so an escaped bracket does not count.
                    readChar();
                    break;
                case '[':
                    if (link && lastChar != '!') {
                        // In links, nested emphasis is supported, nested links are not allowed.
                        int linkEnd = reader.getIndexPosition() - 1;
                        int startTopTokenIndex = tokens.size() + (tokenEnd > textStart ? 1 : 0);
                        if (linkAllowed && parseLinkOrImage(true)) {
                            // The outer bracket is no link, parse the text before the inner link.
                            new InlineParser(text.substring(begin - 1, linkEnd)).parseTokens(
                                tokens.subList(0, startTopTokenIndex), options, true);
                            return true;
                        }
                        // After one failed inner attempt, later brackets in this label are not
                        // tried as links again.
                        linkAllowed = false;
                    }
                    depth++;
                    break;
                case ']':
                    // '('?
                    if (readChar() == '(') {
                        // A "](" reached while inner brackets are still open closes one of them
                        // instead of ending the label.
                        if (depth != 0) {
                            depth--;
                            break;
                        }
                        // now read the end
                        int targetStart = reader.getIndexPosition();
                        // targetStart - 2 is the index of the closing bracket, so the label
                        // excludes both brackets.
                        String labelText = text.substring(begin, targetStart - 2 );
                        while (true) {
                            // The destination runs to the first ')' with no nesting or escapes;
                            // reaching the end of input rejects the whole link.
                            c = readChar();
                            if (c == -1) {
                                resetPosition(begin);
                                return false;
                            }
                            if (c == ')') {
                                int targetEnd = reader.getIndexPosition();
                                String target = text.substring(targetStart, targetEnd - 1 ).trim();
                                String title = null;
                                // Text after the first whitespace must be a title in double
                                // quotes, and anything else rejects the link. "[x](u "t")" gives
                                // target "u" and title "t", and empty quotes give a null title.
                                int space = indexOfWhitespace(target);
                                if (space > 0) {
                                    // markdown part
                                    String info = target.substring(space + 1).trim();
                                    target = target.substring(0, space);
                                    int L = info.length();
                                    if (L < 2 || info.charAt(0) != '"' || info.charAt(L - 1) != '"') {
                                        resetPosition(begin);
                                        return false;
                                    }
                                    title = L == 2 ? null : info.substring(1, L - 1);
                                }
                                if (link) {
                                    // addToken flushes the text before the '[' and sets textStart
                                    // past the ')', so the later close adds no stale pending text.
                                    addToken(new LinkMarkDownToken(MarkDownTokenType.Hyperlink, target, null, title));
                                    // scan the label text itself
                                    if (!labelText.isEmpty()) {
                                        // The label is parsed in nested mode into the same list,
                                        // so emphasis and code inside it become tokens between
                                        // Hyperlink and HyperlinkClose.
                                        new InlineParser(labelText).parseTokens(tokens, options, true);
                                    }
                                    addToken(MarkDownTokenType.HyperlinkClose);
                                } else {
                                    // For an image, the raw label text is passed to the token
                                    // unparsed.
                                    addToken(new LinkMarkDownToken(MarkDownTokenType.Image, target, labelText, title));
                                }
                                return true;
                            }
                        }
                    }
                    // A ']' not followed by '(' while no inner bracket is open means this is no
                    // link.
                    if (depth <= 0) {
                        // reset the reader;
                        resetPosition(begin);
                        return false;
                    }
                    // The character after ']' is pushed back because it may itself be a bracket
                    // that must be counted.
                    unreadChar(); // undo the read
                    depth--;
                    break;
                default:
                    break;
            }
            lastChar = c;
        }
    }

    /**
     * Parse an autolink like &lt;scheme:target&gt; or &lt;email address&gt;.
     */
    private void parseAutolink() {
        // dp records that a scheme colon was seen, and at that an '@' came before any colon;
        // together they choose between a URL and an e-mail autolink.
        boolean dp = false;
        boolean at = false;
        boolean hasBackslash = false;
        // begin is just after '<'. Every rejection resets here, so '<' stays plain text and
        // scanning resumes behind it.
        int begin = reader.getIndexPosition();

        while (true) {
            int ch = readChar();
            switch (ch) {
                case '>':
                    // The inner content should be a valid scheme or email address
                    int targetEnd = reader.getIndexPosition();
                    String target = text.substring(begin, targetEnd - 1);
                    if (dp) {
                        // http, ftp and other (must follow the scheme rule)
                        addToken(new LinkMarkDownToken(MarkDownTokenType.Hyperlink, target, null, null));
                    } else if (at && !hasBackslash && EmailAddressHelper.get().testEmailAddressString(target)) {
                        addToken(new LinkMarkDownToken(MarkDownTokenType.Hyperlink, "mailto:" + target, null, null));
                    } else {
                        // start searching again
                        reader.setIndexPosition(begin);
                        return;
                    }
                    // The link text is the raw content between the angle brackets.
                    addToken(new TextMarkDownToken(target, MarkDownTokenType.Text));
                    addToken(MarkDownTokenType.HyperlinkClose);
                    return;
                case ':':
                    // the scheme before the first ':' must have 2 to 32 chars
                    if (dp) {
                        // Later colons belong to the URL.
                        continue;
                    }
                    if (at) {
                        // user name may not contain a ':'
                        break;
                    }
                    // len is the number of characters before the colon, so "<ab:x>" has len 2 and
                    // is accepted, while "<a:x>" is reset.
                    int len = reader.getIndexPosition() - begin - 1;
                    if (len >= 2 && len <= 32) {
                        dp = true;
                    } else {
                        // invalid scheme, reset to start
                        reader.setIndexPosition(begin);
                        return;
                    }
                    continue;
                case '@':
                    // An '@' after the scheme colon is part of the URL and does not mark an
                    // e-mail.
                    if (!dp) {
                        at = true;
                    }
                    continue;
                case '\\':
                    hasBackslash = true;
                    continue;
                case -1:
                    // invalid scheme, reset to start
                    reader.setIndexPosition(begin);
                    return;
                default:
                    // url must have no control chars or spaces
                    if (ch > ' ' && ch != 127) {
                        continue;
                    }
                    // invalid scheme, reset to start
                    reader.setIndexPosition(begin);
                    return;
            }
            // invalid content, reset to start
            reader.setIndexPosition(begin);
            return;
        }
    }

    private void parseCodeSpan() {
        // b counts the opening backticks, including the one readMarker consumed; S holds the
        // current character.
        int S, b = 1;
        while ((S = readChar()) == '`') {
            b++;
        }
        // e is the index of the first content character after the opening run.
        int e = reader.getIndexPosition() - 1;
        while (true) {
            if (S == -1) {
                // Without a closing run, the reader resets to the content start, so the opening
                // backticks stay as text and are not scanned again.
                resetPosition(e);
                return;
            }
            if (S == '`') {
                int n = 1;
                while ((S = readChar()) == '`') {
                    n++;
                }
                unreadChar();
                // A closing run needs at least b backticks. A shorter run is content, and scanning
                // continues with the character after it.
                if (n < b) {
                    S = readChar();
                    continue;
                }
                // en is just past the closing run. For "``a`b``x", b is 2, e is 2 and en is 7, so
                // the code text is substring(2, 5), "a`b". When the closing run is longer than b,
                // its extra backticks stay at the end of the content.
                int en = reader.getIndexPosition();
                String text = this.text.substring(e, en - b);
                // Code, its text and CodeClose are added as three consecutive tokens, which
                // resolveEmphasis relies on to step over code.
                addToken(MarkDownTokenType.Code);
                addToken(new TextMarkDownToken(text, MarkDownTokenType.Text));
                addToken(MarkDownTokenType.CodeClose);
                return;
            }
            S = readChar();
        }
    }

    private void resetPosition(int index) {
        reader.setIndexPosition(index);
    }

    /**
     * Walks this block's tokens in order and pairs each opener marker with a later matching
     * marker. Each close method returns the index from which the walk continues.
     */
    private void resolveEmphasis(int startTopTokenIndex) {
        List<MarkDownToken> tokens = this.tokens;
        for (int i = startTopTokenIndex; i < tokens.size(); ++i) {
            MarkDownToken token = tokens.get(i);
            switch (token.getType()) {
                case Bold:
                    i = closeBold(i);
                    break;
                case Code:
                    // go to the next token behind codeClose
                    i += 2;
                    break;
                case Italic:
                    i = closeItalic(i);
                    break;
                case Underline:
                    i = closeOrReplace(i, token, MarkDownTokenType.UnderlineClose);
                    break;
                case Strikethrough:
                    i = closeOrReplace(i, token, MarkDownTokenType.StrikethroughClose);
                    break;
            }
        }
    }

    /**
     * Searches later tokens for an Italic marker that can close this one. A candidate that follows
     * text ending in whitespace becomes a literal "*", and the search goes on. With no candidate,
     * or one directly after the opener, the opener itself becomes "*".
     */
    private int closeItalic(int i) {
        List<MarkDownToken> tokens = this.tokens;
        List<MarkDownToken> sublist = tokens.subList(i + 1, tokens.size());
        while (true) {
            int index = indexOfToken(sublist, MarkDownTokenType.Italic);
            if (index <= 0) {
                // open italic
                tokens.set(i, new TextMarkDownToken("*"));
                return i;
            }
            MarkDownToken prev = sublist.get(index - 1);
            MarkDownTokenType lastType = prev.getType();
            switch (lastType) {
                case Bold:
                case HyperlinkClose:
                case CodeClose:
                    // A closer right after a bold marker, a link or a code span is accepted
                    // without a whitespace check.
                    sublist.set(index, MarkDownTokenType.ItalicClose);
                    return i;
                case Text:
                    String text = prev.getReplaceText();
                    char ch = text.charAt(text.length() - 1);
                    if (!Character.isWhitespace(ch)) {
                        sublist.set(index, MarkDownTokenType.ItalicClose);
                        return i;
                    }
                    break;
                case BoldClose:
                    // swap the order: close italic before the bold close
                    sublist.set(index - 1, MarkDownTokenType.ItalicClose);
                    sublist.set(index, MarkDownTokenType.BoldClose);
                    return i;
                default:
                    break;
            }
            // A rejected candidate becomes text, so the next indexOfToken call, which compares by
            // identity, passes over it.
            sublist.set(index, new TextMarkDownToken("*"));
        }
    }

    /**
     * Pairs "**" markers like closeItalic, but a candidate directly after the opener is skipped
     * instead of ending the search. A bold with no closer may fall back to an italic.
     */
    private int closeBold(int i) {
        List<MarkDownToken> tokens = this.tokens;
        List<MarkDownToken> sublist = tokens.subList(i + 1, tokens.size());
        while (true) {
            int index = indexOfToken(sublist, MarkDownTokenType.Bold);
            if (index < 0) {
                // open bold
                break;
            }
            if (index == 0) {
                // The adjacent marker is left for resolveEmphasis to treat as an opener of its
                // own; the search continues behind it.
                sublist = sublist.subList(1, sublist.size());
                continue;
            }
            MarkDownToken prev = sublist.get(index - 1);
            MarkDownTokenType lastType = prev.getType();
            switch (lastType) {
                // A closer right after an underline or strikethrough marker, a closed bold, a link
                // or a code span is accepted without a whitespace check.
                case Underline:
                case Strikethrough:
                case BoldClose:
                case HyperlinkClose:
                case CodeClose:
                    sublist.set(index, MarkDownTokenType.BoldClose);
                    return i;
                case Text:
                    String text = prev.getReplaceText();
                    char ch = text.charAt(text.length() - 1);
                    if (!Character.isWhitespace(ch)) {
                        sublist.set(index, MarkDownTokenType.BoldClose);
                        return i;
                    }
                    break;
                default:
                    break;
            }
            sublist.set(index, new TextMarkDownToken("**"));
        }
        // no close for bold found, replace with text
        int index = sublist.indexOf(MarkDownTokenType.Italic);
        // A later Italic splits the "**" into a literal "*" and an Italic opener closed by that
        // marker, so "**a* b" becomes "*", Italic, "a", ItalicClose, " b". i moves onto the new
        // opener so the caller's walk continues after it.
        if (index > 0) {
            sublist.set(index, MarkDownTokenType.ItalicClose);
            tokens.set(i, MarkDownTokenType.Italic);
            tokens.add(i, new TextMarkDownToken("*"));
            i++;
        } else {
            tokens.set(i, new TextMarkDownToken("**"));
        }
        return i;
    }

    /**
     * Turns the next identical marker outside links into close; with none, the opener becomes its
     * own replacement text. Unlike bold and italic, no whitespace rule applies.
     */
    private int closeOrReplace(int i, MarkDownToken token, MarkDownToken close) {
        List<MarkDownToken> tokens = this.tokens;
        List<MarkDownToken> sublist = tokens.subList(i + 1, tokens.size());
        int index = indexOfToken(sublist, token);
        if (index >= 0) {
            sublist.set(index, close);
        } else {
            tokens.set(i, new TextMarkDownToken(token.getReplaceText()));
        }
        return i;
    }

    /**
     * Find the end of an url. Trailing commas, periods, asterisks and tildes are not part of the url.
     *
     * @param block  the block text
     * @param anfang the current position
     * @return the end position of the url
     */
    private static int findUrlEnd(String block, int anfang) {
        int kE = 0;
        int eK = 0;
        int kK = 0;
        int anz = block.length();
        int i;
        for (i = anfang; i < anz; i++) {
            char c0 = block.charAt(i);
            switch (c0) {
                case ')':
                    if (kE-- > 0) {
                        continue;
                    }
                    break;
                case '(':
                    kE++;
                    continue;
                case ']':
                    if (eK-- > 0) {
                        continue;
                    }
                    break;
                case '[':
                    eK++;
                    continue;
                case '}':
                    if (kK-- > 0) {
                        continue;
                    }
                    break;
                case '{':
                    kK++;
                    continue;
                // Whitespace, including the no-break space, ends the URL.
                case '\n':
                case '\r':
                case '\t':
                case ' ':
                case '\u00A0':
                    break;
                default:
                    continue;
            }
            break;
        }
        while (i > anfang) {
            char last = block.charAt(i - 1);
            if (last == ',' || last == '.' || last == '*' || last == '~') {
                i--;
            } else {
                break;
            }
        }
        return i;
    }

    /**
     * find the index position of the token. If a hyper link start is found, it will
     * search behind the end of the link.
     *
     * @param list  the list of token
     * @param token the token from the search
     * @return the index or -1 if not found
     */
    private static int indexOfToken(List<MarkDownToken> list, MarkDownToken token) {
        int size = list.size();
        int index = 0;
        while (index < size) {
            MarkDownToken next = list.get(index);
            // Markers are enum constants, so identity comparison finds only real markers and not
            // text tokens that replaced them.
            if (next == token) {
                return index;
            }
            if (next.getType() == MarkDownTokenType.Hyperlink) {
                // The search jumps to the matching HyperlinkClose, so a marker outside a link
                // cannot pair with one inside it.
                while (++index < size) {
                    if (list.get(index) == MarkDownTokenType.HyperlinkClose) {
                        break;
                    }
                }
            }
            index++;
        }
        return -1;
    }

    /**
     * Find the first position of a white space char.
     *
     * @param string the string to search
     * @return the position or -1 if no whitespace was found.
     */
    private static int indexOfWhitespace(@Nonnull String string) {
        int L = string.length();
        for (int i = 0; i < L; i++) {
            // Any character up to and including space counts, so tabs and line breaks also split
            // target from title.
            if (string.charAt(i) <= ' ') {
                return i;
            }
        }
        return -1;
    }
}
