package com.rentavel.list;

public class EntrySection {

	String name;
	Object tag;
	/**
	 * Index in the owning EntryList of this section's first entry; kept in step by
	 * EntryList.addEntry.
	 */
	int dataOffset;
	
	EntrySection() {
		
	}
	
	/**
	 * Increment the section data offset by one.
	 */
	void incrementOffset() {
		dataOffset++;
	}
	
	/**
	 * Decrement the section data offset by one.
	 */
	void decrementOffset() {
		dataOffset--;
	}
	
	public String getName() {
		return name;
	}
	
	public Object getTag() {
	    return tag;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
