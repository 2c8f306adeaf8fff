/*
 * Integer result codes kept as constants, where 0 means success.
 */
package com.ralmenex.driver.util;

public class Util {
	public static final int ERROR_SUCCESS               = 0;
	public static final int ERROR_WRONG_SESSION         = 1;
	public static final int ERROR_ACCESS_DENIED         = 2;
	public static final int ERROR_WRONG_DATA_INPUT      = 4;
}
