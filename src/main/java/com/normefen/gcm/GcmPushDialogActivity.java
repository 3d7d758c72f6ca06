/*
 * Shows the latest push message as a modal dialog over an otherwise empty activity, reading the
 * title and description that GcmIntentService saved in default shared preferences. Every way out
 * of the dialog (the game button, the close button, Back) finishes the activity, and the game
 * button also starts MainActivity.
 */
package com.normefen.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.normefen.kiseiju.MainActivity;

public class GcmPushDialogActivity extends Activity {

    String title = "";
    String description = "";
    /**
     * Kept so the anonymous listeners below can reach the activity, since this inside them refers
     * to the listener.
     */
    Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Missing keys give empty strings, so the dialog still opens, with blank text, if nothing
        // was saved.
        String title = sharedPref.getString("push_notification_title", "");
        String description = sharedPref.getString("push_notification_description", "");


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setIcon(getResources().getIdentifier("app_icon", "drawable", getPackageName()))
                .setMessage(description)
                .setPositiveButton("ゲームへ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(activity, MainActivity.class);
                        activity.startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Activity自体を終了
                        finish();
                    }
                });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Search is consumed and does nothing. Back finishes the activity but returns
                // false, so the dialog's default Back handling cancels it as well.
                switch(keyCode) {
                    case KeyEvent.KEYCODE_SEARCH:
                        return true;
                    case KeyEvent.KEYCODE_BACK:
                        activity.finish();
                        return false;
                    default:
                        return false;
                }
            }
        });

        AlertDialog alert = builder.create();
        // Outside taps must not dismiss the dialog, or the activity would stay open with no dialog
        // in front of it.
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

}
