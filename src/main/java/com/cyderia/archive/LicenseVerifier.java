/*
 * Verifies a token of the form payload.signature, both parts in URL-safe Base64, against an RSA
 * public key given as standard Base64 of an X.509 key encoding, and returns the payload only when
 * its SHA256withRSA signature checks.
 */
package com.cyderia.archive;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** Small RSA verifier for short signed license tokens. */
public final class LicenseVerifier {

    /** Returns the payload bytes once their SHA256withRSA signature verifies, otherwise throws. */
    public static byte[] payload(String token, String publicKeyBase64) throws Exception {
        // Length is capped before any decoding or cryptographic work.
        if (token == null || token.length() > 12000) {
            throw new GeneralSecurityException("invalid_token");
        }
        // The -1 limit keeps empty trailing parts, so "a." has two parts and "a.b.c" has three and
        // is rejected.
        String[] parts = token.split("\\.", -1);
        if (parts.length != 2) {
            throw new GeneralSecurityException("invalid_format");
        }
        // Malformed Base64 makes the decoder throw IllegalArgumentException.
        byte[] payload = Base64.getUrlDecoder().decode(parts[0]);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64))));
        verifier.update(payload);
        if (!verifier.verify(Base64.getUrlDecoder().decode(parts[1]))) {
            throw new GeneralSecurityException("invalid_signature");
        }
        return payload;
    }
}
