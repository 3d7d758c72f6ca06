/*
 * Checks what EncodeReceipt produces by decrypting it the way the server side would, then the DES
 * stream and string round trips, and Base64Utils against java.util.Base64. EncodeReceipt is only
 * called after a login, since decrypting needs the DES key that login stores in Global.setting as
 * well as the server's RSA private key.
 */
package com.normefen.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.normefen.kiseiju.MainActivity;
import com.normefen.object.OutReturn;
import com.normefen.server.GameServer;
import com.normefen.util.Base64Utils;
import com.normefen.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {

	/**
	 * A purchase with seven string fields; purchaseTime is milliseconds since the epoch, written
	 * as a string.
	 */
	private static final String RECEIPT = "{\"orderId\":\"GPA.1234\",\"packageName\":\"com.normefen.kiseiju\","
			+ "\"productId\":\"gem_100\",\"purchaseTime\":\"1700000000000\",\"purchaseState\":\"0\","
			+ "\"developerPayload\":\"payload-1\",\"purchaseToken\":\"token-abc\"}";

	// the server's side: RSA blocks of 256 hex digits with its private key, then the user's DES key
	private String decrypt(GameServer server, String data) throws Exception {
		// RsaManager takes the private key as hex of its encoded form.
		String privateKey = StringUtils.bytesToHex(server.keyPair.getPrivate().getEncoded());
		StringBuilder des = new StringBuilder();
		// Every 256 hex digits are one RSA block of 128 bytes, decrypted alone and joined as UTF-8
		// text; data whose length is not a multiple of 256 would make substring throw.
		for (int i = 0; i < data.length(); i += 256) {
			OutReturn<byte[]> block = new OutReturn<byte[]>();
			new RsaManager().tryDecrypt(privateKey, data.substring(i, i + 256), block);
			des.append(new String(block.get(), "UTF-8"));
		}
		// The joined text is itself DES ciphertext under the user's key, so the plaintext comes
		// out only after both layers.
		return new DesEncrypter(Global.setting.getDesKey()).decrypt(des.toString());
	}

	@Test
	public void encodeReceiptForTheServer() throws Exception {
		GameServer server = new GameServer(0);
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// The login stores the DES key that EncodeReceipt encrypts with.
			activity.GetSecureTicket("1", "http://127.0.0.1:" + server.port(), "Taro");
			JSONObject encoded = new JSONObject(activity.EncodeReceipt(RECEIPT, "sig-xyz", "original-json"));
			// data1 holds the receipt fields under upper-case keys, data2 the original JSON, data3
			// the signature, each encrypted on its own.
			JSONObject data = new JSONObject(decrypt(server, encoded.getString("data1")));
			assertEquals("GPA.1234", data.getString("ORDER_ID"));
			assertEquals("gem_100", data.getString("PRODUCT_ID"));
			assertEquals("payload-1", data.getString("DEVELOPER_PAYLOAD"));
			assertEquals("token-abc", data.getString("PURCHASE_TOKEN"));
			// PURCHASE_DATE is purchaseTime formatted as yyyy-MM-dd HH:mm:ss in the default time
			// zone.
			assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L)),
					data.getString("PURCHASE_DATE"));
			assertEquals("original-json", decrypt(server, encoded.getString("data2")));
			assertEquals("sig-xyz", decrypt(server, encoded.getString("data3")));

			// With purchaseToken renamed, the receipt is invalid and the answer is an error JSON
			// rather than data fields.
			assertEquals("{\"ERROR\":\"RECEIPT_TASK_ERR_INVALID_DATA\"}",
					activity.EncodeReceipt(RECEIPT.replace("purchaseToken", "token"), "sig-xyz", "original-json"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void desStreamRoundTripCountsTheBytes() throws Exception {
		StringBuilder text = new StringBuilder();
		// Builds over 3000 characters with multi-byte UTF-8 text, so the stream holds several
		// kilobytes and characters of more than one byte.
		while (text.length() < 3000) {
			text.append("寄生獣 receipt line ").append(text.length()).append('\n');
		}
		byte[] plain = text.toString().getBytes("UTF-8");
		DesEncrypter des = new DesEncrypter("0123456789abcdef");
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		des.encrypt(new ByteArrayInputStream(plain), encrypted);

		ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
		final List<Object> progress = new ArrayList<Object>();
		// The progress callback reports CURRENT_BYTE; its last value must equal the plaintext
		// length, so it counts decrypted bytes rather than ciphertext.
		des.decrypt(new ByteArrayInputStream(encrypted.toByteArray()), decrypted, args -> {
			progress.add(args.get(DesEncrypter.MapKey.CURRENT_BYTE));
			return null;
		});
		assertArrayEquals(plain, decrypted.toByteArray());
		assertEquals(plain.length, progress.get(progress.size() - 1));
		// The string forms must round-trip the same text.
		assertEquals(text.toString(), des.decrypt(des.encrypt(text.toString())));
	}

	@Test
	public void base64AgreesWithTheJdk() {
		// Bytes with the high bit set (0xfb, 0xff, 0x80) catch sign errors; prefixes of 0 to 5
		// bytes cover every padding case, the empty input included.
		byte[] bytes = { (byte) 0xfb, (byte) 0xff, 0x00, 0x7f, (byte) 0x80 };
		for (int n = 0; n <= bytes.length; n++) {
			byte[] in = Arrays.copyOf(bytes, n);
			String jdk = Base64.getEncoder().encodeToString(in);
			assertEquals(jdk, Base64Utils.toBase64(in));
			assertArrayEquals(in, Base64Utils.toBytesFromBase64(jdk));
		}
	}
}
