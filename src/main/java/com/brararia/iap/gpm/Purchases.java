/*
 * Bridges in-app billing through the OpenIAB helper to native callbacks, which verify receipts,
 * decide which products are consumable and receive results. The host calls setup with store keys
 * and SKU mappings, then registers product and subscription ids; runSetup builds the helper on the
 * UI thread and retries after delays on failure. Once the helper exists, requestInfo queries
 * product details and ownership, and requestRestorePurchases re-queries ownership after the first
 * query completes. Each store callback hops onto the UI thread before it verifies a purchase,
 * consumes it or reports to native code. pause and resume manage the retry timer and a receiver
 * that triggers restores when purchases change.
 */
package com.brararia.iap.gpm;

import android.content.Intent;
import android.content.IntentFilter;

import com.brararia.sige.ActivityResultHandler;
import com.brararia.sige.CommonActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.SkuManager;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public class Purchases implements ActivityResultHandler {

    private final static Logger LOG = LoggerFactory.getLogger(Purchases.class);
    /**
     * Request code handed to every purchase flow; the helper matches it when activity results come
     * back through handleActivityResult.
     */
    private final static int RC_REQUEST = 10001;

    /**
     * Registered non-subscription and subscription ids; both sets are copied into lists for every
     * inventory query, and subscription membership selects the purchase item type.
     */
    private Set<String> m_purchases = null;
    private Set<String> m_subsribtions = null;
    private Set<String> m_payloads = null;

    private CommonActivity m_activity = null;

    /**
     * Set only after an inventory query succeeds; requestRestorePurchases refuses to run until
     * then, and requestInfo stops querying once it is set.
     */
    private boolean m_ready = false;
    /**
     * Assigned only when setup succeeds, so non-null means billing is usable; runSetup also uses
     * it to skip repeat setups.
     */
    private OpenIabHelper m_helper = null;

    /**
     * Retry state: m_trys indexes setupDelays, so failed attempts wait 1000, 3000 and 10000 ms
     * before the next try.
     */
    private int m_trys = 0;
    private int MAX_TRYS = 3;
    private Timer m_setupTimer = null;
    private static int[] setupDelays = {1000, 3000, 10000};

    /**
     * Static and shared by all instances; each constructor switches it to UTC, so formatting and
     * parsing both use UTC.
     */
    private static SimpleDateFormat s_dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Static, so keys collected by any instance's setup are passed to every helper built later.
     */
    private static Map<String, String> storeKeys = new HashMap<String, String>();
    private PurchasesBroadcastReceiver m_updateReceiver;
    /**
     * Set on any failed setup and never cleared; resume consults it, and runSetup returns early
     * once a helper exists.
     */
    private boolean m_setupFailed = false;

    public Purchases(final CommonActivity aActivity) {
        m_activity = aActivity;
        m_purchases = new HashSet<String>();
        m_subsribtions = new HashSet<String>();
        m_payloads = new HashSet<String>();
        s_dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Registers with the activity so results of the purchase flow reach handleActivityResult.
        m_activity.addResultHandler(this);
        LOG.debug("create Purchases instance...");
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Writes two uppercase hex digits per byte, high nibble first; a byte of -1 masks to 255 and
     * yields "FF".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private List<String> GetSkuList(Set<String> aSkus) {
        List<String> lSkuList = new ArrayList<String>();
        for (String sku : aSkus) {
            lSkuList.add(sku);
        }
        return lSkuList;
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {

            // Store callbacks may arrive off the UI thread, so all handling, including native
            // calls, is posted to it.
            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                    // A null purchase carries no SKU, so the failure is reported with an empty
                    // store id and the store's response code.
                    if (purchase == null) {
                        failed("", result.getResponse(), result.getMessage());
                        return;
                    }
                    String lSku = purchase.getSku();
                    if (result.isFailure()) {
                        failed(lSku, result.getResponse(), result.getMessage());
                        return;
                    }
                    // The receipt JSON and signature go to native updateReceipt; a rejected
                    // receipt is reported as a failure with code -1003.
                    if (!verifyDeveloperPayload(purchase)) {
                        failed(lSku, -1003, "Verification failed.");
                        return;
                    }
                    // Consumables are reported as bought only from mConsumeFinishedListener, after
                    // consumption succeeds. If consumeAsync throws, the purchase is reported as
                    // failed; it stays owned, so a later inventory pass consumes it.
                    if (isConsumable(lSku)) {
                        try {
                            m_helper.consumeAsync(purchase, mConsumeFinishedListener);
                        } catch (IllegalStateException e) {
                            failed(lSku, -1008, e.getMessage());
                        }
                    } else {
                        bought(purchase.getSku(), purchase.getPackageName(), purchase.getToken());
                    }
                }
            });
        }
    };

    private String nextPayload() {
        return new String("");
    }

    // Callback for when the inventory query is finished
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (result.isFailure()) {
                        LOG.error("Failed to query inventory: {}", result);
                        return;
                    }

                    Map<String, SkuDetails> lSkus = inventory.getSkuMap();
                    // Captured before the loops; purchasesReady fires only when the store returned
                    // details for at least one SKU.
                    final boolean notifyPurchasesReady = lSkus.size() > 0;
                    for (Map.Entry<String, SkuDetails> lEntry : lSkus.entrySet()) {
                        SkuDetails lDetails = lEntry.getValue();
                        LOG.debug("Got purchase: {}", lDetails.toString());
                        // Stays empty if the details JSON does not parse, and updateInfo is still
                        // called for that SKU.
                        String lPriceCode = "";
                        try {
                            JSONObject obj = new JSONObject(lDetails.getJson());
                            lPriceCode = obj.optString("price_currency_code");
                        } catch (JSONException e) {
                            LOG.error("JSON parse error: {}", e.getMessage());
                        }
                        updateInfo(lEntry.getKey(), lDetails.getTitle(), lDetails.getDescription(), lDetails.getPrice(), lPriceCode);
                    }

                    Map<String, Purchase> lPurchases = inventory.getPurchaseMap();
                    boolean lSubscriptionProlonged;
                    Set<String> lProlongedSubscriptions = new HashSet<String>();
                    for (Map.Entry<String, Purchase> lEntry : lPurchases.entrySet()) {
                        // Purchases that native verification rejects are neither consumed nor
                        // restored.
                        if (!verifyDeveloperPayload(lEntry.getValue())) {
                            continue;
                        }
                        if (isConsumable(lEntry.getKey())) {
                            try {
                                m_helper.consumeAsync(lEntry.getValue(), mConsumeFinishedListener);
                            } catch (IllegalStateException e) {
                                // This item stays owned and unreported until a later pass; the
                                // rest of the pass goes on.
                                continue;
                            }
                        } else {
                            if (isSubscription(lEntry.getKey())) {
                                Purchase purchase = lEntry.getValue();
                                // The value 2 is also the default when the field is missing or the
                                // JSON fails, so such a subscription counts as not prolonged.
                                int lPurchaseState = 2;
                                try {
                                    JSONObject obj = new JSONObject(purchase.getOriginalJson());
                                    lPurchaseState = obj.optInt("purchaseState", 2);
                                } catch (JSONException e) {
                                    LOG.error("JSON parse error: {}", e.getMessage());
                                }
                                lSubscriptionProlonged = (lPurchaseState != 2);
                                if (lSubscriptionProlonged && !lProlongedSubscriptions.contains(lEntry.getKey()))
                                    lProlongedSubscriptions.add(lEntry.getKey());
                            } else {
                                restoreBought(lEntry.getKey(), true);
                            }
                        }
                    }
                    //set subscription validity/prolongation state
                    for (String subscriptionSku : m_subsribtions) {
                        // Every registered subscription gets a call, so one absent from the
                        // inventory or not prolonged is reported with false.
                        restoreBought(subscriptionSku, lProlongedSubscriptions.contains(subscriptionSku));
                    }
                    // Readiness is set even when no details came back, which turns later
                    // requestInfo calls into no-ops.
                    m_ready = true;
                    if (notifyPurchasesReady) {
                        purchasesReady();
                    }
                }
            });
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(final Purchase purchase, final IabResult result) {

            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                    // On failure nothing is reported, and the purchase stays owned until a later
                    // inventory pass consumes it again.
                    if (!result.isSuccess()) {
                        LOG.error("Error while consuming: {}", result);
                        return;
                    }
                    // Verified a second time here because inventory consumption reaches this
                    // listener too; only then is the consumable reported as bought.
                    if (!verifyDeveloperPayload(purchase)) {
                        LOG.error("Error while consuming: purchase verification failed!");
                        return;
                    }
                    bought(purchase.getSku(), purchase.getPackageName(), purchase.getToken());
                }
            });
        }
    };

    private String convertTime(long time) {
        Date date = new Date(time);
        return s_dateFormatter.format(date);
    }

    /**
     * Adds one month (period 0) or one year (any other period) to the parsed UTC time and returns
     * whole seconds until then; a purchase made 20 days ago with period 0 leaves about 10 to 11
     * days, near 900000 seconds. Unparseable input or a past expiry gives 0.
     */
    private int expiredInSeconds(String aDateForParse, int aPeriod) {
        try {
            Calendar lCurrentDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Calendar lExpired = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            lExpired.setTimeInMillis(s_dateFormatter.parse(aDateForParse).getTime());
            if (aPeriod == 0) lExpired.add(Calendar.MONTH, 1); //month
            else lExpired.add(Calendar.YEAR, 1); //year
            long diff = lExpired.getTimeInMillis() - lCurrentDate.getTimeInMillis();
            long lexp = TimeUnit.MILLISECONDS.toSeconds(diff);
            if (lexp > 0) {
                return (int) lexp;
            }
        } catch (ParseException e) {
            LOG.debug("conversation error... {}", e);
        }
        return 0;
    }

    /**
     * True when no seconds remain, including when the date cannot be parsed.
     */
    public boolean isExpired(String aDateForParse, int aPeriod) {
        return expiredInSeconds(aDateForParse, aPeriod) <= 0;
    }

    boolean verifyDeveloperPayload(Purchase purchase) {
        String payload = purchase.getOriginalJson();
        return updateReceipt(payload, purchase.getSignature());
    }

    public boolean available() {
        return m_helper != null;
    }

    private boolean isSubscription(String aStoreId) {
        return m_subsribtions.contains(aStoreId);
    }

    public void buy(final String aStoreId) {
        if (!available())
            return;

        // Subscription status is read before posting, so registrations made afterwards do not
        // affect this purchase.
        final boolean subscription = isSubscription(aStoreId);

        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (subscription) {
                        // Subscriptions pass ITEM_TYPE_SUBS explicitly; the other overload is used
                        // for ordinary products.
                        m_helper.launchPurchaseFlow(
                                m_activity,
                                aStoreId,
                                IabHelper.ITEM_TYPE_SUBS,
                                RC_REQUEST,
                                mPurchaseFinishedListener,
                                nextPayload()
                        );
                    } else {
                        m_helper.launchPurchaseFlow(
                                m_activity,
                                aStoreId,
                                RC_REQUEST,
                                mPurchaseFinishedListener,
                                nextPayload()
                        );
                    }
                } catch (IllegalStateException e) {
                    // A launch error is only logged, so no failed callback reaches native code for
                    // it.
                    LOG.debug("buy illegal state... {}", e);
                }
            }
        });
    }

    /**
     * Expects a JSON object keyed by store name, each with an optional "key" and an optional
     * "mapping" object from global SKU to store SKU.
     */
    public void setup(String aMappings) {
        // iterate through all the stores
        try {
            JSONObject lStoresJson = new JSONObject(aMappings);
            Iterator<String> lStores = lStoresJson.keys();
            while (lStores.hasNext()) {
                String lStoreName = lStores.next();
                JSONObject lStoreJson = lStoresJson.getJSONObject(lStoreName);
                String lStoreKey = lStoreJson.optString("key");
                if (!lStoreKey.isEmpty()) {
                    storeKeys.put(lStoreName, lStoreKey);
                    // When native checkPK rejects a key, setup stops without building a helper;
                    // keys and mappings from stores already read stay recorded.
                    if (!checkPK(lStoreKey)) {
                        return; // no initialization required...
                    }
                }
                JSONObject lMappingJson = lStoreJson.optJSONObject("mapping");
                if (lMappingJson != null) {
                    // iterate through the mappings
                    Iterator<String> mappings = lMappingJson.keys();
                    while (mappings.hasNext()) {
                        String lGlobalSku = mappings.next();
                        String lSpecificSku = lMappingJson.optString(lGlobalSku);
                        // Pairs with an empty side are skipped rather than mapped.
                        if (!lGlobalSku.isEmpty() && !lSpecificSku.isEmpty()) {
                            SkuManager.getInstance().mapSku(lGlobalSku, lStoreName, lSpecificSku);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed JSON also skips runSetup, so billing stays unavailable.
            LOG.error("JSON parse error: {}", e.getMessage());
            return;
        }
        runSetup();
    }

    private void runSetup() {
        // Stops once a helper exists or after the last retry; with MAX_TRYS 3 there are at most
        // four attempts, the first plus three delayed ones.
        if (m_helper != null || m_trys > MAX_TRYS)
            return;
        // Cancels any pending retry so a direct call and a timer do not both start setup.
        if (m_setupTimer != null) {
            m_setupTimer.cancel();
            m_setupTimer = null;
        }

        final Purchases purchases = this;
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                OpenIabHelper.Options.Builder builder = new OpenIabHelper.Options.Builder()
                        .addAvailableStoreNames("com.google.play")
                        .addPreferredStoreName("com.google.play")
                        .setStoreSearchStrategy(1)
                        .setVerifyMode(2)
                        .setCheckInventory(false)
                        .addStoreKeys(storeKeys);
                // The helper is kept in a local and published to m_helper only after setup
                // succeeds.
                final OpenIabHelper helper = new OpenIabHelper(m_activity, builder.build());
                helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            m_setupFailed = true;
                            LOG.debug("Problem setting up in-app billing: {}", result);
                            if (m_trys < MAX_TRYS) {
                                try {
                                    m_setupTimer = new Timer("IAPSetupTimer");
                                    // The current try count picks the delay, then is incremented;
                                    // after three failures no further timer is scheduled.
                                    m_setupTimer.schedule(new DelayedSetup(purchases), setupDelays[m_trys]);
                                    m_trys++;
                                } catch (IllegalStateException e) {
                                    // If the timer cannot be scheduled, retries end and iapReady
                                    // is not called for this failure.
                                    m_trys = MAX_TRYS;
                                    return;
                                }
                            }
                        } else {
                            m_helper = helper;
                        }
                        // Native code hears the outcome of every attempt, so a retried setup can
                        // report false before a later true.
                        iapReady(result.isSuccess());
                    }
                });
            }
        });
    }

    public void requestRestorePurchases() {
        // Without a helper, pause then resume cancels a pending retry, resets the count and, if
        // setup had failed, starts it again at once.
        if (!available()) {
            this.pause();
            this.resume();
            return;
        }
        if (!m_ready) {
            LOG.warn("Can't restore purchases when not initialized...");
            return;
        }

        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Passes false so only ownership is queried; the listener then consumes,
                    // restores and updates subscription state.
                    m_helper.queryInventoryAsync(false, new ArrayList(m_purchases), new ArrayList(m_subsribtions), mGotInventoryListener);
                } catch (IllegalStateException e) {
                    LOG.warn("restore inventory exception {}", e);
                }
            }
        });
    }

    public void requestInfo() {
        if (!available()) {
            this.pause();
            this.resume();
            return;
        }
        // Product details are requested only until the first inventory query has succeeded.
        if (m_ready)
            return;

        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Passes true so product details are fetched as well as ownership.
                    m_helper.queryInventoryAsync(true, new ArrayList(m_purchases), new ArrayList(m_subsribtions), mGotInventoryListener);
                } catch (IllegalStateException e) {
                    LOG.warn("request info exception {}", e);
                }
            }
        });
    }

    public void registerPurchase(String aStoreId) {
        if (!m_purchases.contains(aStoreId)) {
            m_purchases.add(aStoreId);
        }
    }

    public void registerSubscription(String aStoreId) {
        if (!m_subsribtions.contains(aStoreId)) {
            m_subsribtions.add(aStoreId);
        }
    }

    /**
     * The retry count is reset only when a retry was pending, which lets a later resume start a
     * fresh sequence.
     */
    public void pause() {
        if (m_setupTimer != null) {
            m_setupTimer.cancel();
            m_setupTimer = null;
            m_trys = 0;
        }
        if (m_updateReceiver != null) {
            m_activity.unregisterReceiver(m_updateReceiver);
            m_updateReceiver = null;
        }
    }

    /**
     * Retries setup if any attempt failed, and registers the receiver for purchase updates at most
     * once.
     */
    public void resume() {
        if (m_setupFailed) {
            this.runSetup();
        }
        if (m_updateReceiver == null) {
            m_updateReceiver = new PurchasesBroadcastReceiver(this);
            IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            m_activity.registerReceiver(m_updateReceiver, filter);
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int responseCode, Intent intent) {
        try {
            // Returns false when there is no helper or the helper throws, so the activity can pass
            // the result to other handlers.
            return m_helper != null && m_helper.handleActivityResult(requestCode, responseCode, intent);
        } catch (IllegalStateException e) {}
        return false;
    }

    /**
     * Runs on the timer's thread; runSetup then posts the actual work to the UI thread.
     */
    private class DelayedSetup extends TimerTask {
        Purchases m_purchases;

        DelayedSetup(Purchases aPurchases) {
            m_purchases = aPurchases;
        }

        public void run() {
            m_purchases.runSetup();
        }
    }

    /**
     * Implemented in native code; the class only passes store data to these and acts on their
     * boolean answers.
     */
    public static native void bought(String storeId, String packageName, String purchaseToken);

    private static native boolean checkPK(String aPK);

    public static native boolean updateReceipt(String receipt, String signature);

    public static native void updateInfo(String storeId, String title, String description, String price, String currencyCode);

    public static native void failed(String storeId, int result, String description);

    public static native boolean isConsumable(String storeId);

    public static native void purchasesReady();

    public static native void restoreBought(final String skuId, boolean valid);  // restore already bought non-consumable or subscription state

    public static native void iapReady(boolean ready);
}
