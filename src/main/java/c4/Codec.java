/*
 * Static AES-GCM encryption and decryption of preference strings. Both directions derive the same
 * 256-bit key by hashing the key text with SHA-256, so only the key string has to match. The
 * output is 12 IV bytes followed by the ciphertext with its 16-byte tag, in Base64 without line
 * breaks, and decrypt splits it back in that order.
 */
package c4;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of the stored preferences (storage.SecurePrefs, storage.PrefsWriter): AES-GCM under
 * the SHA-256 of the key text, a fresh IV for each value, stored as Base64 of IV and ciphertext.
 * A value that another key wrote, or that was changed since, fails to decrypt.
 */
public final class Codec {
    private static final String DEFAULT_KEY = "storage.SecurePrefs";
    private static final int IV_LENGTH = 12;

    private Codec() {
    }

    /** The key that every stored preference shares. */
    public static String defaultKey() {
        return DEFAULT_KEY;
    }

    public static String encrypt(String key, String value) throws GeneralSecurityException {
        // A fresh random IV per call makes the same value encrypt to different text each time, as
        // GCM needs a new IV for each encryption under one key.
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
        // copyOf sizes the array to the full length with the IV first, and the ciphertext then
        // fills the rest.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String value) throws GeneralSecurityException {
        byte[] in = Base64.decode(value, Base64.NO_WRAP);
        // Input no longer than the IV cannot hold a ciphertext. A real value is at least 12 + 16
        // bytes, since even an empty string yields a 16-byte tag.
        if (in.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Not an encrypted value");
        }
        // doFinal throws AEADBadTagException, a GeneralSecurityException, when the key or the
        // bytes do not match.
        byte[] plain = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, IV_LENGTH))
                .doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the GCM tag length in bits.
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
