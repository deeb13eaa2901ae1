/*
 * Calls are only logged through Engine; checkPK, updateReceipt and isConsumable return false
 * unless the driver puts an answer in Engine.answers.
 */
package engine;

import com.brararia.iap.gpm.Purchases;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine's side of Purchases' native methods.
 */
@Implements(Purchases.class)
public class ShadowPurchases {

    @Implementation
    protected static void bought(String aStoreId, String aPackageName, String aPurchaseToken) {
        Engine.call("bought", aStoreId, aPackageName, aPurchaseToken);
    }

    @Implementation
    protected static boolean checkPK(String aPK) {
        return Engine.answer("checkPK", false, aPK);
    }

    @Implementation
    protected static boolean updateReceipt(String aReceipt, String aSignature) {
        return Engine.answer("updateReceipt", false, aReceipt, aSignature);
    }

    @Implementation
    protected static void updateInfo(String aStoreId, String aTitle, String aDescription, String aPrice, String aCurrencyCode) {
        Engine.call("updateInfo", aStoreId, aTitle, aDescription, aPrice, aCurrencyCode);
    }

    @Implementation
    protected static void failed(String aStoreId, int aResult, String aDescription) {
        Engine.call("failed", aStoreId, aResult, aDescription);
    }

    @Implementation
    protected static boolean isConsumable(String aStoreId) {
        return Engine.answer("isConsumable", false, aStoreId);
    }

    @Implementation
    protected static void purchasesReady() {
        Engine.call("purchasesReady");
    }

    @Implementation
    protected static void restoreBought(String aSkuId, boolean aValid) {
        Engine.call("restoreBought", aSkuId, aValid);
    }

    @Implementation
    protected static void iapReady(boolean aReady) {
        Engine.call("iapReady", aReady);
    }
}
