/*
 * Represents a user identified by email and token, together with a replaceable list of
 * organizations. The JSON constructor first sets the scalar fields through the plain constructor,
 * then builds one Organization per entry in "organizations". Callers read the list only through a
 * read-only view and change it only through setOrgs. Equality and hashing use email and token and
 * ignore the name.
 */
package com.crashlytics.api;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/** A Crashlytics user, with a set of organizations and an API token */
@SuppressWarnings("all")
public class User {
	private final String _email;
	private final String _name;
	private final String _token;
	private final List<Organization> _orgs;
	
	public User(String email, String name, String token) {
		// Email and token must be non-empty, while the name is not checked and may be null or
		// empty.
		if ( email.isEmpty() || token.isEmpty() ) {
			throw new IllegalArgumentException("Unexpected empty value: "+email+", "+token);
		}
		_email = email;
		_name = name;
		_token = token;
		// The list is created here so that the JSON constructor can append organizations after its
		// this(...) call.
		_orgs = new LinkedList<Organization>();
	}
	
	public User(JSONObject json) {
		this((String)json.get("email"),
			 (String)json.get("name"),
			 (String)json.get("token"));
				
		JSONArray orgList = (JSONArray)json.get("organizations");
		Organization org;
		// Get the orgs.
		if ( orgList != null ) {
			// Every array element must be a JSONObject acceptable to Organization's constructor.
			// If "organizations" is absent, the list stays empty.
			for ( Object o : orgList ) {
				org = new Organization((JSONObject)o);
				_orgs.add(org);
			}
		}		
	}
	
	public List<Organization> getOrgs() {
		// Callers get a read-only view of the live list, so it shows later setOrgs changes, and
		// writing through it throws UnsupportedOperationException.
		return Collections.unmodifiableList(_orgs);
	}
	
	public void setOrgs(Collection<Organization> orgs) {
		// Clears the list and then copies all the given organizations in, so the list object
		// itself is kept while its contents are replaced.
		_orgs.clear();
		_orgs.addAll(orgs);
	}
	
	public String getEmail() {
		return _email;
	}
	
	public String getName() {
		return _name;
	}
	
	public String getToken() {
		return _token;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = (prime * result) + ((_email == null) ? 0 : _email.hashCode());
		result = (prime * result) + ((_token == null) ? 0 : _token.hashCode());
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
		User other = (User)obj;
		// Email and token are non-null by the constructor check, so these calls cannot throw.
		return _email.equals(other._email) && _token.equals(other._token);
	}
	
	@Override
	public String toString() {
		return _email;
	}
}
