package com.ralnoro.services.security.login;

import java.security.Principal;

/**
 * PFSPrincipal
 * A named principal with the host, port and domain it was validated against. Principals of the
 * same class and name are equal.
 */
public class PFSPrincipal implements Principal {
	private String _name;
	private String _host;
	private int _port;
	private String _domain;
	private boolean _isValidated;

	/**
	 * The name must not be null: equals and hashCode dereference it.
	 */
	public PFSPrincipal(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public String getHost() {
		return _host;
	}

	public void setHost(String host) {
		_host = host;
	}

	public int getPort() {
		return _port;
	}

	public void setPort(int port) {
		_port = port;
	}

	public String getDomain() {
		return _domain;
	}

	public void setDomain(String domain) {
		_domain = domain;
	}

	public void setIsValidated(boolean isValidated) {
		_isValidated = isValidated;
	}

	public boolean equals(Object o) {
		// Exact class match, so a group and a role named alike stay apart in one set; host, port
		// and domain are ignored.
		return o != null && o.getClass() == getClass() && _name.equals(((PFSPrincipal)o)._name);
	}

	public int hashCode() {
		return _name.hashCode();
	}

	public String toString() {
		return getClass().getSimpleName() + ": " + _name;
	}
}
