/*
 * IOMI
 * Stand-in for the metadata server and a connection to it; serves any host and port. Its users come
 * from stubs/users.properties (or the system property omi.users); generated passwords live in this JVM.
 */
package omi;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class IOMI {
	private static final Properties USERS = new Properties();
	private static final Map<String, String> GENERATED = new HashMap<>();

	private String _user;

	/* the user's own password, or a marked name with a generated one */
	public IOMI(String host, int port, String user, String password) throws IOException {
		if (USERS.isEmpty()) {
			try (FileInputStream in = new FileInputStream(System.getProperty("omi.users", "stubs/users.properties"))) {
				USERS.load(in);
			}
		}

		int marker = user.indexOf("!*(generatedpassworddomain)*!");
		String name = marker < 0 ? user : user.substring(0, marker);
		String expected = marker < 0 ? USERS.getProperty(name + ".password") : GENERATED.get(name);

		if (expected == null || !expected.equals(password)) {
			throw new IOException("Connection refused: " + user);
		}

		_user = name;
	}

	/* only on a trusted user's connection, for a listed user */
	public String generatePassword(String user) throws IOException {
		if (!"true".equals(get("trusted")) || USERS.getProperty(user + ".password") == null) {
			throw new IOException("No password generated for " + user);
		}

		String password = UUID.randomUUID().toString();
		GENERATED.put(user, password);

		return password;
	}

	/* the connected user's id, name, groups or roles */
	public String get(String item) throws IOException {
		if (_user == null) {
			throw new IOException("Connection closed");
		}

		return USERS.getProperty(_user + "." + item, "");
	}

	public void close() {
		_user = null;
	}
}
