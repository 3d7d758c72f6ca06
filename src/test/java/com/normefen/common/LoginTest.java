/*
 * Runs MainActivity's login calls against a local GameServer: guest login with a nickname, refused
 * and failed logins, nickname checks, a mail account's auth-code exchange, and an HttpRestfulTask
 * that carries the ticket the login got. Each login answer is a JSON string whose result field the
 * tests read; on success it also carries the ticket st and the user agent ua. Every test starts
 * its own server and activity, and state kept in Global and Global.setting is what links one call
 * to the next.
 */
package com.normefen.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.normefen.kiseiju.MainActivity;
import com.normefen.object.OutReturn;
import com.normefen.server.GameServer;
import com.normefen.task.HttpRestfulTask;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private GameServer server;
	private String apiUrl;
	private MainActivity activity;

	@Before
	public void start() throws Exception {
		// Built with 0; apiUrl uses whatever port the server then reports, with a trailing slash.
		server = new GameServer(0);
		apiUrl = "http://127.0.0.1:" + server.port() + "/";
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void stop() {
		// Each test starts its own server, so each is stopped after its test.
		server.stop();
	}

	private String result(String json) throws Exception {
		return new JSONObject(json).getString("result");
	}

	@Test
	public void guestLoginKeepsItsUserUntilCleared() throws Exception {
		activity.SetNickName("Taro");
		// A nickname was set just before and this call passes none; the answer echoes Global.st, a
		// 32-character ticket, the user agent, and a 16-hex-digit DES key is stored.
		JSONObject answer = new JSONObject(activity.GetSecureTicket("1", apiUrl, ""));
		assertEquals("OK", answer.getString("result"));
		assertEquals(Global.st, answer.getString("st"));
		assertEquals(32, Global.st.length());
		assertEquals(AuthUtil.getUserAgent(), answer.getString("ua"));
		assertTrue(Global.setting.getDesKey().matches("[0-9a-f]{16}"));
		assertTrue(activity.UserIdPassExist());
		String userId = Global.setting.getUserId();

		// Logging in again with another nickname keeps the same user ID: the user made first is
		// reused.
		assertEquals("OK", result(activity.GetSecureTicket("1", apiUrl, "Hanako")));
		assertEquals(userId, Global.setting.getUserId());

		// ClearUserInfo removes the stored ID and pass, so UserIdPassExist turns false.
		activity.ClearUserInfo();
		assertFalse(activity.UserIdPassExist());
	}

	// passes each call on to the server but the one for the user's DES key, which fails
	private HttpServer withoutDesKey() throws Exception {
		// Loopback with port 0 gives the proxy a free port; backlog 0 means the system default.
		HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		proxy.createContext("/", ex -> {
			int status = 500;
			byte[] body = new byte[0];
			// A path ending in @clientkey gets 500 with no body; any other request is forwarded
			// with its method and, for POST, its body.
			if (!ex.getRequestURI().getPath().endsWith("@clientkey")) {
				HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + ex.getRequestURI().getPath()).openConnection();
				con.setRequestMethod(ex.getRequestMethod());
				if (ex.getRequestMethod().equals("POST")) {
					con.setDoOutput(true);
					con.getOutputStream().write(ex.getRequestBody().readAllBytes());
				}
				status = con.getResponseCode();
				body = con.getInputStream().readAllBytes();
			}
			// -1 as the length tells the JDK server there is no body at all, which an empty reply
			// needs.
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		proxy.start();
		return proxy;
	}

	@Test
	public void refusedLoginAnswersTheErrorJson() throws Exception {
		HttpServer proxy = withoutDesKey();
		try {
			// When fetching the DES key fails, the login answers Error_Network with an empty st.
			assertEquals("{\"result\":\"Error_Network\",\"st\":\"\"}",
					activity.GetSecureTicket("1", "http://127.0.0.1:" + proxy.getAddress().getPort(), ""));
		} finally {
			proxy.stop(0);
		}

		assertEquals("OK", result(activity.GetSecureTicket("1", apiUrl, "Taro")));
		// After a good login, a stored pass that no longer matches makes the next login answer
		// Error_CannotCreateUser instead of reusing the user.
		Global.setting.setPass("another");
		assertEquals("{\"result\":\"Error_CannotCreateUser\",\"st\":\"\"}", activity.GetSecureTicket("1", apiUrl, ""));
	}

	@Test
	public void nicknameRules() throws Exception {
		// Each is expected to be refused: 13 characters, a '<', only ASCII spaces, only full-width
		// spaces, and a name holding a banned word.
		for (String name : new String[] { "abcdefghijklm", "a<b", "   ", "　　", "xxfuckxx" }) {
			assertEquals(name, "Error_InvalidNickname", result(activity.GetSecureTicket("1", apiUrl, name)));
		}
		// 12 characters pass, so 12 is the longest accepted name.
		assertEquals("OK", result(activity.GetSecureTicket("1", apiUrl, "abcdefghijkl")));
		// No server is expected on loopback port 1, so the request fails and the answer is
		// Error_Network.
		assertEquals("Error_Network", result(activity.GetSecureTicket("1", "http://127.0.0.1:1", "Taro")));
	}

	@Test
	public void mailAccountNeedsItsAuthCode() throws Exception {
		// Grade 1 with a mail ID and a pass: login is refused with Error_CannotCreateMailUser
		// until the auth code is verified.
		Global.setting.setGrade(1);
		Global.setting.setUniqueId("taro@example.com");
		Global.setting.setPass("mailpass");
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// System.out is swapped for a buffer so the auth code the server prints can be read back;
		// finally puts the real stream back even if an assertion fails.
		System.setOut(new PrintStream(console, true, "UTF-8"));
		try {
			assertEquals("Error_CannotCreateMailUser", result(activity.GetSecureTicket("1", apiUrl, "")));
			AuthUtil conn = new AuthUtil(activity);
			OutReturn<String> key = new OutReturn<String>();
			// tryGetKey fills key; the verify and resend calls take it and answer the strings
			// "true" or "false" through OutReturn, while their own boolean only reports the
			// request went through.
			assertTrue(conn.tryGetKey(key));
			OutReturn<String> answer = new OutReturn<String>();
			assertTrue(conn.tryVarificationAuthCode(key.get(), "taro@example.com", "x", answer));
			assertEquals("false", answer.get());
			assertTrue(conn.tryResendAuthCode(key.get(), "taro@example.com", answer));
			assertEquals("true", answer.get());
			// Without MULTILINE, $ is the end of all output, so this picks the code printed last,
			// after the resend.
			Matcher code = Pattern.compile("auth code for taro@example.com: (\\d+)\\s*$").matcher(console.toString("UTF-8"));
			assertTrue(code.find());
			assertTrue(conn.tryVarificationAuthCode(key.get(), "taro@example.com", code.group(1), answer));
			assertEquals("true", answer.get());
		} finally {
			System.setOut(out);
		}
		// Once verified, login succeeds and the pass that was set stays as it was.
		assertEquals("OK", result(activity.GetSecureTicket("1", apiUrl, "")));
		assertEquals("mailpass", Global.setting.getPass());
	}

	@Test
	public void restfulTaskCarriesTheTicket() throws Exception {
		final Map<String, Object> got = new HashMap<String, Object>();
		assertEquals("OK", result(activity.GetSecureTicket("1", apiUrl, "Taro")));
		// POST with body a=1; the callback map carries retStatus and retData. get() waits for the
		// task, and idling the main looper lets work it queued there run before got is read.
		new HttpRestfulTask(apiUrl + "api/rest/game/@state", "POST", "a=1", args -> {
			got.putAll(args);
			return null;
		}).execute().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(200, got.get("retStatus"));
		// The state endpoint answers the logged-in user's uid, which shows the ticket went along
		// with the request.
		assertEquals("{\"uid\":\"" + Global.setting.getUserId() + "\"}", got.get("retData"));

		// A ticket the server does not know gets 403 and an empty body.
		Global.st = "stale";
		new HttpRestfulTask(apiUrl + "api/rest/game/@state", "GET", null, args -> {
			got.putAll(args);
			return null;
		}).execute().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(403, got.get("retStatus"));
		assertEquals("", got.get("retData"));
	}
}
