/*
 * Handles incoming GCM intents on the IntentService worker thread. Send-error and deleted-message
 * types are only logged. A normal message has its title and description stored in default shared
 * preferences, and a system notification is posted when the stored push setting allows it. Posting
 * also opens GcmPushDialogActivity when GcmProperty.gcmReceiveContext is set, and that dialog
 * reads the same preference keys, so they must be committed before sendNotification runs. Every
 * intent, whatever its type, ends with GcmBroadcastReceiver.completeWakefulIntent.
 */
package com.normefen.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.normefen.kiseiju.MainActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

	/**
	 * A fixed id means each new push replaces the previous notification instead of adding another.
	 */
	public static final int NOTIFICATION_ID = 1;
	public static final String TAG = "GCM Service";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// Either value is null when the message carries no such extra.
		String title = intent.getExtras().getString("title");
		String description = intent.getStringExtra("description");

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if(!extras.isEmpty()) {
			if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.v("error", "Send error: " + extras.toString());
            } else if(GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.v("error", "Deleted messages on server: " + extras.toString());
            } else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Five logged steps 500 ms apart hold the worker for about 2.5 seconds before the
                // message is processed; an interrupt only prints a stack trace and the loop
                // continues.
                for (int i = 0; i < 5; i++) {
                    Log.i(TAG, "Working... " + (i + 1) + "/5" + " @ " + SystemClock.elapsedRealtime());
                    try {
                        Thread.sleep(500);
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                Log.i(TAG, "Received: " + extras.toString());

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The default of 1 means notifications are shown until a different value is
                // stored; any other value suppresses the notification, but the text below is still
                // saved.
                int pushNotificationStatus = sharedPref.getInt("push_notification_status", 1);

                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("push_notification_title", title);
                editor.putString("push_notification_description", description);
                // commit applies the edit synchronously, so the values are in place before the
                // dialog activity started from sendNotification reads them.
                editor.commit();

                Log.i(TAG, "Local notification status: " + pushNotificationStatus);

                // プッシュ等ができる場合のみ、プッシュ
                if(pushNotificationStatus == 1) {
                    sendNotification(title, description);
                }
			}
		}

		// Reached for empty extras and for every message type, including when no notification was
		// posted.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(String title, String description) {
        NotificationManager mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent myintent = new Intent(this, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification;
        // tapping the notification opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, myintent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("app_icon", "drawable", getPackageName()));
        Resources res = getApplicationContext().getResources();
        int height = (int)res.getDimension(android.R.dimen.notification_large_icon_height);
        int width = (int)res.getDimension(android.R.dimen.notification_large_icon_width);
        // The drawable named app_icon is looked up by name and scaled to the platform's large-icon
        // size.
        Bitmap scale_icon = Bitmap.createScaledBitmap(icon, width, height, true);

        // The vibration starts at once and buzzes three times for 200 ms with 100 ms gaps; the
        // light blinks blue, 3 s on and 3 s off.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setSmallIcon(getResources().getIdentifier("app_icon", "drawable", getPackageName()))
                .setLargeIcon(scale_icon)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                .setVibrate(new long[] {0, 200, 100, 200, 100, 200 })
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setLights(Color.BLUE, 3000, 3000)
                .setContentText(description);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        // mainActivityが生きていたらアプリ内で表示する
        if(GcmProperty.gcmReceiveContext != null) {
            Intent i = new Intent(GcmProperty.gcmReceiveContext, GcmPushDialogActivity.class);
            // NEW_TASK lets the start work from a Context that is not an Activity, and CLEAR_TOP
            // removes activities above an existing dialog instance in its task.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            GcmProperty.gcmReceiveContext.startActivity(i);
        }
	}

}
