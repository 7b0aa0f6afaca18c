/*
 * Wraps Android SharedPreferences in static calls that each open the named file with
 * MODE_MULTI_PROCESS. Every write goes through commit(), so it is stored synchronously before the
 * call returns. Callers pass the file name on each call; SafetyVerify, for example, reads
 * appTotalTime and erased_data_flg from the "app" file.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Map;

public class SharedPrefUtils {

    /**
     * With this mode, getSharedPreferences reloads the file when another process may have changed
     * it, so processes see each other's writes.
     */
    private static final int SHARED_PREF_MODE = Context.MODE_MULTI_PROCESS;//MultiProcess readable and writable

    /**
     * An empty or null key is skipped without error. A null value behaves like remove for that
     * key.
     */
    public static void putString(Context context, String spName, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(spName, SHARED_PREF_MODE);
        if (!TextUtils.isEmpty(key)) {
            sp.edit().putString(key, value).commit();
        }
    }

    /**
     * Keys and values are paired by index, so valueArray must be at least as long as keyArray, or
     * the loop throws partway through. Each pair is committed separately, so pairs before the
     * failure stay written.
     */
    public static void putStringArray(Context context, String spName, String[] keyArray, String[] valueArray) {
        SharedPreferences sp = context.getSharedPreferences(spName, SHARED_PREF_MODE);
        for (int i = 0; i < keyArray.length; i++) {
            if (!TextUtils.isEmpty(keyArray[i])) {
                sp.edit().putString(keyArray[i], valueArray[i]).commit();
            }
        }
    }

    /**
     * Unlike the other single setters, this one applies no empty-key check.
     */
    public static void putInt(Context context, String spName, String key, int value) {
        SharedPreferences sp = context.getSharedPreferences(spName, SHARED_PREF_MODE);
        sp.edit().putInt(key, value).commit();
    }

    /**
     * Uses the same index pairing and per-pair commit as putStringArray.
     */
    public static void putIntArray(Context context, String spName, String[] keyArray, int[] valueArray) {
        SharedPreferences sp = context.getSharedPreferences(spName, SHARED_PREF_MODE);
        for (int i = 0; i < keyArray.length; i++) {
            if (!TextUtils.isEmpty(keyArray[i])) {
                sp.edit().putInt(keyArray[i], valueArray[i]).commit();
            }
        }
    }

    /**
     * The Long is unboxed, so with a non-empty key a null value throws NullPointerException before
     * anything is stored; putBoolean behaves the same way.
     */
    public static void putLong(Context context, String spName, String key, Long value) {
        SharedPreferences sp = context.getSharedPreferences(spName, SHARED_PREF_MODE);
        if (!TextUtils.isEmpty(key)) {
            sp.edit().putLong(key, value).commit();
        }
    }

    public static void putBoolean(Context context, String spName, String key, Boolean value) {
        SharedPreferences sp = context.getSharedPreferences(spName, SHARED_PREF_MODE);
        if (!TextUtils.isEmpty(key)) {
            sp.edit().putBoolean(key, value).commit();
        }
    }

    /**
     * An absent key reads as an empty string rather than null.
     */
    public static String getString(Context context, String spName, String key) {
        SharedPreferences sp = context.getSharedPreferences(spName, SHARED_PREF_MODE);
        return sp.getString(key, "");
    }

    public static String getString(Context context, String spName, String key, String defValue) {
        SharedPreferences sp = context.getSharedPreferences(spName, SHARED_PREF_MODE);
        return sp.getString(key, defValue);
    }

    public static boolean getBoolean(Context context, String spName, String key, boolean defValue) {
        SharedPreferences sp = context.getSharedPreferences(spName, SHARED_PREF_MODE);
        return sp.getBoolean(key, defValue);
    }

    /**
     * Like the other typed getters, a key stored under another type throws ClassCastException
     * instead of returning defValue.
     */
    public static long getLong(Context context, String spName, String key, long defValue) {
        SharedPreferences sp = context.getSharedPreferences(spName, SHARED_PREF_MODE);
        return sp.getLong(key, defValue);
    }

    public static int getInt(Context context, String spName, String key, int defValue) {
        SharedPreferences sp = context.getSharedPreferences(spName, SHARED_PREF_MODE);
        return sp.getInt(key, defValue);
    }

    public static void remove(Context context, String spName, String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences(spName, SHARED_PREF_MODE).edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Removes every key of the named file in one commit.
     */
    public static void clear(Context context, String spName) {
        SharedPreferences.Editor editor = context.getSharedPreferences(spName, SHARED_PREF_MODE).edit();
        editor.clear();
        editor.commit();
    }

    /**
     * The cast is unchecked, and the map holds whatever types were stored. A value written by
     * putInt, putLong or putBoolean fails with ClassCastException only where it is used as a
     * String.
     */
    public static Map<String, String> getAll(Context context, String spName) {
        SharedPreferences sp = context.getSharedPreferences(spName, SHARED_PREF_MODE);
        return (Map<String, String>) sp.getAll();
    }

}
