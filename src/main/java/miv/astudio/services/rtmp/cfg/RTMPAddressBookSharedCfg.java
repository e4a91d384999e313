/*
 * Holds the list of RTMP addresses and assigns each new entry a unique id. The id is later used to
 * look up the entry.
 */
package miv.astudio.services.rtmp.cfg;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RTMPAddressBookSharedCfg {
    private List<RTMPAddressCfg> address;

    public RTMPAddressBookSharedCfg() {
        address = Collections.synchronizedList(new LinkedList<RTMPAddressCfg>());
    }

    public void add(RTMPAddressCfg address) {
        // New id is the largest existing id plus one, e.g. ids 1 and 4 give 5; an empty book gives
        // 1. Removing the highest entry lets its id be reused.
        int id = 0;
        for (RTMPAddressCfg addr:this.address) {
            if (id < addr.getId())
                id = addr.getId();
        }
        // Any id the caller set is overwritten.
        address.setId(id+1);
        this.address.add(address);
    }

    public void remove(RTMPAddressCfg address) {
        this.address.remove(address);
    }

    public List<RTMPAddressCfg> getAddressBookList() {
        return address;
    }

    public RTMPAddressCfg getById(int rtmpAddressId) {
        // Returns null when no entry has this id.
        for (RTMPAddressCfg a:address)
            if (a.getId() == rtmpAddressId)
                return a;
        return null;
    }
}
