/*
 * Builds and caches a per-install soft token and reads stored access tokens. getSoftToken hashes a
 * device identifier together with the main app key through MD5Encryption and keeps the result in
 * the app preferences, tagged with version 2. isNeedUpdateSoftToken forces a token stored under an
 * older or missing version to be regenerated. The device identifier comes from getIMEI, falling
 * back to a random UUID and finally to an empty string. getAccessTokenByAppId reads an appId-keyed
 * entry and returns an empty string on failure.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.encryption.MD5Encryption;

public class AppStoreTokenUtils implements AppStoreConstant {

    private static final String TAG = "AppStoreTokenUtils";

    public static String getSoftToken(Context context) {

        String appKey = AppStoreUtils.getMainAppKey();
        SharedPreferences sharedPreferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        String temp = sharedPreferences.getString("softToken", null);
        // Regenerates when no token is cached or its version is below 2; for example, a token
        // saved without softTokenVersion reads as version 0 and is replaced.
        if (TextUtils.isEmpty(temp) || isNeedUpdateSoftToken(context)) {
            BDebug.i(TAG, "getSoftToken: start generate new softToken");
            String[] params = new String[2];
            // If the identifier lookup throws, the error is only logged, and the hash still runs
            // over whatever params hold.
            try {
                params[0] = getUniqueIDLikeIMEI(context);
                params[1] = appKey;
            } catch (Exception e) {
                LogUtils.logDebugO(e.getMessage());
            }
            temp = MD5Encryption.getMD5Code(params);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("softToken", temp);
            // Version 2 marks a token built by this scheme; raising both this value and the check
            // in isNeedUpdateSoftToken makes every install regenerate its token.
            editor.putInt("softTokenVersion", 2);
            // commit writes synchronously, so the token is stored before it is returned.
            editor.commit();
            BDebug.i(TAG, "getSoftToken: new softToken generated");
        }
        return temp;
    }

    public static boolean isNeedUpdateSoftToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        int version = 0;
        try {
            version = sharedPreferences.getInt("softTokenVersion", 0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (version < 2) {
            return true;
        } else {
            return false;
        }
    }

    public static String getUniqueIDLikeIMEI(Context context) {
        //获取IMEI
        String temp = getIMEI(context);

        //如果前面得不到IMEI，取RandomIdentifier
        if (TextUtils.isEmpty(temp)) {
            // A fresh UUID is made on every call, so the resulting token stays stable only because
            // getSoftToken caches it.
            temp = getRandomIdentifier();
            BDebug.i(TAG, "getUniqueIDLikeIMEI: use RandomIdentifier.");
        }

        if (temp == null) {
            temp = "";
            BDebug.i(TAG, "getUniqueIDLikeIMEI: use empty string.");
        }
        return temp;
    }

    public static String getIMEI(Context context) {
        String temp = "";
        try {
            // On API 29 and above the ANDROID_ID setting is read, and below that the telephony
            // device ID is used. Any exception is printed and leaves the empty string in place.
            if (Build.VERSION.SDK_INT >= 29) {
                temp = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                BDebug.i(TAG, "getUniqueIDLikeIMEI: use Settings.Secure.ANDROID_ID.");
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                temp = telephonyManager.getDeviceId();
                BDebug.i(TAG, "getUniqueIDLikeIMEI: use telephonyManager.getDeviceId().");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return temp;
    }

    public static String getRandomIdentifier() {
        String temp = UUID.randomUUID().toString();
        return temp;
    }

    public static String getAccessTokenByAppId(String appId, Context mContext) {
        String accessToken = "";
        try {
            // Looks up the key accessToken_ plus appId, for example accessToken_42; a missing
            // entry yields the empty default.
            accessToken = SharedPrefUtils.getString(mContext, "accessToken", "accessToken_" + appId, "");
            LogUtils.logDebug("getAccessTokenByAppId success");
        } catch (Exception e) {
            LogUtils.logDebug("getAccessTokenByAppId failed: " + e.getMessage());
        }
        return accessToken;
    }
}
