package miv.astudio.services.srt.cfg;

import miv.astudio.common.Dupable;

/**
 * The SRT service's own config: the id of its entry in SRTAddressBookSharedCfg.
 */
public class SRTCfg implements Dupable<SRTCfg> {
    private int addressId = -1;

    public SRTCfg() {
    }

    public SRTCfg(int addressId) {
        this.addressId = addressId;
    }

    public int getAddressId() {
        return addressId;
    }

    public void setAddressId(int addressId) {
        this.addressId = addressId;
    }

    @Override
    public SRTCfg dup() {
        return new SRTCfg(addressId);
    }
}
