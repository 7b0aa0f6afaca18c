/*
 * Builds the app's identity and device data for a start-up authorization request, and checks the
 * app's signing identity against a configured value. getStartAuthorizeMsgEx joins 22 fields with
 * semicolons in a fixed positional order. getStartAuthorizeMsgExV4 puts much the same data under
 * named JSON keys and adds tenant account, soft token and client id. Both read the stored total
 * run time and erase flag from the "app" preference file through SharedPrefUtils, and both hash
 * app id and key through getAppIdAppKeyMD5. checkAppSign hex-decodes the configured sign string,
 * runs it through RC4Encryption with the package name as key, and compares the result with the
 * current identifier.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.EmmDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.SignatureUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class SafetyVerify {

    /**
     * Hashes "appId:appkey:millis" with MD5 and appends the same millisecond stamp after a
     * semicolon, so the stamp travels next to the hash. For example, a stamp of 12345 hashes
     * "id:key:12345" and returns "<hash>;12345". Each call reads the clock again, so results
     * differ between calls.
     */
    public static String getAppVerifyCode(EMMWWidgetData wWidgetData) {
        String timeStamp = "" + System.currentTimeMillis();
        String appVerifyCode = wWidgetData.m_appId + ":" + wWidgetData.m_appkey + ":" + timeStamp;
        return MD5Encryption.getMD5Code(appVerifyCode) + ";" + timeStamp;
    }

    /**
     * Passes the current identifier's bytes, in the platform default charset, through os_decrypt
     * keyed by the package name. It returns them as hex, the same text form that checkAppSign
     * reads back with hexStringToBinary.
     */
    public static String getEncryptAppSign(Context context) {
        String curAppSign = SignatureUtils.getCurrentAppIdentifier(context);
        byte[] curStrBytes = curAppSign.getBytes();
        byte[] encryptedBytes = RC4Encryption.os_decrypt(curStrBytes, curStrBytes.length, context.getPackageName());
        String encryptedStr = HexConverter.binaryToHexString(encryptedBytes);
        return encryptedStr;
    }

    /**
     * Wraps "appID:appKey" in a one-element array, the form this getMD5Code overload takes. Only
     * the id is logged, not the key.
     */
    private static String getAppIdAppKeyMD5(String appID, String appKey) {
        LogUtils.logDebug("getAppIdAppKeyMD5:" + appID);

        String value[] = new String[1];
        value[0] = appID + ":" + appKey;

        return MD5Encryption.getMD5Code(value);
    }

    /**
     * Fields are positional, and the trailing markers give each field's index, so inserting a
     * field shifts every later index for a reader that splits on ';'. Values are appended as they
     * are, so a ';' inside a value splits it for such a reader. Index 0 is the constant 4. Index
     * 21 is 1 on a rooted device and 0 otherwise, and no separator follows it.
     */
    public static String getStartAuthorizeMsgEx(Context ctx, EMMWWidgetData wWidgetData) {
        TelephonyManager systemService = (TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE);
        StringBuilder reportData = new StringBuilder();
        reportData.append(4).append(";")//0
                .append(wWidgetData.m_appId).append(";")//1
                .append(wWidgetData.m_widgetName).append(";")//2
                .append(wWidgetData.m_ver).append(";")//3
                .append(wWidgetData.m_channelCode).append(";")//4
                .append(Build.MODEL).append(";")//5
                .append("Android ").append(Build.VERSION.RELEASE).append(";")//6
                .append(EMMTokenUtils.getIMEI(ctx)).append(";")//7
                .append(DeviceInfo.getDeviceResolution(ctx)).append(";")//8
                .append(DeviceInfo.getMobileOperatorName(ctx)).append(";")//9
                .append(NetworkUtils.getNetName(ctx)).append(";")//10
                .append(SystemTime.getNowTime()).append(";")//11
                .append(getAppIdAppKeyMD5(wWidgetData.m_appId, wWidgetData.m_appkey)).append(";")//12
                .append(SharedPrefUtils.getLong(ctx, "app", "appTotalTime", 0L)).append(";")//13
                .append(DeviceInfo.getMacAddress(ctx)).append(";")//14
                .append(DeviceInfo.getSerialNumber()).append(";")//15
                .append(EMMTokenUtils.getDeviceToken(ctx, "app")).append(";")//16
                .append(EMMUtils.getManufacturerName()).append(";")//17
                .append(EMMUtils.getReportAddress(ctx, wWidgetData.m_appId)).append(";")//18
                .append(SignatureUtils.getCurrentAppIdentifier(ctx)).append(";")//19
                .append(SharedPrefUtils.getString(ctx, "app", "erased_data_flg", "false")).append(";")//20
                .append(DeviceInfo.deviceBeRoot() ? 1 : 0);//21


        String reportDataStr = reportData.toString();
        return reportDataStr;
    }

    /**
     * A JSONException stops the filling and is only printed, so the returned object may hold just
     * the keys put before the failure. duration is stored as a string, and isCrossed as a boolean
     * rather than the 1/0 of the text form.
     */
    public static JSONObject getStartAuthorizeMsgExV4(Context context, EMMWWidgetData wWidgetData) {
        TelephonyManager systemService = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        JSONObject jsonMsg = new JSONObject();

        try {
            jsonMsg.put("appId", wWidgetData.m_appId);
            jsonMsg.put("tenantAccount", EMMUtils.getTenantAccount(context));
            jsonMsg.put("appName", wWidgetData.m_widgetName);
            jsonMsg.put("version", wWidgetData.m_ver);
            jsonMsg.put("channel", wWidgetData.m_channelCode);
            jsonMsg.put("model", Build.MODEL);
            jsonMsg.put("osVersion", "Android " + Build.VERSION.RELEASE);
            jsonMsg.put("imei", EMMTokenUtils.getIMEI(context));
            jsonMsg.put("screenSize", DeviceInfo.getDeviceResolution(context));
            jsonMsg.put("mobileCarrier", DeviceInfo.getMobileOperatorName(context));
            jsonMsg.put("mobileNetwork", NetworkUtils.getNetName(context));
            jsonMsg.put("widgetStartupAt", SystemTime.getNowTime());
            jsonMsg.put("md5Code", getAppIdAppKeyMD5(wWidgetData.m_appId, wWidgetData.m_appkey));
            jsonMsg.put("duration", String.valueOf(SharedPrefUtils.getLong(context, "app", "appTotalTime", 0L)));
            jsonMsg.put("mac", DeviceInfo.getMacAddress(context));
            jsonMsg.put("sid", DeviceInfo.getSerialNumber());
            jsonMsg.put("deviceToken", EMMTokenUtils.getDeviceToken(context, "app"));
            jsonMsg.put("brandName", EMMUtils.getManufacturerName());
            jsonMsg.put("mobileLocation", EMMUtils.getReportAddress(context, wWidgetData.m_appId));
            String softToken = EMMTokenUtils.getSoftToken(context, wWidgetData);
            jsonMsg.put("softToken", softToken);
            // Takes the MAC address without colons, followed by the app id; for example, MAC
            // 00:11:22 and app id 9 give "0011229".
            jsonMsg.put("clientId", DeviceInfo.getMacAddress(context).replaceAll(":", "") + wWidgetData.m_appId);
            jsonMsg.put("eraseData", SharedPrefUtils.getString(context, "app", "erased_data_flg", "false"));
            jsonMsg.put("isCrossed", DeviceInfo.deviceBeRoot());
            jsonMsg.put("appIdentifier", SignatureUtils.getCurrentAppIdentifier(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonMsg;
    }

    public static String getCertificatepath(Context context, boolean isUpdateWidget) {
        String cPath;
        if (isUpdateWidget) {
            cPath = context.getFilesDir().getPath() + "/widget/wgtRes/clientCertificate.p12";
        } else {
            cPath = "file:///android_asset/widget/wgtRes/clientCertificate.p12";
        }
        return cPath;
    }


    /**
     * Starts false, and only an exact match of the deciphered sign with the live identifier sets
     * it true. An empty sign, a null on either side, or a mismatch all return false after showing
     * the signature error dialog.
     */
    public static boolean checkAppSign(Context context) {
        boolean isAppSignvalidity = false;

        String appSign = EUExUtil.getString("app_sign");
        LogUtils.logDebugO("sign: " + appSign);
        if (!TextUtils.isEmpty(appSign)) {
            byte[] appSignBytes = HexConverter.hexStringToBinary(appSign);
            String appSignDecrypted = new String(RC4Encryption.os_decrypt(appSignBytes, appSignBytes.length, context.getPackageName()));
            LogUtils.logDebugO("de sign: " + appSignDecrypted);
            String curAppSign = SignatureUtils.getCurrentAppIdentifier(context);
            LogUtils.logDebugO("cur sign: " + curAppSign);
            if (curAppSign != null && appSignDecrypted != null && curAppSign.equals(appSignDecrypted)) {
                isAppSignvalidity = true;
            }
        }
        if (!isAppSignvalidity) {
            EmmDialog.signatureError(context);
        }
        return isAppSignvalidity;
    }
}
