/*
 * Shared string constants: two filter keys and one service action name.
 */
package com.sysabex.common.utils;

public class UtServiceFilters {
	
	public static final String SCREENSHOT = "screen";
	public static final String TIME_CHANGED = "time_changed";
	
	public static final String UT_SERVICE_ACTION = "com.sysabex.identity";
	
}
