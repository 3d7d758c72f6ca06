// Stand-in for the game's server, which is not rebuilt: the login API that AuthUtil calls, with its
// accounts in memory, listening on loopback only. Start: java stubs/server/GameServer.java PORT
// Mail auth codes are printed on the console in place of sending a mail.
package com.normefen.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

public class GameServer {

	private static final List<String> BANNED_WORDS = List.of("fuck", "shit", "死ね", "ちんこ");
	private static final String RSA = "RSA/ECB/PKCS1Padding";

	static class Account {
		String userId;
		String pass;
		String mail;
		String code;
		boolean confirmed;
	}

	public final KeyPair keyPair;
	private final HttpServer http;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Account> guests = new HashMap<>();
	private final Map<String, Account> mails = new HashMap<>();
	private final Map<String, Account> users = new HashMap<>();
	private final Map<String, Account> tickets = new HashMap<>();
	private int nextUserId = 10001;

	public GameServer(int port) throws IOException, GeneralSecurityException {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024, random);
		keyPair = kpg.generateKeyPair();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		GameServer server = new GameServer(Integer.parseInt(args[0]));
		System.out.println("game server on http://127.0.0.1:" + server.port());
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int status = 200;
		String body;
		try {
			Map<String, String> form = form(ex.getRequestBody());
			System.out.println(ex.getRequestMethod() + " " + path);
			switch (path) {
			case "/api/rest/login/@key":
				body = json("key", hex(keyPair.getPublic().getEncoded()));
				break;
			case "/api/rest/filter/@text":
				String name = new String(Base64.getDecoder().decode(form.get("d")), StandardCharsets.UTF_8);
				body = "{\"result\":" + BANNED_WORDS.stream().anyMatch(name.toLowerCase()::contains) + "}";
				break;
			case "/api/rest/login/@user":
				body = guestUser(fields(form.get("d")));
				break;
			case "/api/rest/login/@ticket":
				body = ticket(fields(form.get("d")), false);
				break;
			case "/api/rest/login/@clientkey":
				body = clientKey(form.get("data"));
				break;
			case "/api/rest/login/mail/@user":
				body = mailUser(fields(form.get("d")));
				break;
			case "/api/rest/login/mail/@auth_req":
				Account account = mails.get(fields(form.get("d")).get("uid"));
				if (account != null) {
					sendCode(account);
				}
				body = "{\"result\":" + (account != null) + "}";
				break;
			case "/api/rest/login/mail/@auth_apply":
				Map<String, String> apply = fields(form.get("d"));
				Account applied = mails.get(apply.get("uid"));
				boolean right = applied != null && applied.code.equals(apply.get("code"));
				if (right) {
					applied.confirmed = true;
				}
				body = "{\"result\":" + right + "}";
				break;
			case "/api/rest/login/mail/@ticket":
				body = ticket(fields(form.get("d")), true);
				break;
			default:
				// any other call of the game needs the session ticket of a login in its cookie
				Account session = tickets.get(cookie(ex, "st"));
				body = session == null ? null : json("uid", session.userId);
			}
		} catch (GeneralSecurityException | RuntimeException e) {
			System.out.println("refused: " + e);
			status = 400;
			body = null;
		}
		if (body == null && status == 200) {
			status = 403;
		}
		byte[] out = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private String guestUser(Map<String, String> f) {
		Account account = guests.get(f.get("uid"));
		if (account == null) {
			account = newAccount(f.get("pass"));
			guests.put(f.get("uid"), account);
			System.out.println("guest " + account.userId + " nickname "
					+ new String(HexFormat.of().parseHex(f.get("n")), StandardCharsets.UTF_8));
		}
		return account.pass.equals(f.get("pass")) ? json("uid", account.userId) : null;
	}

	private String mailUser(Map<String, String> f) {
		Account account = mails.get(f.get("uid"));
		if (account == null) {
			account = newAccount(f.get("pass"));
			account.mail = f.get("uid");
			mails.put(account.mail, account);
			sendCode(account);
		}
		if (!account.pass.equals(f.get("pass"))) {
			return null;
		}
		return "{\"state\":" + (account.confirmed ? 1 : 0) + ",\"uid\":\"" + account.userId + "\"}";
	}

	private String ticket(Map<String, String> f, boolean mail) {
		Account account = users.get(f.get("uid"));
		if (account == null || !account.pass.equals(f.get("pass")) || (mail && !account.confirmed)) {
			return null;
		}
		String st = hex(randomBytes(16));
		tickets.put(st, account);
		return json("st", st);
	}

	private String clientKey(String data) throws GeneralSecurityException {
		StringBuilder clientKey = new StringBuilder();
		for (int i = 0; i < data.length(); i += 256) {
			clientKey.append(decrypt(data.substring(i, Math.min(i + 256, data.length()))));
		}
		PublicKey key = KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(HexFormat.of().parseHex(clientKey)));
		Cipher cipher = Cipher.getInstance(RSA);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		String desKey = hex(randomBytes(8));
		return json("key", hex(cipher.doFinal(desKey.getBytes(StandardCharsets.UTF_8))));
	}

	private Account newAccount(String pass) {
		Account account = new Account();
		account.userId = String.valueOf(nextUserId++);
		account.pass = pass;
		users.put(account.userId, account);
		return account;
	}

	private void sendCode(Account account) {
		account.code = String.format("%06d", random.nextInt(1000000));
		System.out.println("auth code for " + account.mail + ": " + account.code);
	}

	// "a=1,b=2" from the comma-joined RSA blocks of d
	private Map<String, String> fields(String d) throws GeneralSecurityException {
		StringBuilder plain = new StringBuilder();
		for (String block : d.split(",")) {
			plain.append(decrypt(block));
		}
		Map<String, String> fields = new HashMap<>();
		for (String pair : plain.toString().split(",")) {
			int eq = pair.indexOf('=');
			fields.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return fields;
	}

	private String decrypt(String hexBlock) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(RSA);
		cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
		return new String(cipher.doFinal(HexFormat.of().parseHex(hexBlock)), StandardCharsets.UTF_8);
	}

	private static Map<String, String> form(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		in.transferTo(buf);
		Map<String, String> form = new HashMap<>();
		for (String pair : buf.toString(StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String cookie(HttpExchange ex, String name) {
		String header = ex.getRequestHeaders().getFirst("Cookie");
		for (String part : header == null ? new String[0] : header.split(";")) {
			String[] kv = part.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals(name)) {
				return kv[1];
			}
		}
		return null;
	}

	private byte[] randomBytes(int n) {
		byte[] bytes = new byte[n];
		random.nextBytes(bytes);
		return bytes;
	}

	private static String hex(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}

	private static String json(String key, String value) {
		return "{\"" + key + "\":\"" + value + "\"}";
	}
}
