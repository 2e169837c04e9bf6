package com.inet.lib.markdown.parser;

import com.inet.lib.markdown.MarkDownParserOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A container block contains of sub-blocks which are appended to the containerBlock and all sub-blocks will closed with
 * the {@link ContainerBlock#open}.
 */
abstract class ContainerBlock implements MarkDownBlock {

    /**
     * The caller of this container.
     */
    private ContainerBlock parent;

    @Nonnull
    final MarkDownParserOptions options;

    /**
     * Flag if all sub blocks matched the current line.
     */
    private boolean allMatched = true;

    /**
     * Flag if a not completed block is currently handled.
     */
    boolean open = true;

    /**
     * The list of sub blocks.
     */
    @Nonnull
    final List<MarkDownBlock> children = new ArrayList<>();

    /**
     * Constructor.
     *
     * @param options the parser options
     */
    ContainerBlock( @Nonnull MarkDownParserOptions options ) {
        this.options = options;
    }

    /**
     * Process the lines of the reader until this container is closed.
     *
     * @param reader the reader
     * @return the block that was started by the closing line, or null
     * @throws IOException error reading the line;
     */
    @Nullable MarkDownBlock processLine( @Nonnull PushbackLineReader reader ) throws IOException {
        // Each line goes first to the deepest open container: the loop descends through the last
        // child as long as it is an open container.
        List<MarkDownBlock> children = this.children;
        MarkDownBlock last = children.size() == 0 ? null : children.get(children.size() - 1);
        while (true) {
            boolean childEnded = false;
            MarkDownBlock next;
            for (; last instanceof ContainerBlock && last.isAppendable(); last = next) {
                ContainerBlock container = (ContainerBlock)last;
                // parent is set on every descent, so updateMatched and setOpen can walk the chain
                // up to the root.
                container.parent = this;
                next = container.processLine(reader);
                // The child's line also closed this container (setOpen runs up the chain), so the
                // block it started belongs to an ancestor and is passed upward.
                if (!open) {
                    return next;
                }
                if (next == null) {
                    // the sub container has ended without a new block
                    childEnded = true;
                    break;
                }
                // A block started by the line that closed the child becomes its sibling here, and
                // the loop descends into it if it is an open container.
                addChild(next);
            }

            if (!childEnded) {
                // Checks every container on the chain against the new line again, consuming their
                // markers.
                updateMatched(reader);
            }

            // parseBlock returns last when the line continued it, so only a different block is
            // added.
            MarkDownBlock newBlock = parseBlock(reader, last);
            if (newBlock == null) {
                if (!open) {
                    return null;
                }
            } else if (newBlock != last) {
                // The line closed this container, so the new block goes to the parent instead of
                // being added here.
                if (!open) {
                    return newBlock;
                }
                addChild(newBlock);
                last = newBlock;
            } else if (!open) {
                return null;
            }
        }
    }

    /**
     * Check if the line put this block to open state.
     *
     * @param reader the reader
     * @return true, if the line matched to the block.
     * @throws IOException error reading the line;
     */
    boolean matchLine( @Nonnull PushbackLineReader reader ) throws IOException {
        return true;
    }

    /**
     * Update the matched state of the whole hierarchy.
     *
     * @param reader the reader
     * @throws IOException error reading the line;
     */
    private void updateMatched( @Nonnull PushbackLineReader reader ) throws IOException {
        // Ancestors are matched first, so outer markers such as '>' are consumed before inner
        // ones. A container matches only if every ancestor matched too.
        boolean matched;
        if (parent != null) {
            parent.updateMatched(reader);
            matched = parent.allMatched;
        } else {
            matched = true;
        }
        allMatched = matched && matchLine(reader);
    }

    /**
     * Close or open all hierarchy nodes.
     *
     * @param open the open state
     */
    void setOpen( boolean open ) {
        // The root is updated first. The argument only selects which containers update: false
        // updates all, true only those accepting continuation. The new state is always the
        // container's own allMatched.
        if (parent != null) {
            parent.setOpen(open);
        }
        if (!open || acceptsContinuation()) {
            this.open = allMatched;
        }
    }

    /**
     * Check if this container can have a following continuation
     *
     * @return true, by default ContainerBlock can have further lines
     */
    boolean acceptsContinuation() {
        return true;
    }

    ContainerBlock getParent() {
        return parent;
    }

    boolean getAllMatched() {
        return allMatched;
    }

    @Override
    public boolean isAppendable() {
        return open;
    }

    /**
     * Efficient parsing of the first non white space character.
     */
    @Nullable MarkDownBlock parseBlock( @Nonnull PushbackLineReader reader, @Nullable MarkDownBlock last )
            throws IOException {
        // Counts leading spaces into indent and dispatches on the first other character; the
        // chosen parser finds the reader just after that character.
        int indent = 0;
        boolean listItemCanInterruptParagraph;
        MarkDownBlock block;
        loop: for (;;) {
            int c = reader.read();
            switch (c) {
                case -1: // end
                    // At end of input, a nested container whose markers all matched treats it like
                    // a blank line; the root, or an unmatched chain, closes.
                    if (allMatched && parent != null) {
                        return handleNewline(last);
                    }
                    open = false;
                    return null;
                case '\t':
                    reader.expandTab();
                    continue;
                case '\n':
                    return handleNewline(last);
                case ' ':
                    // Four spaces start indented code only when no appendable block can take the
                    // line as a continuation.
                    if (++indent >= 4 && (last == null || !last.isAppendable())) {
                        // Code
                        block = PreCodeBlock.parseBlock(reader, options);
                        break loop;
                    }
                    continue;
                case '#':
                    // With 4 or more spaces and an appendable block, '#' is plain text of that
                    // block.
                    if (indent >= 4 && last != null && last.isAppendable()) {
                        break;
                    }
                    // Heading
                    block = HeadingBlock.parse(reader);
                    break loop;
                case '-':
                    // A '-' line under an open paragraph makes it a level-2 heading if the line
                    // holds only dashes; otherwise it may be a table delimiter that uses the
                    // paragraph text as header. Either way the paragraph is removed and finished.
                    if (allMatched && indent < 4 && last != null && last.isAppendable()
                            && last.getClass() == ParagraphBlock.class) {
                        // a heading with "-"
                        if (ParserUtils.isRepeatLineEnd(reader, c)) {
                            block = new HeadingBlock(2, ((ParagraphBlock)last).getText());
                            removeLastChild();
                            last.finish();
                            break loop;
                        }
                        block = TableBlock.parseTable(reader, ((ParagraphBlock)last).getText(), c);
                        if (block != null) {
                            removeLastChild();
                            last.finish();
                            break loop;
                        }
                    }
                    // horizontal-rules
                case '*':
                    // '-' falls through to here, and without a break on to the list item check.
                    if (indent < 4 && ParserUtils.isThematicBreak(reader, c)) {
                        block = new HorizontalRuleBlock();
                        break loop;
                    }
                    // list item
                case '+':
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    // A list item interrupts an open block, except when this container itself is a
                    // ListBlock.
                    listItemCanInterruptParagraph = last != null && last.isAppendable() && getClass() != ListBlock.class;
                    block = ListBlock.parseListItem(reader, options, indent, c, listItemCanInterruptParagraph);
                    break loop;
                case '=':
                    if (allMatched && indent < 4 && last != null && last.isAppendable()
                            && last.getClass() == ParagraphBlock.class && ParserUtils.isRepeatLineEnd(reader, c)) {
                        block = new HeadingBlock(1, ((ParagraphBlock)last).getText());
                        removeLastChild();
                        last.finish();
                        break loop;
                    }
                    break;
                case ':':
                case '|':
                    // Unlike '-' and '=', there is no indent check here.
                    if (allMatched && last != null && last.isAppendable() && last.getClass() == ParagraphBlock.class) {
                        block = TableBlock.parseTable(reader, ((ParagraphBlock)last).getText(), c);
                        if (block != null) {
                            removeLastChild();
                            last.finish();
                            break loop;
                        }
                    }
                    break;
                case '>':
                    // '>' opens a quote at any indent.
                    block = BlockQuote.parse(reader, options);
                    break loop;
                case '_':
                    if (indent < 4 && ParserUtils.isThematicBreak(reader, c)) {
                        block = new HorizontalRuleBlock();
                        break loop;
                    }
                    break;
                case '~':
                case '`':
                    // Parsers that return null have already pushed back what they read, so the
                    // loop is left without an unread.
                    block = FencedCodeBlock.parse(reader, (char)c, indent);
                    break loop;
                default:
                    break;
            }
            // no block start, the character belongs to the text
            reader.unread(c);
            block = null;
            break;
        }

        // A new block closes every container on the chain whose marker did not match this line.
        if (block != null) {
            setOpen(false);
            return block;
        }
        // Lazy continuation: without a block start, the line goes to the open last block.
        if (last != null && last.isAppendable()) {
            last.consumeLine(reader);
            return last;
        }
        setOpen(false);
        return ParagraphBlock.parse(reader);
    }

    /**
     * On a blank line, only containers accepting continuation update their open state. While this
     * one stays open, the last appendable child gets the newline, or else this container may yield
     * an empty paragraph. Returning last means no new block.
     */
    private MarkDownBlock handleNewline( MarkDownBlock last ) {
        setOpen(true);
        if (open) {
            if (last != null && last.isAppendable()) {
                return last.appendNewline(options);
            }
            MarkDownBlock block = this.appendNewline(options);
            if (block != null) {
                return block;
            }
        }
        return last;
    }

    void parseLine( @Nonnull PushbackLineReader reader ) throws IOException {
        MarkDownBlock block = parseBlock(reader, null);
        if (block != null) {
            addChild(block);
        }
    }

    void addChild( MarkDownBlock block ) {
        children.add(block);
    }

    void removeLastChild() {
        children.remove(children.size() - 1);
    }

    @Override
    public @Nullable MarkDownBlock appendNewline( MarkDownParserOptions options ) {
        // An empty container, or the isEmptyLine option, turns the blank line into an empty
        // paragraph with a newline.
        if (children.isEmpty() || options.isEmptyLine()) {
            return new ParagraphBlock("").appendNewline(options);
        }
        return null;
    }
}
