package com.ralnoro.services.security.login.jboss;

import com.ralnoro.services.security.login.PFSPrincipal;

/**
 * JBossGroupPrincipal
 * A group of the user, as committed to the JBoss subject.
 */
public class JBossGroupPrincipal extends PFSPrincipal {
	/**
	 * Its own class, so it never equals a same-named role.
	 */
	public JBossGroupPrincipal(String name) {
		super(name);
	}
}
