/*
 * Rounds a double to a given number of decimal places with half-up rounding, e.g. round(1.25, 1)
 * scales to 12.5, rounds to 13, and returns 1.3.
 */
package com.eltenix.core.utils;

public class MathUtils {

	public static double round(double value, int places) {
	    if (places < 0) {
	    	throw new IllegalArgumentException();
	    }

	    long factor = (long) Math.pow(10, places);
	    value = value * factor;
	    long tmp = Math.round(value);
	    return (double) tmp / factor;
	}

}
