package com.ralnoro.services.security.login;

/**
 * PFSCredential
 * The user id, password and domain a user logged in with. Its text never shows the password.
 */
public class PFSCredential {
	private String _userId;
	private String _password;
	private String _domain;

	public PFSCredential(String userId, String password, String domain) {
		_userId = userId;
		_password = password;
		_domain = domain;
	}

	/**
	 * Leaves the password out, so printing a subject never shows it.
	 */
	public String toString() {
		return "PFSCredential: " + _userId + " (" + _domain + ")";
	}
}
