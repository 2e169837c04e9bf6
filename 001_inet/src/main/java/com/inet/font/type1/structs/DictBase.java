/*
 * Adds entry-by-entry access on top of CffDict: after readOperator stops at an operator,
 * readOperand returns that entry's operands by index, and advance clears them before the next
 * entry is read.
 */
package com.inet.font.type1.structs;

/**
 * A DICT structure of CFF data that is read entry by entry with {@link #readOperator(int)}, {@link #readOperand(int)}
 * and {@link #advance()}.
 */
abstract class DictBase extends CffDict {

	/**
	 * Creates a new instance of DictBase.
	 *
	 * @param offset the offset in data
	 * @param length the length of the dict
	 * @param data the data
	 */
	DictBase(int offset, int length, DataBuffer2 data) {
		super(offset, length, data);
	}

	/**
	 * Returns an operand of the last read entry.
	 *
	 * @param index the index of the operand
	 * @return the value
	 */
	double readOperand(int index) {
		return getOperand(index);
	}

	/**
	 * Finishes the last read entry; a second call does nothing.
	 */
	void advance() {
		clearOperands();
	}
}
