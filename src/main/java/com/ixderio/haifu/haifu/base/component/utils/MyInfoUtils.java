/*
 * Lazily creates one shared holder for the private myInfo preferences; getInstance is synchronized
 * so racing first calls still build a single instance.
 */
package com.ixderio.haifu.haifu.base.component.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class MyInfoUtils {

    private static MyInfoUtils instance;

    private final SharedPreferences mySharedPreferences;

    private MyInfoUtils(Context context) {
        // Uses the application context so the static instance keeps no activity alive.
        mySharedPreferences = context.getApplicationContext().getSharedPreferences("myInfo", Context.MODE_PRIVATE);
    }

    public static synchronized MyInfoUtils getInstance(Context context) {
        if (instance == null) {
            instance = new MyInfoUtils(context);
        }
        return instance;
    }

    public SharedPreferences getMySharedPreferences() {
        return mySharedPreferences;
    }
}
