/*
 * Returns a socket from TLSSocketFactory's no-argument createSocket; any error while building the
 * factory propagates to the caller.
 */
package miv.astudio.services.rtmp.impl.rtmp;

import java.net.Socket;

public class CreateSSLSocket {

  public static Socket createSSlSocket() throws Exception {
    TLSSocketFactory tlsSocketFactory = new TLSSocketFactory();
    return tlsSocketFactory.createSocket();
  }

}
