/*
 * Parses a JSON object into a read-only record of a piece of software. Name, bundle id, platform
 * and latest version come from the top level. Download URL and release notes come from the nested
 * "latest" object. Each value is read once in the constructor and then only returned.
 */
package com.crashlytics.api;

import org.json.simple.JSONObject;

/** Contains information on a piece of software. */
@SuppressWarnings("all")
public class Software {
	public final static String JSON_NAME = "name";
	public final static String JSON_BUNDLE_ID = "bundle_identifier";
	public final static String JSON_PLATFORM = "platform";
	public final static String JSON_LATEST = "latest";
	public final static String JSON_LATEST_VERSION = "latest_version";
	public final static String JSON_DOWNLOAD_URL = "download_url";
	public final static String JSON_RELEASE_NOTES = "release_notes";
	private final String _name;
	private final String _bundleId;
	private final String _platform;
	private final String _latestVersion;
	private final String _downloadUrl;
	private final String _releaseNotes;

	public Software(JSONObject json) {

		_name = (String) json.get(JSON_NAME);
		_bundleId = (String) json.get(JSON_BUNDLE_ID);
		_platform = (String) json.get(JSON_PLATFORM);
		_latestVersion = (String) json.get(JSON_LATEST_VERSION);

		// The "latest" object must be present, otherwise the next line throws
		// NullPointerException. Its two fields may themselves be absent, leaving null.
		JSONObject jsonLatest = (JSONObject) json.get(JSON_LATEST);
		_downloadUrl = (String) jsonLatest.get(JSON_DOWNLOAD_URL);
		_releaseNotes = (String) jsonLatest.get(JSON_RELEASE_NOTES);

	}

	public String getName() {
		return _name;
	}

	public String getBundleId() {
		return _bundleId;
	}

	public String getPlatform() {
		return _platform;
	}

	public String getLatestVersion() {
		return _latestVersion;
	}

	public String getDownloadUrl() {
		return _downloadUrl;
	}

	public String getReleaseNotes() {
		return _releaseNotes;
	}

	/**
	 * Combines the name, bundle id and latest version, so "Tool", "x.y" and "1.2" give "Tool (x.y
	 * 1.2)".
	 */
	public String toString() {
		return _name+" ("+_bundleId+" "+_latestVersion+")";
	}
}
