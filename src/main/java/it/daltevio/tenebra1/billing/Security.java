package it.daltevio.tenebra1.billing;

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
 * Verifies purchase signatures against an RSA public key.
 */
public class Security {

    /**
     * Security-related methods for verifying purchase signatures on the device.
     */

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IOException if the key specification is invalid
     */
    public static PublicKey parsePublicKey(String encodedPublicKey) throws IOException {

        try {
            //generate key spec from base64 encoded public key
            byte[] decodedKey = Base64.decode(encodedPublicKey,Base64.DEFAULT);
            // The decoded bytes must be an X.509 SubjectPublicKeyInfo structure for an RSA key.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            //RSA algorithm not available
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            //dispatch exception
            String msg = "Invalid key specification: " + e;
            // Converted to IOException so callers treat a malformed key as a failed check.
            throw new IOException(msg);
        }

    }

    /**
     * Verifies that the data's signature matches ::key public.
     * @return True if signature is valid, False otherwise
     */
    public static boolean verifySignature(PublicKey key, String signedData, String signature) {

        byte[] decodedSignature;
        //try to decode signature base64
        try {
            // Android's Base64.decode throws IllegalArgumentException on bad input, which counts
            // as invalid.
            decodedSignature = Base64.decode(signature,Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            //catch invalid base64
            return false;
        }

        // signedData is turned into bytes with the platform default charset, UTF-8 on Android, and
        // must match the bytes that were signed.
        try {
            //generate signature instance with RSA algorithm
            Signature sig;
            // SHA1withRSA must match the algorithm used to sign the data.
            sig = Signature.getInstance("SHA1withRSA");
            //initialize verify
            sig.initVerify(key);
            //get raw data to update instance
            sig.update(signedData.getBytes());
            //if self verify fails
            if (!sig.verify(decodedSignature)) {
                //return unsecure
                return false;
            }
            //return secure
            return true;
        } catch (NoSuchAlgorithmException e) {
            //signature algorithm not available
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            //dispatch security error
            return false;
        } catch (SignatureException e) {
            //catch signature error
            return false;
        }
    }

    /**
     * Verifies that the signed data was signed with the given Base64-encoded public key.
     *
     * @param base64PublicKey The Base64-encoded public key
     * @param signedData The data signed by the in-app billing service
     * @param signature The signature of the data, signed with the private key
     * @return True if all values are present and the signature is valid
     *
     * @throws IOException if the public key specification is invalid
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        //if any param is empty
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            //validation failed
            return false;
        }

        //get public key
        PublicKey key = parsePublicKey(base64PublicKey);
        //verify signature
        return verifySignature(key, signedData, signature);

    }

}
