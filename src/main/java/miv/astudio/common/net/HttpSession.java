/*
 * Session type whose parseRequest returns null instead of response bytes and whose close does
 * nothing.
 */
package miv.astudio.common.net;

import java.net.InetAddress;
import java.util.HashMap;

public class HttpSession
{
	public byte[] parseRequest(boolean isHead, InetAddress remoteAddress, String method, String uri, HashMap<String, String> parms, byte[] bbID)
	{
		return null;
	}

	public void close()
	{
	}
}
