/*
 * Stand-in for the Play Store's billing service (a store service not rebuilt here), which the
 * host binds for com.android.vending.billing.InAppBillingService.BIND. It answers unpaid: it
 * gives its products' details (prices from stubs/data/billing.json, or the folder that
 * -Dstandin.data names), owns no purchase and refuses every sale.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Answers each billing call at once, in process, reading only the data file, with no store,
 * account or network behind it.
 */
public class InAppBillingStandIn extends IInAppBillingService.Stub {

    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ERROR = 6;

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> details = new ArrayList<>();
        try {
            File file = new File(System.getProperty("standin.data", "stubs/data"), "billing.json");
            JSONObject prices = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONObject(type);
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (sku != null && prices.has(sku)) {
                    // Entries carry only productId, type and price; the store's entries also give
                    // title, description and the price in micros.
                    details.add(new JSONObject().put("productId", sku).put("type", type).put("price", prices.getString(sku)).toString());
                }
            }
        } catch (Exception e) {
            answer.putInt("RESPONSE_CODE", RESULT_ERROR);
            return answer;
        }
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }
}
