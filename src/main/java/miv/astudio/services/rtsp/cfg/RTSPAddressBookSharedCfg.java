/*
 * Holds the RTSP addresses shared by services in a synchronized list, and gives each added entry
 * an id one above the highest present.
 */
package miv.astudio.services.rtsp.cfg;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RTSPAddressBookSharedCfg {
    private List<RTSPAddressCfg> address;

    public RTSPAddressBookSharedCfg() {
        address = Collections.synchronizedList(new LinkedList<>());
    }

    public void add(RTSPAddressCfg rtspAddressCfg) {
        // Example: existing ids 1 and 4 give the new entry id 5, and an empty list gives 1, so
        // assigned ids never match the default of -1.
        int maxId = 0;
        for( RTSPAddressCfg rc : address ) {
            if( maxId < rc.getId() )
                maxId = rc.getId();
        }
        rtspAddressCfg.setId(maxId + 1);
        address.add(rtspAddressCfg);
    }

    public void remove(RTSPAddressCfg cfg) { address.remove(cfg); }

    public List<RTSPAddressCfg> getAddressBookList() { return address; }

    /**
     * A linear scan that returns the first entry with this id, or null.
     */
    public RTSPAddressCfg getById(int id) {
        for( RTSPAddressCfg rc : address ) {
            if( rc.getId() == id )
                return rc;
        }
        return null;
    }
}
