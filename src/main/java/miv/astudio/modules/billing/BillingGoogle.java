/*
 * Drives one Google Play billing session that either syncs owned in-app purchases (FUNC_ID_SYNC)
 * or buys one SKU (FUNC_ID_BUY). The constructor arms a two-minute timeout and connects on a
 * background thread. onBillingSetupFinished copies purchase history into the license store, then
 * queries owned purchases, and processPurchases routes them to acknowledge, consume, or the buy
 * flow. Outcomes go through callback, where a true result closes the session. close nulls call,
 * and each async handler checks call first, so responses that arrive late are dropped.
 */
package miv.astudio.modules.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.L;
import miv.astudio.common.Utils;
import miv.astudio.common.objs.Hash;
import miv.astudio.common.thread.ThreadEx;

public class BillingGoogle implements BillingClientStateListener {

    public static final int FUNC_ID_SYNC = 0;
    public static final int FUNC_ID_BUY = 1;

    private static String TAG = "BillingGoogle";

    /**
     * requestProductListFlag lets the product lookup run once per instance. deletePrevPurchaseFlag
     * is cleared when that lookup starts, so a later empty match does not start it again.
     * blockProcessPurchases makes processPurchases return at once after a PURCHASED match.
     */
    private boolean requestProductListFlag = false;
    private boolean deletePrevPurchaseFlag = true;
    private boolean blockProcessPurchases = false;
    /**
     * Starts at -1, so the first non-purchased state seen in buy mode is reported; later repeats
     * of the same state are not.
     */
    private int lastPurchaseState = -1;
    /**
     * volatile because billing callbacks on other threads read it; null means the session is
     * closed.
     */
    private volatile Call call;
    private LicenseStore licenseStore;
    private String skuId;
    private BillingClient billingClient;
    private Activity activity;
    private Timer timerControl, timerCheckPurchases;
    private int funcId;

    public interface Call {
        void back(boolean result, String message);
    }

    public BillingGoogle(Call call) {
        this (call, FUNC_ID_SYNC, null, null);
    }

    /**
     * skuId and activity matter only for FUNC_ID_BUY; with a null skuId, processPurchases treats
     * every purchase as matching.
     */
    public BillingGoogle(Call call, int funcId, String skuId, Activity activity) {
        L.i(TAG, getResultMsg(false, null, "start") + ", func: " + (funcId == FUNC_ID_SYNC ? "SYNC" : funcId == FUNC_ID_BUY ? "BUY" : "UNKNOWN") + ", skuId: " + skuId);
        this.call = call;
        this.funcId = funcId;
        this.skuId = skuId;
        this.activity = activity;
        licenseStore = Modules.getModule(Billing.class).getLicenseStore();
        // If no final result arrives within 120000 ms, two minutes, the session ends with a
        // Timeout error; the buy path cancels this timer once the billing UI is launched.
        timerControl = ThreadEx.startDelay(TAG, 120000, () -> setError("control", null, new Exception("Timeout")));
        ThreadEx.start(TAG, this::startConnection);
    }

    /**
     * synchronized so callback and close do not interleave. A listener exception is logged, so
     * close still runs on a true result. A false result is a progress message and leaves the
     * session open.
     */
    private synchronized void callback(boolean result, String message) {
        if (call != null) {
            try {
                call.back(result, message);
            } catch (Exception e) {
                L.e(TAG, "callback", e);
            }
            if (result == true) {
                close();
            }
        }
    }

    private void queryPurchasesAsyncProductList() {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        // An OK response with an empty list goes to setError, not to
                        // processPurchases.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && !list.isEmpty()) {
                            processPurchases(list);
                        } else {
                            setError(TAG, billingResult, null);
                        }
                    }
                });
    }

    /**
     * Polls owned purchases every 3000 ms while the client is ready and the session is open. Each
     * pass reschedules itself, so polling stops once close nulls call or the client stops being
     * ready.
     */
    private void checkQueryPurchases() {
        if (call == null) {
            return;
        }
        try {
            if ((call != null) && (billingClient.isReady())) {
                queryPurchasesAsyncProductList();
                timerCheckPurchases = ThreadEx.startDelay(TAG, 3000, this::checkQueryPurchases);
            }
        } catch (Exception e) {
            setError("checkQueryPurchases", null, e);
        }
    }

    /**
     * Looks up the details for skuId and launches the purchase UI on activity for the matching
     * entry. The purchase result arrives through the PurchasesUpdatedListener and the 3-second
     * polling started here, and both lead to processPurchases.
     */
    private void requestProductList() {
        if (call == null) {
            return;
        }
        try {
            if (requestProductListFlag != false) {
                L.e(TAG, "requestProductListFlag");
                return;
            }

            requestProductListFlag = true;
            deletePrevPurchaseFlag = false;

            List<String> skuList = new ArrayList<>();
            skuList.add(skuId);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

            billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
                if (call == null) {
                    return;
                }
                try {
                    L.i(TAG, getResultMsg(false, billingResult, "requestProductList") + ", skuDetailsList: " + skuDetailsList.size());
                    boolean find = false;
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Iterator<SkuDetails> it = skuDetailsList.iterator();
                        while (it.hasNext()) {
                            SkuDetails skuDetails = it.next();
                            if ((skuDetails != null) && (Utils.equals(skuDetails.getSku(), skuId))) {
                                find = true;
                                if (activity != null) {
                                    timerControl.cancel();
                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .build();
                                    BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
                                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                        setError("launchBillingFlow", result, null);
                                    } else {
                                        timerCheckPurchases = ThreadEx.startDelay(TAG, 3000, this::checkQueryPurchases);
                                        L.i(TAG, getResultMsg(false, result, "launchBillingFlow") + ", skuId: " + skuDetails.getSku());
                                    }
                                }
                            }
                        }
                    }
                    // A non-OK response, an empty list or no matching SKU all end here and are
                    // reported through setError.
                    if (find == false) {
                        throw new Exception("skuId not found");
                    }
                } catch (Exception e1) {
                    setError("requestProductList", billingResult, e1);
                }
            });
        } catch (Exception e) {
            setError("requestProductList", null, e);
        }
    }

    /**
     * Consumes the purchase with consumeAsync, which in the billing library makes an in-app
     * product purchasable again. A returned token equal to the one sent ends the session with a
     * true result, with a thank-you message in buy mode and "OK" otherwise.
     */
    private void cancelPurchase(String purchaseToken) {
        if (call == null) {
            return;
        }
        try {
            if (billingClient.isReady()) {
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                billingClient.consumeAsync(params, (billingResult, outToken) -> {
                    if (call == null) {
                        return;
                    }
                    L.i(TAG, getResultMsg(false, billingResult, "cancelPurchase"));
                    if (Utils.equals(purchaseToken, outToken)) {
                        if (funcId == FUNC_ID_BUY) {
                            callback(true, A.s(R.string.thank_for_purchase));
                            L.i(TAG, getResultMsg(false, null, "Thank for purchase"));
                        } else {
                            callback(true, "OK");
                        }
                        // Success depends on the token match alone; a non-OK code with a matching
                        // token is only logged.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            L.e(TAG, getResultMsg(true, billingResult, "cancelPurchase"));
                        }
                    } else {
                        setError("cancelPurchase", billingResult, null);
                    }
                });
            } else {
                setError("cancelPurchase", null, new Exception("Not ready"));
            }
        } catch (Exception e) {
            setError("cancelPurchase", null, e);
        }
    }

    /**
     * Acknowledges an unacknowledged purchase. On an OK result it starts the consume and records a
     * new license with the order id, token, purchase time and signature.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (call == null) {
            return;
        }
        try {
            if (billingClient.isReady()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, (billingResult) -> {
                    if (call == null) {
                        return;
                    }
                    L.i(TAG, getResultMsg(false, billingResult, "acknowledgePurchase"));
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        setError("acknowledgePurchase", billingResult, null);
                    } else {
                        cancelPurchase(purchase.getPurchaseToken());
                        // The license is stored under skuId, which is "" when the session began
                        // without a SKU, because processPurchases replaced the null.
                        licenseStore.addNewLicense(skuId, "google", purchase.getPurchaseToken(),
                                new Hash("order_id", purchase.getOrderId(), "token", purchase.getPurchaseToken(), "time", purchase.getPurchaseTime(), "sign", purchase.getSignature()));
                    }
                });
            } else {
                setError("acknowledgePurchase", null, new Exception("Not ready"));
            }
        } catch (Exception e) {
            setError("acknowledgePurchase", null, e);
        }
    }

    /**
     * synchronized, and once a PURCHASED match sets blockProcessPurchases, later calls from
     * updates or polling return at once; within one call the loop still visits every purchase.
     * trash records whether any SKU matched.
     */
    private synchronized void processPurchases(List<Purchase> purchases) {
        if (call == null) {
            return;
        }
        if (blockProcessPurchases == true) {
            return;
        }
        boolean trash = false;
        try {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    for (String item : purchase.getSkus()) {
                        L.i(TAG, getMessage("purchase state: " + Utils.getFieldNameByValue(Purchase.PurchaseState.class, purchase.getPurchaseState()) + ", skus: " + item + ", isAcknowledged: " + purchase.isAcknowledged() + ", prev: " + deletePrevPurchaseFlag + ", orderId: " + purchase.getOrderId() + ", token: " + purchase.getPurchaseToken()));
                        if ((skuId == null) || (Utils.equals(item, skuId))) {
                            trash = true;
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                blockProcessPurchases = true;
                                if (skuId == null) {
                                    // After this, skuId is no longer null, so later items in this
                                    // same loop match only an empty SKU.
                                    skuId = "";
                                }
                                if (purchase.isAcknowledged() == true) {
                                    cancelPurchase(purchase.getPurchaseToken());
                                } else {
                                    acknowledgePurchase(purchase);
                                }
                            } else {
                                // In buy mode a PENDING or other non-purchased state is reported
                                // as a false progress callback once per state change, and polling
                                // starts if it is not already running.
                                if ((funcId == FUNC_ID_BUY) && (lastPurchaseState != purchase.getPurchaseState())) {
                                    lastPurchaseState = purchase.getPurchaseState();
                                    if (timerCheckPurchases == null) {
                                        timerCheckPurchases = ThreadEx.startDelay(TAG, 3000, this::checkQueryPurchases);
                                    }
                                    callback(false, A.s(R.string.order_status) + ": " + (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING ? A.s(R.string.pending) : A.s(R.string.unspecified)) + "\n\n" + A.s(R.string.please_wait));
                                }
                            }
                        }
                    }
                }
            }
            // In sync mode, finding no matching purchase counts as success. In buy mode, no match
            // with the flag still set goes on to the product lookup and purchase launch.
            if ((funcId == FUNC_ID_SYNC) && (trash == false)) {
                callback(true, "OK");
            }
            if ((funcId == FUNC_ID_BUY) && (trash == false)) {
                if (deletePrevPurchaseFlag == true) {
                    requestProductList();
                }
            }
        } catch (Exception e) {
            L.e(TAG, "processPurchases", e);
        }
    }

    /**
     * With isBase64 false the text gets the getMessage prefix; setError passes true and adds its
     * own prefix. The response code is shown by its constant name, for example "phase: end, code:
     * OK".
     */
    private static String getResultMsg(boolean isBase64, BillingResult billingResult, String phase) {
        String msg = "phase: " + phase;
        if (isBase64 == false) {
            msg = getMessage(msg);
        }
        if (billingResult != null) {
            msg += ", code: " + Utils.getFieldNameByValue(BillingClient.BillingResponseCode.class, billingResult.getResponseCode());
            String s = billingResult.getDebugMessage();
            if ((s != null) && (s.length() > 0)) {
                msg += ", message: " + s;
            }
        }
        return msg;
    }

    /**
     * Every error is delivered as a true result, so it also closes the session. The message joins
     * the phase, response code, debug message and exception, then adds the localized try-again
     * text.
     */
    private void setError(String phase, BillingResult billingResult, Exception e) {
        String msg = "Billing error - ";
        msg += billingResult != null ? getResultMsg(true, billingResult, phase) : "phase: " + phase;
        L.e(TAG, "~" + msg, e);
        msg += e != null ? ", exception: " + e : "";
        callback(true, msg + "\n\n" + A.s(R.string.please_try_again_later));
    }

    private void startConnection() {
        if (call == null) {
            return;
        }
        try {
            PurchasesUpdatedListener pul;
            // Receives purchase updates from the billing UI. OK goes to processPurchases,
            // USER_CANCELED ends the session with a true result and a null message, and any other
            // code ends it as an error.
            pul = (billingResult, purchases) -> {
                try {
                    L.i(TAG, getResultMsg(false, billingResult, "onPurchasesUpdated"));
                    if (call == null) {
                        return;
                    }
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        processPurchases(purchases);
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        callback(true, null);
                    } else {
                        setError("onPurchasesUpdated", billingResult, null);
                    }
                } catch (Exception e) {
                    setError("onPurchasesUpdated", billingResult, e);
                }
            };

            // enablePendingPurchases lets PENDING purchases through, and processPurchases reports
            // them in buy mode.
            billingClient = BillingClient.newBuilder(A.getInstance()).setListener(pul).enablePendingPurchases().build();

            billingClient.startConnection(this);
        } catch (Exception e) {
            setError("onPurchasesUpdated", null, e);
        }
    }

    /**
     * On a ready connection, first copies purchase history into the license store with one
     * updateHistory call per SKU per record. It then queries current purchases whether or not the
     * history query returned OK.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (call == null) {
            return;
        }
        try {
            L.i(TAG, getResultMsg(false, billingResult, "onBillingSetupFinished"));
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (billingClient.isReady()) {
                    PurchaseHistoryResponseListener phrLisrener = (billingResult1, purchaseHistoryRecordList) -> {
                        if (call == null) {
                            return;
                        }
                        if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            L.i(TAG, getResultMsg(false, billingResult1, "queryPurchaseHistoryAsync"));
                        } else {
                            L.e(TAG, getResultMsg(false, billingResult1, "queryPurchaseHistoryAsync"));
                        }
                        if (purchaseHistoryRecordList != null) {
                            for (PurchaseHistoryRecord f : purchaseHistoryRecordList) {
                                if (f != null) {
                                    for (String skuId : f.getSkus()) {
                                        licenseStore.updateHistory(new Hash("sku_id", skuId, "token", f.getPurchaseToken(), "sign", f.getSignature()), f.getPurchaseToken());
                                        L.i(TAG, getMessage("HistoryRecord skuId : " + skuId + ", token: " + f.getPurchaseToken()));
                                    }
                                }
                            }
                        }
                        queryPurchasesAsyncProductList();
                    };
                    billingClient.queryPurchaseHistoryAsync(BillingClient.ProductType.INAPP, phrLisrener);
                } else {
                    setError("onBillingSetupFinished", billingResult, new Exception("Not ready"));
                }
            } else {
                setError("onBillingSetupFinished", billingResult, null);
            }
        } catch (Exception e) {
            setError("onBillingSetupFinished", null, e);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // A lost connection is treated as a final error; this class makes no attempt to reconnect.
        setError("onBillingServiceDisconnected", null, null);
    }

    public static String getMessage(String msg) {
        return "Billing - " + msg;
    }

    /**
     * Can run more than once. It nulls call, cancels both timers, and ends and drops the client,
     * so handlers that check call afterwards return without acting.
     */
    public synchronized void close() {
        call = null;
        if (timerControl != null) {
            timerControl.cancel();
        }
        if (timerCheckPurchases != null) {
            timerCheckPurchases.cancel();
        }
        try {
            if (billingClient != null) {
                billingClient.endConnection();
                L.i(TAG, getResultMsg(false, null, "end"));
            }
            billingClient = null;
        } catch (Exception e) {
            L.e(TAG, "close", e);
        }
    }
}
