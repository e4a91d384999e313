/*
 * Server-side HTTP Digest authentication for one user with a fixed realm. The constructor creates
 * a nonce once, getAuthenticateHeader puts it in the challenge, and authenticate recomputes the
 * expected digest from the stored password, that same nonce and the fields parsed from the
 * client's Authorization header, then compares it with the client's response value.
 */
package miv.astudio.common.net;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import miv.astudio.services.rtsp.impl.utils.AuthUtil;

public class HttpDigestAuth {

    private static final String AUTH_METHOD = "auth";
    private static final String REALM = "example.com";

    private String userName;
    private String password;
    private String nonce;

    public HttpDigestAuth(String userName, String password) {
        this.userName = userName;
        this.password = password;
        this.nonce = calculateNonce();
    }

    public boolean authenticate(String authHeader, String method, byte[] data) throws UnsupportedEncodingException {
        if (authHeader.startsWith("Digest")) {
            HashMap<String, String> headerDetails = parseHeader(authHeader);
            String ha1 = AuthUtil.getMd5Hash(userName + ":" + REALM + ":" + password);
            String qop = headerDetails.get("qop");
            String uri = headerDetails.get("uri");
            String ha2;
            // For auth-int the body, decoded as UTF-8, is hashed into HA2; other qop values use
            // only method and URI.
            if (!isBlank(qop) && qop.equals("auth-int"))
                ha2 = AuthUtil.getMd5Hash(method + ":" + uri + ":" + AuthUtil.getMd5Hash(new String(data, "UTF-8")));
            else
                ha2 = AuthUtil.getMd5Hash(method + ":" + uri);

            String response;
            // Without qop the response is MD5(HA1:nonce:HA2); with qop the client's nc and cnonce,
            // as sent, are mixed in too.
            if (isBlank(qop)) {
                response = AuthUtil.getMd5Hash(ha1 + ":" + nonce + ":" + ha2);
            } else {
                String realm = headerDetails.get("realm");
                String nc = headerDetails.get("nc");
                String cnonce = headerDetails.get("cnonce");
                response = AuthUtil.getMd5Hash(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
            }
            if (response.equals(headerDetails.get("response"))) {
                return true;
            }
        }
        return false;
    }

    private boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    private HashMap<String, String> parseHeader(String responseHeader) {
        // Drops the scheme word up to the first space, then splits on commas; each part is split
        // at its first '=', quotes are removed and both sides trimmed, so 'Digest nc=00000001,
        // uri="/a"' yields nc=00000001 and uri=/a. Parts without '=' are skipped.
        responseHeader = responseHeader.substring(responseHeader.indexOf(" ") + 1).trim();
        HashMap<String, String> headerDetails = new HashMap<String, String>();
        for (String string : responseHeader.split(",")) {
            if (string.contains("=")) {
                String key = string.substring(0, string.indexOf("="));
                String value = string.substring(string.indexOf("=") + 1);
                headerDetails.put(key.trim(), value.replaceAll("\"", "").trim());
            }
        }
        return headerDetails;
    }

    public String getAuthenticateHeader() {
        String authenticateHeader;
        // AUTH_METHOD is the constant "auth", so the challenge always offers qop=auth.
        if (isBlank(AUTH_METHOD))
            authenticateHeader = "Digest realm=\"" + REALM + "\",";
        else
            authenticateHeader = "Digest realm=\"" + REALM + "\"," + "qop=" + AUTH_METHOD + ",";

        authenticateHeader += "nonce=\"" + nonce + "\",";
        authenticateHeader += "opaque=\"" + getOpaque(REALM, nonce) + "\"";
        return authenticateHeader;
    }

    private String calculateNonce() {
        Date d = new Date();
        // The random int is appended so nonces built within the same second still differ in most
        // cases.
        SimpleDateFormat f = new SimpleDateFormat("yyyy:MM:dd:hh:mm:ss");
        String nonceString = f.format(d);
        int random = new SecureRandom().nextInt();
        nonceString += random;
        return AuthUtil.getMd5Hash(nonceString);
    }

    private String getOpaque(String domain, String nonce) {
        return AuthUtil.getMd5Hash(domain + nonce);
    }
}
