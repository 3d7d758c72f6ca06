/*
 * Exercises class k under Robolectric, judging it only by two outputs: records logged under the
 * AppDriverTracking tag as "send " plus JSON, and appdriver_ files left in the app's files folder.
 * Before each test the static fields j.a, j.a_8 and j.e are set and the log cleared; tests change
 * them to check install and launch records, actions, advertisements, purchases, and cases where
 * nothing is sent.
 */
package net.jalnedor.appdriver.sdk.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KTest {

	private Application app;
	private Handler handler;

	@Before
	public void startSdk() {
		app = RuntimeEnvironment.getApplication();
		handler = new Handler(Looper.getMainLooper());
		j.a = app;
		j.a_8 = "sdk-key";
		j.e = "";
		ShadowLog.clear();
	}

	// the records sent, in the order they were sent
	private List<JSONObject> sent() throws Exception {
		List<JSONObject> sent = new ArrayList<JSONObject>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppDriverTracking")) {
			// Each message is "send " followed by the record's JSON; cutting the prefix leaves the
			// record.
			sent.add(new JSONObject(item.msg.substring("send ".length())));
		}
		return sent;
	}

	private String[] stored() {
		// Files starting with appdriver_; the tests read a leftover file as a record not yet sent.
		return app.getFilesDir().list((dir, name) -> name.startsWith("appdriver_"));
	}

	@Test
	public void installAndLaunchSendStoredRecordsOldestFirst() throws Exception {
		// With j.a_8 null, the 0x2 run leaves one file and logs nothing.
		j.a_8 = null;
		new k(app, handler, 0x2, null).run();
		assertEquals(1, stored().length);
		// Pushing the file's modification time back makes it older than anything the next run
		// writes, so it is expected to be sent first.
		assertTrue(new File(app.getFilesDir(), stored()[0]).setLastModified(1000000000000L));
		assertEquals(0, sent().size());

		j.a_8 = "sdk-key";
		// With j.a_8 set again, flags 0x1|0x4 send the stored record (tracking_mode 2), then a new
		// install record (tracking_mode 1), leave no files and log once under
		// AppDriverLogIntentServiceClient.
		new k(app, handler, 0x1 | 0x4, null).run();
		List<JSONObject> sent = sent();
		assertEquals(2, sent.size());
		assertEquals(2, sent.get(0).getInt("tracking_mode"));
		assertEquals(1, sent.get(1).getInt("tracking_mode"));
		assertEquals("install", sent.get(1).getString("advertisement"));
		assertEquals(0, stored().length);
		assertEquals(1, ShadowLog.getLogsForTag("AppDriverLogIntentServiceClient").size());

		// the install is recorded the first time only
		new k(app, handler, 0x1 | 0x2, null).run();
		assertEquals(2, sent().size());
	}

	@Test
	public void nothingBeforeTheSdkStarts() throws Exception {
		// With j.a null, neither constructor form stores or sends anything; j.a is put back before
		// the checks.
		j.a = null;
		new k(app, handler, 0x1, null).run();
		new k(2, "banner").run();
		j.a = app;
		assertEquals(0, stored().length);
		assertEquals(0, sent().size());
	}

	@Test
	public void actionWithAndWithoutExtraData() throws Exception {
		// A named action with extra data sends advertisement and requirement; one without extra
		// data omits requirement; an empty name is stored, not sent.
		new k(handler, "level_up", "stage=3").run();
		new k(app, handler, "tutorial").run();
		new k(handler, "", null).run();
		List<JSONObject> sent = sent();
		assertEquals(2, sent.size());
		assertEquals("level_up", sent.get(0).getString("advertisement"));
		assertEquals("stage=3", sent.get(0).getString("requirement"));
		assertEquals("tutorial", sent.get(1).getString("advertisement"));
		assertFalse(sent.get(1).has("requirement"));
		// an action without its name stays unsent
		assertEquals(1, stored().length);
	}

	@Test
	public void advertisementSkippedInSandbox() throws Exception {
		new k(2, "banner_top").run();
		assertEquals(2, sent().get(0).getInt("advertisement_type"));
		assertEquals("banner_top", sent().get(0).getString("advertisement"));
		// With j.e set to "sandbox", the advertisement record is stored instead of sent.
		j.e = "sandbox";
		new k(1, "interstitial").run();
		assertEquals(1, sent().size());
		assertEquals(1, stored().length);
	}

	@Test
	public void purchaseSendsBothRecords() throws Exception {
		// The record fields show the argument order: transaction, product, price, quantity,
		// currency. One purchase gives two records, types 3 then 1, that share these fields and
		// the same date.
		new k("T-100", "gem_100", 120f, 2, "JPY").run();
		List<JSONObject> sent = sent();
		assertEquals(2, sent.size());
		assertEquals(2, sent.get(0).getInt("tracking_mode"));
		assertEquals(3, sent.get(0).getInt("advertisement_type"));
		assertEquals(1, sent.get(1).getInt("advertisement_type"));
		for (JSONObject record : sent) {
			assertEquals("T-100", record.getString("transaction"));
			assertEquals("gem_100", record.getString("production"));
			assertEquals(120, record.getInt("price"));
			assertEquals(2, record.getInt("quantity"));
			assertEquals("JPY", record.getString("price_currency"));
		}
		assertEquals(sent.get(0).getString("date"), sent.get(1).getString("date"));
		assertEquals(0, stored().length);
	}
}
