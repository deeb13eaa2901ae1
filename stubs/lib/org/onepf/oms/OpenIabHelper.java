package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

/**
 * Stand-in for OpenIAB, which no registry serves; billing is not rebuilt. It knows one store,
 * Google Play, whose inventory on this device is STORE (by the store's SKUs): empty, so nothing
 * is paid, unless a test fills it. Setup succeeds only when the store named in the options is
 * installed; a purchase opens the store's purchase screen, and only its result with a receipt is
 * paid. Listeners are called back on the main thread, never from inside the call. One consumption
 * runs at a time: another one asked for before its listener is called throws IllegalStateException.
 */
public class OpenIabHelper {

    public static final String NAME_GOOGLE = "com.google.play";
    public static final String GOOGLE_PACKAGE = "com.android.vending";
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /** The store's inventory on this device. */
    public static final Inventory STORE = new Inventory();

    private final Context m_context;
    private final Options m_options;
    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());

    private int m_requestCode = -1;
    private String m_purchaseSku;
    private IabHelper.OnIabPurchaseFinishedListener m_purchaseListener;
    private boolean m_consuming = false;

    public OpenIabHelper(Context aContext, Options aOptions) {
        m_context = aContext;
        m_options = aOptions;
    }

    public void startSetup(final IabHelper.OnIabSetupFinishedListener aListener) {
        boolean installed = m_options.m_storeNames.contains(NAME_GOOGLE);
        try {
            m_context.getPackageManager().getPackageInfo(GOOGLE_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        final IabResult result = installed
            ? new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful.")
            : new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No store is installed.");
        m_mainHandler.post(new Runnable() {
            public void run() {
                aListener.onIabSetupFinished(result);
            }
        });
    }

    private static String storeSku(String aSku) {
        return SkuManager.getInstance().getStoreSku(NAME_GOOGLE, aSku);
    }

    public void queryInventoryAsync(boolean aQuerySkuDetails, List<String> aMoreItemSkus, List<String> aMoreSubsSkus,
                                    final IabHelper.QueryInventoryFinishedListener aListener) {
        final Inventory inventory = new Inventory();
        List<String> skus = new ArrayList<String>(aMoreItemSkus);
        skus.addAll(aMoreSubsSkus);
        for (String sku : skus) {
            String storeSku = storeSku(sku);
            if (aQuerySkuDetails && STORE.getSkuMap().containsKey(storeSku)) {
                inventory.getSkuMap().put(sku, STORE.getSkuMap().get(storeSku));
            }
            Purchase purchase = STORE.getPurchaseMap().get(storeSku);
            if (purchase != null) {
                purchase.setSku(sku);
                inventory.getPurchaseMap().put(sku, purchase);
            }
        }
        m_mainHandler.post(new Runnable() {
            public void run() {
                aListener.onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory refreshed."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity aActivity, String aSku, int aRequestCode,
                                   IabHelper.OnIabPurchaseFinishedListener aListener, String aPayload) {
        launchPurchaseFlow(aActivity, aSku, IabHelper.ITEM_TYPE_INAPP, aRequestCode, aListener, aPayload);
    }

    public void launchPurchaseFlow(Activity aActivity, String aSku, String aItemType, int aRequestCode,
                                   IabHelper.OnIabPurchaseFinishedListener aListener, String aPayload) {
        m_requestCode = aRequestCode;
        m_purchaseSku = aSku;
        m_purchaseListener = aListener;
        // This stub reaches the store with a plain intent to its purchase action, unlike the
        // library, which asks the store's billing service for a buy intent and starts it as an
        // intent sender.
        Intent intent = new Intent(ACTION_PURCHASE).setPackage(GOOGLE_PACKAGE)
            .putExtra("sku", storeSku(aSku)).putExtra("type", aItemType);
        aActivity.startActivityForResult(intent, aRequestCode);
    }

    /**
     * Takes the purchase screen's result only. A cancelled or empty result is a failure.
     */
    public boolean handleActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        if (aRequestCode != m_requestCode) {
            return false;
        }
        m_requestCode = -1;
        IabResult result = new IabResult(IabHelper.IABHELPER_USER_CANCELLED, "Purchase cancelled.");
        Purchase purchase = null;
        String receipt = aData == null ? null : aData.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        // Only the result code and the receipt are checked here: the signature is neither required
        // nor verified, and the data's RESPONSE_CODE extra is not read, unlike the library's
        // Google helper, which reads that code and checks the signature against the store's key.
        if (aResultCode == Activity.RESULT_OK && receipt != null) {
            try {
                purchase = new Purchase(receipt, aData.getStringExtra(RESPONSE_INAPP_SIGNATURE));
                STORE.getPurchaseMap().put(purchase.getSku(), purchase);
                purchase.setSku(m_purchaseSku);
                result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
            } catch (JSONException e) {
                result = new IabResult(IabHelper.IABHELPER_BAD_RESPONSE, "Bad purchase data.");
            }
        }
        final IabResult finalResult = result;
        final Purchase finalPurchase = purchase;
        final IabHelper.OnIabPurchaseFinishedListener listener = m_purchaseListener;
        m_mainHandler.post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(finalResult, finalPurchase);
            }
        });
        return true;
    }

    public void consumeAsync(final Purchase aPurchase, final IabHelper.OnConsumeFinishedListener aListener) {
        // Only a second consumption is refused in this stub, unlike the Google billing helper,
        // which refuses any asynchronous call while another one is still in progress.
        if (m_consuming) {
            throw new IllegalStateException("A consumption is already in progress.");
        }
        m_consuming = true;
        STORE.getPurchaseMap().remove(storeSku(aPurchase.getSku()));
        m_mainHandler.post(new Runnable() {
            public void run() {
                m_consuming = false;
                aListener.onConsumeFinished(aPurchase, new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Consumed."));
            }
        });
    }

    /**
     * Names the stores to use; the other options mean nothing to this stand-in.
     */
    public static class Options {

        private final List<String> m_storeNames = new ArrayList<String>();

        public static class Builder {

            private final Options m_options = new Options();

            public Builder addAvailableStoreNames(String... aStoreNames) {
                m_options.m_storeNames.addAll(Arrays.asList(aStoreNames));
                return this;
            }

            public Builder addPreferredStoreName(String... aStoreNames) {
                return this;
            }

            public Builder setStoreSearchStrategy(int aStrategy) {
                return this;
            }

            public Builder setVerifyMode(int aVerifyMode) {
                return this;
            }

            public Builder setCheckInventory(boolean aCheckInventory) {
                return this;
            }

            public Builder addStoreKeys(Map<String, String> aStoreKeys) {
                return this;
            }

            public Options build() {
                return m_options;
            }
        }
    }
}
