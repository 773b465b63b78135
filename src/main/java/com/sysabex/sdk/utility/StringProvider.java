/*
 * Fixed English texts for SDK messages. addPermission ends with ": " for text appended after it.
 */
package com.sysabex.sdk.utility;

/**
 * Texts the SDK shows to the user.
 */
public class StringProvider {

	public static String addPermission() {
		return "Sysabex needs this permission in the app's AndroidManifest.xml: ";
	}

	public static String installLatestVersion() {
		return "This test build needs the Sysabex app. Please install its latest version to go on.";
	}

	public static String install() {
		return "Install";
	}
}
