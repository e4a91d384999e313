/*
 * Keeps a process-wide set of open sockets so that AutoReconnect can close them all together.
 * clear also resets OutputStreamEx and discards the AutoReconnect instance.
 */
package miv.astudio.debug;

import java.net.Socket;
import java.util.HashMap;

public class Connections {

	private static final HashMap<Socket, String> hash = new HashMap<Socket, String>();

	private static AutoReconnect autoReconnect = null;

	public static AutoReconnect getAutoReconnect() {
		if (autoReconnect == null)
			autoReconnect = new AutoReconnect();
		return autoReconnect;
	}

	public static void add(String name, Socket s) {
		synchronized (hash) {
			hash.put(s, name);
		}
	}

	public static void closeAll() {
		synchronized (hash) {
			// Close failures are ignored so that one broken socket does not leave the rest open,
			// and the map is emptied afterwards either way.
			for (Socket s : hash.keySet()) {
				try {
					s.close();
				} catch (Exception e) {}
			}

			hash.clear();
		}
	}

	public static void remove(Socket s) {
		synchronized (hash) {
			String name = hash.remove(s);
		}
	}

	public static void clear() {
		OutputStreamEx.clear();

		if (autoReconnect != null) {
			autoReconnect.close();
			autoReconnect = null;
		}

		synchronized (hash) {
			hash.clear();
		}
	}
}
