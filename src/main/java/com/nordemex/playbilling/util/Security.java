package com.nordemex.playbilling.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the holder of the app's public key.
 */
public class Security {
	private static final String TAG = "BillingHelper";

	/**
	 * base64PublicKey is an X.509 RSA public key and signature a Base64 SHA1withRSA signature of
	 * signedData's UTF-8 bytes. An empty argument, a key or signature that does not decode, or a
	 * signature that does not match gives false.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Log.e(TAG, "Purchase verification failed: missing key, data or signature");
			return false;
		}
		try {
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes("UTF-8"));
			if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
				return true;
			}
			Log.e(TAG, "Purchase verification failed: signature does not match");
		} catch (Exception e) {
			Log.e(TAG, "Purchase verification failed: " + e);
		}
		return false;
	}
}
