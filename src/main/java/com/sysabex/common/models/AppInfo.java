/*
 * A lazily created, process-wide holder for the host app's identity strings. The setters fill it,
 * but only the package name and version name can be read back here. Fields stay null until they
 * are set.
 */
package com.sysabex.common.models;

import java.io.Serializable;

/**
 * The host application's identity (api key, app id, package and version), sent to the companion
 * app inside PackageInfo.
 */
public class AppInfo implements Serializable {
	private static AppInfo sInstance;

	private String mApiKey;
	private String mAppId;
	private String mPackageName;
	private String mVersionCode;
	private String mVersionName;

	private AppInfo() {
	}

	/**
	 * Synchronized so that two first calls on different threads cannot create two instances.
	 */
	public static synchronized AppInfo getInstance() {
		if (sInstance == null) {
			sInstance = new AppInfo();
		}
		return sInstance;
	}

	public void setApiKey(String apiKey) {
		mApiKey = apiKey;
	}

	public void setAppId(String appId) {
		mAppId = appId;
	}

	public void setPackageName(String packageName) {
		mPackageName = packageName;
	}

	public void setVersionCode(String versionCode) {
		mVersionCode = versionCode;
	}

	public void setVersionName(String versionName) {
		mVersionName = versionName;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getVersionName() {
		return mVersionName;
	}
}
