/*
 * Fixed-capacity stack of doubles shared by CommandReader and the charstring walks. reset and drop
 * only move top, so old values stay in the array until later pushes overwrite them.
 */
package com.inet.font.type1.structs;

/**
 * 
 * A simple stack-like list for gettings operands while parsing charstring and
 * dict objects. The object and its values may be reused to save on object
 * creation.
 */
public class OperandStack {
	private int top;

	/**
	 * Capacity is 100 operands; a push beyond that throws IllegalStateException.
	 */
	private double[] values = new double[100];

	/**
	 * Clears the stack.
	 */
	void reset() {
		top = 0;
	}

	/**
	 * Adds the value of an operand to the top of this stack.
	 * 
	 * @param value
	 *            an operand value
	 */
	void push(double value) {
		if (top >= values.length) {
			throw new IllegalStateException("operand stack overflow");
		}
		values[top++] = value;
	}

	/**
	 * Returns the depth of the stack.
	 * 
	 * @return the depth of the stack
	 */
	int depth() {
		return top;
	}

	public double pop() {
		if (top <= 0) {
			throw new IllegalStateException("operand stack underflow");
		}
		return values[--top];
	}


	/**
	 * Pops <code>num</code> elements.
	 *
	 * @param num elements to pop
	 */
	public void drop(int num) {
		// Unlike pop, dropping more than the depth does not throw; the depth is clamped to zero.
		top -= num;
		if (top < 0) {
			top = 0;
		}
	}

	/**
	 * The value at <code>index</code>.
	 * @param index stack index
	 * @return the value
	 */
	public double valueAt( int index) {
		// Not checked against the depth, so an index at or above depth returns whatever an earlier
		// run left there.
		return values[index];
	}

	/**
	 * Get the top value in the stack.
	 * 
	 * @return the top value in the stack
	 */
	public double peek() {
		if (top <= 0) {
			throw new IllegalStateException("operand stack underflow");
		}
		return values[top - 1];
	}

}
