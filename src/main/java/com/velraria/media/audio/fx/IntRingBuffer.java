/*
 * Stores ints in a fixed circular array, 3096 slots unless a size is given, with startPos marking
 * the oldest value and endPos the next write slot. appendInts adds values at endPos, and
 * getHeldInts reads from startPos up to endPos. getBuffer returns the whole array rotated to begin
 * at startPos.
 */
package com.velraria.media.audio.fx;

public class IntRingBuffer {
	private int[] buffer = new int[3096];
	private int startPos = 0;
	private int endPos = 0;
		
	public IntRingBuffer() {
			
	}
		
	public IntRingBuffer(int size) {
		buffer = new int[size];
	}
		
	public void setSize(int size) {
		int newBuffer[] = new int[size];
		int count = 0;
		int pos = this.endPos;
		
		// Keeps the newest values that fit (one slot stays free), at the end of the new buffer.
		for (int i = 0; i < size - 1; i++) {	
			if (pos == this.startPos)
				break;
			
			if (pos == 0)
				pos = buffer.length - 1;
			else
				pos--;
			
			newBuffer[size - 1 - i] = buffer[pos];
			
			count++;
		}
		
		buffer = newBuffer;
		// Resizing to 8 with 5 values kept puts them in slots 3 to 7 with startPos 3; endPos 0 is
		// the next write slot after wrapping.
		this.startPos = (size - count) % size;
		this.endPos = 0;
	}
		
	/**
	 * Writes at startPos and moves both indices forward together, so the held span stays the same
	 * length.
	 */
	public void addInts(int[] values) {
		for(int k=0;k<values.length;k++) {
			buffer[this.startPos] = values[k];
				
			if (this.startPos == buffer.length-1) {
				this.startPos = 0;
			} else {
				this.startPos++;
			}
			
			if (this.endPos == buffer.length-1) {
				this.endPos = 0;
			} else {
				this.endPos++;
			}
		}
	}
	
	public void appendInts(int[] values) {
		for(int i=0;i<values.length;i++) {
			buffer[this.endPos] = values[i];
			
			this.endPos++;
			
			if (this.endPos == buffer.length) {
				this.endPos = 0;
				this.startPos++;
			}
			
			// When endPos catches up with startPos, startPos moves on, so the oldest value is
			// overwritten by the next append.
			if (this.endPos == this.startPos) {
				this.startPos++;
			}
			
			if (this.startPos == buffer.length) {
				this.startPos = 0;
			}
		}
	}
	
	public int[] getBuffer() {
		int[] result = new int[buffer.length];

		int pos = startPos;
		
       for (int i = 0; i < buffer.length; i++) {
    	   result[i] = buffer[pos];
            if (pos == buffer.length - 1) {
                pos = 0;
            } else {
                pos++;
            }
        }
       
		return result;
	}
		
	public int[] getHeldInts() {
		
		if (this.endPos == 0 && this.startPos == 0)
			return new int[0];
		
		int length = 0;
		
		if (this.endPos >  this.startPos)
			length = this.endPos-this.startPos;
		
		// With capacity 10, startPos 7 and endPos 3, the held values wrap around the array end: 3
		// + 3 = 6 of them.
		if (this.startPos >  this.endPos)	
			length = (buffer.length - this.startPos) + this.endPos;
		
		int[] result = new int[length];
		
		int pos = this.startPos;
				
		for (int i = 0; i < length; i++) {
			result[i] = buffer[pos];
			if (pos == buffer.length - 1) {
				pos = 0;
			} else {
				pos++;
			}
		}
		
		return result;
	}
}
