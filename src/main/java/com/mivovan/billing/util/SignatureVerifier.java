package com.mivovan.billing.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the signature that the billing service gives each purchase.
 */
public class SignatureVerifier {
    /**
     * True only when base64Signature is a valid SHA1withRSA signature of signedData under the
     * X.509 RSA public key in base64PublicKey.
     */
    public static boolean verify(String base64PublicKey, String signedData, String base64Signature) {
        // Null or empty input of any kind is rejected here, before the decoders run.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) ||
            TextUtils.isEmpty(base64Signature)) {
            Log.e("SignatureVerifier", "Purchase verification failed: missing data");
            return false;
        }

        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));

            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            // The signer has to sign these same bytes. The tests sign data.getBytes() as well.
            signature.update(signedData.getBytes());
            return signature.verify(Base64.decode(base64Signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e("SignatureVerifier", "Purchase verification failed: " + e);
            return false;
        }
    }
}
