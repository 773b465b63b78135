package com.sysabex.common.models;

import java.io.Serializable;

/**
 * The SDK's own version data (version, type, build, api), sent to the companion app inside
 * PackageInfo.
 */
public class LibraryInfo implements Serializable {
	/**
	 * One instance per process. Each field stays null until its setter runs.
	 */
	private static LibraryInfo sInstance;

	private String mVersion;
	private String mType;
	private String mBuild;
	private String mApi;

	private LibraryInfo() {
	}

	/**
	 * Synchronized so concurrent first calls still share one instance.
	 */
	public static synchronized LibraryInfo getInstance() {
		if (sInstance == null) {
			sInstance = new LibraryInfo();
		}
		return sInstance;
	}

	public void setVersion(String version) {
		mVersion = version;
	}

	public void setType(String type) {
		mType = type;
	}

	public void setBuild(String build) {
		mBuild = build;
	}

	public void setApi(String api) {
		mApi = api;
	}
}
