/*
 * Encrypts an Artifact's JSON for the upload queue and rebuilds the posted wrapper from what was
 * stored. encryptToFile seals the JSON under a new random AES key, writes the IV and then the
 * ciphertext to the file, and returns that key RSA-encrypted and Base64-encoded so the caller can
 * keep it next to the file path. fromFile later reads the file back and splits it at IV_LENGTH
 * into the iv and data fields. random, publicKey, rsa and aes are the primitives both paths rely
 * on.
 */
package com.belnovia.viaprotect.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import o.dE;
import sensors.ByteCodec;
import sensors.Charsets;

/**
 * One queued artifact as posted to artifact/create. The scheme, shared by the device (o.dE) and the
 * server: a fresh AES-256 key encrypts the JSON with AES-GCM (12-byte IV, 128-bit tag), and that
 * key is encrypted with RSA-OAEP (SHA-256, MGF1 SHA-256) for the receiver's public key. All fields
 * are Base64.
 */
public class EncryptedArtifactWrapper {

	/** The artifact's AES key, encrypted for the server public key stored at registration. */
	String ephemeralKey;
	/**
	 * Base64 of the first IV_LENGTH bytes of the queue file.
	 */
	String iv;
	/** AES-GCM ciphertext of the Artifact JSON, tag included. */
	String data;

	/**
	 * The file layout depends on this value: changing it would make fromFile split files already
	 * queued at the wrong offset.
	 */
	private static final int IV_LENGTH = 12;

	/**
	 * Collection side: encrypts the Artifact JSON into file (IV first, then the ciphertext) and
	 * returns the ephemeral key to keep with the queue row.
	 */
	public static String encryptToFile(String artifactJson, File file) throws GeneralSecurityException, IOException {
		String serverKey = dE.\u02ca().getServerKey();
		// Thrown before anything is written, so the caller's file stays empty and can simply be
		// deleted.
		if (serverKey == null)
			throw new KeyException("No server key: the device is not registered");
		// Thirty-two random bytes make an AES-256 key, and each artifact gets its own key.
		byte[] key = random(32);
		byte[] iv = random(IV_LENGTH);
		// GCM adds no padding, only a 16-byte tag: for example, 1000 bytes of JSON give 1016 bytes
		// here, so the file holds 12 + 1016 = 1028 bytes.
		byte[] sealed = aes(Cipher.ENCRYPT_MODE, key, iv, artifactJson.getBytes(Charsets.UTF_8));
		FileOutputStream out = new FileOutputStream(file);
		// The finally block closes the stream even if a write fails; a partly written file is left
		// for the caller to remove.
		try {
			out.write(iv);
			out.write(sealed);
		} finally {
			out.close();
		}
		// The stored server key is Base64 of an X.509 encoded RSA public key; only the wrapped AES
		// key leaves this method, never the raw one.
		return ByteCodec.encode(rsa(Cipher.ENCRYPT_MODE, publicKey(ByteCodec.decode(serverKey)), key));
	}

	/**
	 * Upload side: the wrapper for a queued artifact file and its ephemeral key.
	 */
	public static EncryptedArtifactWrapper fromFile(String ephemeralKey, String path) throws IOException {
		RandomAccessFile in = new RandomAccessFile(path, "r");
		// The whole file is read into memory at once.
		byte[] all = new byte[(int) in.length()];
		try {
			in.readFully(all);
		} finally {
			in.close();
		}
		EncryptedArtifactWrapper wrapper = new EncryptedArtifactWrapper();
		wrapper.ephemeralKey = ephemeralKey;
		// Mirrors the encryptToFile layout: for example, a 1028-byte file gives a 12-byte iv and
		// 1016 bytes of data, ciphertext and tag together.
		wrapper.iv = ByteCodec.encode(Arrays.copyOfRange(all, 0, IV_LENGTH));
		wrapper.data = ByteCodec.encode(Arrays.copyOfRange(all, IV_LENGTH, all.length));
		return wrapper;
	}

	public static byte[] random(int length) {
		byte[] bytes = new byte[length];
		// A new SecureRandom on each call, seeded by the platform.
		new SecureRandom().nextBytes(bytes);
		return bytes;
	}

	public static PublicKey publicKey(byte[] x509) throws GeneralSecurityException {
		// Expects the DER bytes of an X.509 SubjectPublicKeyInfo, as decoded from the stored
		// server key.
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509));
	}

	/** RSA-OAEP with SHA-256 for both the digest and MGF1, named in full so every provider agrees. */
	public static byte[] rsa(int mode, Key key, byte[] input) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
		cipher.init(mode, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
				PSource.PSpecified.DEFAULT));
		// For example, with a 2048-bit key OAEP with SHA-256 accepts at most 256 - 2*32 - 2 = 190
		// bytes of input, far more than the 32-byte AES key, and always outputs 256 bytes.
		return cipher.doFinal(input);
	}

	public static byte[] aes(int mode, byte[] key, byte[] iv, byte[] input) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// A 128-bit tag; in decrypt mode doFinal checks the tag and throws AEADBadTagException if
		// the IV, key or data do not match. A fresh key and IV on every encryption keep each key
		// and IV pair unique.
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher.doFinal(input);
	}
}
