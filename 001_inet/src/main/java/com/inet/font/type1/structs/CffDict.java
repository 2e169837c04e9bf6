/*
 * Decodes the entries of a CFF DICT from the font data. readOperator pushes operands onto a stack
 * until it reaches an operator byte, and callers read them with getOperand and must clear them
 * before the next entry, since operands accumulate otherwise.
 */
package com.inet.font.type1.structs;

import java.io.EOFException;

/**
 * A DICT structure of CFF data. Its entries are read one by one: the operands are collected until the operator.
 */
abstract class CffDict extends DataBlock {

	private final OperandStack operands = new OperandStack();

	/**
	 * Creates a new instance of CffDict.
	 *
	 * @param offset the offset in data
	 * @param length the length of the dict
	 * @param data the data
	 */
	CffDict(int offset, int length, DataBuffer2 data) {
		super(offset, length, data);
	}

	/**
	 * Returns the data of the font that contains this dict.
	 *
	 * @return the data
	 */
	DataBuffer2 getInput() {
		return getData();
	}

	/**
	 * Reads the operands and the operator of the next entry from the current position of the data. The operands are
	 * added to the operands that were not cleared.
	 *
	 * @param end the end of the dict in the data
	 * @return the operator, 1000 + x for the escaped operator 12 x, -1 if the dict ends without an operator
	 * @throws EOFException if the data ends
	 */
	int readOperator(int end) throws EOFException {
		DataBuffer2 in = getInput();
		while (in.getPosition() < end) {
			// Bytes 22 to 27, 31 and 255 are consumed without pushing an operand.
			int b0 = in.readByte() & 0xFF;
			if (b0 <= 21) {
				// Bytes 0 to 21 are operators, and 12 is an escape, so 12 7 returns 1007.
				return b0 == 12 ? 1000 + (in.readByte() & 0xFF) : b0;
			} else if (b0 == 28) {
				// The cast makes the 16-bit value signed, so FF FF gives -1.
				operands.push((short) in.readUnsigned(2));
			} else if (b0 == 29) {
				operands.push(in.readUnsigned(4));
			} else if (b0 == 30) {
				operands.push(in.readReal());
			} else if (b0 >= 32 && b0 <= 246) {
				operands.push(b0 - 139);
			} else if (b0 >= 247 && b0 <= 250) {
				// In the two-byte positive form, F8 10 gives (248 - 247) × 256 + 16 + 108 = 380.
				operands.push((b0 - 247) * 256 + (in.readByte() & 0xFF) + 108);
			} else if (b0 >= 251 && b0 <= 254) {
				// The negative form mirrors it, so FB 00 gives -108.
				operands.push(-(b0 - 251) * 256 - (in.readByte() & 0xFF) - 108);
			}
		}
		return -1;
	}

	/**
	 * Returns an operand of the last read entry.
	 *
	 * @param index the index of the operand
	 * @return the value
	 */
	double getOperand(int index) {
		return operands.valueAt(index);
	}

	/**
	 * Returns the number of the read operands.
	 *
	 * @return the count
	 */
	int getOperandCount() {
		return operands.depth();
	}

	/**
	 * Clears the read operands.
	 */
	void clearOperands() {
		operands.reset();
	}
}
