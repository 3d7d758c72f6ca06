// Stand-in for Google's GCM client (Google Play services, not served by a public registry): the
// members the app calls. register() makes a registration ID here instead of asking Google's servers.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

	/**
	 * Returns a new object per call; Google's client shares one.
	 */
	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0) {
			throw new IOException("INVALID_SENDER");
		}
		return "APA91" + UUID.randomUUID().toString().replace("-", "");
	}
}
