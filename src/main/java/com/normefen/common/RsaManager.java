/*
 * Generates RSA key pairs and performs RSA encryption and decryption with keys passed as hex
 * strings. Each method reports success as a boolean and delivers its result through an OutReturn
 * holder. tryCreateKey produces a hex X.509 public key and a hex PKCS#8 private key. tryEncrypt
 * and tryDecrypt turn those strings back into key objects through the private factory helpers
 * before each cipher call. The class keeps no mutable state and builds a fresh KeyFactory and
 * Cipher on every call, so one instance can serve unrelated keys.
 */
package com.normefen.common;

import com.normefen.object.OutReturn;
import com.normefen.object.Tuple;
import com.normefen.util.StringUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaManager {

	private static final String ALGORITHM = "RSA";

	private static final String PADDING = "RSA/ECB/PKCS1Padding";	//RSAで暗号化

	//鍵ペアの生成（16進文字列の公開鍵・秘密鍵）
	public boolean tryCreateKey(OutReturn<Tuple<String, String>> out) {
		// success stays false unless every step completes, and out is written just before it turns
		// true, so on false the holder keeps whatever it had before.
		boolean success = false;

		try {
			//鍵を作る
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(ALGORITHM);

			//鍵のサイズ
			SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
			// Keys are 1024 bits, so each ciphertext is 128 bytes and PKCS#1 padding leaves at
			// most 117 bytes of plaintext per tryEncrypt call.
			kpg.initialize(1024, rand);

			//鍵を作る
			KeyPair pair = kpg.generateKeyPair();

			String publicKey = StringUtils.bytesToHex(pair.getPublic().getEncoded());
			String privateKey = StringUtils.bytesToHex(pair.getPrivate().getEncoded());
			// The tuple holds the public key first and the private key second, in the X.509 and
			// PKCS#8 encodings that createPublicKeyObject and createPrivateKeyObject decode.
			out.set(new Tuple<String, String>(publicKey, privateKey));

			success = true;
		}
		catch(NoSuchAlgorithmException e) {
		}

		return success;
	}

	/**
	 * 公開鍵オブジェクト作成
	 * @param publicKey 公開鍵文字列
	 * @return 公開鍵オブジェクト
	 */
	private PublicKey createPublicKeyObject(String publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
		KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);

		byte[] publicKeyBytes = StringUtils.hexToBytes(publicKey);

		// The hex must decode to an X.509 SubjectPublicKeyInfo encoding such as
		// getPublic().getEncoded() returns; other bytes raise InvalidKeySpecException, which
		// tryEncryptToByte turns into false.
		return keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
	}

	/**
	 * 秘密鍵オブジェクト作成
	 * @param privateKey 秘密鍵文字列
	 * @return 秘密鍵オブジェクト
	 */
	private PrivateKey createPrivateKeyObject(String privateKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
		KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);

		byte[] privateKeyBytes = StringUtils.hexToBytes(privateKey);

		// The hex must decode to a PKCS#8 encoding such as getPrivate().getEncoded() returns;
		// other bytes raise InvalidKeySpecException, which tryDecryptToByte turns into false.
		return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
	}

	/**
	 * 暗号化
	 * @param publicKey 公開鍵
	 * @param data 暗号化したい文字列
	 * @param out 暗号化された文字列
	 * @return 成否
	 */
	public boolean tryEncrypt(String publicKey, byte[] data, OutReturn<String> out) {
		OutReturn<byte[]> outByte = new OutReturn<byte[]>();
		boolean ret = this.tryEncryptToByte(publicKey, data, outByte);
		if(ret) {
			// out is written only when encryption succeeded; on false it is left untouched.
			out.set(StringUtils.bytesToHex(outByte.get()));
		}

		return ret;
	}

	private boolean tryEncryptToByte(String publicKey, byte[] data, OutReturn<byte[]> out) {
		// success starts true and any caught exception flips it. For example, 200 bytes of data
		// under a 1024-bit key exceed the 117-byte limit, so doFinal throws and the method returns
		// false.
		boolean success = true;

		try {
			PublicKey publicKeyObj = this.createPublicKeyObject(publicKey);

			//暗号化・復号化のインスタンスを作成
			Cipher cipher = Cipher.getInstance(PADDING);

			//暗号化モードで初期化
			cipher.init(Cipher.ENCRYPT_MODE, publicKeyObj);

			//暗号化された文字列を返す
			out.set(cipher.doFinal(data));
		}
		catch(IllegalBlockSizeException e) {
			success = false;
		}
		catch(BadPaddingException e) {
			success = false;
		}
		catch(InvalidKeyException e) {
			success = false;
		}
		catch(NoSuchAlgorithmException e) {
			success = false;
		}
		catch(NoSuchPaddingException e) {
			success = false;
		}
		catch(InvalidKeySpecException e) {
			success = false;
		}

		return success;
	}

	/**
	 * 復号化
	 * @param privateKey 秘密鍵
	 * @param encryptDataHex 暗号化されたデータ（16進文字列）
	 * @param out 復号化されたデータ
	 * @return 成否
	 */
	public boolean tryDecrypt(String privateKey, String encryptDataHex, OutReturn<byte[]> out) {
		OutReturn<byte[]> outByte = new OutReturn<byte[]>();
		// The hex conversion runs outside any try block, so anything hexToBytes throws reaches the
		// caller instead of becoming false.
		byte[] encryptData = StringUtils.hexToBytes(encryptDataHex);

		boolean ret = this.tryDecryptToByte(privateKey, encryptData, outByte);
		if(ret) {
			out.set(outByte.get());
		}

		return ret;
	}

	private boolean tryDecryptToByte(String privateKey, byte[] encryptData, OutReturn<byte[]> out) {
		boolean success;

		try {
			PrivateKey privateKeyObj = this.createPrivateKeyObject(privateKey);

			Cipher cipher = Cipher.getInstance(PADDING);

			cipher.init(Cipher.DECRYPT_MODE, privateKeyObj);

			// doFinal throws BadPaddingException when the private key does not match the
			// encrypting public key or the ciphertext was altered, and this ends as false.
			byte[] plain = cipher.doFinal(encryptData);

			out.set(plain);
			success = true;
		}
		catch(IllegalBlockSizeException e) {
			success = false;
		}
		catch(BadPaddingException e) {
			success = false;
		}
		catch(InvalidKeyException e) {
			success = false;
		}
		catch(NoSuchAlgorithmException e) {
			success = false;
		}
		catch(NoSuchPaddingException e) {
			success = false;
		}
		catch(InvalidKeySpecException e) {
			success = false;
		}

		return success;
	}
}
