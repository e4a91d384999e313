/*
 * Holds code state for syncing: a set of accepted codes, a map of pending outgoing records keyed
 * by the time they were added, and a short list of recently seen hashes for duplicate checks. get
 * packs whichever collections are non-empty into one Hash, or returns null when both are empty.
 * sendUpdate drops acknowledged send keys, and setUpdate applies a true/false map to the set.
 */
package miv.astudio.modules.billing;

import com.google.gson.internal.LinkedTreeMap;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import miv.astudio.base.AppConfig;
import miv.astudio.common.L;
import miv.astudio.common.P;
import miv.astudio.common.Pref;
import miv.astudio.common.objs.Hash;

public class CodeStoreCfg {
    private static final String TAG = "CodeStoreCfg";

    private final Set<String> set = new ConcurrentSkipListSet<>();
    private final Map<String, Hash> send = new ConcurrentHashMap<>();
    private final List<String> dub = Collections.synchronizedList(new LinkedList<>());

    public void add(String code) {
        Pref.putBool(P.SET_CODE, true);
        set.add(code);
    }

    public void send(Hash hash) {
        // The key is System.nanoTime() as text, and sendUpdate later removes entries by that key.
        send.put(System.nanoTime() + "", hash);
    }

    public Hash get() {
        if (send.size() == 0 && set.size() == 0) {
            return null;
        } else {
            Hash hash = new Hash();
            if (set.size() > 0) {
                hash.put("set", set);
            }
            if (send.size() > 0) {
                hash.put("send", send);
            }
            return hash;
        }
    }

    /**
     * Returns false and records the hash the first time it is seen. Only the newest SKU_IDS count
     * * 2 + 10 entries are kept, so three SKUs give 16, and an evicted hash is reported as new
     * again.
     */
    public boolean isDup(String hash) {
        if (dub.contains(hash)) {
            return true;
        } else {
            dub.add(hash);
            while (dub.size() > AppConfig.SKU_IDS.values().length * 2 + 10) {
                dub.remove(0);
            }
        }
        return false;
    }

    public boolean check(String code) {
        return set.contains(code);
    }

    public boolean is() {
        return set.size() > 0;
    }

    public void sendUpdate(List<String> keys) {
        if (keys != null) {
            for (String key : keys) {
                send.remove(key);
            }
        }
    }

    public void setUpdate(LinkedTreeMap<String, Boolean> map) {
        for (Map.Entry<String, Boolean> entry : map.entrySet()) {
            L.i(TAG, entry.getKey() + " = " + entry.getValue());
            // A true value goes through add, which also sets the SET_CODE preference; false only
            // removes the code.
            if (entry.getValue() == true) {
                add(entry.getKey());
            } else {
                set.remove(entry.getKey());
            }
        }
    }
}
