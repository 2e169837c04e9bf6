/*
 * Decodes the operand and operator bytes of a Type 2 charstring. read pushes every operand it
 * meets onto the shared operand stack and returns at the first operator, so the caller calls it
 * again and again and uses the stack after each operator.
 */
package com.inet.font.type1.structs;

import java.io.EOFException;

/**
 * Reads the commands of a Type 2 charstring: the operands are pushed on the operand stack until the operator.
 */
class CommandReader {

	private final OperandStack operandStack;

	/**
	 * Creates a reader.
	 *
	 * @param operandStack the stack for the operands
	 * @param optimizeSubrs if the subroutines are optimized; the reading is the same
	 */
	CommandReader(OperandStack operandStack, boolean optimizeSubrs) {
		this.operandStack = operandStack;
	}

	/**
	 * Reads the next command from the current position of the data. The mask bytes of hintmask and cntrmask are not
	 * read.
	 *
	 * @param in the data
	 * @param end the end of the charstring
	 * @return the operator, 1000 + x for the escaped operator 12 x, -1 if the charstring ends without an operator
	 * @throws EOFException if the data ends
	 */
	int read(DataBuffer2 in, int end) throws EOFException {
		while (in.getPosition() < end) {
			int b0 = in.readByte() & 0xFF;
			// Byte 28 is followed by a 16-bit value, which is cast to short so that it is signed.
			if (b0 == 28) {
				operandStack.push((short) in.readUnsigned(2));
			} else if (b0 < 32) {
				// Bytes 0 to 31 other than 28 are operators; 12 is an escape whose next byte picks
				// the operator, so 12 30 returns 1030.
				return b0 == 12 ? 1000 + (in.readByte() & 0xFF) : b0;
			} else if (b0 <= 246) {
				// One-byte integers from -107 to 107; 139 gives 0.
				operandStack.push(b0 - 139);
			} else if (b0 <= 250) {
				// Two-byte positive integers from 108 to 1131: 247 followed by 0 gives 108.
				operandStack.push((b0 - 247) * 256 + (in.readByte() & 0xFF) + 108);
			} else if (b0 <= 254) {
				operandStack.push(-(b0 - 251) * 256 - (in.readByte() & 0xFF) - 108);
			} else {
				// Byte 255 is followed by a 16.16 fixed value, so 0x00018000 becomes 1.5.
				operandStack.push(in.readUnsigned(4) / 65536.0);
			}
		}
		return -1;
	}
}
