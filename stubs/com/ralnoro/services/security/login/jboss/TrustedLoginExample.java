package com.ralnoro.services.security.login.jboss;

import com.sun.security.auth.UserPrincipal;
import com.sun.security.auth.callback.TextCallbackHandler;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;

/**
 * TrustedLoginExample
 * Stand-in for the application server that loads the module: options from the file named first,
 * the login name handed on if given second, then initialize, login and commit.
 */
public final class TrustedLoginExample {
	public static void main(String[] args) throws Exception {
		Properties options = new Properties();

		try (FileInputStream in = new FileInputStream(args[0])) {
			options.load(in);
		}

		Map<String, Object> sharedState = new HashMap<>();

		if (args.length > 1) {
			sharedState.put("javax.security.auth.login.name", new UserPrincipal(args[1]));
		}

		Subject subject = new Subject();
		JBossTrustedLoginModule module = new JBossTrustedLoginModule();
		module.initialize(subject, new TextCallbackHandler(), sharedState, options);

		if (module.login() && module.commit()) {
			System.out.println(subject);
		}
		else {
			System.out.println("Login failed.");
		}
	}
}
