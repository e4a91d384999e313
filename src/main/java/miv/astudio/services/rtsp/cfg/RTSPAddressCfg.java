/*
 * Describes one RTSP address, which is either a server listening on a port or a client with a URL,
 * user, password, TCP or UDP transport and a TLS flag. The type decides which of these fields are
 * used, as getLabel shows. set copies every field, and dup builds a new object from it. equals
 * compares every field, so set, dup and equals must all change together whenever a field is added.
 */
package miv.astudio.services.rtsp.cfg;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.Dupable;
import miv.astudio.common.Utils;
import miv.astudio.services.rtsp.impl.rtsp.Protocol;

public class RTSPAddressCfg implements Dupable<RTSPAddressCfg> {
    // if you add new elements then update equals

    public static final transient int TYPE_SERVER = 0;
    public static final transient int TYPE_CLIENT = 1;

    /**
     * A new config defaults to a server.
     */
    private int type = TYPE_SERVER;
    /**
     * Stays -1 until the address book assigns an id in add.
     */
    private int id = -1;

    // server cfg
    private int serverPort = 5554;

    // client url cfg
    private String name = "";
    private String url = "";
    private String user = "";
    private String password = "";
    private boolean isTCP = true;
    private boolean isTls = false;

    /**
     * The id is copied too, so a copy from dup still matches its book entry through getById and
     * equals.
     */
    public void set(RTSPAddressCfg rtspAddressCfg) {
        this.type = rtspAddressCfg.type;

        this.name = rtspAddressCfg.name;

        this.serverPort = rtspAddressCfg.serverPort;

        this.url = rtspAddressCfg.url;
        this.isTCP = rtspAddressCfg.isTCP;
        this.isTls = rtspAddressCfg.isTls;
        this.user = rtspAddressCfg.user;
        this.password = rtspAddressCfg.password;

        this.id = rtspAddressCfg.id;
    }

    public void setName(String name) { this.name = name; }
    public String getName() { return name; }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    public int getPort() { return serverPort; }
    public void setPort(int serverPort) { this.serverPort = serverPort; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public boolean isTCP() { return isTCP; }
    /**
     * A false TCP flag means UDP.
     */
    public Protocol getProtocol() { return isTCP?Protocol.TCP:Protocol.UDP; }
    public void setProtocol(boolean tcp) { this.isTCP = tcp; }

    public boolean isTls() { return isTls; }
    public void setTls(boolean tls) { this.isTls = tls; }

    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    @Override
    public RTSPAddressCfg dup() {
        RTSPAddressCfg rtspAddressCfg = new RTSPAddressCfg();
        rtspAddressCfg.set(this);
        return rtspAddressCfg;
    }

    /**
     * The parameter type makes this an overload of Object.equals, not an override. It is therefore
     * chosen only when the argument's static type is RTSPAddressCfg, and a null argument throws.
     * It is true only when every field, including the id, matches.
     */
    public boolean equals(RTSPAddressCfg rc) {
        return rc.type == this.type &&
                Utils.equals(rc.name, this.name) &&
                rc.isTCP == this.isTCP &&
                rc.serverPort == this.serverPort &&
                Utils.equals(rc.url, this.url) &&
                rc.isTls == this.isTls &&
                Utils.equals(rc.user, this.user) &&
                Utils.equals(rc.password, this.password) &&
                rc.id == this.id;

    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    /**
     * Example: an unnamed server on port 5554 gives the server_port string, a space and 5554. An
     * unnamed client gives its URL. A name is returned with its first letter in upper case.
     */
    public String getLabel() {
        if( name == null || name.length() == 0 ) {
            if( type == TYPE_SERVER )
                return A.s(R.string.server_port) + " " + serverPort;
            return url;
        }

        return Utils.setFirstCharUpperCase(name);
    }
}
