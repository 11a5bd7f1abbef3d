package com.easemob.chat.domain;

/**
 * A published version of an app: its number and where to download it.
 */
public class VersionInfo {
	/**
	 * Immutable: both fields are final and set only by the constructor.
	 */
	public final int version;
	public final String url;

	public VersionInfo(int version, String url) {
		this.version = version;
		this.url = url;
	}
}
