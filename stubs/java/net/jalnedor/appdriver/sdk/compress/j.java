// Stand-in for the ad SDK's state (an ad service, not rebuilt): the Context it was started with, its
// key, and the mode it runs in.
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;

public final class j {
	// the Context the SDK was started with; null until it is started
	public static Context a;
	// the SDK's key; null until it is set, and then nothing is sent
	public static String a_8;
	// the mode the SDK was started in, "sandbox" or another
	public static String e = "";
}
