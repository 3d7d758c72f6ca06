/*
 * Holds the app's configuration from two sources: fixed values parsed from the asset
 * `setting.xml`, and user values kept in the default `SharedPreferences`. The constructor reads
 * the asset, parses it with `load`, fails if no game URL was found, and then restores the stored
 * user values with `loadSetting`. Getters and setters expose the fields, and `saveSetting` writes
 * the user values back with the same keys that `loadSetting` reads. The XML-derived values are
 * never written to preferences.
 */
package com.normefen.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GameSetting {

	private static final String FILE_NAME = "setting.xml";

	/**
	 * Field initializers run before this body regardless of where they are declared, so the
	 * `activity` assigned here is not overwritten, and values restored by `loadSetting` replace
	 * the declared defaults.
	 */
	public GameSetting(Activity activity) {
		this.activity = activity;
		String xml = this.getXml();
		// `load` returns false when the parsed game URL is empty, so a settings file without it
		// stops construction.
		if (!this.load(xml)) {
			throw new RuntimeException("XMLのロードに失敗しました");
		}
		// Preferences are read after the XML, and the two sources fill separate fields.
		this.loadSetting();
	}

	private Activity activity = null;

	private String gameId = "";
	private String gameUrl = "";
	/**
	 * Set only through `setServerUrl` in this class; parsing never assigns it.
	 */
	private String serverUrl = "";
	private String resorceUrl = "";

	/**
	 * Values stored in `grade` and persisted under `PrefKeys.GRADE`; `loadSetting` falls back to
	 * `ANONYMOUS`.
	 */
	public class account_grade {
		public static final int ANONYMOUS = 0;
		public static final int MAIL = 1;
	}

	private int grade = account_grade.ANONYMOUS;

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	private String userId = PrefKeys.USER_ID;
	private String pass = PrefKeys.PASS;

	/**
	 * Filled from the `key` attribute of a `purchase` tag.
	 */
	private String purchaseKey = "";

	/**
	 * Neither parsed nor persisted here; it changes only through `setDesKey`.
	 */
	private String desKey = "";

	/**
	 * Volumes and their history copies default to 100 and are saved and restored as ints.
	 */
	private int bgmVolume = 100;
	private int seVolume = 100;
	private int bgmVolumeHistory = 100;
	private int seVolumeHistory = 100;

	/**
	 * Year and month used by `canPay`; they stay 0 until set or restored.
	 */
	private int ageYear = 0;
	private int ageMonth = 0;

	private String settingUrl = "";
	/**
	 * Stays true only when no `setting` tag with attributes appears; `Boolean.parseBoolean` turns
	 * a missing `native` attribute into false.
	 */
	private boolean settingDialogNativeMode = true;
	private String receipt = "";
	private String uniqueId = "";

	private String gameUrlSessionKey = "";

	private boolean bottomMenuEnabled = false;
	private String bottomMenuAssetImagefile = "";
	/**
	 * Filled from `menu-action` tags; the top-menu map and hide-URL list below are filled the same
	 * way from their own tags.
	 */
	private HashMap<String, String> bottomMenuActionMap = new HashMap<String, String>();
	private HashMap<String, String> topMenuActionMap = new HashMap<String, String>();
	private List<String> bottomMenuHideUrlList = new ArrayList<String>();

	private boolean menuItemSettingVisible = false;

	/**
	 * Keys for the default `SharedPreferences`, shared by `saveSetting` and `loadSetting`.
	 */
	public class PrefKeys {
		public static final String BGM_VOLUME = "bgm_volume";
		public static final String SE_VOLUME = "se_volume";
		public static final String BGM_VOLUME_HISTORY = "bgm_volume_history";
		public static final String SE_VOLUME_HISTORY = "se_volume_history";

		public static final String RECEIPT = "receipt";
		public static final String USER_ID = "";
		public static final String PASS = "";

		public static final String GRADE = "grade";

		public static final String AGE_YEAR = "age_year";
		public static final String AGE_MONTH = "age_month";

		public static final String UNIQUE_ID = "unique_id";
		public static final String GCM_REGISTRATION_ID = "gcm_registered_id";
		public static final String GCM_APP_VERSION = "gcm_app_version";

		public static final String PUSH_NOTIFICATION_STATUS = "push_notification_status";
		public static final String PUSH_NOTIFICATION_TITLE = "push_notification_title";
		public static final String PUSH_NOTIFICATION_DESCRIPTION = "push_notification_description";

	}

	/**
	 * Computes age from the stored year and month against today, ignoring the day of the month,
	 * and refuses payment under 20. For a stored month of 10 and a current month of 3, twenty
	 * years later: 20, minus 1 because 3 - 10 < 0, giving 19 and false. In the stored month itself
	 * the birthday counts as passed.
	 */
	public boolean canPay() {
		boolean result = true;
		Calendar cal = Calendar.getInstance();
		int yearNow = cal.get(Calendar.YEAR);
		// `Calendar.MONTH` is zero-based; adding 1 gives 1 to 12, the same scale as `ageMonth`.
		int monthNow = cal.get(Calendar.MONTH) + 1;
		int age = yearNow - this.ageYear;
		if (monthNow - this.ageMonth < 0) {
			age -= 1;
		}
		if (age < 20) {
			result = false;
		}
		return result;
	}

	public boolean isMenuItemSettingVisible() {
		return menuItemSettingVisible;
	}

	public String getGameUrlSessionKey() {
		return gameUrlSessionKey;
	}

	public boolean isBottomMenuEnabled() {
		return bottomMenuEnabled;
	}

	public String getBottomMenuAssetImagefile() {
		return bottomMenuAssetImagefile;
	}

	public HashMap<String, String> getBottomMenuActionMap() {
		return bottomMenuActionMap;
	}

	public HashMap<String, String> getTopMenuActionMap() {
		return topMenuActionMap;
	}

	public List<String> getBottomMenuHideUrlList() {
		return bottomMenuHideUrlList;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public int getAgeYear() {
		return ageYear;
	}

	public void setAgeYear(int ageYear) {
		this.ageYear = ageYear;
	}

	public int getAgeMonth() {
		return ageMonth;
	}

	public void setAgeMonth(int ageMonth) {
		this.ageMonth = ageMonth;
	}

	public boolean isVolumeSettingNativeMode() {
		return settingDialogNativeMode;
	}

	public int getBgmVolume() {
		return bgmVolume;
	}

	public void setBgmVolume(int bgmVolume) {
		this.bgmVolume = bgmVolume;
	}

	public int getBgmVolumeHistory() {
		return bgmVolumeHistory;
	}

	public void setBgmVolumeHistory(int bgmVolumeHistory) {
		this.bgmVolumeHistory = bgmVolumeHistory;
	}

	public int getSeVolume() {
		return seVolume;
	}

	public void setSeVolume(int seVolume) {
		this.seVolume = seVolume;
	}

	public int getSeVolumeHistory() {
		return seVolumeHistory;
	}

	public void setSeVolumeHistory(int seVolumeHistory) {
		this.seVolumeHistory = seVolumeHistory;
	}

	public String getDesKey() {
		return desKey;
	}

	public String getPurchaseKey() {
		return purchaseKey;
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String id) {
		this.gameId = id;

	}

	public String getGameUrl() {
		// Removes one trailing slash only: "a/b/" becomes "a/b", "a//" becomes "a/".
		return gameUrl.endsWith("/") ? gameUrl.substring(0, gameUrl.length() - 1) : gameUrl;
	}

	public void setGameUrl(String url) {
		this.gameUrl = url;
	}

	public String getServerUrl() {
		return serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
	}

	public void setServerUrl(String url) {
		this.serverUrl = url;
	}

	public String getResorceUrl() {
		return resorceUrl;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getReceipt() {
		return receipt;
	}

	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}

	private String gcmSenderId = "";

	private String gcmRegistrationId = "";

	private int gcmAppVersion = 0;

	public String getGcmRegistrationId() {
		return gcmRegistrationId;
	}

	public void setGcmRegistrationId(String gcmRegistrationId) {
		this.gcmRegistrationId = gcmRegistrationId;
	}

	public int getGcmAppVersion() {
		return gcmAppVersion;
	}

	public void setGcmAppVersion(int gcmAppVersion) {
		this.gcmAppVersion = gcmAppVersion;
	}

	public String getGcmSenderId() {
		return gcmSenderId;
	}

	public void setGcmSenderId(String gcmSenderId) {
		this.gcmSenderId = gcmSenderId;
	}

	private int pushNotificationStatus = 0;

	private String pushNotificationTitle = "";
	private String pushNotificationDescription = "";

	public void setPushNotificationStatus(int pushNotificationStatus) {
		this.pushNotificationStatus = pushNotificationStatus;
	}

	public int getPushNotificationStatus() {
		return pushNotificationStatus;
	}

	public void setPushNotificationTitle(String pushNotificationTitle) {
		this.pushNotificationTitle = pushNotificationTitle;
	}

	public String getPushNotificationTitle() {
		return pushNotificationTitle;
	}

	public void setPushNotificationDescription(String pushNotificationDescription) {
		this.pushNotificationDescription = pushNotificationDescription;
	}

	public String getPushNotificationDescription() {
		return pushNotificationDescription;
	}

	public static final String OS_NAME = "Android";

	/**
	 * `commit` writes synchronously; `desKey` and the XML-derived fields are not saved.
	 */
	public void saveSetting() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(PrefKeys.USER_ID, this.getUserId());
		editor.putString(PrefKeys.PASS, this.getPass());
		editor.putInt(PrefKeys.GRADE, this.getGrade());
		editor.putInt(PrefKeys.BGM_VOLUME, this.getBgmVolume());
		editor.putInt(PrefKeys.SE_VOLUME, this.getSeVolume());
		editor.putInt(PrefKeys.BGM_VOLUME_HISTORY, this.getBgmVolumeHistory());
		editor.putInt(PrefKeys.SE_VOLUME_HISTORY, this.getSeVolumeHistory());
		editor.putString(PrefKeys.RECEIPT, this.getReceipt());
		editor.putInt(PrefKeys.AGE_YEAR, this.getAgeYear());
		editor.putInt(PrefKeys.AGE_MONTH, this.getAgeMonth());
		editor.putString(PrefKeys.UNIQUE_ID, this.getUniqueId());
		editor.putString(PrefKeys.GCM_REGISTRATION_ID, this.gcmRegistrationId);
		editor.putInt(PrefKeys.GCM_APP_VERSION, this.gcmAppVersion);
		editor.putInt(PrefKeys.PUSH_NOTIFICATION_STATUS, this.pushNotificationStatus);
		editor.putString(PrefKeys.PUSH_NOTIFICATION_TITLE, this.pushNotificationTitle);
		editor.putString(PrefKeys.PUSH_NOTIFICATION_DESCRIPTION, this.pushNotificationDescription);
		editor.commit();
	}

	/**
	 * Fallbacks mirror the field initializers, except push notification status, which falls back
	 * to 1 although the field starts at 0.
	 */
	private void loadSetting() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
		this.setUserId(sharedPref.getString(PrefKeys.USER_ID, ""));
		this.setPass(sharedPref.getString(PrefKeys.PASS, ""));
		this.setGrade(sharedPref.getInt(PrefKeys.GRADE, account_grade.ANONYMOUS));
		this.setBgmVolume(sharedPref.getInt(PrefKeys.BGM_VOLUME, 100));
		this.setBgmVolumeHistory(sharedPref.getInt(PrefKeys.BGM_VOLUME_HISTORY, 100));
		this.setSeVolume(sharedPref.getInt(PrefKeys.SE_VOLUME, 100));
		this.setSeVolumeHistory(sharedPref.getInt(PrefKeys.SE_VOLUME_HISTORY, 100));
		this.setReceipt(sharedPref.getString(PrefKeys.RECEIPT, ""));
		this.setAgeYear(sharedPref.getInt(PrefKeys.AGE_YEAR, 0));
		this.setAgeMonth(sharedPref.getInt(PrefKeys.AGE_MONTH, 0));
		this.setUniqueId(sharedPref.getString(PrefKeys.UNIQUE_ID, ""));
		this.setGcmRegistrationId(sharedPref.getString(PrefKeys.GCM_REGISTRATION_ID, ""));
		this.setGcmAppVersion(sharedPref.getInt(PrefKeys.GCM_APP_VERSION, 0));
		this.setPushNotificationStatus(sharedPref.getInt(PrefKeys.PUSH_NOTIFICATION_STATUS, 1));
		this.setPushNotificationTitle(sharedPref.getString(PrefKeys.PUSH_NOTIFICATION_TITLE, ""));
		this.setPushNotificationDescription(sharedPref.getString(PrefKeys.PUSH_NOTIFICATION_DESCRIPTION, ""));
		Log.v("info", "load uniqueId: " + this.getUniqueId());
	}

	/**
	 * Walks the pull-parser events and handles only start tags, remembering the tag name. A tag of
	 * a single-value kind seen twice overwrites the earlier values, while map and list tags
	 * accumulate. Any exception while parsing, including a null `gameUrl` in the final check,
	 * becomes a `RuntimeException`.
	 */
	private boolean load(String xml) {
		Log.v("info", "GameSetting: load()");
		XmlPullParser xmlPullParser = Xml.newPullParser();
		try {
			xmlPullParser.setInput(new StringReader(xml));
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw new RuntimeException("XMLパースエラー");
		}

		String lastTag = null;

		try {
			for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser
					.next()) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					continue;
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				} else if (eventType == XmlPullParser.START_TAG) {
					lastTag = xmlPullParser.getName();
					// A tag with no attributes is skipped, so a bare `<game>` leaves `gameUrl`
					// empty and construction fails.
					if (xmlPullParser.getAttributeCount() <= 0) {
						continue;
					}
					// These first comparisons are case-sensitive; from `game-session` onward the
					// tag name is lowercased first, so "Game-Session" matches but "Game" does not.
					if (lastTag.equals("game")) {
						this.gameUrl = xmlPullParser.getAttributeValue(null, "url");
					} else if (lastTag.equals("server")) {

					} else if (lastTag.equals("resorce")) {
						this.resorceUrl = xmlPullParser.getAttributeValue(null, "url");
					} else if (lastTag.equals("purchase")) {
						this.purchaseKey = xmlPullParser.getAttributeValue(null, "key");
					} else if (lastTag.equals("gcm")) {
						this.gcmSenderId = xmlPullParser.getAttributeValue(null, "sender-id");
					} else if (lastTag.equals("setting")) {
						this.settingDialogNativeMode = Boolean.parseBoolean(xmlPullParser.getAttributeValue(null,
								"native"));
						this.settingUrl = xmlPullParser.getAttributeValue(null, "url");
						this.menuItemSettingVisible = Boolean.parseBoolean(xmlPullParser.getAttributeValue(null,
								"visible"));
					} else if (lastTag.toLowerCase().equals("game-session")) {
						this.gameUrlSessionKey = xmlPullParser.getAttributeValue(null, "key");
					} else if (lastTag.toLowerCase().equals("bottom-menu")) {
						this.bottomMenuEnabled = Boolean.valueOf(xmlPullParser.getAttributeValue(null, "enabled"));
						this.bottomMenuAssetImagefile = xmlPullParser.getAttributeValue(null, "assetimagefile");
					} else if (lastTag.toLowerCase().equals("menu-action")) {
						String no = xmlPullParser.getAttributeValue(null, "");
						String url = xmlPullParser.getAttributeValue(null, "url");
						// `HashMap.put` replaces the URL of an earlier tag that produced the same
						// key.
						bottomMenuActionMap.put(no, url);
					} else if (lastTag.toLowerCase().equals("top-menu-action")) {
						String no = xmlPullParser.getAttributeValue(null, "");
						String url = xmlPullParser.getAttributeValue(null, "url");
						topMenuActionMap.put(no, url);
					} else if (lastTag.toLowerCase().equals("bottom-menu-hide-url")) {
						String match = xmlPullParser.getAttributeValue(null, "match");
						// Each matching tag appends one entry, and duplicates are kept.
						bottomMenuHideUrlList.add(match);
					}
				}
			}
			// The check uses the trimmed URL, so a `url` of just "/" counts as empty and returns
			// false.
			if (this.getGameUrl().length() > 0) {
				return true;
			}
			return false;

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("XMLパースエラー");
		}
	}

	/**
	 * Reads the asset line by line and re-adds a newline after each line; an `IOException` falls
	 * through to the `RuntimeException` below.
	 */
	private String getXml() {
		AssetManager assets = activity.getResources().getAssets();

		try {
			InputStream input = assets.open(FILE_NAME);
			BufferedReader br = new BufferedReader(new InputStreamReader(input));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			br.close();
			return sb.toString();
		} catch (IOException e) {

		}
		throw new RuntimeException("SettingXml Create Failed");
	}

	public String getSettingUrl() {
		return this.settingUrl;
	}

	public void setDesKey(String key) {
		this.desKey = key;
	}

}
