/*
 * Sends a JSON-encoded object by HTTPS POST to a control host on a background thread and reports
 * the outcome through a callback. The public postData retries the private request up to timeout
 * times, stopping at the first non-null body. The private one builds the URL from a system
 * property or a preference-chosen host, writes the body, and returns the response text only on
 * status 200, otherwise recording the error text.
 */
package miv.astudio.common.net;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import miv.astudio.common.Json;
import miv.astudio.common.P;
import miv.astudio.common.Pref;
import miv.astudio.common.thread.ThreadEx;

public class Http {
	private static final int RESP_OK = 200;
	private static final int PORT = 8080;
	private static final int PORT_SSL = 8443;
	private static final String HOST = "server.example";
	private static final String HOST_DEV = "192.168.1.3";
	private static final int TIME_OUT = 5000;

	////////////////////////////////////////////
	public interface HttpCall {
		/**
		 * res is true when a body came back; data is that body, or the last error text when res is
		 * false.
		 */
		void back(boolean res, String data);
	}

	////////////////////////////////////////////
	public static void postData(String method, Object data, HttpCall call, int timeout) {
		ThreadEx.start("postData", () -> {
			String dataStr = Json.toJson(data);

			String[] errorOut = new String[1];
			String resp = null;

			// timeout doubles as the attempt count; with 0 no request is made and the callback
			// gets false with null data.
			for (int i = 0; i < timeout; ++i) {
				resp = postData(true, method, dataStr, errorOut, timeout);
				if (resp != null)
					break;
			}

			if (call != null)
				call.back(resp != null, (resp != null ? resp : errorOut[0]));
		});
	}

	private static String postData(boolean ssl, String method, String data, String[] errorOut, int timeout) {
		HttpURLConnection connection = null;

		try {
			//Using HttpURLConnection
			URL urlToRequest = new URL("http" + (ssl ? "s" : "") + "://" + System.getProperty("astudio.control.host", Pref.getBool(P.DEV_CTRL_HOST) ? HOST_DEV : HOST) + ":" + (ssl ? PORT_SSL : PORT) + "/" + method);
			connection = (HttpURLConnection) urlToRequest.openConnection();
			// Timeouts scale with the same argument: timeout 2 gives 3 × 5000 = 15000 ms for both
			// connect and read.
			int timeC = (timeout + 1) * TIME_OUT;
			connection.setReadTimeout(timeC);
			connection.setConnectTimeout(timeC);
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);

			//write
			OutputStream os = connection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
			writer.write(data);

			writer.flush();
			writer.close();
			os.close();

			int responseCode = connection.getResponseCode();

			if (responseCode == RESP_OK) {
				InputStream is = connection.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(is));
				StringBuilder response = new StringBuilder();
				String currentLine;

				// readLine drops line breaks, so a multi-line body is joined without them.
				while ((currentLine = in.readLine()) != null)
					response.append(currentLine);

				in.close();
				return response.toString();
			} else {
				throw new IOException("Response code " + responseCode);
			}
		} catch (Exception e) {
			errorOut[0] = e.toString();
		} finally {
			if (connection != null)
			{
				try {
					connection.disconnect();
				}
				catch (Exception ignored)
				{
				}
			}
		}

		return null;
	}
}
