/*
 * Holds the shared steps of a JAAS login module that signs users in to the metadata server by way
 * of a trusted account. initialize stores the subject, handler and options, and the steps then
 * depend on each other in order: setupAuthParams fills _username, setupConnectionResources opens
 * _trust, generatePassword needs both, attemptConnection opens _cx, and getUserInfo needs _cx and
 * _genPass. The step methods report failure by returning false, while getUserInfo throws
 * LoginException. logout and abort strip this package's principals and credentials from the
 * subject.
 */
package com.ralnoro.services.security.login;

import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import omi.IOMI;

/**
 * TrustedLoginModule
 * Base of the trusted login modules: connects to the metadata server as the trusted user and as
 * the user, and gathers the user's principals and credential.
 */
public abstract class TrustedLoginModule implements LoginModule {
	protected boolean _debug;
	protected String _username;
	protected String _password;
	protected String _genUser;
	protected String _genPass;
	/**
	 * Targets read by the steps; initialize sets only the _default counterparts, so these must be
	 * assigned before setupConnectionResources.
	 */
	protected String _host;
	protected int _port;
	protected String _repository;
	protected String _domain;
	protected String _defaultHost;
	protected int _defaultPort;
	protected String _defaultRepository;
	protected String _defaultDomain;
	/**
	 * Filled by getUserInfo and addDefaultCredential and not put into the subject here; HashSet
	 * equality by class and name drops duplicates.
	 */
	protected Set<PFSPrincipal> _principals = new HashSet<>();
	protected Set<PFSPrincipal> _groups = new HashSet<>();
	protected Set<PFSPrincipal> _roles = new HashSet<>();
	protected Set<PFSCredential> _credentials = new HashSet<>();

	private Subject _subject;
	private CallbackHandler _handler;
	private boolean _encrypt;
	private String _trustedUser;
	private String _trustedPassword;
	private IOMI _trust;
	private IOMI _cx;

	public void initialize(Subject subj, CallbackHandler cbk, Map<String, ?> sState, Map<String, ?> options) {
		_subject = subj;
		_handler = cbk;
		_debug = Boolean.parseBoolean((String)options.get("debug"));
		_encrypt = Boolean.parseBoolean((String)options.get("encrypt"));
		_defaultHost = (String)options.get("host");
		// port must be present and numeric, or parseInt throws NumberFormatException out of
		// initialize.
		_defaultPort = Integer.parseInt((String)options.get("port"));
		_defaultRepository = (String)options.get("repository");
		_defaultDomain = (String)options.get("domain");
		_trustedUser = (String)options.get("trusteduser");
		_trustedPassword = (String)options.get("trustedpassword");
	}

	protected boolean isDebug() {
		return _debug;
	}

	protected boolean isEncrypt() {
		return _encrypt;
	}

	protected String getRBString(String key) {
		return ResourceBundle.getBundle(TrustedLoginModule.class.getName()).getString(key);
	}

	/* asks the callback handler for the user's name and password */
	protected boolean setupAuthParams() {
		NameCallback name = new NameCallback("Name: ");
		PasswordCallback password = new PasswordCallback("Password: ", false);

		try {
			_handler.handle(new Callback[] {name, password});
		}
		catch (Exception e) {
			// Any exception from the handler counts as a refusal.
			return refused(e);
		}

		_username = name.getName();
		char[] chars = password.getPassword();
		_password = chars == null ? null : new String(chars);

		// Only a non-empty name succeeds; the password may be null.
		return _username != null && _username.length() > 0;
	}

	protected boolean setupConnectionResources() {
		try {
			_trust = new IOMI(_host, _port, _trustedUser, _trustedPassword);
			return true;
		}
		catch (Exception e) {
			return refused(e);
		}
	}

	/* has the trusted connection generate a password for the user */
	protected boolean generatePassword() {
		try {
			_genPass = _trust.generatePassword(_username);
			// The marked name paired with _genPass is the login IOMI accepts in place of the
			// user's own password, and it forms the default credential.
			_genUser = _username + "!*(generatedpassworddomain)*!";
			return true;
		}
		catch (Exception e) {
			return refused(e);
		}
	}

	protected boolean attemptConnection(String host, int port, String user, String password) {
		try {
			_cx = new IOMI(host, port, user, password);
			return true;
		}
		catch (Exception e) {
			return refused(e);
		}
	}

	protected void closeTrust() {
		_trust.close();
	}

	protected void closeCx() {
		_cx.close();
	}

	/* reads the connected user's principal, groups and roles */
	protected void getUserInfo() throws LoginException {
		try {
			OMIServerPrincipal user = new OMIServerPrincipal(_username);
			user.setUserType("Person");
			user.setUserId(_cx.get("id"));
			user.setUserName(_cx.get("name"));
			user.setPassword(_genPass);
			user.setEncrypt(_encrypt);
			user.setConnection(_cx);
			user.setBase(_repository);
			user.setProtocol("omi");
			// validated stamps each principal with the current _host, _port and _domain.
			_principals.add(validated(user));

			// One comma-separated value, e.g. "Staff,Auditors", yields two group principals.
			for (String group : _cx.get("groups").split(",")) {
				_groups.add(validated(new PFSPrincipal(group)));
			}

			for (String role : _cx.get("roles").split(",")) {
				_roles.add(validated(new PFSPrincipal(role)));
			}
		}
		catch (Exception e) {
			// Any failure, including a closed connection, becomes a LoginException carrying the
			// cause's text.
			throw new LoginException(e.toString());
		}
	}

	protected void addDefaultCredential() {
		// Adds at most one credential, and none if another was already collected.
		if (_credentials.isEmpty()) {
			_credentials.add(new PFSCredential(_genUser, _genPass, _domain));
		}
	}

	public boolean logout() {
		// Removes PFSPrincipal and PFSCredential instances, subclasses included, and leaves other
		// entries; the module's own sets are kept.
		_subject.getPrincipals().removeAll(_subject.getPrincipals(PFSPrincipal.class));
		_subject.getPrivateCredentials().removeAll(_subject.getPrivateCredentials(PFSCredential.class));

		return true;
	}

	public boolean abort() {
		return logout();
	}

	private PFSPrincipal validated(PFSPrincipal p) {
		p.setHost(_host);
		p.setPort(_port);
		p.setDomain(_domain);
		p.setIsValidated(true);

		return p;
	}

	private boolean refused(Exception e) {
		if (_debug) {
			// Failures print only when debug is on; callers just see false.
			e.printStackTrace(System.out);
		}

		return false;
	}
}
