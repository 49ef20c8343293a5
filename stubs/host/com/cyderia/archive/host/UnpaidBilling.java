/*
 * Stand-in for Myket's billing service (the market app), which Robolectric lacks: it answers as
 * for an unpaid account. Billing is supported, nothing is owned, no product is offered and no
 * purchase can start. register() binds it to the intent MyketClient sends.
 */
package com.cyderia.archive.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class UnpaidBilling extends IInAppBillingService.Stub {
    static final int OK = 0, UNAVAILABLE = 3;

    public static void register(Application application) {
        Intent bind = new Intent("ir.mservices.market.InAppBillingService.BIND").setPackage("ir.mservices.market");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("ir.mservices.market", "InAppBillingService"), new UnpaidBilling());
    }

    static Bundle answer(int code, String list) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        if (list != null) answer.putStringArrayList(list, new ArrayList<>());
        return answer;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        // The requested skus are ignored: the details list is empty for any request.
        return answer(OK, "DETAILS_LIST");
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        // Code 3 for any sku, so the answer never carries a BUY_INTENT.
        return answer(UNAVAILABLE, null);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle owned = answer(OK, "INAPP_PURCHASE_DATA_LIST");
        owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
        return owned;
    }
}
