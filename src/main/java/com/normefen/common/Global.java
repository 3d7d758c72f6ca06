/*
 * Static holders shared across the app for the handler, settings, main activity, web view and
 * session values, plus two helpers that hide or show the start logo, a view found by the resource
 * name "imageView1". `mainActivity` and `handler` must be assigned before either helper runs.
 */
package com.normefen.common;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

public class Global {
	public static Handler handler;
	public static GameSetting setting;
	public static Activity mainActivity;
	public static String email;
	public static String st;
	public static boolean isResetting = false;
	public static boolean isBuying = false;
	public static WebView webView;
	public static String nickname = "";
	public static String ses = "";
	public static int displayWidth = 0;
	public static int displayHeight = 0;
	public static String defaultUserAgent = "";
	public static boolean reload404Error = false;

	/**
	 * If the current layout lacks that id, `findViewById` returns null and this throws.
	 */
	public static void hideStartLogo() {
		ImageView logo = (ImageView) mainActivity.findViewById(mainActivity.getResources().getIdentifier("imageView1",
				"id", mainActivity.getPackageName()));
		logo.setVisibility(View.INVISIBLE);
	}

	public static void reset() {
		// Calls made while `isResetting` is true return immediately; nothing in this class sets it
		// back to false.
		if (isResetting) {
			return;
		}
		isResetting = true;
		// The visibility change runs on the handler's thread rather than the caller's.
		handler.post(new Runnable() {
			public void run() {
				ImageView logo = (ImageView) mainActivity.findViewById(mainActivity.getResources().getIdentifier(
						"imageView1", "id", mainActivity.getPackageName()));
				logo.setVisibility(View.VISIBLE);
			}
		});
		handler.postDelayed(new Runnable() {
			public void run() {
			}
		}, 2000);

	}

}
