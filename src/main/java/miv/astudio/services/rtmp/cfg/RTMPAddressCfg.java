/*
 * One RTMP destination: display name, host and path, stream key, credentials and whether RTMPS is
 * used. The protocol prefix follows the security flag and is joined with host/path and key to form
 * the publish URL. set() and dup() copy every field, including the id, so a copy refers to the
 * same book entry.
 */
package miv.astudio.services.rtmp.cfg;

import miv.astudio.common.Dupable;
import miv.astudio.common.Utils;

public class RTMPAddressCfg implements Dupable<RTMPAddressCfg> {
    /**
     * -1 until the address book assigns an id on add.
     */
    private int id = -1;
    private boolean security = false;
    private String name = "";
    private String url = "";
    private String skey = "";
    private String user = "";
    private String password = "";
    public static final transient String RTMP = "rtmp://";
    public static final transient String RTMPS = "rtmps://";

    public boolean isSecurity() {
        return security;
    }

    public void setSecurity(boolean security) {
        this.security = security;
    }

    public String getHostAndPath() {
        return url;
    }

    public void setHostAndPath(String url) {
        this.url = url;
    }

    public String getFullURL() {
        return getProtocol()+url +"/" + skey;
    }

    public String getKey() {
        return skey;
    }

    public void setKey(String skey) {
        this.skey = skey;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        // A null name is reported as "", so callers can test its length safely.
        return name == null ? "":name;
    }

    public void set(RTMPAddressCfg address) {
        security = address.isSecurity();
        name = address.getName();
        url = address.getHostAndPath();
        skey = address.getKey();
        user = address.getUser();
        password = address.getPassword();
        // Copying the id too means an edited copy can replace the original entry by id.
        id = address.getId();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public RTMPAddressCfg dup() {
        RTMPAddressCfg r = new RTMPAddressCfg();
        r.set(this);
        return r;
    }

    /**
     * Takes an RTMPAddressCfg rather than Object, so it overloads Object.equals; List operations
     * such as the book's remove still match by identity.
     */
    public boolean equals(RTMPAddressCfg b) {
        return b.getId() == id &&
                b.isSecurity() == security &&
                Utils.equals(b.getName() ,name) &&
                Utils.equals(b.getHostAndPath() , url) &&
                Utils.equals(b.getKey() , skey) &&
                Utils.equals(b.getUser() , user) &&
                Utils.equals(b.getPassword(), password);
    }

    @Override
    public String toString() {
        return name +" "+id+" "+security+" "+url+" "+skey+" "+user+" "+password;
    }

    public String getProtocol() {
        return security ? RTMPS:RTMP;
    }

    public String getLabel() {
        // Without a name the label falls back to "host/path/key"; otherwise the name is shown with
        // its first letter capitalised.
        if (name == null || name.length() == 0)
            return getHostAndPath()+"/"+getKey();
        else
            return Utils.setFirstCharUpperCase(name);
    }
}
