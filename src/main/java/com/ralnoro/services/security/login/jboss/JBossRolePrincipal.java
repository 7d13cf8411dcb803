package com.ralnoro.services.security.login.jboss;

import com.ralnoro.services.security.login.PFSPrincipal;

/**
 * JBossRolePrincipal
 * A role of the user, as committed to the JBoss subject.
 */
public class JBossRolePrincipal extends PFSPrincipal {
	/**
	 * Its own class, so it never equals a same-named group.
	 */
	public JBossRolePrincipal(String name) {
		super(name);
	}
}
