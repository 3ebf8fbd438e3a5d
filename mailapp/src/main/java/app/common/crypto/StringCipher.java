/*
 * encrypt lays out the 12-byte IV followed by the ciphertext and its tag, and decrypt splits that
 * same layout back apart. Both get their AES key from secretKey, so the two calls only have to
 * agree on the key string.
 */
package app.common.crypto;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the strings the app stores (message and account columns, the backup file) with a key
 * string: AES-GCM under the SHA-256 of the key, a fresh IV in front, the whole as one line of
 * Base64. Decrypting with another key, or text that was not made here, throws. The context is not
 * used, so a string encrypted in one app decrypts in another with the same key.
 */
public final class StringCipher {

    /**
     * decrypt reads exactly this many bytes off the front as the IV; changing it changes the
     * layout of every stored string.
     */
    private static final int IV_LENGTH = 12;
    /**
     * doFinal appends a 16-byte tag, so "abc" (3 bytes) seals to 19 bytes, becomes 31 with the IV,
     * and ends up as 44 Base64 characters.
     */
    private static final int TAG_BITS = 128;

    private StringCipher() {
    }

    public static String encrypt(Context context, String key, String plain) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A new random IV on each call makes two encryptions of the same text differ.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[IV_LENGTH + sealed.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(Context context, String key, String encrypted) throws GeneralSecurityException {
        byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
        // doFinal checks the tag over the remaining bytes; a wrong key or altered text fails here
        // with AEADBadTagException, which is a GeneralSecurityException.
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        // SHA-256 gives 32 bytes for any key string, so the result is always a valid AES-256 key.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }
}
