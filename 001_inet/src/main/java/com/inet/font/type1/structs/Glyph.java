/*
 * Holds one font DICT of the FDArray of a CID-keyed font. The constructor scans the DICT once for
 * the Private entry and loads the private DICT it names, and getLocalSubrs takes the local
 * subroutines from there. write copies the DICT to the output entry by entry, but it puts zeros in
 * place of the Private entry and records where they start. The caller can then fill in the real
 * size and offset once the private DICT has been written.
 */
package com.inet.font.type1.structs;

import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

/**
 * A font DICT of the FDArray of a CID-keyed font with its private DICT.
 */
class Glyph extends CffDict implements SubroutineProvider {

	/**
	 * The index of this font DICT in the FDArray of the source font.
	 */
	int sourceIndex;

	/**
	 * The offset of the written private DICT.
	 */
	int privateDictOffset;

	/**
	 * The private DICT of the source font, null if there is none.
	 */
	PrivateDict privateDict;

	/**
	 * The offset of the Private entry in the written font DICTs.
	 */
	private int privateOpOffset = -1;

	/**
	 * Creates a new instance of Glyph and reads its private DICT.
	 *
	 * @param offset the offset in data
	 * @param length the length of the dict
	 * @param data the data
	 * @throws EOFException if the data ends
	 */
	Glyph(int offset, int length, DataBuffer2 data) throws EOFException {
		super(offset, length, data);
		int end = offset + length;
		data.seek(offset);
		while (data.getPosition() < end) {
			// Operator 18 is Private, with the size as first and the offset as second operand;
			// with a size of 0 no private DICT is loaded.
			if (readOperator(end) == 18 && getOperandCount() >= 2 && getOperand(0) > 0) {
				privateDict = new PrivateDict((int) getOperand(1), (int) getOperand(0), data);
			}
			clearOperands();
		}
	}

	/**
	 * @return the private DICT of the source font
	 */
	PrivateDict getPrivateDict() {
		return privateDict;
	}

	/**
	 * @return the offset of the Private entry in the written font DICTs
	 */
	int getPrivateOpOffset() {
		return privateOpOffset;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LocalSubroutineIndex getLocalSubrs() throws EOFException {
		return privateDict == null ? null : privateDict.getSubrs();
	}

	/**
	 * Writes this font DICT. The Private entry is written with zeros in the size of an entry with two fixed operands,
	 * to be replaced when the private DICT is written.
	 *
	 * @param out the written font DICTs
	 * @throws EOFException if the data ends
	 */
	void write(MemoryStream out) throws EOFException {
		DataBuffer2 input = getInput();
		int end = getOffset() + getLength();
		input.seek(getOffset());
		int segStart = getOffset();
		while (segStart < end) {
			int operator = readOperator(end);
			int next = input.getPosition();
			if (operator == 18) {
				privateOpOffset = out.size();
				// The reserved length depends on the total input size, not on the final offset,
				// and the entry that later fills it must have exactly this length so the following
				// entries stay in place.
				int size = CffOperators.operatorSize(18) + 2 * CffOperators.operandSize(CffOperators.offSizeFor(input.size()));
				for (int i = 0; i < size; i++) {
					out.write(0);
				}
			} else {
				// Every other entry is copied as is, operands and operator, from segStart up to
				// the position after the operator.
				out.write(input.getBuffer(), segStart, next - segStart);
			}
			clearOperands();
			segStart = next;
		}
	}
}
