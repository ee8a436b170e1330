/*
 * Holds an application's details, built either from explicit values or from a JSON object read
 * through the key constants below, and tied to its owning Organization. All fields are final, so
 * an App never changes after construction. Equality and hashing rest only on the bundle
 * identifier, which the constructor requires, so two App objects with the same bundle id but
 * different names, counts or status compare equal. Status strings are matched against the Status
 * enum without regard to case, and anything unmatched becomes UNKNOWN.
 */
package com.crashlytics.api;

import com.crashlytics.tools.android.DeveloperTools;

import org.json.simple.JSONObject;

@SuppressWarnings("all")
public class App {
	/** An application's status */
	public enum Status {
		/**
		 * UNKNOWN is the fallback that statusFromString returns for any string with no matching
		 * constant.
		 */
		ACTIVATED, CONFIGURED, NEW, DELETED, UNKNOWN
	}
	
	private final static String JSON_NAME = "name";
	private final static String JSON_BUNDLE_ID = "bundle_identifier";
	private final static String JSON_PLATFORM = "platform";
	private final static String JSON_STATUS = "status";
	
	private final static String JSON_IMPACTED_DEVICE_COUNT = "impacted_devices_count";
	private final static String JSON_UNRESOLVED_ISSUE_COUNT = "unresolved_issues_count";
	private final static String JSON_ICON64_URL = "icon64_url";
	private final static String JSON_ID = "id";
	private final String _id;
	private final String _name;
	private final String _bundleId;
	private final String _platform;
	private final String _icon64_url;
	private final int _impactedDeviceCount;
	private final int _unresolvedIssueCount;
	private final Organization _org;
	private final Status _status;
	
	/**
	 * Upper-cases the string and looks it up by constant name, so "configured" yields CONFIGURED.
	 * A null string makes toUpperCase throw, and an unmatched one makes valueOf throw. Both are
	 * caught here, logged and mapped to UNKNOWN.
	 */
	private static Status statusFromString(String s) {
		try {
			return Status.valueOf(s.toUpperCase());
		}
		catch (Exception e) {
			DeveloperTools.logE("Unknown status string: "+s, e);
			return Status.UNKNOWN;
		}
	}
	
	public App(String id,
			   String name,
			   String bundleId,
			   String platform,
			   String icon64_url,
			   int impactedDeviceCount,
			   int unresolvedIssueCount,
			   Organization org,
			   Status status) {
		// The bundle id is the sole identity key for hashCode and equals, so a null or empty value
		// is rejected here and those methods never see null.
		if ( bundleId == null || bundleId.isEmpty()) {
			throw new IllegalArgumentException("Invalid bundleId: "+bundleId);
		}
		_id = id;
		_name = name;
		_bundleId = bundleId;
		_platform = platform;
		_icon64_url = icon64_url;
		_org = org;
		_status = status;
		_impactedDeviceCount = impactedDeviceCount;
		_unresolvedIssueCount = unresolvedIssueCount;
	}
	
	/**
	 * json-simple parses whole numbers as Long, hence the Long casts. intValue keeps only the low
	 * 32 bits of larger counts, and a missing count key fails on unboxing.
	 */
	public App(JSONObject json, Organization org) {
		this((String)json.get(JSON_ID),
			 (String)json.get(JSON_NAME),
			 (String)json.get(JSON_BUNDLE_ID),
			 (String)json.get(JSON_PLATFORM),
			 (String)json.get(JSON_ICON64_URL),
			 ((Long)json.get(JSON_IMPACTED_DEVICE_COUNT)).intValue(),
			 ((Long)json.get(JSON_UNRESOLVED_ISSUE_COUNT)).intValue(),
			 org,
			 statusFromString((String)json.get(JSON_STATUS)));
	}
	
	public String getId() {
		return _id;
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
	
	public String getIcon64URL() {
		return _icon64_url;
	}
	
	public int getImpactedDeviceCount() {
		return _impactedDeviceCount;
	}
	
	public int getUnresolvedIssueCount() {
		return _unresolvedIssueCount;
	}

	public Organization getOrganization() {
		return _org;
	}
	
	public Status getStatus() {
		return _status;
	}
	
	@Override
	public int hashCode() {
		// Uses the same single field as equals, so equal apps always share a hash code.
		return _bundleId.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if ( this == o ) {
			return true;
		}
		if ( o == null || o.getClass() != this.getClass() ) {
			return false;
		}
		return _bundleId.equals(((App)o)._bundleId);
	}
	
	/**
	 * Joins the bundle id and the name with a colon, so bundle "a.b" and name "Demo" give
	 * "a.b:Demo".
	 */
	public String toString() {
		return _bundleId+":"+_name;
	}
}
