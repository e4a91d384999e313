package miv.astudio.services.rtmp.impl.rtmp;

import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Makes unconnected TLS sockets for rtmps. Old Android versions support TLSv1.1 and TLSv1.2 but
 * leave them disabled, so both are switched on where supported.
 */
public class TLSSocketFactory {
    private static final String[] PROTOCOLS = {"TLSv1.1", "TLSv1.2"};
    private final SSLSocketFactory factory;

    public TLSSocketFactory() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        factory = context.getSocketFactory();
    }

    public Socket createSocket() throws Exception {
        SSLSocket socket = (SSLSocket) factory.createSocket();
        LinkedHashSet<String> enabled = new LinkedHashSet<>(Arrays.asList(socket.getEnabledProtocols()));
        List<String> supported = Arrays.asList(socket.getSupportedProtocols());
        for (String protocol : PROTOCOLS)
            if (supported.contains(protocol))
                enabled.add(protocol);
        socket.setEnabledProtocols(enabled.toArray(new String[0]));
        return socket;
    }
}
