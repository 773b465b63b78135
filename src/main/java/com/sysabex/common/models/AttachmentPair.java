package com.sysabex.common.models;

import java.io.Serializable;

/**
 * A file attached to an issue: its name and its content.
 */
public class AttachmentPair implements Serializable {
	private final String mName;
	private final String mContent;

	/**
	 * Both values are fixed here and never change. Either is stored exactly as passed.
	 */
	public AttachmentPair(String name, String content) {
		mName = name;
		mContent = content;
	}

	public String getName() {
		return mName;
	}

	public String getContent() {
		return mContent;
	}
}
