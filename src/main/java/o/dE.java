/*
 * Lazily creates or reloads the device RSA key pair, hands out its public half for registration,
 * stores what registration returns and decrypts server messages. keys() is the only source of the
 * pair: on first use it is read from, or generated into, the device_keys file, and after that it
 * is cached in the singleton. Decryption unwraps the message's symmetric key with the private key,
 * then opens the ciphertext with that key and the message IV.
 */
package o;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnovia.viaprotect.model.EncryptedArtifactWrapper;
import com.belnovia.viaprotect.model.MessageProtos.Messages;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

import sensors.AppEnvironment;
import sensors.ByteCodec;
import sensors.Charsets;
import sensors.PrefsManager;

/**
 * The device's key holder, loaded by name (WelcomeActivity, HomeFragment). One RSA-2048 key pair is
 * made on first use and kept in a private preferences file, so it outlives the process and a wipe
 * of the app's preferences. Messages from the server follow the scheme in EncryptedArtifactWrapper.
 */
public final class dE {
    static final String KEY_FILE = "device_keys";

    private static dE instance;
    private KeyPair keys;

    dE() {
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized dE \u02ca() {
        if (instance == null) {
            instance = new dE();
        }
        return instance;
    }

    /** The device public key as sent in Device.deviceKey: Base64 of its X.509 encoding. */
    public String \u02cb() throws GeneralSecurityException {
        return ByteCodec.encode(keys().getPublic().getEncoded());
    }

    /** Keeps what registration returned: the API key (PREF_APK_KEY_ID) and the server public key. */
    public void \u02ca(String apiKey, String serverPublicKey) {
        // commit writes synchronously, so the server key is on disk before PrefsManager stores the
        // API key and reloads.
        keyFile().edit().putString("serverKey", serverPublicKey).commit();
        PrefsManager.getInstance().setApkKeyId(apiKey);
        PrefsManager.getInstance().reload();
    }

    /** Decrypts a message the server encrypted for this device; returns its JSON text. */
    public String \u02ca(Messages.Message message) throws GeneralSecurityException {
        // Step one of two: the private key unwraps the per-message AES key, which the next call
        // uses with the message IV.
        byte[] key = EncryptedArtifactWrapper.rsa(Cipher.DECRYPT_MODE, keys().getPrivate(),
                message.getEncryptedKey().toByteArray());
        return new String(EncryptedArtifactWrapper.aes(Cipher.DECRYPT_MODE, key, message.getIv().toByteArray(),
                message.getCiphertext().toByteArray()), Charsets.UTF_8);
    }

    /** The server public key stored at registration (Base64 X.509), or null before it. */
    public String getServerKey() {
        return keyFile().getString("serverKey", null);
    }

    static SharedPreferences keyFile() {
        return AppEnvironment.getInstance().getContext().getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized, so two threads cannot generate and store two different pairs.
     */
    private synchronized KeyPair keys() throws GeneralSecurityException {
        if (keys == null) {
            SharedPreferences file = keyFile();
            String pub = file.getString("devicePublic", null);
            String priv = file.getString("devicePrivate", null);
            // Both halves must be present. If either is missing, a new pair overwrites both
            // entries, so the public key changes from any earlier one.
            if (pub == null || priv == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keys = generator.generateKeyPair();
                // The public half is stored in X.509 form and the private half in PKCS#8, the
                // getEncoded formats of RSA keys, which the else branch reads back.
                file.edit().putString("devicePublic", ByteCodec.encode(keys.getPublic().getEncoded()))
                        .putString("devicePrivate", ByteCodec.encode(keys.getPrivate().getEncoded())).commit();
            } else {
                KeyFactory factory = KeyFactory.getInstance("RSA");
                keys = new KeyPair(EncryptedArtifactWrapper.publicKey(ByteCodec.decode(pub)),
                        factory.generatePrivate(new PKCS8EncodedKeySpec(ByteCodec.decode(priv))));
            }
        }
        return keys;
    }
}
