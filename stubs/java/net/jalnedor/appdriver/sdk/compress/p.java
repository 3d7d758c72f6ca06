// Stand-in for the ad SDK's helper of static calls (an ad service, not rebuilt): start state,
// record file reading, mode and logging.
package net.jalnedor.appdriver.sdk.compress;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class p {

	// whether the SDK was started
	static boolean b_4() {
		return j.a != null;
	}

	// the JSON text of record file name in the files folder, null when it can't be read
	static String c(String name) {
		try {
			InputStream in = j.a.openFileInput(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) >= 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	// the mode the SDK was started in
	static String e() {
		return j.e;
	}

	static void a(String tag, String msg) {
		Log.v(tag, msg);
	}

	static void a(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}

	static void b(String tag, String msg) {
		Log.w(tag, msg);
	}
}
