// Stand-in for the ad SDK's tracking record (an ad service, not rebuilt). A record keeps its fields in
// a JSON file in the files folder, named after its content so that a record read back from its file
// finds the same file. Sending does not reach an ad server: it logs the record and removes its file,
// and no landing URL comes back.
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class o {
	// the URL handed in by the tracker
	public String a;
	// the landing URL the ad server answers; stays null here
	public String b_4;
	// the name of this record's file
	public String c;

	private final JSONObject record = new JSONObject();

	public o(int trackingMode) {
		this(trackingMode, 0, "", null);
	}

	public o(int trackingMode, String advertisement) {
		this(trackingMode, 0, advertisement, null);
	}

	public o(int trackingMode, String advertisement, String requirement) {
		this(trackingMode, 0, advertisement, requirement);
	}

	public o(int trackingMode, int advertisementType, String advertisement) {
		this(trackingMode, advertisementType, advertisement, null);
	}

	public o(int trackingMode, int advertisementType, String transaction, String production, float price,
			int quantity, String priceCurrency, String kind, String date) {
		this(trackingMode, advertisementType, "", null);
		try {
			record.put("transaction", transaction).put("production", production).put("price", price)
					.put("quantity", quantity).put("price_currency", priceCurrency).put("kind", kind).put("date", date);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		c = name();
	}

	private o(int trackingMode, int advertisementType, String advertisement, String requirement) {
		try {
			record.put("tracking_mode", trackingMode).put("advertisement_type", advertisementType)
					.put("advertisement", advertisement == null ? "" : advertisement).put("requirement", requirement);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		c = name();
	}

	// the same fields give the same name; the price, which is read back as a whole number, takes no part
	private String name() {
		String key = record.optString("advertisement") + "\n" + record.optString("requirement") + "\n"
				+ record.optString("transaction") + "\n" + record.optString("date");
		return "appdriver_" + record.optInt("tracking_mode") + "_" + record.optInt("advertisement_type") + "_"
				+ Integer.toHexString(key.hashCode());
	}

	// stores the record once: a record that was ever stored before is not stored again
	public void a_7() {
		SharedPreferences stored = j.a.getSharedPreferences("appdriver", Context.MODE_PRIVATE);
		if (!stored.getBoolean(c, false)) {
			b();
			stored.edit().putBoolean(c, true).commit();
		}
	}

	// stores the record
	public void b() {
		try {
			OutputStream out = j.a.openFileOutput(c, Context.MODE_PRIVATE);
			out.write(record.toString().getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			p.a("AppDriverTracking", "failed to store " + c, e);
		}
	}

	// not to be sent: nothing is stored for it, as when it was sent already
	public boolean a_8() {
		return !j.a.getFileStreamPath(c).exists();
	}

	// not to be sent: an action or launch record of mode 1 without its action name
	public boolean b_4() {
		return record.optInt("tracking_mode") == 1 && record.optInt("advertisement_type") != 1
				&& record.optString("advertisement").length() == 0;
	}

	// sends the record: logs it and removes its file
	public void c_4() {
		p.a("AppDriverTracking", "send " + record + (a == null ? "" : " from " + a));
		j.a.deleteFile(c);
	}
}
