package com.ralnoro.services.security.login.jboss;

import com.ralnoro.services.security.login.OMIServerPrincipal;
import com.ralnoro.services.security.login.PFSCredential;
import com.ralnoro.services.security.login.PFSPrincipal;
import com.ralnoro.services.security.login.TrustedLoginModule;

import java.security.Principal;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * JBossTrustedLoginModule
 * A JAAS LoginModule for Trusted login.  On successful login, adds Principal objects
 * to the subject representing the user and the user's group(s) and role(s).
 */
public final class JBossTrustedLoginModule extends TrustedLoginModule {
	private Subject _subject;

	private boolean _succeeded;
	
	/* the shared state handed in at initialization; the login name is read from it */
	private Map _sharedState;
	
	/* whether to leave the domain suffix in the user name
	 * instead of stripping it. Set from the "doleavedomain" option.
	 */
	private boolean _doLeaveDomain = false;

	public JBossTrustedLoginModule() {
		super();
	}

	/**
	 * initialize
	 * Method inherited from LoginModule initialize
	 * 
	 * @param subj    - the subject
	 * @param cbk     - the callback handler
	 * @param sState  - shared state
	 * @param options - options
	 */
	public void initialize(
			Subject subj,
			CallbackHandler cbk,
			Map sState,
			Map options) {

		super.initialize(subj, cbk, sState, options);

		String domainOption = (String) options.get("doleavedomain");

		// Boolean.valueOf is true only for "true" in any case. Any other value keeps the domain
		// stripping.
		if (domainOption != null
				&& Boolean.valueOf(domainOption).booleanValue()) {
			_doLeaveDomain = true;
		}

		_sharedState = sState;

		_subject = subj;
	}

	/**
	 * login
	 * Method inherited from LoginModule, executes login behaviour
	 * 
	 * @return boolean success
	 */
	public boolean login() throws LoginException {
		if (isDebug()) {
			System.out.println("JBossTrustedLoginModule:  Starting login process.");
		}

		// Reset first so that commit refuses any login that returns early.
		_succeeded = false;

		if (isDebug()) {
			try {
				Set keys = _sharedState.keySet();

				Iterator it = keys.iterator();

				if (!it.hasNext()) {
					System.out.println("JBossTrustedLoginModule: Nothing in the shared State");
				}
			}
			catch(Throwable t) {
				t.printStackTrace(System.out);
			}
		}

		// This is the standard JAAS shared-state key under which an earlier module stores the
		// login name.
		Object username = _sharedState.get("javax.security.auth.login.name");

		if (username != null) {
			if (username instanceof Principal) {
				Principal identity = (Principal)username;
				_username = identity.getName();
				// Only a separator after the first character counts, so "user@realm" becomes
				// "user" but "@realm" is kept whole. The last "@" is the one used.
				int index = _username.lastIndexOf("@");
				
				if (index > 0) {
					if (!_doLeaveDomain) {
						_username = _username.substring(0,index);
					}
				}

			}
			else {
				_username = username.toString();
			}
		}

		// Connection parameters are set up only when the shared state gave no name. When that
		// setup fails, the method returns false, because _succeeded was reset above.
		if (_username == null) {
			boolean result = setupAuthParams();

			if (!result) {
				return _succeeded;
			}
		}

		// The connection target always comes from the defaults, whatever the setup step filled in.
		_host = _defaultHost;
		_port = _defaultPort;
		_repository = _defaultRepository;
		_domain = _defaultDomain;

		_succeeded = doLogin();

		return _succeeded;
	}

	/**
	 * doLogin
	 * Connects with a generated password and
	 * queries metadata for principal(s), group principals(s) and credential
	 *
	 * @return boolean success
	 */
	protected boolean doLogin() throws LoginException {
		boolean result = setupConnectionResources();

		if (!result) {
			return false;
		}

		// A name carrying the generated-password marker already holds its own credentials, so it
		// connects with the full marked name and the current password. Only the part before the
		// marker is kept as the user name.
		if (_username.indexOf("!*(generatedpassworddomain)*!") > -1) {
			_genUser = _username;
			_genPass = _password;

			_password = null;
			_username = _username.substring(0,_username.indexOf("!*(generatedpassworddomain)*!"));

			result = attemptConnection(_host, _port, _genUser, _genPass);
			// The trust connection is closed after the attempt whether or not it succeeded.
			closeTrust();

			if (!result) {
				return false;
			}
		}
		else {
			// Without the marker, any supplied password is dropped and a generated one is made
			// before connecting.
			_password = null;
			result = generatePassword();

			if (!result) {
				return false;
			}

			result = attemptConnection(_host, _port, _genUser, _genPass);
			closeTrust();

			if (!result) {
				return false;
			}
		}

		getUserInfo();

		closeCx();

		_succeeded = true;

		return true;
	}

	/**
	 * commit
	 * Commit the login.
	 * Based on the authentication stage earlier, now add relevant
	 * Principal and Credential objects to the set within the authenticated user's subject
	 *
	 * @return boolean success
	 */
	public boolean commit() throws LoginException {
		// When login did not succeed, nothing is added to the subject.
		if (!_succeeded) {
			return false;
		}

		Iterator princIt = _principals.iterator();

		while (princIt.hasNext()) {
			PFSPrincipal p = (PFSPrincipal)princIt.next();

			// A principal not yet in the subject is added once. An OMIServerPrincipal also gets a
			// copy under a "sas.security." prefixed name.
			if (!_subject.getPrincipals().contains(p)) {
				if (_debug) {
					Object[] arguments = {p.getName()};
					System.out.println(MessageFormat.format(getRBString("SASLoginModule.addingprincipal.msg.fmt.txt"),arguments));
				}

				_subject.getPrincipals().add(p);
			}

			if (p instanceof OMIServerPrincipal) {
				OMIServerPrincipal p2 = new OMIServerPrincipal("sas.security." + p.getName());
				p2.setUserType("Person");
				p2.setDescription("");
				p2.setUserId(((OMIServerPrincipal)p).getUserId());
				p2.setPassword(((OMIServerPrincipal)p).getPassword());
				p2.setEncrypt(isEncrypt());
				p2.setConnection(((OMIServerPrincipal)p).getIOMI());
				p2.setUserName(((OMIServerPrincipal)p).getUserName());
				p2.setUserClass(((OMIServerPrincipal)p).getUserClass());
				p2.setHost(p.getHost());
				p2.setPort(p.getPort());
				p2.setDomain(p.getDomain());
				p2.setProtocol("omi");
				// The copy is given the default repository as its base, not the base of the source
				// principal.
				p2.setBase(_defaultRepository);
				p2.setIsValidated(true);

				if (!_subject.getPrincipals().contains(p2)) {
					if (_debug) {
						Object[] arguments = {p2.getName()};
						System.out.println(MessageFormat.format(getRBString("SASLoginModule.addingprincipal.msg.fmt.txt"),arguments));
					}

					_subject.getPrincipals().add(p2);
				}

			}
		}

		princIt = _groups.iterator();

		while (princIt.hasNext()) {
			PFSPrincipal p = (PFSPrincipal)princIt.next();
			// Groups are re-wrapped as JBoss group principals, keeping host, port and domain, and
			// marked validated.
			JBossGroupPrincipal wlp = new JBossGroupPrincipal(p.getName());
			wlp.setIsValidated(true);
			wlp.setHost(p.getHost());
			wlp.setPort(p.getPort());
			wlp.setDomain(p.getDomain());

			if (!_subject.getPrincipals().contains(wlp)) {
				_subject.getPrincipals().add(wlp);
			}
		}

		princIt = _roles.iterator();

		while (princIt.hasNext()) {
			PFSPrincipal p = (PFSPrincipal)princIt.next();
			// Roles are re-wrapped the same way as JBoss role principals.
			JBossRolePrincipal wlp = new JBossRolePrincipal(p.getName());
			wlp.setIsValidated(true);
			wlp.setHost(p.getHost());
			wlp.setPort(p.getPort());
			wlp.setDomain(p.getDomain());

			if (!_subject.getPrincipals().contains(wlp)) {
				_subject.getPrincipals().add(wlp);
			}
		}

		addDefaultCredential();

		if (_credentials.size() > 0) {
			Iterator it = _credentials.iterator();

			while (it.hasNext()) {
				PFSCredential pc = (PFSCredential)it.next();

				// Adding only absent credentials keeps a repeated commit from duplicating entries.
				if (!_subject.getPrivateCredentials().contains(pc)) {
					_subject.getPrivateCredentials().add(pc);
				}
			}
		}

		return true;
	}
}
