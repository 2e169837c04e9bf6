package com.inet.font.type1.structs;

/**
 * Represents a span of bytes
 */
class Span{
	private int start;
	private int length;
	
	public Span(int start, int length){
		this.start=start;
		this.length=length;
	}
	
	/**@return the start offset of the Span */
	public final int getStart(){
		return start;
	}
	
	/**
	 * @return Length of the span
	 */
	public final int getLength(){
		return length;
	}

	/**
	 * The end is exclusive, e.g. start 10 with length 4 gives 14.
	 */
	public final int getEnd() {
		return start+length;
	}

	
}
