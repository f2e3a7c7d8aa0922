package com.valroro.bit8;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept across runs in the app's SharedPreferences; "" for a key never set.
 */
public class SFun {
    private SharedPreferences prefs;

    public SFun(Context context) {
        prefs = context.getSharedPreferences("SFun", Context.MODE_PRIVATE);
    }

    public String getVar(String key) {
        return prefs.getString(key, "");
    }

    public void setVar(String key, String value) {
        // apply writes in the background, but getVar sees the new value at once.
        prefs.edit().putString(key, value).apply();
    }
}
