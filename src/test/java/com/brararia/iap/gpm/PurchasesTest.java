/*
 * Robolectric tests of Purchases, the in-app billing helper built on OpenIabHelper, driven through
 * a GameActivity and judged by the calls it makes into Engine. OpenIabHelper.STORE holds the
 * store's SKU details and owned purchases; each test clears it and then fills it through own() or
 * SkuDetails. Engine.answers decides what checkPK, updateReceipt and isConsumable return.
 * setUpBilling() installs the store package and runs setup with MAPPINGS. buy() returns the
 * activity the helper starts for a result, and receiveResult feeds the store's answer back to it.
 */
package com.brararia.iap.gpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.brararia.astwo.GameActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import engine.Engine;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    /**
     * Store settings keyed by store name: the public key passed to checkPK and the map from game
     * ids to store SKUs. Ids missing from the mapping, such as vip or month, are used unchanged,
     * as the subs and restore tests show.
     */
    private static final String MAPPINGS =
        "{\"com.google.play\": {\"key\": \"KEY\", \"mapping\": {\"gems\": \"store.gems\", \"noads\": \"store.noads\"}}}";

    private GameActivity m_activity;
    private Purchases m_purchases;

    @Before
    public void setUp() {
        Engine.reset();
        // By default the engine accepts the key and every receipt, so only the tests that override
        // these answers see refusals.
        Engine.answers.put("checkPK", true);
        Engine.answers.put("updateReceipt", true);
        // STORE is static and outlives each test, so SKUs and purchases left by a previous test
        // are cleared first.
        OpenIabHelper.STORE.getSkuMap().clear();
        OpenIabHelper.STORE.getPurchaseMap().clear();
        m_activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        m_purchases = new Purchases(m_activity);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void installStore() {
        // Setup finds the store by its installed package; without this package, setup reports
        // iapReady(false), as failedSetupRetriesAndPauseResumeRestartsIt shows.
        PackageInfo store = new PackageInfo();
        store.packageName = OpenIabHelper.GOOGLE_PACKAGE;
        shadowOf(m_activity.getPackageManager()).installPackage(store);
    }

    private void setUpBilling() {
        installStore();
        m_purchases.setup(MAPPINGS);
        idle();
    }

    /**
     * Receipt JSON for one store SKU; the purchase token is the SKU prefixed with t-, which the
     * bought(...) assertion checks.
     */
    private static String receipt(String aStoreSku, int aPurchaseState) {
        return "{\"productId\": \"" + aStoreSku + "\", \"packageName\": \"com.brararia.sige\", \"purchaseToken\": \"t-"
            + aStoreSku + "\", \"purchaseState\": " + aPurchaseState + "}";
    }

    /** The store's result for a paid purchase: only a test hands one back. */
    private static Intent paid(String aStoreSku) {
        return new Intent().putExtra(OpenIabHelper.RESPONSE_INAPP_PURCHASE_DATA, receipt(aStoreSku, 0))
            .putExtra(OpenIabHelper.RESPONSE_INAPP_SIGNATURE, "signature");
    }

    private static void own(String aStoreSku, int aPurchaseState) throws JSONException {
        // Marks a SKU as already owned in the store with the given purchaseState; the restore test
        // expects true for state 0 and false for state 2.
        OpenIabHelper.STORE.getPurchaseMap().put(aStoreSku, new Purchase(receipt(aStoreSku, aPurchaseState), "signature"));
    }

    private static List<String> restored() {
        // Only the restoreBought calls are kept, sorted, because the tests don't assert the order
        // in which the helper reports them.
        return Engine.calls.stream().filter(c -> c.startsWith("restoreBought")).sorted().toList();
    }

    private ShadowActivity.IntentForResult buy(String aSku) {
        m_purchases.buy(aSku);
        // The purchase is launched for a result, so the started intent carries the type and SKU
        // that the store is asked for.
        return shadowOf(m_activity).getNextStartedActivityForResult();
    }

    @Test
    public void setupChecksTheKeyAndReportsReady() {
        setUpBilling();
        assertEquals(List.of("checkPK(KEY)", "iapReady(true)"), Engine.calls);
        assertTrue(m_purchases.available());
    }

    @Test
    public void aRefusedKeyOrBadJsonStopsSetup() {
        installStore();
        // A refused key stops setup before iapReady is sent. JSON whose store entry is not an
        // object is refused before checkPK. So only the first setup's checkPK call is recorded.
        Engine.answers.put("checkPK", false);
        m_purchases.setup(MAPPINGS);
        m_purchases.setup("{\"com.google.play\": 1}");
        idle();
        assertEquals(List.of("checkPK(KEY)"), Engine.calls);
        assertFalse(m_purchases.available());
    }

    @Test
    public void failedSetupRetriesAndPauseResumeRestartsIt() throws InterruptedException {
        // With no store installed, the first setup and the restart that pause then resume causes
        // each report iapReady(false).
        m_purchases.setup("{}");
        idle();
        m_purchases.pause();
        m_purchases.resume();
        idle();
        assertEquals(List.of("iapReady(false)", "iapReady(false)"), Engine.calls);

        installStore();
        // The retry waits in real time rather than on the paused main looper. So the test sleeps
        // and idles for up to five seconds, until the retry finds the store installed after the
        // failures.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!m_purchases.available() && System.nanoTime() < deadline) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(List.of("iapReady(false)", "iapReady(false)", "iapReady(true)"), Engine.calls);
    }

    @Test
    public void requestInfoReportsDetailsAndSubscriptions() throws JSONException {
        // Details exist only for store.gems, so gems gets updateInfo. The unowned subscription vip
        // is reported as not bought, and purchasesReady comes last.
        OpenIabHelper.STORE.getSkuMap().put("store.gems", new SkuDetails(
            "{\"title\": \"Gems\", \"description\": \"A bag\", \"price\": \"$1\", \"price_currency_code\": \"USD\"}"));
        setUpBilling();
        m_purchases.registerPurchase("gems");
        m_purchases.registerSubscription("vip");
        m_purchases.requestInfo();
        idle();
        // The first two calls are checkPK and iapReady from setup.
        assertEquals(List.of("updateInfo(gems, Gems, A bag, $1, USD)", "restoreBought(vip, false)", "purchasesReady()"),
            Engine.calls.subList(2, Engine.calls.size()));
    }

    @Test
    public void aCancelledPurchaseFails() {
        setUpBilling();
        m_purchases.registerSubscription("vip");
        // A registered subscription is bought with type subs; gems, though not registered, is
        // still bought under its mapped SKU.
        assertEquals("subs", buy("vip").intent.getStringExtra("type"));
        ShadowActivity.IntentForResult purchase = buy("gems");
        assertEquals("store.gems", purchase.intent.getStringExtra("sku"));
        shadowOf(m_activity).receiveResult(purchase.intent, Activity.RESULT_CANCELED, null);
        idle();
        // A cancelled result is reported as failed with an empty id and code -1005.
        assertEquals("failed(, -1005, Purchase cancelled.)", Engine.calls.get(Engine.calls.size() - 1));
    }

    @Test
    public void aPaidConsumableIsConsumedBeforeItIsBought() {
        // With gems consumable, the paid purchase is consumed, leaving the store with no owned
        // items, and bought with the package name and token is the last call.
        Engine.answers.put("isConsumable(gems)", true);
        setUpBilling();
        shadowOf(m_activity).receiveResult(buy("gems").intent, Activity.RESULT_OK, paid("store.gems"));
        idle();
        assertTrue(OpenIabHelper.STORE.getPurchaseMap().isEmpty());
        assertEquals("bought(gems, com.brararia.sige, t-store.gems)", Engine.calls.get(Engine.calls.size() - 1));
    }

    @Test
    public void aPaidItemWhoseReceiptIsRefusedFails() {
        // When updateReceipt refuses, a paid item ends in failed with code -1003.
        Engine.answers.put("updateReceipt", false);
        setUpBilling();
        shadowOf(m_activity).receiveResult(buy("noads").intent, Activity.RESULT_OK, paid("store.noads"));
        idle();
        assertEquals("failed(noads, -1003, Verification failed.)", Engine.calls.get(Engine.calls.size() - 1));
    }

    @Test
    public void restoreReportsOwnedItemsAndEveryRegisteredSubscription() throws JSONException {
        own("store.noads", 0);
        own("month", 0);
        own("year", 2);
        setUpBilling();
        m_purchases.registerPurchase("noads");
        for (String subscription : new String[]{ "month", "year", "week" }) {
            m_purchases.registerSubscription(subscription);
        }
        m_purchases.requestRestorePurchases();
        idle();
        // Restore reports nothing until requestInfo has run once.
        assertEquals(List.of(), restored());

        m_purchases.requestInfo();
        idle();
        // Clearing drops the restoreBought calls that requestInfo itself made, so only the
        // restore's own calls remain.
        Engine.calls.clear();
        m_purchases.requestRestorePurchases();
        idle();
        // Owned noads and month are true. Year, owned with purchaseState 2, and week, not owned,
        // are false. So every registered subscription is reported.
        assertEquals(List.of("restoreBought(month, true)", "restoreBought(noads, true)", "restoreBought(week, false)",
            "restoreBought(year, false)"), restored());
    }

    @Test
    public void aConsumableThatCannotBeConsumedYetDoesNotStopTheRestore() throws JSONException {
        Engine.answers.put("isConsumable(gems)", true);
        Engine.answers.put("isConsumable(coins)", true);
        own("store.gems", 0);
        own("coins", 0);
        setUpBilling();
        m_purchases.registerPurchase("gems");
        m_purchases.registerPurchase("coins");
        m_purchases.registerSubscription("vip");
        m_purchases.requestInfo();
        idle();
        // Both consumables are owned, yet only one is bought and consumed while the other stays in
        // the store, and the restore still reaches vip.
        assertEquals(List.of("restoreBought(vip, false)"), restored());
        assertEquals(1, Engine.calls.stream().filter(c -> c.startsWith("bought")).count());
        assertEquals(1, OpenIabHelper.STORE.getPurchaseMap().size());
    }

    @Test
    public void thePurchasesUpdatedBroadcastRestoresUntilPaused() throws JSONException {
        own("store.noads", 0);
        setUpBilling();
        m_purchases.registerPurchase("noads");
        m_purchases.requestInfo();
        // After resume, the purchases-updated broadcast triggers a restore; after pause, the same
        // broadcast adds none.
        m_purchases.resume();
        idle();
        Engine.calls.clear();
        Intent updated = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
        m_activity.sendBroadcast(updated);
        idle();
        assertEquals(List.of("restoreBought(noads, true)"), restored());

        m_purchases.pause();
        m_activity.sendBroadcast(updated);
        idle();
        assertEquals(1, restored().size());
    }

    @Test
    public void expiryAddsAMonthOrAYearToTheStart() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String fortyDaysAgo = format.format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40)));
        String tenDaysAgo = format.format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10)));
        String twoYearsAgo = format.format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(730)));
        // Dates are read as UTC in this format; 0 adds a month and 1 a year to the start, so 40
        // days ago has expired only for 0. An unparsable date counts as expired.
        assertFalse(m_purchases.isExpired(tenDaysAgo, 0));
        assertTrue(m_purchases.isExpired(fortyDaysAgo, 0));
        assertFalse(m_purchases.isExpired(fortyDaysAgo, 1));
        assertTrue(m_purchases.isExpired(twoYearsAgo, 1));
        assertTrue(m_purchases.isExpired("not a date", 0));
    }
}
