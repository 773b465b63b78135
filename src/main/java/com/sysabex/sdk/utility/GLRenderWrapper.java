/*
 * A static list of snapshots shared by the screenshot code. initSnapshots destroys and clears the
 * previous ones. getSnapshots returns the live list itself, so it reflects later changes.
 */
package com.sysabex.sdk.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the snapshots of OpenGL content taken for the current screenshot.
 */
public class GLRenderWrapper {
	private static final List<ScreenshotProvider.Snapshot> sSnapshots = new ArrayList<ScreenshotProvider.Snapshot>();

	public static void initSnapshots() {
		for (ScreenshotProvider.Snapshot snapshot : sSnapshots) {
			snapshot.destroy();
		}
		sSnapshots.clear();
	}

	public static boolean hasSnapshots() {
		return !sSnapshots.isEmpty();
	}

	public static Iterable<ScreenshotProvider.Snapshot> getSnapshots() {
		return sSnapshots;
	}
}
