/*
 * Stores one pairing, a user ID and an Android ID, in the private "config" preferences and reads
 * it back as a JSON-shaped string built by hand.
 */
package com.example.pixel2;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigManager {
    private static final String PREFS_NAME = "config";

    public static void saveConfigToSharedPreferences(Context context, String userId, String androidId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("userID", userId);
        editor.putString("androidID", androidId);
        // apply() updates the in-memory preferences at once and writes to disk later, so a read
        // straight after this sees the new pair.
        editor.apply();
    }

    // Vraca sacuvan par kao {"userID":"…", "androidID":"…"}, ili null dok nista nije sacuvano
    public static String getConfigFromSharedPreferences(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String userID = sharedPreferences.getString("userID", null);
        if (userID == null) {
            return null;
        }
        String androidID = sharedPreferences.getString("androidID", null);
        return "{\"userID\":\"" + userID + "\", \"androidID\":\"" + androidID + "\"}";
    }
}
