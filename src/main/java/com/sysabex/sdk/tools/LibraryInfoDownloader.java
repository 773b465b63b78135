package com.sysabex.sdk.tools;

import android.content.Context;

import java.io.InputStream;

/**
 * Opens a resource file the SDK carries in its jar, e.g. "utres/high/lock.png".
 */
public class LibraryInfoDownloader {

	public static InputStream getResourceStream(Context context, String path) {
		// The path is relative to the classpath root, with no leading slash. This returns null
		// when the file isn't there.
		return context.getClassLoader().getResourceAsStream(path);
	}
}
