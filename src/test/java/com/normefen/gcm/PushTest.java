/*
 * Drives GCM handling under Robolectric: a broadcast reaches GcmBroadcastReceiver, which starts
 * GcmIntentService; the test builds that service from the started intent and calls onHandleIntent
 * itself, then checks notifications, the saved preferences and GcmPushDialogActivity. Registration
 * through MainActivity and the dialog's buttons and back key are checked too. Global.setting,
 * GcmProperty and the default shared preferences carry state between these steps.
 */
package com.normefen.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.normefen.common.Global;
import com.normefen.kiseiju.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private MainActivity activity;
	private Application app;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		app = RuntimeEnvironment.getApplication();
	}

	// Google's service delivers the message; Android runs the receiver, then the service it started
	private void deliver(String messageType, String title, String description) {
		// The category is the app's package name, as GCM sends it.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("title", title).putExtra("description", description);
		// Left out when null, and getMessageType then reads the intent as a plain message ("gcm").
		if (messageType != null) {
			message.putExtra("message_type", messageType);
		}
		app.sendBroadcast(message);
		// Idling the main looper runs the receiver; Robolectric records the service it starts
		// instead of running it.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// Building the service only creates it, so onHandleIntent is called directly with the
		// started intent.
		Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
		// The test expects a wake lock to exist and to be released once the message has been
		// handled.
		assertNotNull(ShadowPowerManager.getLatestWakeLock());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/**
	 * Every notification posted so far, as an array.
	 */
	private Notification[] notifications() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications().toArray(new Notification[0]);
	}

	private GcmPushDialogActivity openDialog(Intent open) {
		return Robolectric.buildActivity(GcmPushDialogActivity.class, open).setup().get();
	}

	@Test
	public void registrationIsKept() {
		// An empty sender ID gives an empty registration ID.
		assertEquals("", activity.RegisterPushNotification("http://localhost/game", ""));
		String id = activity.RegisterPushNotification("http://localhost/game", "123456789");
		assertTrue(id.length() > 0);
		// register() makes a new random ID on each call, so getting the same ID back shows the
		// stored one was reused.
		assertEquals(id, activity.RegisterPushNotification("http://localhost/game", "123456789"));
		assertEquals(id, Global.setting.getGcmRegistrationId());
		assertEquals("123456789", Global.setting.getGcmSenderId());
	}

	@Test
	public void messageGivesNotificationAndDialog() {
		deliver(null, "Event", "A new event has begun");
		// The receiver stored its context in GcmProperty, and that context belongs to this
		// application.
		assertEquals(app, GcmProperty.gcmReceiveContext.getApplicationContext());
		Notification[] shown = notifications();
		// Exactly one notification, with the message's title and description.
		assertEquals(1, shown.length);
		assertEquals("Event", shadowOf(shown[0]).getContentTitle());
		assertEquals("A new event has begun", shadowOf(shown[0]).getContentText());

		// The service also starts GcmPushDialogActivity; feeding that intent to the dialog
		// activity shows the same title and text in the alert.
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(GcmPushDialogActivity.class.getName(), open.getComponent().getClassName());
		openDialog(open);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Event", shadowOf(dialog).getTitle());
		assertEquals("A new event has begun", shadowOf(dialog).getMessage());
	}

	@Test
	public void messageKeptWhenTheServiceStartsAlone() {
		// With no receiver context, a service started alone still saves the description to the
		// default shared preferences and shows a notification.
		GcmProperty.gcmReceiveContext = null;
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Event")
				.putExtra("description", "text");
		Robolectric.buildService(GcmIntentService.class, message).create().get().onHandleIntent(message);
		assertEquals("text", PreferenceManager.getDefaultSharedPreferences(app).getString("push_notification_description", ""));
		assertEquals(1, notifications().length);
	}

	@Test
	public void pushOffGivesNoNotification() {
		// Status 0, once saved, suppresses the notification, yet the title is still saved to
		// preferences.
		Global.setting.setPushNotificationStatus(0);
		Global.setting.saveSetting();
		deliver("gcm", "Event", "text");
		assertEquals(0, notifications().length);
		assertEquals("Event", PreferenceManager.getDefaultSharedPreferences(app).getString("push_notification_title", ""));
	}

	@Test
	public void sendErrorGivesNeither() {
		// A send_error message gives neither a notification nor a dialog.
		deliver("send_error", "Event", "text");
		assertEquals(0, notifications().length);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void dialogButtonsAndBack() {
		// A null intent is enough for checking the buttons and back key.
		GcmPushDialogActivity dialogActivity = openDialog(null);
		// The positive button starts MainActivity and finishes the dialog activity; idling lets
		// the click's queued work run first.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), shadowOf(dialogActivity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(dialogActivity.isFinishing());

		dialogActivity = openDialog(null);
		// The negative button only finishes the dialog activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialogActivity.isFinishing());

		dialogActivity = openDialog(null);
		// The back key also finishes it.
		ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialogActivity.isFinishing());
	}
}
