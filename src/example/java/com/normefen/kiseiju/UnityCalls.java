package com.normefen.kiseiju;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.normefen.gcm.GcmIntentService;
import com.normefen.gcm.GcmPushDialogActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app as Unity and Android run it: Android (Robolectric) starts MainActivity, then each line of the
 * calls file (-Dcalls=FILE) is called by name with its string arguments, tab-separated, as Unity calls
 * them: a public method of MainActivity, or a class name and a public static method
 * (com.normefen.common.Global.hideStartLogo). A line "push TITLE DESCRIPTION" plays Google's service
 * and Android: the GCM broadcast, the service it starts, the dialog the service opens. It prints each
 * call and what came back; it asserts nothing and is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityCalls {

	/**
	 * Prints each call and its result and asserts nothing, so a failing call never stops the run.
	 */
	@Test
	public void run() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
			// Only blank lines and lines whose first character is # are skipped; an indented #
			// line is called.
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			// A limit of -1 keeps trailing empty fields, so "f" followed by a tab calls f with one
			// empty string.
			String[] fields = line.split("\t", -1);
			String[] args = Arrays.copyOfRange(fields, 1, fields.length);
			System.out.println("> " + String.join(" | ", fields));
			try {
				if (fields[0].equals("push")) {
					// A push line with fewer than two arguments throws
					// ArrayIndexOutOfBoundsException, which is caught and printed below.
					push(args[0], args[1]);
					continue;
				}
				Class<?> type = MainActivity.class;
				Object target = activity;
				String name = fields[0];
				int dot = name.lastIndexOf('.');
				if (dot >= 0) {
					type = Class.forName(name.substring(0, dot));
					// A null target lets invoke call a static method; an instance method named
					// this way fails and is printed.
					target = null;
					name = name.substring(dot + 1);
				}
				Method method = null;
				// Only public methods, inherited ones included, are matched, by name and argument
				// count alone. With two overloads of the same count, the last one in getMethods
				// order wins, and that order is unspecified. Parameters that are not String make
				// invoke throw.
				for (Method m : type.getMethods()) {
					if (m.getName().equals(name) && m.getParameterCount() == args.length) {
						method = m;
					}
				}
				if (method == null) {
					throw new NoSuchMethodException(fields[0] + " with " + args.length + " arguments");
				}
				Object result = method.invoke(target, (Object[]) args);
				// Runs work the call posted to the main looper before the result is printed.
				shadowOf(Looper.getMainLooper()).idle();
				System.out.println("< " + (method.getReturnType() == void.class ? "(void)" : result));
			} catch (InvocationTargetException e) {
				// Prints the exception the called method threw, not the reflection wrapper.
				System.out.println("< " + e.getCause());
			} catch (Exception e) {
				System.out.println("< " + e);
			}
		}
	}

	private void push(String title, String description) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("title", title).putExtra("description", description));
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric only records the started service, so it is built and handled here by hand.
		Intent started = shadowOf(app).getNextStartedService();
		GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().get();
		// onHandleIntent is protected and this class is in another package, hence reflection.
		Method handle = GcmIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, started);

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
		System.out.println("< notification: " + (shown == null ? "none"
				: shadowOf(shown).getContentTitle() + " / " + shadowOf(shown).getContentText()));
		// Null when the service started no activity.
		Intent open = shadowOf(app).getNextStartedActivity();
		if (open == null) {
			System.out.println("< dialog: none");
			return;
		}
		Robolectric.buildActivity(GcmPushDialogActivity.class, open).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("< dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
	}
}
