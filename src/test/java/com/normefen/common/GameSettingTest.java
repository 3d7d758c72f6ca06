/*
 * Checks GameSetting under Robolectric: values saved by one instance are read back by a new
 * instance built on the same activity, and canPay accepts a user only once twenty full years have
 * passed, counting by birth year and month.
 */
package com.normefen.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.normefen.kiseiju.MainActivity;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameSettingTest {

	/**
	 * Each test gets a freshly set-up MainActivity, and each GameSetting is built from it.
	 */
	private final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	@Test
	public void savedValuesComeBackInANewSetting() {
		GameSetting setting = new GameSetting(activity);
		// Defaults before anything is saved: BGM volume 100 and push notification status 1.
		assertEquals(100, setting.getBgmVolume());
		assertEquals(1, setting.getPushNotificationStatus());
		setting.setPass("secret");
		setting.setBgmVolume(30);
		setting.setSeVolume(40);
		setting.setPushNotificationStatus(0);
		setting.setAgeYear(1990);
		setting.setUniqueId("device-1");
		setting.saveSetting();

		// The second instance has only what saveSetting persisted to go on, so matching values
		// show the save reached storage.
		GameSetting again = new GameSetting(activity);
		assertEquals("secret", again.getPass());
		assertEquals(30, again.getBgmVolume());
		assertEquals(40, again.getSeVolume());
		assertEquals(0, again.getPushNotificationStatus());
		assertEquals(1990, again.getAgeYear());
		assertEquals("device-1", again.getUniqueId());
	}

	@Test
	public void canPayFromTwentyOn() {
		Calendar now = Calendar.getInstance();
		GameSetting setting = new GameSetting(activity);
		setting.setAgeYear(now.get(Calendar.YEAR) - 20);
		// Calendar.MONTH is zero-based, so +1 gives this month as 1 to 12; born this month twenty
		// years ago counts as twenty.
		setting.setAgeMonth(now.get(Calendar.MONTH) + 1);
		assertTrue(setting.canPay());
		setting.setAgeYear(now.get(Calendar.YEAR) - 19);
		assertFalse(setting.canPay());
		// born twenty years ago, in a month still to come this year
		setting.setAgeYear(now.get(Calendar.YEAR) - 20);
		// +2 is next month, so that birthday has not come yet this year: 19 full years, refused.
		setting.setAgeMonth(now.get(Calendar.MONTH) + 2);
		assertFalse(setting.canPay());
	}
}
