/*
 * Turns key text into an RSA PublicKey. Whitespace is dropped, the text is checked for base64
 * shape, the bytes come from Scanner.decode, and KeyFactory parses them as an X.509 spec. Each
 * failure inside the parsing step is rethrown as InvalidKeyException.
 */
package com.dortelix.sdk.playback;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Turns a base64 X.509 (SubjectPublicKeyInfo) RSA public key into a PublicKey.
 */
public final class KeyDecoder {

    private KeyDecoder() {
    }

    /** @throws InvalidKeyException for null, text that is not base64, or bytes that are no RSA key */
    public static PublicKey decode(String base64) throws InvalidKeyException {
        if (base64 == null) {
            throw new InvalidKeyException("No public key given");
        }
        // Whitespace anywhere is removed first, so keys wrapped over several lines or padded with
        // spaces still pass the shape check below.
        String text = base64.replaceAll("\\s", "");
        if (text.isEmpty() || text.length() % 4 != 0 || !text.matches("[A-Za-z0-9+/]*={0,2}")) {
            throw new InvalidKeyException("Public key is not valid base64");
        }
        byte[] encoded = Scanner.decode(text);
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException("Not an X.509 encoded RSA public key", e);
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeyException("RSA is not available", e);
        } catch (RuntimeException e) {
            throw new InvalidKeyException("Not an X.509 encoded RSA public key", e);
        }
    }
}
