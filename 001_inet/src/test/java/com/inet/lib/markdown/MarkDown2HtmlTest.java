/*
 * Converts Markdown to HTML with MarkDown2Html and compares the exact output, including every
 * newline.
 */
package com.inet.lib.markdown;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Markdown with headings, lists, links, code and an e-mail address to HTML, outside a running server.
 */
public class MarkDown2HtmlTest {

    @Test
    public void convert() {
        // Covers a heading, inline emphasis, code, a link with title, a bullet list, a fenced
        // block with a language and a bare address.
        String md = "# Title\n\nSome *em* and **strong** `code` [link](http://x.org \"t\")\n\n- one\n- two\n\n"
                        + "```java\nint a;\n```\n\nmail a@b.com\n";
        assertEquals( "<h1>Title</h1>\n"
                        + "<p>Some <em>em</em> and <strong>strong</strong> <code>code</code> <a href=\"http://x.org\" title=\"t\">link</a></p>\n"
                        + "<ul>\n<li>one</li>\n<li>two</li>\n</ul>\n"
                        + "<pre><code class=\"language-java\">int a;\n</code></pre>\n"
                        + "<p>mail <a href=\"mailto:a@b.com\">a@b.com</a></p>\n", new MarkDown2Html().convert( md ) );
    }

    @Test
    public void addressOnNextLineAndLinkInBold() {
        // A bare address right after a line break and a bare URL inside bold are both turned into
        // links; the line break inside the paragraph is kept as a newline.
        assertEquals( "<p>Write to\n<a href=\"mailto:info@example.com\">info@example.com</a> or see <strong><a href=\"http://example.com\">http://example.com</a></strong></p>\n",
                      new MarkDown2Html().convert( "Write to\ninfo@example.com or see **http://example.com**" ) );
    }
}
