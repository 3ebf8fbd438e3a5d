/*
 * Checks StringCipher's round trip. Text encrypted with a key string decrypts unchanged with the
 * same key, and the ciphertext neither shows the plain text nor contains a line break. Decrypting
 * with a different key must throw.
 */
package app.common.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringCipherTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void whatIsEncryptedWithAKeyDecryptsWithIt() throws Exception {
        // The sample mixes non-ASCII letters, a long dash, quotes, braces and a newline, so the
        // round trip covers multi-byte characters and line breaks.
        String plain = "Re: Zürich — {\"db_version\": 7}\nline two";
        String encrypted = StringCipher.encrypt(context, "CIPHER_KEY_PLACEHOLDER", plain);
        assertFalse(encrypted.contains("db_version"));
        // A newline in the plain text must not survive into the encrypted form.
        assertFalse(encrypted.contains("\n"));
        assertEquals(plain, StringCipher.decrypt(context, "CIPHER_KEY_PLACEHOLDER", encrypted));
    }

    @Test
    public void anotherKeyDoesNotDecrypt() throws Exception {
        String encrypted = StringCipher.encrypt(context, "<backup-cipher-key>", "secret");
        try {
            StringCipher.decrypt(context, "<cipher-password>", encrypted);
            // Reaching this line means decrypt returned text for a key the text was not encrypted
            // with; any exception counts as the expected refusal.
            fail("decrypted with the wrong key");
        } catch (Exception expected) {
            // the callers keep the stored text or give up
        }
    }
}
