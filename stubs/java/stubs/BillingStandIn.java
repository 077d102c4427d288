/*
 * Answers each billing call from lists held in memory and ignores the package name passed with
 * every call.
 */
package stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play's in-app billing service (version 3), which is not rebuilt here. It
 * answers unpaid: it holds no purchases but those a test adds itself, with the data and signature
 * the test gives. Calls that PurchaseManager never makes answer an error code.
 */
public class BillingStandIn extends IInAppBillingService.Stub {
    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;

    private final Context context;
    private final String price;
    private final ArrayList<String> purchasedSkus = new ArrayList<>();
    private final ArrayList<String> purchaseData = new ArrayList<>();
    private final ArrayList<String> signatures = new ArrayList<>();

    /** Every SKU is offered at the given price. */
    public BillingStandIn(Context context, String price) {
        this.context = context;
        this.price = price;
    }

    /** A purchase that getPurchases reports, with its data and signature as given. */
    public synchronized void addPurchase(String sku, String data, String signature) {
        purchasedSkus.add(sku);
        purchaseData.add(data);
        signatures.add(signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only in-app items at API 3 or later are reported as supported here, whereas Google Play
        // also reports subscriptions as supported on devices that have them.
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        try {
            for (String sku : skus) {
                details.add(new JSONObject()
                        .put("productId", sku)
                        .put("type", type)
                        .put("price", price)
                        .put("title", sku)
                        .put("description", sku)
                        .toString());
            }
        } catch (JSONException e) {
            return error();
        }
        Bundle result = response(OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent buy = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle result = response(OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = response(OK);
        // The type and continuation token are ignored, and every purchase comes back in one bundle
        // with no continuation token, whereas Google Play lists purchases by type and can page
        // them.
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(purchasedSkus));
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchaseData));
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Any token is accepted and nothing is removed, so a consumed purchase still appears in
        // getPurchases, whereas Google Play no longer lists it once consumed.
        return OK;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return error();
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return error();
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return error();
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return BILLING_UNAVAILABLE;
    }

    private static Bundle response(int code) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", code);
        return result;
    }

    private static Bundle error() {
        return response(BILLING_UNAVAILABLE);
    }
}
