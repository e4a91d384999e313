/*
 * Holds a service's RTSP setting: the id of its chosen address entry, copied by dup.
 */
package miv.astudio.services.rtsp.cfg;

import miv.astudio.common.Dupable;

/**
 * Per-service RTSP config: the id of its entry in RTSPAddressBookSharedCfg.
 */
public class RTSPCfg implements Dupable<RTSPCfg> {
    /**
     * Starts at -1 until an id is set.
     */
    private int addressId = -1;

    public RTSPCfg() {
    }

    public RTSPCfg(int addressId) {
        this.addressId = addressId;
    }

    public int getAddressId() { return addressId; }
    public void setAddressId(int addressId) { this.addressId = addressId; }

    @Override
    public RTSPCfg dup() {
        // A new object holding the same id, so edits to the copy don't reach the original.
        return new RTSPCfg(addressId);
    }
}
