/*
 * Parses a Private DICT, on demand, for its Subrs operator (19), and copies the dict to a new
 * output in one of two ways. The first cuts that entry out and reserves zeros in its place; the
 * second appends a freshly encoded Subrs entry. The Subrs operand is an offset relative to the
 * dict start, so getOffset is added to it. Both writers copy every other operator's bytes
 * verbatim, and they create the LocalSubroutineIndex if getSubrs has not already done so.
 */
package com.inet.font.type1.structs;

import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

/**
 * The private dictionary of a Type1C font.
 *
 */
public class PrivateDict extends DictBase {
	/**
	 * Created by whichever of getSubrs, writeWithoutSubrs or writeSubrsRef first meets a Subrs
	 * entry; null when the dict has none.
	 */
	private LocalSubroutineIndex subrs;

	/**
	 * Byte width that CffOperators.offSizeFor picks for the whole input length, reserved for the
	 * Subrs operand.
	 */
	private int offSize;

	int subrsOffset;

	int subrsLength;

	/**
	 * Set by writeWithoutSubrs: startSize and endSize are out's size before and after the copied
	 * bytes, before the reserved zeros, and sizeDelta is their difference.
	 */
	int endSize;

	int sizeDelta;

	int startSize;

	/**
	 * Creates a new instance of PrivateDict.
	 *
	 * @param offset the offset in data
	 * @param length the length of the dict
	 * @param data the data to parse
	 */
	PrivateDict(int offset, int length, DataBuffer2 data) {
		super(offset, length, data);
	}

	/**
	 * Returns the local subroutines defined in this private dict.
	 *
	 * @return the subrs of this dict if any
	 * @throws java.io.EOFException
	 */
	LocalSubroutineIndex getSubrs() throws EOFException {
		if (subrs == null) {
			int dictStart = getOffset();
			DataBuffer2 input = getData();
			int end = dictStart + getLength();
			input.seek(dictStart);
			while (input.getPosition() < end) {
				int operator = readOperator(end);

				switch (operator) {
					case 19: { // Subrs
						int subrOffset = (int) readOperand(0) + dictStart;
						subrsLength = CffIndex2.readIndexLength(subrOffset, input);
						subrs = new LocalSubroutineIndex(subrOffset, subrsLength, input);
						advance();
						break;
					}

					default: { }
				}
				advance();
			}
		}
		return subrs;
	}

	/**
	 * Called to write this dict when the subrs will be written at the end. Space for the subrs entry is reserved with zeros.
	 *
	 * @param out
	 * @throws java.io.EOFException
	 */
	void writeWithoutSubrs(MemoryStream out) throws EOFException {
		DataBuffer2 input = getData();
		offSize = CffOperators.offSizeFor(input.size());
		int dictStart = getOffset();
		int end = dictStart + getLength();
		input.seek(dictStart);
		int segStart = dictStart;
		startSize = out.size();
		int extra = 0;
		while (segStart < end) {
			int range = segStart;
			int operator = readOperator(end);
			segStart = input.getPosition();
			switch (operator) {
				case 19: { // Subrs
					subrsOffset = (int) readOperand(0) + getOffset();

					subrsLength = CffIndex2.readIndexLength(subrsOffset, input);
					if (subrs == null) {
						subrs = new LocalSubroutineIndex(subrsOffset, subrsLength, input);
					}
					// Reserves room for the operator plus one operand offSize bytes wide, once per
					// Subrs entry met.
					extra += CffOperators.encodedSize(operator) + offSize;
					break;
				}

				default: {
					// Any other operator is copied together with its operands as one byte run,
					// from range to segStart.
					out.write(input.getBuffer(), range, segStart - range);
				}
			}
			advance();
		}
		endSize = out.size();
		sizeDelta = endSize - startSize;
		// The zeros are written after endSize is taken, so sizeDelta leaves them out.
		for (int i = 0; i < extra; i++) {
			out.write(0);
		}
	}

	/**
	 * Called to write this dictionary followed by an entry for the subrs.
	 * @param out
	 * @param index
	 * @throws java.io.EOFException
	 */
	void writeSubrsRef(MemoryStream out, int index) throws EOFException {
		DataBuffer2 input = getData();
		offSize = CffOperators.offSizeFor(input.size());
		int dictStart = getOffset();
		int end = dictStart + getLength();
		input.seek(dictStart);
		int segStart = dictStart;
		int startPos = out.size();
		int extra = 0;
		while (segStart < end) {
			int range = segStart;
			int operator = readOperator(end);
			segStart = input.getPosition();
			switch (operator) {
				case 19: { // Subrs
					subrsOffset = (int) readOperand(0) + getOffset();

					subrsLength = CffIndex2.readIndexLength(subrsOffset, input);
					if (subrs == null) {
						subrs = new LocalSubroutineIndex(subrsOffset, subrsLength, input);
					}
					extra += CffOperators.encodedSize(operator) + offSize;
					break;
				}

				default: {
					out.write(input.getBuffer(), range, segStart - range);
				}
			}
			advance();
		}
		// Nothing is appended when the dict had no Subrs entry.
		if (extra != 0) {
			// Counts the bytes copied so far plus extra, the room the appended entry takes, so the
			// size matches the dict's written length when the encoded entry is exactly extra bytes
			// long.
			int size = out.size() + extra - startPos;
			out.write(CffOperators.encodeSubrOffset(19, index, size));
		}
	}
}
