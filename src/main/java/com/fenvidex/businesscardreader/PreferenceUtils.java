/*
 * Static wrappers that read and write single values in the app's default shared preferences. Every
 * write is committed synchronously. Recognition languages get a fallback that fills in defaults
 * and stores them on the first read.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

// Utility for getting and setting common preferences.
public class PreferenceUtils {
    public static boolean getBooleanFlag(Context context, String key,boolean defValue ) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static void setBooleanFlag(Context context, String key, boolean value) {
        // commit() writes before returning, so a read right after this call sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static String getStringValue(Context context, String key,String defValue ) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public static void setStringValue(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    // Getting the recognition languages. If none are stored, the default languages are
    // returned and saved in the preferences.
    public static String getRecognitionLanguages(Context context, String key) {
        String languages = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");

        // An empty stored string counts as missing, the same as an absent key. The defaults are
        // then persisted, so later calls return the saved string without asking Utils again.
        if (TextUtils.isEmpty(languages)) {
            languages = Utils.getDefaultLanguages(context);
            setRecognitionLanguages(context, key, languages);
        }

        return languages;
    }

    public static void setRecognitionLanguages(Context context, String key, String languages) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, languages).commit();
    }
}
