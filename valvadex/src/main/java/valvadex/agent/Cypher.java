/*
 * Encrypts and decrypts byte arrays with AES in CBC mode, using a key cut from the SHA-256 digest
 * of a secret. Each encryption draws a fresh random IV and puts it in front of the ciphertext, and
 * decryption reads it back from there. Any failure comes out as an IllegalStateException.
 */
package valvadex.agent;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with a key derived from the given secret; each message carries its random IV in front.
 */
public class Cypher {
	private final SecretKeySpec key;
	private final SecureRandom random = new SecureRandom();

	/**
	 * bits 0 means 128; 192 and 256 take a longer key.
	 */
	public Cypher(byte[] secret, int bits) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret);
			// Key length in bytes: bits 0 gives 16 and 256 gives 32, the whole digest.
			int len = bits <= 0 ? 16 : bits / 8;
			byte[] k = new byte[len];
			System.arraycopy(digest, 0, k, 0, len);
			this.key = new SecretKeySpec(k, "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] encrypt(byte[] data) {
		try {
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] body = c.doFinal(data);
			// Layout is IV then ciphertext: 5 bytes of data pad to a 16-byte body, giving 32 bytes
			// out.
			byte[] out = new byte[16 + body.length];
			System.arraycopy(iv, 0, out, 0, 16);
			System.arraycopy(body, 0, out, 16, body.length);
			return out;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] decrypt(byte[] data, int off, int len) {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, off, 16));
			// len counts the leading IV, so the ciphertext is the len - 16 bytes after it.
			return c.doFinal(data, off + 16, len - 16);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
