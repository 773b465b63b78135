package com.sysabex.sdk.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the host's project id from the meta-data of its manifest's application element.
 */
public class MetadataReader {
	public static final String PROJECT_ID = "com.sysabex.PROJECT_ID";

	public static String readProjectId(Context context) {
		try {
			Bundle metaData = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// metaData is null when the application element has no meta-data at all.
			Object id = metaData == null ? null : metaData.get(PROJECT_ID);
			// A numeric manifest value arrives as a number, so toString gives its text. An absent
			// id gives "".
			return id == null ? "" : id.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
