/*
 * Keeps the app's license state in a CodeStoreCfg, which is loaded from preference JSON when the
 * object is built and saved back after each change, and syncs it with the server through "license"
 * POST requests. Purchases, entered codes and order history are each added to that config as a
 * packet with the common device fields, then sent by requestLicenseToServer. The server reply can
 * set a flag that closes the app, show a URL dialog, and update the config's "send" and "set"
 * parts before it is saved. isPaid and checkLicense read the same config instance.
 */
package miv.astudio.modules.billing;

import android.content.pm.PackageInfo;

import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import miv.astudio.base.A;
import miv.astudio.common.DeviceId;
import miv.astudio.common.DeviceInfo;
import miv.astudio.common.Json;
import miv.astudio.common.L;
import miv.astudio.common.P;
import miv.astudio.common.Pref;
import miv.astudio.common.calls.CallObjs;
import miv.astudio.common.net.Http;
import miv.astudio.common.objs.Hash;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.ui.dialogs.misc.ServerMsgDialog;

public class LicenseStore {
    private static final String TAG = "Codes";
    private CodeStoreCfg codeStoreCfg;

    public LicenseStore() {
        String json = Pref.getStr(P.CODES);
        if(json != null) {
            try {
                // The anonymous TypeToken subclass gives Gson the full target type; a parse
                // failure is only logged, and the null check below then falls back to an empty
                // config.
                codeStoreCfg = Json.getGson().fromJson(json, new TypeToken<CodeStoreCfg>() {
                }.getType());
            } catch (Exception ex) {
                L.e(TAG, "load" , ex);
            }
        }
        if(codeStoreCfg == null)
            this.codeStoreCfg = new CodeStoreCfg();

        // A flag left by an earlier server reply closes the app after 10 seconds; the flag is read
        // again inside the task, so a reply in the meantime that clears it cancels the exit.
        if(Pref.getBool(P.SW_FLAG)) {
            ThreadEx.startDelay(TAG, 10 * 1000, () -> {
                if(Pref.getBool(P.SW_FLAG))
                    A.exit();
            });
        }
    }

    /**
     * A request is forced when SET_CODE is set or when more than three days (259,200,000 ms) have
     * passed since LAST_CONNECT. The first call only stores the timestamp. Example: LAST_CONNECT =
     * T, now = T + 259,200,001 gives a forced request and a new timestamp.
     */
    public void sendPingRequestIfNeed() {
        boolean request = Pref.getBool(P.SET_CODE);
        if(!request) {
            long lastConnect = Pref.getLong(P.LAST_CONNECT, 0);
            if(lastConnect == 0)
                Pref.putLong(P.LAST_CONNECT, System.currentTimeMillis());
            else if(lastConnect + 1000l * 60 * 60 * 24 * 3 < System.currentTimeMillis()) { // 3 дня
                Pref.putLong(P.LAST_CONNECT, System.currentTimeMillis());
                request = true;
            }
        }

        // Even when not forced, requestLicenseToServer still sends if the config has data pending.
        requestLicenseToServer(request, 3, null, null);
    }

    public boolean isPaid() {
        return codeStoreCfg.is();
    }

    synchronized private void save() {
        try {
            Pref.putStr(P.CODES, Json.toJson(codeStoreCfg));
        } catch (Exception ex) {
            L.e(TAG, "save" , ex);
        }
    }

    public void requestLicenseToServer(boolean prefSetCode, int attemptCount, Hash setHash, final CallObjs callback) {
        // no license requests are made from this device
        if(DeviceId.getId().equals("6BG7-LMSV-WWV5"))
            return;

        // Only a non-null result from codeStoreCfg.get() leads to a request, unless prefSetCode
        // forces one with an otherwise empty Hash.
        Hash codesRequest = codeStoreCfg.get();
        if(prefSetCode) {
            if(codesRequest == null)
                codesRequest = new Hash();
        }
        if(codesRequest != null) {
            addRequiredParams(null, codesRequest);

            // Merged after the required params, so setHash values replace any keys with the same
            // name.
            if(setHash != null)
                codesRequest.putAll(setHash);

            Http.postData("license", codesRequest, (final boolean success, final String response) -> {
                if(success) {
                    try {
                        final HashMap<String,Object> map = Json.fromJsonHash(response);
                        if(map.containsKey("sw")) {
                            // The cast throws if "sw" is not a boolean; the outer catch then logs
                            // it and skips the save and the callback.
                            Pref.putBool(P.SW_FLAG, (Boolean)map.get("sw"));
                            if(Pref.getBool(P.SW_FLAG)) {
                                A.exit();
                            }
                        }
                        if(map.containsKey("url")) {
                            Pref.putStr(P.SHOW_SERVER_URL, (String)map.get("url"));
                            ServerMsgDialog.showServerUrl();
                        }

                        if(map.containsKey("send")) {
                            // "send" and "set" are removed from the map, so the callback receives
                            // only the other reply keys.
                            final List send = (List) map.remove("send");
                            codeStoreCfg.sendUpdate(send);
                        }

                        if(map.containsKey("set")) {
                            final LinkedTreeMap set = (LinkedTreeMap) map.remove("set");
                            codeStoreCfg.setUpdate(set);
                        }

                        // Runs after every parsed successful reply, even when neither key was
                        // present.
                        save();
                        if(callback != null) {
                            try {
                                callback.back(success, response, map);
                            } catch (Exception ex) {
                                L.e(TAG, "back", ex);
                            }
                        }
                    } catch (Exception ex) {
                        L.e(TAG, "parse", ex);
                    }
                } else if(callback != null) {
                    // On a failed post the third callback argument is false instead of the map,
                    // and nothing is saved.
                    callback.back(success, response, false);
                }
            }, attemptCount);
        }
    }

    /**
     * Mutates and returns the same Hash. used_min uses integer division of the milliseconds since
     * first install; for example, 90,000 ms gives 1.
     */
    public static Hash addRequiredParams(final String type, final Hash h) {
        h.put("app", "ASTUDIO",
              "ver", "1.39",
              "dtime", System.currentTimeMillis(),
              "dev_name", DeviceInfo.getShortDeviceName(),
              "dev_id", DeviceId.getId());

        if(type != null)
            h.put("type", type);

        if(Pref.is(P.GOOGLE_PLAY_REFERRER))
            h.put("gref", Pref.getStr(P.GOOGLE_PLAY_REFERRER));

        try {
            PackageInfo packageInfo = A.getInstance().getPackageManager().
                    getPackageInfo(A.getInstance().getPackageName(), 0);
            if (packageInfo != null)
                h.put("used_min", (System.currentTimeMillis() - packageInfo.firstInstallTime) / (1000 * 60));
        } catch (Exception ex) {
            L.e(TAG, "addRequiredParams", ex);
        }
        return h;
    }

    /**
     * Only adds the packet to the config; it is not persisted until save() runs.
     */
    public void buildSendPacket(final String type, final Hash h) {
        codeStoreCfg.send(addRequiredParams(type, h));
    }

    /**
     * The packet is added before the send, so the request that follows includes whatever
     * codeStoreCfg.get() now returns.
     */
    private void processSendToServer(final String type, final Hash h) {
        buildSendPacket(type, h);
        requestLicenseToServer(false, 3, null, null);
    }

    public void addNewLicense(final String sku, final String purchaseToken, final String orderId, final Hash json) {
        // The empty default keeps the first entry from starting with a newline.
        String savedOrderDetails = Pref.getStr(P.BILLING_ORDER, "");
        if(savedOrderDetails.length() > 0)
            savedOrderDetails += "\n";
        // Each purchase adds one line of text: sku, local date, purchase token and the order_id
        // value from json.
        savedOrderDetails += sku + " " + new Date().toString() + " " + purchaseToken + " " + json.get("order_id");
        Pref.putStr(P.BILLING_ORDER, savedOrderDetails);

        codeStoreCfg.isDup(orderId);
        // sku_id and billing are added before the packet is built, so they are sent. The SKU is
        // granted locally right after the send starts, without waiting for the reply.
        json.put("sku_id", sku, "billing", purchaseToken);
        processSendToServer("license", json);
        codeStoreCfg.add(sku);
        save();
    }

    public void enterCode(final String code) {
        // The SKU is derived from the normalized code and this device's id; when it is null,
        // nothing is sent or granted.
        final String normalizedCode = LicenseCode.normalization(code);
        final String skuId = LicenseCode.getSku(normalizedCode, DeviceId.getId());
        if(skuId == null) {
            L.e(TAG, "skuId == null");
        } else {
            processSendToServer("entercode", new Hash("code", normalizedCode));
            codeStoreCfg.add(skuId);
            save();
        }
    }

    public void updateHistory(final Hash json, final String orderId) {
        // History is sent only for an order id that isDup reports as not seen.
        if(!codeStoreCfg.isDup(orderId)) {
            processSendToServer("history", json);
            save();
        }
    }

    public boolean checkLicense(String feature) {
        // A feature counts as licensed if it was granted itself or if "all" was granted.
        return codeStoreCfg.check(feature) || codeStoreCfg.check("all");
    }
}
