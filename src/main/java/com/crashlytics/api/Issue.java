package com.crashlytics.api;

import org.json.simple.JSONObject;

@SuppressWarnings("all")
public class Issue {
	public static String JSON_ISSUE_DISPLAY_ID = "display_id";
	public static String JSON_ISSUE_IMPACT_LEVEL = "impact_level";
	public static String JSON_ISSUE_TITLE = "title";
	public static String JSON_ISSUE_SUBTITLE = "subtitle";
	public static String JSON_ISSUE_CRASH_COUNT = "crashes_count";
	public static String JSON_ISSUE_IMPACTED_DEVICES_COUNT = "impacted_devices_count";
	public static String JSON_ISSUE_BUILD = "build";
	public static String JSON_ISSUE_URL = "url";
	
	private final App _application;
	private final String _build;
	private final int _displayId;
	private final String _title;
	private final String _url;
	private int _impactLevel;
	private String _subtitle;
	private String _shortSubTitle;
	private int _count;
	private int _impactedDeviceCount;
	
	/**
	 * Create an issue from low-level data.
	 * @param application Crashlytics App.
	 * @param impactLevel Impact level.
	 * @param title Issue title.
	 * @param subtitle Subtitle.
	 * @param count Bugs seen.
	 * @param impactedDeviceCount Devices impacted.
	 * @param displayId Display ID.
	 * @param build Build, as a string.
	 * @param url Issue URL.
	 */
	public Issue(App application, int impactLevel, String title, String subtitle, int count, int impactedDeviceCount, int displayId, String build, String url) {
		_application = application;
		_impactLevel = impactLevel;
		_title = title;
		_subtitle = subtitle;
		_count = count;
		_impactedDeviceCount = impactedDeviceCount;
		_displayId = displayId;
		_build = build;
		_url = url;
		
		// The subtitle must contain a dot, or substring(0, -1) throws. The short form keeps the
		// text after the second-to-last dot, so "com.acme.Foo.bar" gives "Foo.bar". With only one
		// dot, as in "a.b", the whole subtitle is kept.
		int lastDotIndex = subtitle.lastIndexOf('.');
		lastDotIndex = subtitle.substring(0, lastDotIndex).lastIndexOf('.');
		_shortSubTitle = _subtitle.substring(lastDotIndex+1);
	}
	
	/**
	 * Create an issue from JSON data.
	 * @param jsonData JSON data.
	 * @param application Crashlytics App.
	 */
	public Issue(JSONObject jsonData, App application) {
		// JSON numbers arrive as Long. A missing numeric key throws NullPointerException.
		this(application,
			 ((Long)jsonData.get(JSON_ISSUE_IMPACT_LEVEL)).intValue(),
			 (String)jsonData.get(JSON_ISSUE_TITLE),
			 (String)jsonData.get(JSON_ISSUE_SUBTITLE),
			 ((Long)jsonData.get(JSON_ISSUE_CRASH_COUNT)).intValue(),
			 ((Long)jsonData.get(JSON_ISSUE_IMPACTED_DEVICES_COUNT)).intValue(),
			 ((Long)jsonData.get(JSON_ISSUE_DISPLAY_ID)).intValue(),
			 (String)jsonData.get(JSON_ISSUE_BUILD),
			 (String)jsonData.get(JSON_ISSUE_URL));
	}
	
	public App getApplication() {
		return _application;
	}
	
	public int getImpactLevel() {
		return _impactLevel;
	}
	
	public void setImpactLevel(int impactLevel) {
		_impactLevel = impactLevel;
	}
	
	public String getTitle() {
		return _title;
	}
	
	public String getSubtitle() {
		return _subtitle;
	}
	
	/** Get the subtitle from after its second-to-last dot onward */
	public String getShortSubtitle() {
		return _shortSubTitle;
	}
	
	/**
	 * The short subtitle is computed once in the constructor, and this setter leaves it unchanged.
	 */
	public void setSubtitle(String subtitle) {
		_subtitle = subtitle;
	}
	
	/** Number of occurrences of this crash */
	public int getCount() {
		return _count;
	}
	
	public void setCount(int count) {
		_count = count;
	}
	
	/** Number of devices affected by this crash */
	public int getImpactedDeviceCount() {
		return _impactedDeviceCount;
	}
	
	public void setImpactedDeviceCount(int impactedDeviceCount) {
		_impactedDeviceCount = impactedDeviceCount;
	}
	
	public int getDisplayId() {
		return _displayId;
	}
	
	public String getBuild() {
		return _build;
	}
	
	/**
	 * This parses the integer between the last '(' and the last ')', so "1.4.2 (57)" gives 57. A
	 * build without '(' gives 0. A '(' with no ')' after it, or non-digits inside, throws.
	 */
	public int getVersion() {
		String versionString = _build;
		int start = versionString.lastIndexOf('(');
		if ( start > -1 ) {
			versionString = versionString.substring(start+1, versionString.lastIndexOf(')'));
		}
		else {
			versionString = "0";
		}
		return Integer.parseInt(versionString);
	}
	
	public String getUrl() {
		return _url;
	}
}
