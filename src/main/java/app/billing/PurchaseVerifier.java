/*
 * Turns a base64 X.509 key into an RSA PublicKey and uses it to check base64 SHA1withRSA
 * signatures over UTF-8 text. A key that fails to parse surfaces as IOException, while every
 * failure during verification collapses to false.
 */
package app.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's SHA1withRSA signature against the store's public key.
 */
public class PurchaseVerifier {

    /**
     * @param encodedPublicKey base64 of an X.509 RSA public key
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            // Base64.decode throws IllegalArgumentException on malformed input; it is caught below
            // with the key-spec error and rethrown as IOException.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // RSA is a standard KeyFactory algorithm, so its absence is treated as a platform
            // error rather than a bad key.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException | IllegalArgumentException e) {
            throw new IOException("Invalid key: " + e.getMessage(), e);
        }
    }

    /**
     * True only when the base64 signature verifies over signedData.
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        if (publicKey == null || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes("UTF-8"));
            // A signature that is not valid base64 throws IllegalArgumentException here and ends
            // as false, just like a mismatch.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException
                | IllegalArgumentException | IOException e) {
            return false;
        }
    }
}
