// Stands in for the backend's side of the device encryption (the real server can't be had here):
// it opens uploaded EncryptedArtifactWrappers with the server private key and encrypts report
// messages for a device public key, with the scheme described in EncryptedArtifactWrapper.
package com.belnovia.viaprotect.model;

import com.belnovia.viaprotect.model.MessageProtos.Messages;
import com.google.gson.Gson;
import com.google.protobuf.ByteString;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;

import javax.crypto.Cipher;

import sensors.Charsets;

public final class BackendCrypto {

    /** A new server key pair; its public half goes to devices as Base64 text (see publicKeyText). */
    public static KeyPair newServerKeys() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** The form sent as RegisterResponse serverKey: Base64 of the X.509 encoding. */
    public static String publicKeyText(KeyPair keys) {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** The Artifact JSON inside an artifact/create body that carries an EncryptedArtifactWrapper. */
    public static String decryptArtifact(String body, PrivateKey serverKey) throws GeneralSecurityException {
        EncryptedArtifactWrapper wrapper = new Gson().fromJson(body, EncryptedArtifactWrapper.class);
        Base64.Decoder b64 = Base64.getDecoder();
        byte[] key = EncryptedArtifactWrapper.rsa(Cipher.DECRYPT_MODE, serverKey, b64.decode(wrapper.ephemeralKey));
        return new String(EncryptedArtifactWrapper.aes(Cipher.DECRYPT_MODE, key, b64.decode(wrapper.iv),
                b64.decode(wrapper.data)), Charsets.UTF_8);
    }

    /** json encrypted for the device whose Device.deviceKey (Base64 X.509) is given. */
    public static Messages.Message encryptMessage(String json, String deviceKey) throws GeneralSecurityException {
        byte[] key = EncryptedArtifactWrapper.random(32);
        byte[] iv = EncryptedArtifactWrapper.random(12);
        return Messages.Message.newBuilder()
                .setEncryptedKey(ByteString.copyFrom(EncryptedArtifactWrapper.rsa(Cipher.ENCRYPT_MODE,
                        EncryptedArtifactWrapper.publicKey(Base64.getDecoder().decode(deviceKey)), key)))
                .setIv(ByteString.copyFrom(iv))
                .setCiphertext(ByteString.copyFrom(EncryptedArtifactWrapper.aes(Cipher.ENCRYPT_MODE, key, iv,
                        json.getBytes(Charsets.UTF_8))))
                .build();
    }
}
