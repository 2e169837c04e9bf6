/*
 * Walks Type 2 charstrings and follows callsubr and callgsubr into the subroutine indexes, for one
 * of two jobs. The first is to collect base and accent characters from endchar operators with 4 or
 * 5 operands. The second is to copy a charstring into a new stream with each subroutine call
 * renumbered for the subset index. CommandReader pushes operands onto the shared OperandStack and
 * returns the next operator; the switches then model only how each operator changes stack depth
 * and hint count, because those decide hintmask length and the operands of a call. The stack, hint
 * count and nesting depth carry across nested calls and across charstrings, so reset must run
 * before each new charstring.
 */
package com.inet.font.type1.structs;

import com.inet.font.type1.SubFontOptions;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.SuppressFBWarnings;

/**
 * A processor for Type 2 charstrings within CFF data.
 * <p>
 * This class is responsible for:
 * <ul>
 *   <li>Collecting the characters referenced by seac-like endchar operators of a charstring and its subroutines.</li>
 *   <li>Rewriting a charstring for a glyph subset: subroutine calls are rewritten with the relative number of the
 *       subroutine in the written index.</li>
 * </ul>
 */
public class CharStringProcessor {

	/** The maximum nesting depth of subroutine calls as defined by the Type 2 charstring format. */
	private static final int MAX_SUBR_NESTING = 10;

	/**
	 * Number of stem hints declared so far, including those in called subroutines; it sets the
	 * byte length of hintmask and cntrmask data.
	 */
	private int hintCount = 0;

	/**
	 * Current call depth, raised by enterSubr and lowered in finally blocks so that an exception
	 * leaves it balanced.
	 */
	private int subrNesting = 0;

	private OperandStack operandStack = new OperandStack();

	/**
	 * Read once, when commandReader is built on the next line; assigning a new value later does
	 * not reach that reader.
	 */
	boolean optimizeSubrs = true;

	private CommandReader commandReader = new CommandReader(operandStack, optimizeSubrs);

	/**
	 * Writes the operands from <code>start</code> on, the relative subroutine number and the call operator.
	 */
	private void writeCommand(int command, int start, int end, MemoryStream stream) {
		// For a call, the operands that share the operator's byte run lie on the stack from start
		// (the depth before the read) up to the current depth, after the subroutine number has
		// been popped. Operands below start were already copied with earlier commands. Example:
		// depth 2 before the read, the read pushes 5 and 7, and callsubr pops 7, so this writes 5,
		// then end, then 10.
		switch (command) {
			case 10: // callsubr
			case 29: { // callgsubr
				for (int i = start; i < operandStack.depth(); i++) {
					CffOperators.writeNumber((int)operandStack.valueAt(i), stream);
				}
				CffOperators.writeNumber(end, stream);
				stream.write(command);
				break;
			}
			default: {
				LogManager.getApplicationLogger().error("invalid command " + command);
				break;
			}
		}
	}

	/** Clears the stack and the hint count for the next run. */
	void reset() {
		hintCount = 0;
		subrNesting = 0;
		operandStack.reset();
	}

	/**
	 * Enters a nested subroutine call.
	 *
	 * @throws EOFException if the nesting of subroutine calls is too deep
	 */
	private void enterSubr() throws EOFException {
		// Limits recursion to MAX_SUBR_NESTING levels; a deeper call is reported as an
		// EOFException, which ends the walk.
		if (subrNesting >= MAX_SUBR_NESTING) {
			throw new EOFException("subroutine nesting too deep");
		}
		subrNesting++;
	}

	/** Clears the operand stack. */
	private void clearStack() {
		operandStack.reset();
	}

	/**
	 * Collects the characters referenced by seac-like endchar operators.
	 *
	 * @param charStrings
	 * @param charStringID
	 * @param globalSubroutineIndex
	 * @param localSubroutineIndex
	 * @return a list of the referenced characters, or <code>null</code> if none are referenced
	 * @throws EOFException
	 */
	@SuppressFBWarnings(value = "PREDICTABLE_RANDOM", justification = "Not security relevant")
	List<Character> collectSeacChars(CffIndex2 charStrings, int charStringID, LocalSubroutineIndex globalSubroutineIndex, LocalSubroutineIndex localSubroutineIndex) throws EOFException {
		List<Character> seacChars = null;
		// Subroutine walks pass the raw call operand here, and the index's base offset turns it
		// into the entry number.
		Span range = charStrings.getEntryRange(charStringID + charStrings.getBaseOffset());
		DataBuffer2 in = charStrings.getData();
		int cmd = 0;
		int start = range.getStart();
		int end = range.getEnd();
		in.seek(start);
		while (start < end) {
			// Pushes the operands and returns the operator; escape operators come back as numbers
			// from 1000 up.
			cmd = commandReader.read(in, end);

			start = in.getPosition();
			switch (cmd) {
				// stem hints
				case 1: // hstem
				case 3: // vstem
				case 18: // hstemhm
				case 23: { // vstemhm
					// Each stem is a pair of operands, so depth / 2 hints; an odd leading width
					// drops out in the division. Example: 5 operands give 2 hints.
					hintCount += operandStack.depth() / 2;
					clearStack();
					continue;
				}

				case 4: // vmoveto
				case 5: // rlineto
				case 6: // hlineto
				case 7: // vlineto
				case 8: // rrcurveto
				case 21: // rmoveto
				case 22: // hmoveto
				case 24: // rcurveline
				case 25: // rlinecurve
				case 26: // vvcurveto
				case 27: // hhcurveto
				case 1000: // dotsection
				case 1034: // hflex
				case 1035: // flex
				case 1036: // hflex1
				case 1037: { // flex1
					clearStack();
					continue;
				}

				case 19: // hintmask
				case 20: { // cntrmask
					// Operands still pending before a mask are implied vstem pairs. The mask has
					// one bit per hint, rounded up to whole bytes: 9 hints need (9-1)/8+1 = 2
					// bytes, and 8 hints need 1. The bytes are skipped so they are not read as
					// operators.
					hintCount += operandStack.depth() / 2; // implied vstem
					in.skip((hintCount - 1) / 8 + 1);
					clearStack();
					continue;
				}

				case 14: { // endchar
					// seac-like use of endchar has 4 or 5 operands
					int depth = operandStack.depth();
					// The last two operands are the base and the accent; with 5 operands the first
					// one is a width. Example: 0 100 200 65 97 gives base 65 and accent 97, added
					// in that order, and duplicates are kept.
					if (depth == 5 || depth == 4) {
						char accent = (char)operandStack.valueAt(depth - 1);
						char base = (char)operandStack.valueAt(depth - 2);

						if (seacChars == null) {
							seacChars = new ArrayList<>();
						}
						seacChars.add(base);
						seacChars.add(accent);
					}
					clearStack();
					continue;
				}

				case 10: { // callsubr
					// The nested walk seeks the shared buffer to the subroutine, so the position
					// after this operator is saved and then restored to continue here.
					int savedStart = in.getPosition();
					List<Character> chars = collectSubrSeacChars(globalSubroutineIndex, localSubroutineIndex, (int)operandStack.pop(), false);
					if (chars != null) {
						if (seacChars == null) {
							seacChars = new ArrayList<>();
						}
						seacChars.addAll(chars);
					}
					in.seek(savedStart);
					continue;
				}

				case 11: // return
					// Ends a subroutine's walk; the characters gathered so far go back to the
					// caller, which merges them.
					return seacChars;

				case 29: { // callgsubr
					int savedStart = in.getPosition();
					List<Character> chars = collectSubrSeacChars(globalSubroutineIndex, localSubroutineIndex, (int)operandStack.pop(), true);
					if (chars != null) {
						if (seacChars == null) {
							seacChars = new ArrayList<>();
						}
						seacChars.addAll(chars);
					}
					in.seek(savedStart);
					continue;
				}

				case 30: { // vhcurveto
					int operandGroup = 4;
					break;
				}
				case 31: // hvcurveto
					break;

				case 1003: // and
				case 1004: // or
				case 1010: // add
				case 1018: // drop
				case 1024: { // mul
					// Only the net depth change is modeled, one slot fewer; the result value is
					// not computed.
					operandStack.pop();
					continue;
				}

				case 1005:
				case 1009:
				case 1011:
				case 1012:
				case 1014:
				case 1015:
				case 1020:
				case 1021:
				case 1026:
				case 1028:
				case 1029:
				case 1030:
					// These operators leave the modeled stack depth unchanged.
					continue;

				case 1022: // ifelse
					// ifelse takes four operands and leaves one, a net drop of three.
					operandStack.drop(3);
					continue;

				case 1023: // random
					// The pushed value only keeps the depth right; nothing reads it.
					operandStack.push(Math.random());
					continue;

				case 1027: // dup
					operandStack.push(operandStack.peek());
					continue;

				default: {
					LogManager.getApplicationLogger().error(" Invalid command for code string: " + cmd);
					continue;
				}
			}
			// Only vhcurveto and hvcurveto reach this line; like other path operators, they clear
			// the stack.
			clearStack();
		}
		return seacChars;
	}

	/**
	 * Resolves a CALLSUBR or CALLGSUBR for collecting the seac characters.
	 *
	 * @param globalSubroutineIndex
	 * @param localSubroutineIndex
	 * @param index
	 * @param isGlobal <code>true</code> - call a global subroutine; <code>false</code> - call a local subroutine
	 * @return any referenced char values, else null.
	 * @throws EOFException
	 */
	private List<Character> collectSubrSeacChars(LocalSubroutineIndex globalSubroutineIndex, LocalSubroutineIndex localSubroutineIndex, int index, boolean isGlobal)
			throws EOFException {
		LocalSubroutineIndex target;
		if (isGlobal) {
			target = globalSubroutineIndex;
		} else {
			target = localSubroutineIndex;
		}

		// Under moderate compression the slot is marked with the base offset added; under strong
		// compression the raw number is recorded, after the nested walk.
		if (SubFontOptions.isModerateCompressionStrength()) {
			target.markSlotUsed(index + target.getBaseOffset());
		}

		List<Character> result;
		enterSubr();
		try {
			result = collectSeacChars(target, index, globalSubroutineIndex, localSubroutineIndex);
		} finally {
			// Decremented in finally so that the depth stays balanced even when the nested walk
			// throws.
			subrNesting--;
		}

		if (SubFontOptions.isStrongCompressionStrength()) {
			target.addSubroutine(index);
		}
		return result;
	}

	/**
	 * Called to rewrite a subroutine call and the called subroutine.
	 *
	 * @param globalSubroutineIndex
	 * @param localSubroutineIndex
	 * @param charStrings
	 * @param commandStart the stack depth before the command was read
	 * @param cmd
	 * @param index index of subroutine.
	 * @param isGlobal
	 * @throws EOFException
	 */
	private void rewriteSubr(LocalSubroutineIndex globalSubroutineIndex, LocalSubroutineIndex localSubroutineIndex, MemoryStream charStrings, int commandStart, int cmd, int index,
							 boolean isGlobal) throws EOFException {
		LocalSubroutineIndex target;
		if (isGlobal) {
			target = globalSubroutineIndex;
		} else {
			target = localSubroutineIndex;
		}

		// relative number of the subroutine in the written index
		int id = target.toRelativeId(index);
		// write the operands left on the stack along with the relative call command
		writeCommand(cmd, commandStart, id, charStrings);

		// rewrite the subroutine itself
		MemoryStream subr;
		// The subroutine is rewritten with the same stack and hint count, so hints it declares
		// count toward masks that follow the call.
		enterSubr();
		try {
			subr = rewriteCharString(target, index, globalSubroutineIndex, localSubroutineIndex);
		} finally {
			subrNesting--;
		}

		// A bypassed subroutine produces no bytes, so only other subroutines are validated under
		// their new id and marked used.
		if (!target.isBypassed(index)) {
			target.validateEntry(subr, id);
			target.markSubroutineUsed(index);
		}
	}

	/**
	 * Rewrites a type1c charString.
	 *
	 * @param oldCharStrings
	 * @param charStringID the index of the charstring
	 * @param globalSubrIndex
	 * @param localSubrIndex
	 * @return the rewritten charstring
	 * @throws EOFException
	 */
	@SuppressFBWarnings(value = "PREDICTABLE_RANDOM", justification = "Not security relevant")
	MemoryStream rewriteCharString(CffIndex2 oldCharStrings, int charStringID, LocalSubroutineIndex globalSubrIndex, LocalSubroutineIndex localSubrIndex) throws EOFException {
		DataBuffer2 in = oldCharStrings.getData();
		Span range = oldCharStrings.getEntryRange(charStringID + oldCharStrings.getBaseOffset());
		// When the entry is bypassed, the walk still runs and keeps the stack, the hint count and
		// nested rewrites up to date, but nothing goes into sink.
		boolean isBypassed = oldCharStrings.isBypassed(charStringID);
		MemoryStream sink = new MemoryStream();
		int cmd = 0;
		int start = range.getStart();
		int end = range.getEnd();

		in.seek(start);
		while (start < end) {
			boolean write = true;
			// Start of this operator's byte run, including its operands, for copying it verbatim.
			int cmdStart = in.getPosition();

			// Depth before the read; rewriteSubr uses it to tell which operands belong to the
			// call's own byte run.
			int depth = operandStack.depth();

			cmd = commandReader.read(in, end);
			start = in.getPosition();

			switch (cmd) {
				case 1: // hstem
				case 3: // vstem
				case 18: // hstemhm
				case 23: { // vstemhm
					hintCount += operandStack.depth() / 2;
					clearStack();
					break;
				}

				case 4: // vmoveto
				case 5: // rlineto
				case 6: // hlineto
				case 7: // vlineto
				case 8: // rrcurveto
				case 14: // endchar
				case 21: // rmoveto
				case 22: // hmoveto
				case 24: // rcurveline
				case 25: // rlinecurve
				case 26: // vvcurveto
				case 27: // hhcurveto
				case 1034: // hflex
				case 1035: // flex
				case 1036: // hflex1
				case 1037: { // flex1
					clearStack();
					break;
				}

				case 19: // hintmask
				case 20: { // cntrmask
					hintCount += operandStack.depth() / 2; // implied vstem
					int maskLength = (hintCount - 1) / 8 + 1;
					in.skip(maskLength);
					// start must move past the mask bytes too, so that the copy at the end of the
					// loop includes them.
					start += maskLength;
					clearStack();
					break;
				}

				case 11: { // return
					if (!isBypassed) {
						// The return operator itself is copied before the subroutine's bytes are
						// handed back.
						sink.write(in.getBuffer(), cmdStart, start - cmdStart);
					}
					return sink;
				}

				case 10: { // callsubr
					int savedStart = in.getPosition();
					rewriteSubr(globalSubrIndex, localSubrIndex, sink, depth, cmd, (int)operandStack.pop(), false);
					// rewriteSubr has already written the call with its new number, so the
					// original bytes must not be copied.
					write = false;
					// Restores the position that the nested rewrite moved, so the walk continues
					// after this call.
					in.seek(savedStart);
					break;
				}

				case 29: { // callgsubr
					int savedStart = in.getPosition();
					rewriteSubr(globalSubrIndex, localSubrIndex, sink, depth, cmd, (int)operandStack.pop(), true);
					write = false;
					in.seek(savedStart);
					break;
				}

				case 30: { // vhcurveto
					int operandGroup = 4;
				}
				// falls through
				case 31: // hvcurveto
				case 1000: { // dotsection
					clearStack();
					break;
				}

				case 1003: // and
				case 1004: // or
				case 1010: // add
				case 1011: // sub
				case 1012: // div
				case 1015: // eq
				case 1018: // drop
				case 1024: { // mul
					// Only the net depth change of one is modeled; the result value is not
					// computed.
					operandStack.drop(1);
					break;
				}

				case 1020: { // put
					// put consumes two operands and pushes nothing.
					operandStack.drop(2);
					break;
				}

				case 1022: { // ifelse
					operandStack.drop(3);
					break;
				}

				case 1023: { // random
					// The value only keeps the depth right; the output gets the original random
					// operator bytes.
					operandStack.push(Math.random());
					break;
				}

				case 1027: { // dup
					operandStack.push(operandStack.peek());
					break;
				}

				case 1005:
				case 1009:
				case 1014:
				case 1021:
				case 1026:
				case 1028:
				case 1029:
				case 1030: {
					break;
				}

				default: {
					// An unknown operator is logged, and its bytes are still copied unchanged
					// below.
					LogManager.getApplicationLogger().error("TYPE1C CHARSTRING CMD IS " + cmd);
					break;
				}
			}
			// write the command if needed
			if (!isBypassed && write) {
				// Copying the original bytes keeps every number in the encoding it was read in.
				sink.write(in.getBuffer(), cmdStart, start - cmdStart);
			}
		}
		return sink;
	}
}
