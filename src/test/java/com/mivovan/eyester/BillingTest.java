/*
 * Checks purchase handling against BillingStandIn, which App.installBilling binds where
 * PurchaseManager looks for the store's billing service. One test calls SignatureVerifier directly
 * with freshly generated RSA keys. The others start the app and wait until PurchaseManager has
 * finished querying the service. They then check the purchase state and the price shown for a
 * filter, the buy flow through the store's intent with its cancel and failure results, and a
 * stored licence value that does not unlock its filter.
 */
package com.mivovan.eyester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;

import com.mivovan.billing.util.SignatureVerifier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import stubs.BillingStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BillingTest {
    /**
     * Reads all three fields under the manager's own monitor so they are seen together while the
     * purchase thread is still changing them; both states idle and no refresh pending means the
     * service query has finished.
     */
    private static void waitForBillingIdle(App app) {
        PurchaseManager purchases = app.activity.getPurchaseManager();
        app.waitFor("the billing service queried", () -> {
            synchronized (purchases) {
                return purchases.serviceState == PurchaseManager.SERVICESTATE_IDLE
                        && purchases.billingState == PurchaseManager.BILLINGSTATE_IDLE && !purchases.needsRefresh;
            }
        });
    }

    /**
     * Produces a SHA1withRSA signature, base64 without line breaks, in the same form that
     * SignatureVerifier.verify decodes and checks.
     */
    private static String sign(KeyPair keys, String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes());
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    @Test
    public void signatureVerifierAcceptsOnlyAValidSignature() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        KeyPair otherKeys = generator.generateKeyPair();
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"pencil\"}";
        String signature = sign(keys, data);

        // Each false case changes one input: different signed data, a signature by another key, a
        // signature that is not base64, a key string that is not the signer's, and an empty
        // signature, which verify rejects before decoding anything.
        assertTrue(SignatureVerifier.verify(key, data, signature));
        assertFalse(SignatureVerifier.verify(key, "{\"productId\":\"neon\"}", signature));
        assertFalse(SignatureVerifier.verify(key, data, sign(otherKeys, data)));
        assertFalse(SignatureVerifier.verify(key, data, "not base64 at all!"));
        assertFalse(SignatureVerifier.verify("bm90IGEga2V5", data, signature));
        assertFalse(SignatureVerifier.verify(key, data, ""));
    }

    @Test
    public void paidFiltersShowTheStorePriceAndAForgedPurchaseStaysLocked() throws Exception {
        BillingStandIn standIn = App.installBilling("€0.99");
        String data = new JSONObject().put("productId", "pencil").put("purchaseToken", "token")
                .put("developerPayload", PurchaseManager.computePayload("pencil")).toString();
        // The purchase data names pencil and carries the payload PurchaseManager itself computes,
        // but the signature was made with no key, so only the signature check can refuse it.
        standIn.addPurchase("pencil", data, Base64.encodeToString(new byte[256], Base64.NO_WRAP));
        App app = new App();
        waitForBillingIdle(app);

        // State 1 is neither of the states 0 and 2 that ShutterButton lets through, so the filter
        // stays locked.
        assertEquals(1, app.activity.getPurchaseManager().getPurchaseState("pencil"));
        assertEquals("", app.pref("license.filter.pencil").getValue());
        app.pick("pencil");
        assertEquals("€0.99", app.activity.swipeView.statusIndicator.priceView.getText().toString());
        // Sepia is an included filter, so the price line switches from the store's price to the
        // purchase_inclusive text.
        app.filter().select("sepia");
        assertEquals(app.activity.getString(R.string.purchase_inclusive),
                app.activity.swipeView.statusIndicator.priceView.getText().toString());
        app.close();
    }

    @Test
    public void theBuyFlowStartsTheStoreAndEndsUnpaid() {
        App.installBilling("€0.99");
        App app = new App();
        waitForBillingIdle(app);
        app.pick("pencil");
        app.waitForLiveFrames();
        ShadowActivity activity = shadowOf(app.activity);

        // With a locked filter selected, ShutterButton.onClick calls purchase instead of capture,
        // so the store's intent sender is started and no bitmap becomes pending.
        app.activity.shutterButton.performClick();
        app.waitFor("the store's buy screen", () -> activity.getLastIntentSenderRequest() != null);
        assertEquals(0, app.activity.getCaptureController().pendingBitmaps.size());

        // The user cancels in the store: nothing to say, and the filter stays locked.
        Intent cancelled = new Intent().putExtra("RESPONSE_CODE", 1);
        // The result goes back under the request code the activity recorded; this cancel must
        // bring up no dialog and leave pencil in state 1.
        activity.callOnActivityResult(activity.getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, cancelled);
        waitForBillingIdle(app);
        app.idle(100);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, app.activity.getPurchaseManager().getPurchaseState("pencil"));

        // The store fails the transaction: the manager says so.
        app.activity.shutterButton.performClick();
        // The wait is on billingState rather than on a new intent request, because the first
        // request is still recorded as the last one and would satisfy the check at once.
        app.waitFor("the store's buy screen again", () -> app.activity.getPurchaseManager().billingState
                == PurchaseManager.BILLINGSTATE_SHOWING_INTENT);
        // This result arrives with request code 0 and response code 6; the dialog's message must
        // be the purchaseTransactionFailed string, and pencil stays in state 1.
        activity.callOnActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
        app.waitFor("the failure dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.activity.getStringByName("purchaseTransactionFailed"), shadowOf(dialog).getMessage().toString());
        assertEquals(1, app.activity.getPurchaseManager().getPurchaseState("pencil"));
        app.close();
    }

    @Test
    public void aStoredLicenceThatIsNotTheFiltersHashUnlocksNothing() {
        // The licence is written straight into the EyesterConfig shared preferences before the app
        // starts, so PurchaseManager finds it at startup; state 3 is also outside the usable 0 and
        // 2.
        RuntimeEnvironment.getApplication().getSharedPreferences("EyesterConfig", 0).edit()
                .putString("license.filter.pencil", "paid").commit();
        App app = new App();
        assertEquals(3, app.activity.getPurchaseManager().getPurchaseState("pencil"));
        app.close();
    }
}
