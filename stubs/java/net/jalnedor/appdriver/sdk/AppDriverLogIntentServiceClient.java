// Stand-in for the ad SDK's log session client (an ad service, not rebuilt): startSession() only
// logs that the session started.
package net.jalnedor.appdriver.sdk;

import android.util.Log;

public class AppDriverLogIntentServiceClient {

	public static void startSession() {
		Log.v("AppDriverLogIntentServiceClient", "log session started");
	}
}
