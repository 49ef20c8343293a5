/*
 * Checks LicenseVerifier.payload with tokens signed here: the URL-safe unpadded Base64 of the
 * payload, a dot, then the same encoding of its SHA256withRSA signature. A good token gives back
 * the exact payload bytes. A swapped signature, an extra or missing dot, null and an overlong
 * string each raise a GeneralSecurityException whose message is the reason.
 */
package com.cyderia.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;

public class LicenseVerifierTest {
    // A key pair of the test's own: it never reaches the app, whose licence check stays keyless.
    static final KeyPair KEYS = keys();
    static final String KEY = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());

    /**
     * Failures become AssertionError because a static initializer can't throw checked exceptions.
     */
    static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String token(byte[] payload) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KEYS.getPrivate());
        signer.update(payload);
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        return url.encodeToString(payload) + "." + url.encodeToString(signer.sign());
    }

    /**
     * Passes only if payload throws with exactly this message; if payload returns, the test fails
     * with the reason as its text.
     */
    static void refused(String token, String reason) throws Exception {
        try {
            LicenseVerifier.payload(token, KEY);
            fail(reason);
        } catch (GeneralSecurityException e) {
            assertEquals(reason, e.getMessage());
        }
    }

    @Test
    public void aSignedPayloadComesBackAndEveryOtherFormIsRefused() throws Exception {
        byte[] payload = "{\"v\":1}".getBytes(StandardCharsets.UTF_8);
        String good = token(payload);
        assertArrayEquals(payload, LicenseVerifier.payload(good, KEY));
        String other = token("{\"v\":2}".getBytes(StandardCharsets.UTF_8));
        // This pairs the first token's payload with the second token's signature. Both parts are
        // well-formed, so only the signature check can refuse it.
        refused(good.substring(0, good.indexOf('.')) + other.substring(other.indexOf('.')), "invalid_signature");
        refused(good + ".", "invalid_format");
        refused(good.replace(".", ""), "invalid_format");
        refused(null, "invalid_token");
        // This string has no dot, yet it is refused as invalid_token, like null, and not as
        // invalid_format.
        refused("a".repeat(12001), "invalid_token");
    }
}
