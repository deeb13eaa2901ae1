package org.onepf.oms.appstore.googleUtils;

/**
 * Stand-in for OpenIAB, which no registry serves: item types, result codes and the listeners
 * that the billing helper calls back.
 */
public class IabHelper {

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult aResult);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult aResult, Purchase aPurchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult aResult, Inventory aInventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase aPurchase, IabResult aResult);
    }
}
