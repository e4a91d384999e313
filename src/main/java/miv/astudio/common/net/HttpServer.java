/*
 * Listens on a TCP port, plain or over TLS, and gives each accepted socket its own HttpClient
 * thread. That thread reads request lines, headers and a Content-Length body, and asks the
 * HttpSession made by the registered HttpRequest handler for a reply. The static helpers put a
 * status code and headers into the map the session receives; the client thread takes them back out
 * to write the status line and headers. run() reads tlsEnabled, port and protocolName when it
 * starts, so the setters belong before create(). close() stops the accept loop by interrupting the
 * thread and closing the socket.
 */
package miv.astudio.common.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.L;
import miv.astudio.common.calls.Call;
import miv.astudio.common.calls.CallStr;
import miv.astudio.common.calls.OneCallback;
import miv.astudio.common.thread.ThreadEx;

/**
 * Threaded HTTP server; every accepted connection is served by its own
 * HttpClient thread.
 */
public class HttpServer
extends Thread implements Runnable {

	private static final String TAG = "HttpServer";
	private static final boolean DEBUG = false;
	private ServerSocket serverSocket = null;
	private final Call initCallable;
	private final OneCallback oneCallback;
	/**
	 * Filled by init() at the start of run(), then read by client threads to turn a code string
	 * such as "404" into its reason phrase for the status line.
	 */
	private final HashMap<String, String> codeTable = new HashMap<>();
	private static final String HEADER_EXPIRES = "Expires";
	private static final String HEADER_CACHE_CONTROL = "Cache-Control";
	private static final String HEADER_CONTENT_TYPE = "Content-Type";
	private static final String HEADER_CONTENT_LENGTH = "Content-Length";
	private static final String HEADER_SERVER = "Server";
	/**
	 * Pseudo-header key: setCode stores the status here, and the client thread removes it before
	 * writing headers, so it never goes on the wire; when absent the reply is 200.
	 */
	private static final String CODE = "CODE";
	private HttpRequest request;

	private String userName;
	private String password;
	/**
	 * Shared by all connections: each HttpClient constructor replaces it when credentials are set;
	 * while null, every request is treated as authenticated.
	 */
	private HttpDigestAuth httpDigestAuth;
	private boolean tlsEnabled;
	private int port = 8080;
	/**
	 * Used both to write the status line and to accept a request line, whose third token must
	 * start with this name plus "/", e.g. "HTTP/1.0".
	 */
	private String protocolName = "HTTP";
	private String protocolVersion = "1.1";

	/**
	 * @param initCallable called once the server socket is listening
	 * @param callable receives the error text if the server stops on an exception
	 */
	public HttpServer(Call initCallable, CallStr callable) {

		this.initCallable = initCallable;
		// run() reports a failure through this only while isWork() is true, and close() calls
		// end() on it before closing the socket.
		oneCallback = new OneCallback(0L, callable);
	}

	public void setTlsEnabled(boolean enabled) {
		tlsEnabled = enabled;
	}

	public void setAuth(String userName, String password) {

		this.userName = userName;
		this.password = password;
	}

	public void setHttpRequest(HttpRequest request) {
		this.request = request;
	}

	public void setParams(String protocol, String version) {
		protocolName = protocol;
		protocolVersion = version;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void create() {
		ThreadEx.start(TAG, this);
	}

	/**
	 * Stored as a decimal string so the client thread can look it up in codeTable directly, e.g.
	 * 404 becomes "404" and prints "Not Found".
	 */
	public static void setCode(HashMap<String, String> headers, int code) {

		headers.put(CODE, code + "");
	}

	public static void setNoCache(HashMap<String, String> headers) {

		headers.put(HEADER_CACHE_CONTROL, "no-cache");
		headers.put(HEADER_EXPIRES, "0");
	}

	public static void setContentType(
		HashMap<String, String> headers,
		String contentType) {

		headers.put(HEADER_CONTENT_TYPE, contentType);
	}

	public static void setServer(
		HashMap<String, String> headers,
		String server) {

		headers.put(HEADER_SERVER, server);
	}

	public static void setHeader(
		HashMap<String, String> headers,
		String key, String value) {

		headers.put(key, value);
	}

	@Override
	public void run() {

		try {
			init();
			L.i(TAG, "Starting " + protocolName + " port: " + port + ", tlsEnabled: " + tlsEnabled);
			if (tlsEnabled) {
				// The key store is loaded from a raw resource and its keys feed the SSL context;
				// no trust managers are given, and client certificates are neither required nor
				// requested. The socket is bound only after these settings are made.
				InputStream keyStoreInputStream = A.getInstance().getResources().openRawResource(R.raw.tlskey);

				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				keyStore.load(keyStoreInputStream, null);
				keyStoreInputStream.close();

				KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManagerFactory.init(keyStore, "password".toCharArray());
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
				SSLServerSocket secureServerSocket = (SSLServerSocket) sslContext.getServerSocketFactory()
				.createServerSocket();
				secureServerSocket.setNeedClientAuth(false);
				secureServerSocket.setWantClientAuth(false);
				secureServerSocket.bind(new InetSocketAddress(port));
				serverSocket = secureServerSocket;
			} else {
				serverSocket = new ServerSocket(port);
			}

			// Runs only after the bind succeeded, so the caller learns the port is listening.
			if (initCallable != null)
				initCallable.back();

			while (!isInterrupted()) {

				// Read into a local once because close() on another thread can set the field to
				// null between the check and accept().
				ServerSocket serverSocket = this.serverSocket;
				if (serverSocket == null)
					return;

				// Blocks until a client connects; closing the socket from close() makes it throw,
				// which leaves the loop through the catch below.
				Socket socket = serverSocket.accept();
				if (socket != null && request != null)
					new HttpClient(request, socket);
			} // end while;
		} catch (Exception e) {
			if (oneCallback.isWork())
				oneCallback.back(e + "");
		}
	}

	/**
	 * put() replaces existing entries, so calling this on every run() start leaves the table
	 * unchanged.
	 */
	public void init() {

		codeTable.put("100", "Continue");
		codeTable.put("101", "Switching Protocols");
		codeTable.put("200", "OK");
		codeTable.put("201", "Created");
		codeTable.put("202", "Accepted");
		codeTable.put("203", "Non-Authoritative Information");
		codeTable.put("204", "No Content");
		codeTable.put("205", "Reset Content");
		codeTable.put("206", "Partial Content");
		codeTable.put("300", "Multiple Choices");
		codeTable.put("301", "Moved Permanently");
		codeTable.put("302", "Found");
		codeTable.put("303", "See Other");
		codeTable.put("304", "Not Modified");
		codeTable.put("305", "Use Proxy");
		codeTable.put("307", "Temporary Redirect");
		codeTable.put("400", "Bad Request");
		codeTable.put("401", "Unauthorized");
		codeTable.put("402", "Payment Required");
		codeTable.put("403", "Forbidden");
		codeTable.put("404", "Not Found");
		codeTable.put("405", "Method Not Allowed");
		codeTable.put("406", "Not Acceptable");
		codeTable.put("407", "Proxy Authentication Required");
		codeTable.put("408", "Request Timeout");
		codeTable.put("409", "Conflict");
		codeTable.put("410", "Gone");
		codeTable.put("411", "Length Required");
		codeTable.put("412", "Precondition Failed");
		codeTable.put("413", "Request Entity Too Large");
		codeTable.put("414", "Request-URI Too Long");
		codeTable.put("415", "Unsupported Media Type");
		codeTable.put("416", "Requested Range Not Satisfiable");
		codeTable.put("417", "Expectation Failed");
		codeTable.put("500", "Internal Server Error");
		codeTable.put("501", "Not Implemented");
		codeTable.put("502", "Bad Gateway");
		codeTable.put("503", "Service Unavailable");
		codeTable.put("504", "Gateway Timeout");
		codeTable.put("505", "HTTP Version Not Supported");
	}

	/**
	 * The callback is ended first, then the thread is interrupted, then the socket is closed to
	 * wake the blocked accept().
	 */
	public void close() {

		try {

			oneCallback.end();
			interrupt();
			if (serverSocket != null)
				serverSocket.close();
			serverSocket = null;
		} catch (Exception e) {
			L.e(TAG, "close", e);
		}
	}

	/**
	 * Handler that opens, serves and closes the session of a connection.
	 */
	public interface HttpRequest {

		/**
		 * Start request.
		 */
		public HttpSession startRequest(Socket socket, OutputStream out) throws SocketException;

		/**
		 * End http request; exceptionMessage is null when the connection ended normally.
		 */
		public void endRequest(HttpSession httpSession, String exceptionMessage);
	}

	/**
	 * Thread serving the requests of one connection.
	 */
	private class HttpClient extends Thread implements Runnable {

		private static final String TAG = "HttpClient";
		private Socket socket;
		private HttpRequest request;

		/**
		 * Constructor; starts the thread.
		 */
		public HttpClient(HttpRequest request, Socket socket) {

			this.request = request;
			this.socket = socket;
			setName(TAG);
			// Auth is on when both values are non-null and at least one is non-empty; a user ""
			// with password "" leaves it off.
			if (userName != null
				&& password != null
				&& (userName.length() > 0 || password.length() > 0))
				httpDigestAuth = new HttpDigestAuth(userName, password);
			start();
		}

		/**
		 * Reads one line terminated by '\n' (a trailing '\r' is dropped); null at end of stream.
		 */
		private String readLine(InputStream is) throws IOException {

			// Reads byte by byte, so bytes after the newline stay in the buffered stream for the
			// body read that follows; toString() decodes with the platform default charset.
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int b;
			while ((b = is.read()) != -1 && b != '\n')
				line.write(b);
			// A lone "\n" returns "" rather than null; that empty string is what ends the header
			// block.
			if (b == -1 && line.size() == 0)
				return null;
			String s = line.toString();
			if (s.endsWith("\r"))
				s = s.substring(0, s.length() - 1);
			return s;
		}

		@Override
		public void run() {

			InputStream is = null;
			OutputStream out = null;
			HttpSession httpSession = null;

			try {

				// A read idle for 180000 ms throws SocketTimeoutException, which ends the
				// connection through the general catch block.
				socket.setSoTimeout(3 * 60 * 1000);
				out = socket.getOutputStream();
				is = new BufferedInputStream(socket.getInputStream());
				try {
					// The session exists before any byte is read; a null result or an exception
					// closes the connection without a reply and without endRequest.
					httpSession = request.startRequest(socket, out);
					if (httpSession == null)
						return;
				} catch (Exception e) {
					L.e(TAG, "request.startRequest", e);
					return;
				}

				String initLine;
				int read;

				// Serves requests one after another on the same connection until end of stream or
				// an error.
				w1: while (true) {

					// Skip '$'-prefixed frames: one byte, then a two-byte big-endian length.
					while ((read = is.read()) == '$') {

						is.read();
						read = is.read();
						read = (read & 0xff) << 8;
						read |= is.read() & 0xff;
						// A buffered skip stops at the end of the buffer, so it is repeated until done.
						while (read > 0) {
							long skipped = is.skip(read);
							if (skipped <= 0)
								break;
							read -= skipped;
						}
					}

					// Here read holds the first byte of the request line, already consumed, which
					// is why it is prepended below.
					if (read == -1)
						break;

					if ((initLine = readLine(is)) == null)
						break;

					initLine = ((char) read) + initLine;

					// "GET /a HTTP/1.1" splits into three tokens; a line that does not match gets
					// no reply and the loop reads on.
					String[] action = initLine.split(" ");
					byte[] content = null;

					// Parse the method and headers..
					if (action.length >= 3
						&& action[2].toUpperCase().startsWith(protocolName + "/")) {

						String headerLine;
						HashMap<String, String> headers = new HashMap<>();
						int contentLength = 0;

						while ((headerLine = readLine(is)) != null) {

							headerLine = headerLine.trim();
							if (headerLine.length() == 0) {

								// The body follows the blank line that ends the headers.
								if (contentLength > 0) {

									ByteArrayOutputStream body = new ByteArrayOutputStream();
									// The buffer is at most 8192 bytes and each read asks only for
									// what remains, so no byte of the next request is taken; 20000
									// bytes arrive as 8192, 8192 and 3616.
									byte[] buffer = new byte[Math.min(contentLength, 8192)];

									for (int offset = 0; !isInterrupted();) {

										read = is.read(buffer, 0, Math.min(buffer.length, contentLength - offset));
										if (read > 0) {

											body.write(buffer, 0, read);
											offset += read;
											if (contentLength == offset)
												break;
										} else
											throw new Exception("read content");
									} // end for;
									content = body.toByteArray();
								} // end if;
								break;
							}

							// read is reused as the colon index. A repeated header keeps its last
							// value, and key case is kept, so lookups such as "Authorization" are
							// case-sensitive; a non-numeric Content-Length throws from parseInt.
							read = headerLine.indexOf(":");
							if (read != -1) {

								String key = headerLine.substring(0, read).trim();
								String value = headerLine.substring(read + 1).trim();
								headers.put(key, value);
								if (key.equalsIgnoreCase(HEADER_CONTENT_LENGTH))
									contentLength = Integer.parseInt(value);
							}
						} // end while;

						byte[] reply = null;
						try {

							boolean authOk;
							// With auth on, a missing Authorization header means authOk is false;
							// the session is still called and decides the reply itself.
							if (httpDigestAuth != null) {

								String authorization = headers.get("Authorization");
								authOk = authorization != null
									&& httpDigestAuth.authenticate(
										authorization,
										action[0],
										content);
							} else
								authOk = true;
							reply = httpSession.parseRequest(
								authOk,
								socket.getInetAddress(),
								action[0],
								action[1],
								headers,
								content
								);
							// The challenge header goes on every response while auth is on; 401
							// replaces the session's code only when auth failed.
							if (httpDigestAuth != null) {

								setHeader(headers, "WWW-Authenticate", httpDigestAuth.getAuthenticateHeader());
								if (!authOk)
									setCode(headers, 401);
							}
						} catch (Exception e) {

							L.e(TAG, "500", e);
							// Headers the session set are dropped, so the 500 reply carries just
							// the reason phrase and the exception text.
							headers.clear();
							setCode(headers, 500);
							reply = (codeTable.get("500") + " " + e.toString())
								.getBytes();
						}

						// initLine is reused to hold the status code string.
						initLine = headers.remove(CODE);
						if (initLine == null)
							initLine = "200";

						// Locks the same stream that was given to startRequest, so a session that
						// also synchronizes on it cannot interleave with this response.
						synchronized (out) {

							out.write((protocolName + "/" + protocolVersion + " "
								+ initLine + " "
								+ codeTable.get(initLine) + "\r\n").getBytes());

							// A non-200 reply with no body gets a default one, e.g. "404 Not
							// Found"; a 200 with a null body is sent without Content-Length.
							if (reply == null
								&& !initLine.equals("200"))
								reply = (initLine + " " + codeTable.get(initLine)).getBytes();

							if (reply != null
								&& !headers.containsKey(HEADER_CONTENT_TYPE))
								headers.put(HEADER_CONTENT_TYPE, "text/plain; charset=utf-8");

							if (reply != null)
								headers.put(HEADER_CONTENT_LENGTH, reply.length + "");

							// HashMap order decides the header order on the wire.
							for (Map.Entry<String, String> header : headers.entrySet()) {

								out.write((header.getKey() + ": " + header.getValue() + "\r\n").getBytes());
							}
							out.write(("\r\n").getBytes());

							if (reply != null)
								out.write(reply);
							out.flush();
						} // end synchronized;
						// Goes back to read the next request on this connection.
						continue w1;
					} // end if;
				} // end while;
			} catch (
				SSLException
				| SocketException
				| InterruptedException e) {
				// These end quietly without logging; the session hears the exception text, and is
				// set to null so finally does not end it again.
				if (httpSession != null) {
					try {
						request.endRequest(httpSession, e + "");
						httpSession.close();
					} catch (Exception e1) {
						L.e(TAG, "request.endRequest", e1);
					}
					httpSession = null;
				}
			} catch (Exception e) {

				// Logged only while the server runs; after close() the field is null.
				if (serverSocket != null)
					L.e(TAG, "run", e);
				if (httpSession != null) {
					try {
						request.endRequest(httpSession, e + "");
						httpSession.close();
					} catch (Exception e1) {
						L.e(TAG, "request.endRequest", e1);
					}
					httpSession = null;
				}
			} finally {

				// Reached with a live session only when the loop ended normally, so endRequest
				// gets a null message.
				if (httpSession != null) {
					try {
						request.endRequest(httpSession, null);
						httpSession.close();
					} catch (Exception e) {
						L.e(TAG, "request.endRequest", e);
					}
				}

				// Each close is tried on its own, so one failure does not keep the socket open.
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}

				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
					}
				}

				if (socket != null) {
					try {
						socket.close();
					} catch (Exception e) {
					}
				}
			}
		} // end method;
	} // end class HttpClient;
} // end class HttpServer;
