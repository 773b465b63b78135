/*
 * Numeric codes, 0 and 100 to 117, that are passed around as ints; valueOf(int) scans every
 * constant and returns UNKNOWN for any unmatched value, so valueOf(200) gives UNKNOWN.
 */
package com.sysabex.common.utils;

public enum TransactCode {

	UNKNOWN(0), APP_INFO_CODE(100), LIB_INFO(101), APP_DIR(102), 
		CRASH(103), CRASH_SENT(104), SCREENSHOT_SAVED(105), LOCKING_MODE(106),
			LOGS(107), ACTIVATION_MODE(108), OPEN_UT_PAGE(109), HIDE_UT_PAGE(110), 
				TERMINATE(111), RELOAD(112), OFFLINE_MODE(113), SET_IGNORED(114),
					INIT_CHANGED(115),
					TAKE_SCREENSHOT(116),
					PACKAGE_INFO(117)
	;

	private int mIntegerValue;

	private TransactCode(int value) {
		mIntegerValue = value;
	}

	public int getValue() {
		return mIntegerValue;
	}

	public static TransactCode valueOf(int value) {
		TransactCode result = UNKNOWN;
		for (TransactCode type : TransactCode.values()) {
			if (type.getValue() == value) {
				result = type;
				break;
			}
		}
		return result;
	}

}
