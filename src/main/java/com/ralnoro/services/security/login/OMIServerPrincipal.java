/*
 * Extends ServerPrincipal with the details a metadata-server login fills in through setters after
 * construction. Equality and hashing still come from PFSPrincipal's class-and-name check, so two
 * of these with the same name are equal whatever their password or connection.
 */
package com.ralnoro.services.security.login;

import omi.IOMI;

/**
 * OMIServerPrincipal
 * A user of the metadata server, with the password and connection it logged in with.
 */
public class OMIServerPrincipal extends ServerPrincipal {
	private String _userType;
	private String _password;
	private boolean _encrypt;
	private IOMI _connection;
	private String _userName;
	private String _userClass;

	public OMIServerPrincipal(String name) {
		super(name);
	}

	public void setUserType(String userType) {
		_userType = userType;
	}

	/**
	 * In TrustedLoginModule this holds the generated password, not the one the user typed.
	 */
	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public void setEncrypt(boolean encrypt) {
		_encrypt = encrypt;
	}

	public IOMI getIOMI() {
		return _connection;
	}

	public void setConnection(IOMI connection) {
		_connection = connection;
	}

	public String getUserName() {
		return _userName;
	}

	public void setUserName(String userName) {
		_userName = userName;
	}

	public String getUserClass() {
		return _userClass;
	}

	public void setUserClass(String userClass) {
		_userClass = userClass;
	}
}
