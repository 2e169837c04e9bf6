/*
 * Converts MarkDown to HTML in two stages: the text is tokenized by a MarkDownParser built from
 * the shared options object, and the token list is then rendered into a StringBuilder. The fluent
 * setters either change those parser options or set the two render-only flags, blankTarget and
 * hardbreak, and each one affects every later convert call on the same instance. While rendering,
 * an optional extension gets the first chance at every token; any token it declines is mapped to
 * fixed HTML by its type. Link and image URLs pass through linkTarget, which blanks javascript and
 * vbscript schemes.
 */
package com.inet.lib.markdown;

import com.inet.lib.json.FastStringReader;
import com.inet.lib.markdown.parser.MarkDownParser;
import com.inet.lib.util.StringFunctions;

import java.io.Reader;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Helper class to convert a MarkDown text to HTML.
 */
public class MarkDown2Html {

    /**
     * A single options object is passed to every parser that convert(Reader) creates, so setter
     * calls made between conversions change how later input is tokenized.
     */
    @Nonnull
    private final MarkDownParserOptions options = new MarkDownParserOptions();

    /**
     * Holds the attribute value itself, "_blank" or null; null means hyperlinks get no target
     * attribute at all.
     */
    private String blankTarget;

    /**
     * Read only when rendering SoftBreak tokens; HardBreak tokens always become a br tag.
     */
    private boolean hardbreak;

    /**
     * Allow to read extra feature
     *
     * @param ext the extended feature
     * @return this
     */
    public MarkDown2Html extension(MarkDownExtension ext) {
        // The same extension is used by the parser, through options, and by convert(List), which
        // asks it to format each token first.
        options.setExtension(ext);
        return this;
    }

    /**
     * @param emptyLine true, if the parser should return empty lines.
     * @return this
     */
    public MarkDown2Html emptyLine(boolean emptyLine) {
        options.setEmptyLine(emptyLine);
        return this;
    }

    /**
     * @param scanForHyperlinks true, if linkify should be activated. This will style hyperlinks directly in the
     *                          markdown code
     * @return this
     */
    public MarkDown2Html scanForHyperlinks(boolean scanForHyperlinks) {
        options.setScanForHyperlinks(scanForHyperlinks);
        return this;
    }

    /**
     * @param blankTarget true, if the converted hyperlinks should open an other browser window
     * @return this
     */
    public MarkDown2Html blankTarget(boolean blankTarget) {
        // Storing the value rather than a flag lets convert(List) build the whole attribute once,
        // for example ' target="_blank"'.
        this.blankTarget = blankTarget ? "_blank" : null;
        return this;
    }

    /**
     * @param hardbreak true, to active the markdown hardbreak feature. In this mode a single line break is converted to
     *                  a &lt;br&gt; tag. If the false (default), the line break is only streamed
     * @return this
     */
    public MarkDown2Html hardbreak(boolean hardbreak) {
        this.hardbreak = hardbreak;
        return this;
    }

    /**
     * Convert a String markdown to html text
     *
     * @param markDown the text of MarkDown
     * @return the HTML text
     */
    public String convert(String markDown) {
        // Input that StringFunctions.isEmpty accepts is handed back as is, without creating a
        // parser.
        if (StringFunctions.isEmpty(markDown)) {
            return markDown;
        }
        return convert(new FastStringReader(markDown));
    }

    /**
     * Convert a stream of MarkDown to html text
     *
     * @param markDown the stream with the MarkDown text
     * @return the HTML text
     */
    public String convert(@Nonnull Reader markDown) {
        // A fresh parser is built on each call, but all of them read the same options instance.
        MarkDownParser p = new MarkDownParser(markDown, options);
        List<MarkDownToken> tokens = p.tokenize();
        return convert(tokens);
    }

    /**
     * Convert a list with tokens to html text
     *
     * @param tokens a list of tokens
     * @return the HTML text
     */
    public String convert(@Nonnull List<MarkDownToken> tokens) {
        MarkDownExtension extension = options.getExtension();
        final String target = blankTarget;
        // Computed once per call and appended to every hyperlink start tag.
        String targetString = target != null ? " target=\"" + target + "\"" : "";
        // True while the output sits at the start of a line. A block-level start token that comes
        // after inline output first gets a '\n', so "a" followed by a Paragraph renders as
        // "a\n<p>". Tokens whose HTML ends in a newline set the flag again, so consecutive blocks
        // get no blank lines between them.
        boolean isStartLine = true;
        StringBuilder sb = new StringBuilder();
        for (MarkDownToken t : tokens) {
            // A token the extension formats skips all default handling, including the isStartLine
            // update.
            if (extension == null || !extension.format(t, sb)) {
                if (isStartLine) {
                    isStartLine = false;
                } else {
                    switch (t.getType()) {
                        case Paragraph:
                        case OrderedList:
                        case BulletList:
                        case PreCode:
                        case Heading1:
                        case Heading2:
                        case Heading3:
                        case Heading4:
                        case Heading5:
                        case Heading6:
                        case HR:
                        case Table:
                            sb.append('\n');
                            break;
                        default:
                            break;
                    }
                }
                switch (t.getType()) {
                    case Text:
                        sb.append(StringFunctions.encodeHTML(t.toString(), false));
                        break;
                    case Hyperlink:
                        // Hyperlink tokens must be LinkMarkDownToken instances, or this cast
                        // fails. Only the start tag is written here; the link text comes from the
                        // following tokens up to HyperlinkClose.
                        LinkMarkDownToken lmdt = (LinkMarkDownToken) t;
                        // toString of a LinkMarkDownToken returns its hyperlink. That value is
                        // filtered by linkTarget and then HTML-encoded for the attribute.
                        sb.append("<a href=\"")
                                .append(StringFunctions.encodeHTML(linkTarget(t.toString())))
                                .append('"')
                                .append(targetString);
                        if (lmdt.getTitle() != null) {
                            sb.append(" title=\"").append(StringFunctions.encodeHTML(lmdt.getTitle())).append('"');
                        }
                        sb.append('>');
                        break;
                    case Image:
                        lmdt = (LinkMarkDownToken) t;
                        // Images are self-closing, so the alt text is taken from the token rather
                        // than from following tokens.
                        sb.append("<img src=\"")
                                .append(StringFunctions.encodeHTML(linkTarget(lmdt.toString())))
                                .append("\" alt=\"")
                                .append(StringFunctions.encodeHTML(lmdt.getAlt()))
                                .append("\"");
                        if (lmdt.getTitle() != null) {
                            sb.append(" title=\"").append(StringFunctions.encodeHTML(lmdt.getTitle())).append('"');
                        }
                        sb.append(" />");
                        break;
                    case HyperlinkClose:
                        sb.append("</a>");
                        break;
                    case Italic:
                        sb.append("<em>");
                        break;
                    case ItalicClose:
                        sb.append("</em>");
                        break;
                    case Bold:
                        sb.append("<strong>");
                        break;
                    case BoldClose:
                        sb.append("</strong>");
                        break;
                    case Underline:
                        sb.append("<u>");
                        break;
                    case UnderlineClose:
                        sb.append("</u>");
                        break;
                    case Strikethrough:
                        sb.append("<s>");
                        break;
                    case StrikethroughClose:
                        sb.append("</s>");
                        break;
                    case HardBreak:
                        sb.append("<br />\n");
                        isStartLine = true;
                        break;
                    case SoftBreak:
                        // Without hardbreak a single newline in the source stays a plain newline,
                        // which the browser renders as a space.
                        if (hardbreak) {
                            sb.append("<br />\n");
                        } else {
                            sb.append("\n");
                        }
                        isStartLine = true;
                        break;
                    case Paragraph:
                        sb.append("<p>");
                        break;
                    case ParagraphClose:
                        sb.append("</p>\n");
                        isStartLine = true;
                        break;
                    case Heading1:
                        sb.append("<h1>");
                        break;
                    case Heading2:
                        sb.append("<h2>");
                        break;
                    case Heading3:
                        sb.append("<h3>");
                        break;
                    case Heading4:
                        sb.append("<h4>");
                        break;
                    case Heading5:
                        sb.append("<h5>");
                        break;
                    case Heading6:
                        sb.append("<h6>");
                        break;
                    case Heading1Close:
                        sb.append("</h1>\n");
                        isStartLine = true;
                        break;
                    case Heading2Close:
                        sb.append("</h2>\n");
                        isStartLine = true;
                        break;
                    case Heading3Close:
                        sb.append("</h3>\n");
                        isStartLine = true;
                        break;
                    case Heading4Close:
                        sb.append("</h4>\n");
                        isStartLine = true;
                        break;
                    case Heading5Close:
                        sb.append("</h5>\n");
                        isStartLine = true;
                        break;
                    case Heading6Close:
                        sb.append("</h6>\n");
                        isStartLine = true;
                        break;
                    case Code:
                        sb.append("<code>");
                        break;
                    case CodeClose:
                        sb.append("</code>");
                        break;
                    case PreCode:
                        // The bare enum constant stands for a fence with no language. Any other
                        // PreCode token supplies its text as the language, so
                        // TextMarkDownToken("java", PreCode) gives <pre><code
                        // class="language-java">.
                        if (t == MarkDownTokenType.PreCode) {
                            sb.append("<pre><code>");
                        } else {
                            sb.append("<pre><code class=\"language-")
                                    .append(StringFunctions.encodeHTML(t.toString()))
                                    .append("\">");
                        }
                        break;
                    case Blockquote:
                        sb.append("<blockquote>\n");
                        isStartLine = true;
                        break;
                    case BlockquoteClose:
                        sb.append("</blockquote>\n");
                        isStartLine = true;
                        break;
                    case PreCodeClose:
                        // When the block has content, the output does not end in '>', so a newline
                        // is added before the closing tags. An empty block directly after
                        // <pre><code> gets none.
                        if (sb.charAt(sb.length() - 1) != '>') {
                            sb.append('\n');
                        }
                        sb.append("</code></pre>\n");
                        isStartLine = true;
                        break;
                    case BulletList:
                        sb.append("<ul>\n");
                        isStartLine = true;
                        break;
                    case BulletListClose:
                        sb.append("</ul>\n");
                        isStartLine = true;
                        break;
                    case OrderedList:
                        // The start number is parsed from the token's replace text with its last
                        // character, the '.' or ')', removed. "3." gives 3, which renders as <ol
                        // start="3">. The bare enum constant has an empty replace text, so the end
                        // index is -1 and parsing throws, as it does for any non-numeric text;
                        // both fall back to 1.
                        int start;
                        try {
                            String text = t.getReplaceText().trim();
                            start = Integer.parseInt(text, 0, text.length() - 1, 10);
                        } catch (Exception exc) {
                            start = 1;
                        }
                        if (start == 1) {
                            sb.append("<ol>\n");
                            isStartLine = true;
                        } else {
                            sb.append("<ol start=\"").append(start).append("\">\n");
                        }
                        break;
                    case OrderedListClose:
                        sb.append("</ol>\n");
                        isStartLine = true;
                        break;
                    case ListItem:
                        sb.append("<li>");
                        break;
                    case ListItemClose:
                        sb.append("</li>\n");
                        isStartLine = true;
                        break;
                    case HR:
                        sb.append("<hr />\n");
                        isStartLine = true;
                        break;
                    case Table:
                        sb.append("<table>\n");
                        isStartLine = true;
                        break;
                    case TableClose:
                        sb.append("</table>\n");
                        isStartLine = true;
                        break;
                    case Thead:
                        sb.append("<thead>\n");
                        isStartLine = true;
                        break;
                    case TheadClose:
                        sb.append("</thead>\n");
                        isStartLine = true;
                        break;
                    case Tbody:
                        sb.append("<tbody>\n");
                        isStartLine = true;
                        break;
                    case TbodyClose:
                        sb.append("</tbody>\n");
                        isStartLine = true;
                        break;
                    case Tr:
                        sb.append("<tr>\n");
                        isStartLine = true;
                        break;
                    case TrClose:
                        sb.append("</tr>\n");
                        isStartLine = true;
                        break;
                    case Th:
                    case Td:
                        // Th and Td share this branch, so both must be TableCellMarkDownToken
                        // instances. A non-default alignment is written by its enum name, for
                        // example align="center".
                        sb.append(t.getType() == MarkDownTokenType.Th ? "<th" : "<td");
                        TableCellMarkDownToken.Alignment align = ((TableCellMarkDownToken) t).getAlignment();
                        if (align != TableCellMarkDownToken.Alignment.Default) {
                            sb.append(" align=\"").append(align).append('"');
                        }
                        sb.append('>');
                        break;
                    case ThClose:
                        sb.append("</th>\n");
                        isStartLine = true;
                        break;
                    case TdClose:
                        sb.append("</td>\n");
                        isStartLine = true;
                        break;
                    default:
                        // Any type not listed here, such as IndentedBlock or Extension1 to
                        // Extension3, aborts the conversion with an Error naming the type unless
                        // the extension formatted it.
                        throw new Error(t.getType().toString());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Return the URL for a link or image, or an empty string if it uses a script scheme.
     *
     * @param url the URL from the markdown
     * @return the URL to write into the HTML attribute
     */
    private static String linkTarget(String url) {
        // A null URL is passed through as null.
        if (url == null) {
            return url;
        }
        // Collects the characters before the first ':' as the scheme. The loop stops early at '/',
        // '?' or '#', because a colon after those belongs to the path, query or fragment; "/a:b"
        // is returned unchanged.
        StringBuilder scheme = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            char ch = url.charAt(i);
            if (ch == ':') {
                // The comparison is case-insensitive, and characters at or below space are left
                // out of the name, so "Java\tScript:x" still yields "javascript" and becomes "".
                String name = scheme.toString().toLowerCase(Locale.ROOT);
                if (name.equals("javascript") || name.equals("vbscript")) {
                    return "";
                }
                break;
            }
            if (ch == '/' || ch == '?' || ch == '#') {
                break;
            }
            if (ch > ' ') {
                // browsers ignore whitespace and control characters in the scheme
                scheme.append(ch);
            }
        }
        // Reached when the scheme is neither javascript nor vbscript, or when there is no colon
        // before a delimiter; the URL is returned unchanged.
        return url;
    }
}
