/*
 * Runs JBossTrustedLoginModule through initialize, login, commit and logout, with options from
 * stubs/options.properties plus per-test overrides, and checks what reaches the subject. The login
 * helper either hands a name on through the shared state or answers the name and password
 * callbacks.
 */
package com.ralnoro.services.security.login.jboss;

import static org.junit.Assert.*;

import com.ralnoro.services.security.login.OMIServerPrincipal;
import com.ralnoro.services.security.login.PFSCredential;
import com.sun.security.auth.UserPrincipal;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.junit.Test;

/**
 * JBossTrustedLoginModuleTest
 * Logs in through the module against the stand-ins of stubs/.
 */
public class JBossTrustedLoginModuleTest {
	private Subject _subject;
	private JBossTrustedLoginModule _module;

	/* logs in with a handed-on name, or else asks for name and password */
	private boolean login(String handedOn, String name, String password, String... options) throws Exception {
		Properties props = new Properties();
		props.load(new FileInputStream("stubs/options.properties"));
		// Overrides come as key, value pairs, e.g. "doleavedomain", "true".
		for (int i = 0; i < options.length; i += 2) {
			props.put(options[i], options[i + 1]);
		}

		// A handed-on name goes under the JAAS shared-state login name key as a UserPrincipal.
		Map<String, ?> sharedState = handedOn == null ? Map.of()
				: Map.of("javax.security.auth.login.name", new UserPrincipal(handedOn));
		_subject = new Subject();
		_module = new JBossTrustedLoginModule();
		// The handler expects the name callback first and the password second; tests that pass a
		// null password rely on it not being called.
		_module.initialize(_subject, callbacks -> {
			((NameCallback)callbacks[0]).setName(name);
			((PasswordCallback)callbacks[1]).setPassword(password.toCharArray());
		}, sharedState, props);
		return _module.login();
	}

	@Test
	public void handedOnNameCommitsUserGroupsRolesAndCredential() throws Exception {
		assertTrue(login("alice@corp", null, null));

		// Committing twice must leave the same principals and a single credential.
		for (int i = 0; i < 2; i++) {
			assertTrue(_module.commit());
			assertEquals(new HashSet<>(Arrays.asList(new OMIServerPrincipal("alice"),
					new OMIServerPrincipal("sas.security.alice"), new JBossGroupPrincipal("Staff"),
					new JBossGroupPrincipal("Auditors"), new JBossRolePrincipal("Admin"))),
					_subject.getPrincipals());
			assertEquals(1, _subject.getPrivateCredentials(PFSCredential.class).size());
		}

		assertTrue(_module.logout());
		assertTrue(_subject.getPrincipals().isEmpty());
		assertTrue(_subject.getPrivateCredentials().isEmpty());
	}

	@Test
	public void doLeaveDomainKeepsTheDomain() throws Exception {
		assertTrue(login("bob@corp", null, null, "doleavedomain", "true"));
		// The same handed-on name without that option is expected to fail.
		assertFalse(login("bob@corp", null, null));
	}

	@Test
	public void askedNameLogsInWithGeneratedPassword() throws Exception {
		assertTrue(login(null, "alice", "ignored"));
		assertTrue(_module.commit());

		String generated = _subject.getPrincipals(OMIServerPrincipal.class).iterator().next().getPassword();
		String marked = "alice!*(generatedpassworddomain)*!";

		// The marked name with the generated password read back from the committed principal must
		// connect again; a wrong password or an empty name must fail.
		assertTrue(login(null, marked, generated));
		assertFalse(login(null, marked, "wrong"));
		assertFalse(login(null, "", "ignored"));
	}

	@Test
	public void refusedTrustOrUnknownUserCommitsNothing() throws Exception {
		assertFalse(login("alice", null, null, "trustedpassword", "wrong"));
		// After a failed login, commit must return false and add nothing.
		assertFalse(_module.commit());
		assertFalse(login("carol@corp", null, null));
		assertFalse(_module.commit());
		assertTrue(_subject.getPrincipals().isEmpty());
	}
}
