/*
 * Takes the GCM broadcast, keeps the receiving context in GcmProperty.gcmReceiveContext, and hands
 * the same intent on to GcmIntentService through startWakefulService, which holds a wake lock
 * until the service releases it.
 */
package com.normefen.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * GCMのメッセージを受け取り、wake lockを保ったままGcmIntentServiceに渡す
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Serviceで使うcontextを記憶しておく
        GcmProperty.gcmReceiveContext = context;

        // The incoming intent itself is pointed at GcmIntentService in this package, so its extras
        // reach the service unchanged.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }

}
