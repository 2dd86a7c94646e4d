/*
 * Encrypts and decrypts short strings with one random 32-byte key, and reads encrypted preference
 * values. Both directions fetch the key through key(), which shares the device_keys file with dE.
 * Encryption prepends a fresh 12-byte IV to each ciphertext; decryption splits the decoded bytes
 * at 12 again.
 */
package o;

import android.content.SharedPreferences;

import com.belnovia.viaprotect.model.EncryptedArtifactWrapper;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;

import sensors.AppEnvironment;
import sensors.ByteCodec;
import sensors.Charsets;

/**
 * Local encryption, loaded by name: security feed rows (GetNotificationsListAsyncTask,
 * NotificationsFragment) and the secure preference lookup PrefsManager reaches through
 * fa.ClassFinder. AES-256-GCM with a key made once for this device and kept next to the device
 * keys; the text form is Base64 of IV + ciphertext.
 */
public final class fa {

    public static String \u02ca(String plain) throws GeneralSecurityException {
        // A fresh random IV on every call, so equal plaintexts give different stored strings.
        byte[] iv = EncryptedArtifactWrapper.random(12);
        byte[] sealed = EncryptedArtifactWrapper.aes(Cipher.ENCRYPT_MODE, key(), iv, plain.getBytes(Charsets.UTF_8));
        // Example: a 12-byte IV and a 20-byte sealed output give a 32-byte array, with the IV in
        // bytes 0 to 11.
        byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return ByteCodec.encode(out);
    }

    public static String \u02cb(String stored) throws GeneralSecurityException {
        byte[] in = ByteCodec.decode(stored);
        // Text that decodes to fewer than 12 bytes makes copyOfRange throw
        // IllegalArgumentException.
        return new String(EncryptedArtifactWrapper.aes(Cipher.DECRYPT_MODE, key(), Arrays.copyOf(in, 12),
                Arrays.copyOfRange(in, 12, in.length)), Charsets.UTF_8);
    }

    /**
     * The decrypted value stored under key in the app's preferences, or defValue when there is none.
     * PrefsManager invokes it on its preferences object; being static, it reads the same preferences.
     */
    public static String \u02ca(String key, String defValue) throws GeneralSecurityException {
        String stored = AppEnvironment.getInstance().getPrefs().getString(key, null);
        // A missing key returns defValue without reading or creating the local key.
        return stored == null ? defValue : \u02cb(stored);
    }

    private static synchronized byte[] key() {
        SharedPreferences file = dE.keyFile();
        String key = file.getString("localKey", null);
        // Made once and committed synchronously; the method is synchronized so two threads cannot
        // store different keys.
        if (key == null) {
            key = ByteCodec.encode(EncryptedArtifactWrapper.random(32));
            file.edit().putString("localKey", key).commit();
        }
        return ByteCodec.decode(key);
    }
}
