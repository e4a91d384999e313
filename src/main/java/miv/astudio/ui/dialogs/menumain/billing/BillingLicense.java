/*
 * Holds one license record from the server list. It reads a map with keys dev_name, billing,
 * dev_id and sku_id, and getHash writes the values back under the same keys for a transfer
 * request.
 */
package miv.astudio.ui.dialogs.menumain.billing;

import java.util.Map;

import miv.astudio.common.objs.Hash;

public class BillingLicense {
    public String deviceId;
    public String devName;
    public String skuId;
    public String billingService;

    public BillingLicense(Map<String, Object> m) {
        this.devName = (String) m.get("dev_name");
        this.billingService = (String) m.get("billing");
        this.deviceId = (String) m.get("dev_id");
        this.skuId = (String) m.get("sku_id");
    }

    public Hash getHash() {
        return new Hash("sku_id", skuId, "dev_name", devName, "billing", billingService, "dev_id", deviceId);
    }

    @Override
    public String toString() {
        // A null or empty devName shows as "Indefined - " followed by the device id.
        return (devName != null && devName.length() > 0 ? devName : "Indefined") + " - " + deviceId;
    }
}
