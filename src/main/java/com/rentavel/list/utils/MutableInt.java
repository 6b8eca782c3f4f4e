/*
 * Wraps an int that its holder changes in place one step at a time, reads back, prints in decimal
 * and compares by value with other MutableInt objects; objects of any other type fall back to
 * identity comparison.
 */
package com.rentavel.list.utils;

public class MutableInt {
    private int mValue = 0;

    public MutableInt(int value) {
        mValue = value;
    }

    public MutableInt() {
        this(0);
    }

    public int intValue() {
        return mValue;
    }

    public void increment() {
        mValue += 1;
    }

    public void decrement() {
        mValue -= 1;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof MutableInt) {
            return ((MutableInt) o).mValue == mValue;
        }    
        
        return super.equals(o);
    }
    
    @Override
    public int hashCode() {
        return super.hashCode();
    }
    
    @Override
    public String toString() {
        return String.valueOf(mValue);
    }
}
