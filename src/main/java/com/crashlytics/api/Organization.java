/*
 * Holds an organization's id, alias, name, API key and app count, built directly or from JSON. The
 * JSON path sums the per-entry numbers in "apps_counts" into a single count. Equality and hashing
 * use alias, API key and name, and ignore the id and the app count.
 */
package com.crashlytics.api;

import java.util.Collection;

import org.json.simple.JSONObject;

@SuppressWarnings("all")
public class Organization {
	private final String _alias;
	private final String _name;
	private final String _apiKey;
	private final String _id;
	private int _appCount;
	
	public Organization(String id, String alias, String name, String apiKey, int appCount) {
		// Alias, name and API key must be non-empty. A null value fails with NullPointerException
		// at isEmpty before the explicit check.
		if ( alias.isEmpty() || name.isEmpty() || apiKey.isEmpty() ) {
			throw new IllegalArgumentException("Unexpected empty parameter: "+alias+", "+name+", "+apiKey);
		}
		_id = id;
		_alias = alias;
		_name = name;
		_apiKey = apiKey;
		_appCount = appCount;
	}
	
	/**
	 * Delegates with a count of 0 and then overwrites _appCount with the computed sum, which is
	 * why that field is not final.
	 */
	public Organization(JSONObject json) {
		this((String)json.get("id"),
				(String)json.get("alias"),
				(String)json.get("name"),
				(String)json.get("api_key"),
				0);
		// The app count is the sum of all entries in "apps_counts"
		int appCount = 0;
		// Only the map's values are summed and its keys are ignored, so {"a": 2, "b": 3} gives 5,
		// while an empty map gives 0.
		Collection<Number> apps = ((JSONObject)json.get("apps_counts")).values();
		for ( Number a : apps ) {
			appCount+=a.intValue();
		}
		_appCount = appCount;
	}
	
	public String getAlias() {
		return _alias;
	}
	
	public String getName() {
		return _name;
	}
	
	public String getApiKey() {
		return _apiKey;
	}
	
	public int getAppCount() {
		return _appCount;
	}
	
	public String getId() {
		return _id;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The null checks are defensive, because the constructor has already required these three
		// fields to be non-null.
		result = (prime * result) + ((_alias == null) ? 0 : _alias.hashCode());
		result = (prime * result) + ((_apiKey == null) ? 0 : _apiKey.hashCode());
		result = (prime * result) + ((_name == null) ? 0 : _name.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if ( this == obj ) {
			return true;
		}
		if ( (obj == null) || (getClass() != obj.getClass()) ) {
			return false;
		}
		Organization other = (Organization)obj;
		return  _alias.equals(other._alias) &&
				_apiKey.equals(other._apiKey) &&
				_name.equals(other._name);
	}
	
	@Override
	public String toString() {
		return _name;
	}
}
