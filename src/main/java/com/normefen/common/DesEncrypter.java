/*
 * Encrypts and decrypts strings and byte streams with DES in CBC mode and PKCS5 padding, using one
 * key for both directions. Both constructors build a paired encrypt and decrypt cipher with the
 * same key and IV, so `decrypt` reverses `encrypt`. String results are carried as lowercase hex
 * produced by `bytesToHex` and read back by `hexToBytes`. The stream methods copy through a shared
 * 1024-byte buffer, and one of them reports a running byte count to a callback after each chunk.
 */
package com.normefen.common;

import com.normefen.task.ICallbackWithArgsAndReturns;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesEncrypter {

	/**
	 * Scratch buffer reused by every stream method; each read fills at most 1024 bytes, which are
	 * written on before the next read.
	 */
	byte[] buf = new byte[1024];
	/**
	 * Initialized once in a constructor and reused; a finished `doFinal` leaves the cipher reset
	 * to its initialized state, so repeated `encrypt` calls give identical output for identical
	 * input.
	 */
	Cipher ecipher;
	Cipher dcipher;

	public DesEncrypter(String key) throws Exception {
		// The key arrives as hex, two characters per byte; `DESKeySpec` needs at least 8 bytes (16
		// hex characters) and uses only the first 8.
		byte[] keyBytes = hexToBytes(key);
		DESKeySpec keySpec = new DESKeySpec(keyBytes);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey secretKey = keyFactory.generateSecret(keySpec);

		// Both ciphers get this same IV; decryption only reverses encryption when the key and IV
		// match.
		AlgorithmParameterSpec paramSpec = new IvParameterSpec(new byte[8]);

		// PKCS5 padding rounds output up to a multiple of 8 bytes, so a 5-byte string encrypts to
		// 8 bytes, or 16 hex characters.
		ecipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		dcipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

		ecipher.init(Cipher.ENCRYPT_MODE, secretKey, paramSpec);
		dcipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
	}

	public DesEncrypter(SecretKey secretKey) throws Exception {
		AlgorithmParameterSpec paramSpec = new IvParameterSpec(new byte[8]);

		ecipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		dcipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

		ecipher.init(Cipher.ENCRYPT_MODE, secretKey, paramSpec);
		dcipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
	}

	/**
	 * Map key under which the progress callback receives the cumulative number of decrypted bytes.
	 */
	public class MapKey {
		public static final String CURRENT_BYTE = "currentByte";
	}

	public Cipher getDcipher() {
		return dcipher;
	}

	public Cipher getEcipher() {
		return ecipher;
	}

	/**
	 * Encodes the string with the platform default charset, encrypts it in one `doFinal` call and
	 * hex-encodes the result; returns null instead of throwing when the cipher reports a
	 * block-size or padding error.
	 */
	public String encrypt(String str) {
		String result = null;
		byte[] enc;
		try {
			enc = ecipher.doFinal(str.getBytes());
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			return result;
		} catch (BadPaddingException e) {
			e.printStackTrace();
			return result;
		}

		result = this.bytesToHex(enc);
		return result;
	}

	// Encrypt
	public void encrypt(InputStream in, OutputStream out) throws Exception {

		// Bytes written to out will be encrypted
		out = new CipherOutputStream(out, ecipher);

		// Read in the cleartext bytes and write to out to encrypt
		int numRead = 0;
		while ((numRead = in.read(buf)) >= 0) {
			out.write(buf, 0, numRead);
		}
		// Closing the `CipherOutputStream` writes the final padded block and also closes the
		// caller's stream; without it the last block is lost.
		out.close();
	}

	/**
	 * Reverses the string `encrypt`: hex text to bytes, then decryption, then a default-charset
	 * `String`; input that does not decode to a whole number of 8-byte blocks, or that fails the
	 * padding check, yields null.
	 */
	public String decrypt(String str) {
		String result = null;
		byte[] dec;
		try {
			// Decode hex to get bytes
			dec = dcipher.doFinal(hexToBytes(str));
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			return result;
		} catch (BadPaddingException e) {
			e.printStackTrace();
			return result;
		}
		result = new String(dec);
		return result;
	}

	// Decrypt
	public void decrypt(InputStream in, OutputStream out) throws Exception {
		// Bytes read from in will be decrypted
		in = new CipherInputStream(in, dcipher);

		// Read in the decrypt bytes into bytes[] and write to out the cleartext
		// bytes
		int numRead = 0;
		while ((numRead = in.read(buf)) >= 0) {
			out.write(buf, 0, numRead);
		}
		// The caller's output stream is closed here and cannot be written afterwards.
		out.close();
	}

	// Decrypt
	public void decrypt(InputStream in, OutputStream out, ICallbackWithArgsAndReturns callback) throws Exception {
		// Bytes read from in will be decrypted
		in = new CipherInputStream(in, dcipher);
		// Running total of cleartext bytes written so far.
		int currentByte = 0;

		// Read in the decrypt bytes into bytes[] and write to out the cleartext
		// bytes
		int numRead = 0;
		// One map is reused for every callback, so the callback sees the same object with its
		// value replaced; after chunks of 1024 and 500 bytes it is called with 1024 and then 1524.
		Map<String, Object> map = new HashMap<String, Object>();
		while ((numRead = in.read(buf)) >= 0) {
			out.write(buf, 0, numRead);

			currentByte += numRead;
			map.put(MapKey.CURRENT_BYTE, currentByte);
			callback.execute(map);
		}
		out.close();
	}

	/**
	 * Converts each pair of hex characters to one byte: "0aff" gives {10, -1}, since 255 cast to
	 * byte is -1. An odd trailing character is ignored, and a non-hex pair throws
	 * `NumberFormatException`.
	 */
	public byte[] hexToBytes(String hexString) {
		byte[] data = new byte[hexString.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}

	public String bytesToHex(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0, cnt = bytes.length; i < cnt; i++) {
			// The shift sign-extends a negative byte, so the mask keeps only the high nibble; byte
			// -1 becomes "f" here and "f" again below, giving "ff".
			sb.append(Integer.toHexString((bytes[i] >> 4) & 0xF));
			sb.append(Integer.toHexString(bytes[i] & 0xF));
		}
		return sb.toString();
	}

}
