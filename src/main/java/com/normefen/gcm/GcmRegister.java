/*
 * Returns a GCM registration ID for this device. The one stored in Global.setting is reused unless
 * none is stored or the app's version code differs from the one saved with it. A fresh
 * registration is saved together with the current version code. If registering throws IOException,
 * the stored value is returned, which is the empty string when none was stored.
 */
package com.normefen.gcm;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.normefen.common.Global;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * GCM登録
 */
public class GcmRegister {

    Activity activity = null;
    GoogleCloudMessaging gcm = null;

    /**
     * GCMに登録をして、registration IDを取得する
     * @return registration ID
     */
    public String register() {
        String regid = Global.setting.getGcmRegistrationId();
        activity = Global.mainActivity;

        gcm = GoogleCloudMessaging.getInstance(activity.getApplicationContext());

        Log.v("info", "Gcm Sender ID: " + Global.setting.getGcmSenderId());
        Log.v("info", "Gcm Registration ID: " + Global.setting.getGcmRegistrationId());
        Log.v("info", "Gcm App Version: " + Global.setting.getGcmAppVersion());

        PackageInfo pInfo = null;
        try {
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Comparing versionCode with the stored version makes an app update force a new
        // registration.
        int current_app_version = pInfo.versionCode;

        // まだ登録がされていなかったり、アプリバージョンが変わったときは登録を更新する
        if(Global.setting.getGcmRegistrationId().equals("") || Global.setting.getGcmAppVersion() != current_app_version) {
            // gcmがnullになっている場合は作成する
            if(gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(Global.mainActivity.getApplicationContext());
            }

            try {
                // Registration IDを取得する
                regid = gcm.register(Global.setting.getGcmSenderId());

                Log.v("info", "Device registered, registration ID = " + regid);

                // The ID and version are saved together so the next call's check sees a matching
                // pair.
                Global.setting.setGcmRegistrationId(regid);
                Global.setting.setGcmAppVersion(current_app_version);
                Global.setting.saveSetting();
            } catch (IOException e) {
                // Registration IDを取得できなければ設定に保存されている値を返す
                e.printStackTrace();
            }
        }

        // 未登録のときは空文字
        return regid;
    }

}
