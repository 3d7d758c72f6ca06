/*
 * Launches MainActivity under Robolectric and checks what launch sets up in Global and AuthUtil:
 * the game URL, the main activity reference, a user agent built from the Android release, the app
 * version, the options menu, tablet detection from the WebView's user agent, and the start logo's
 * visibility.
 */
package com.normefen.kiseiju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.normefen.common.AuthUtil;
import com.normefen.common.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling after setup lets work posted during launch finish before any check.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void launchLoadsSettingsAndUserAgent() {
		MainActivity activity = launch();
		assertEquals("http://localhost", Global.setting.getGameUrl());
		assertEquals(activity, Global.mainActivity);
		assertEquals("GameClient/1.0 (Android " + Build.VERSION.RELEASE + "; Mobile)", AuthUtil.getUserAgent());
		assertEquals("1.0", activity.GetAppVersion());
	}

	@Test
	public void optionsMenuInflatesMain() {
		assertTrue(launch().onCreateOptionsMenu(new RoboMenu()));
	}

	@Test
	public void isTabletAnswersFromTheLaunchAgent() {
		MainActivity activity = launch();
		assertEquals(new WebView(activity).getSettings().getUserAgentString(), Global.defaultUserAgent);
		assertFalse(AuthUtil.isTablet());
		// isTablet reads Global.defaultUserAgent when called, so putting a tablet browser agent
		// there flips the answer.
		Global.defaultUserAgent = "Mozilla/5.0 (Linux; Android 4.4; Nexus 10) Safari/537.36";
		assertTrue(AuthUtil.isTablet());
	}

	@Test
	public void startLogoShownHiddenAndShownAgainByReset() {
		MainActivity activity = launch();
		// The logo is looked up by its resource name, imageView1.
		View logo = activity.findViewById(activity.getResources().getIdentifier("imageView1", "id", activity.getPackageName()));
		assertNotNull(logo);
		assertEquals(View.VISIBLE, logo.getVisibility());
		assertTrue(logo.isShown());
		Global.hideStartLogo();
		assertEquals(View.INVISIBLE, logo.getVisibility());
		// The logo shows again only after the main looper has run queued work, so the check
		// follows an idle.
		Global.reset();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, logo.getVisibility());
	}
}
