package com.ralnoro.services.security.login;

/**
 * ServerPrincipal
 * A principal for a user of a server, with its description, user id, protocol and base.
 */
public class ServerPrincipal extends PFSPrincipal {
	/**
	 * None of these fields affects equals or hashCode, which compare only class and name.
	 */
	private String _description;
	private String _userId;
	private String _protocol;
	private String _base;

	public ServerPrincipal(String name) {
		super(name);
	}

	public void setDescription(String description) {
		_description = description;
	}

	public String getUserId() {
		return _userId;
	}

	public void setUserId(String userId) {
		_userId = userId;
	}

	public void setProtocol(String protocol) {
		_protocol = protocol;
	}

	public void setBase(String base) {
		_base = base;
	}
}
