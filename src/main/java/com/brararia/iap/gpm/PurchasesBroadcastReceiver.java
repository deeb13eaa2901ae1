/*
 * Receives purchase-update broadcasts, which Purchases registers in resume, and turns each into a
 * restore request on its Purchases instance; the intent contents are not read.
 */
package com.brararia.iap.gpm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PurchasesBroadcastReceiver extends BroadcastReceiver {

    /**
     * Logs under the Purchases logger name, not under this class.
     */
    private final static Logger LOG = LoggerFactory.getLogger(Purchases.class);

    private Purchases m_purchases = null;

    PurchasesBroadcastReceiver(Purchases aPurchases) {
        m_purchases = aPurchases;
    }

    @Override
    public void onReceive(Context aContext, Intent aIntent/*ignored*/) {
        if (m_purchases != null) {
            LOG.debug("Handle purchases updated intent");
            // Restore does nothing until setup has finished and the first inventory query has
            // succeeded.
            m_purchases.requestRestorePurchases();
        } else {
            LOG.error("Can't handle purchases updated intent");
        }
    }
}
