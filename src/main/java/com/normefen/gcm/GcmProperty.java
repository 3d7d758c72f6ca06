package com.normefen.gcm;

import android.content.Context;

/**
 * GCM関連の値
 */
public class GcmProperty {

    // Serviceでcontextが必要となるため、記憶しておく
    public static Context gcmReceiveContext = null;

}
