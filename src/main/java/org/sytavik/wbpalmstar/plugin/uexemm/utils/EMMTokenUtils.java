/*
 * Builds, caches and reads the identifiers that the plugin hands out: a soft token, a device token
 * and access tokens for each app. Soft and device tokens are MD5 hashes of a device identifier
 * (plus the app key for the soft token), obtained through getUniqueIDLikeIMEI. That identifier
 * falls back from a platform ID to a random UUID. SharedPreferences hold the cached values: the
 * "app" file keeps the soft token and its version, and the "accessToken" file keys each access
 * token by app ID.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class EMMTokenUtils {
	private static final String TAG = "EMMTokenUtils";

	/**
	 * Only widgets of type 0 use the cached token, and only when its stored version is current.
	 * Every other case, and an empty cache, leads to a fresh hash from getWidgetSoftToken.
	 */
	public static String getSoftToken(Context context, EMMWWidgetData wData){
		String softToken = "";
		if(wData.m_wgtType == 0){
			if(!isNeedUpdateSoftToken(context)) {
				softToken = SharedPrefUtils.getString(context, "app", "softToken", "");
			}
		}
		// Still empty when the type is not 0, when the version is stale, or when nothing was
		// cached yet.
		if(TextUtils.isEmpty(softToken)) {
			GetWidgetSoftTokenResult result = getWidgetSoftToken(context, wData.m_appkey);
			softToken = result.softToken;
			if(wData.m_wgtType == 0){
				// A result with ret 0 (both inputs empty) is not stored, so the next call computes
				// it again.
				saveSoftToken(context, softToken, 1 == result.ret);
			}
		}

		return softToken;
	}

	/**
	 * Writing version 2 next to the token is what makes isNeedUpdateSoftToken return false on
	 * later calls.
	 */
	private static void saveSoftToken(Context context, String softToken, boolean isLegal){

		if(isLegal) {
			SharedPrefUtils.putString(context, "app", "softToken", softToken);//存储SoftToken
			//存储SoftToken版本信息 SoftToken版本，当版本号小于取到的版本号时，重新取一次SoftToken
			SharedPrefUtils.putInt(context, "app", "softTokenVersion", 2);
		}else
			LogUtils.o("saveSoftToken: isLegal=false");
	}

	/**
	 * ret is 1 when at least one hash input was present and 0 when both were empty. softToken
	 * holds the MD5 result in either case.
	 */
	public static class GetWidgetSoftTokenResult{
		public int ret;
		public String softToken;
	}

	/**
	 * 获取SoftToken
	 * @param context
	 * @param appKey
	 * @return
	 */
	private static GetWidgetSoftTokenResult getWidgetSoftToken(Context context, String appKey) {
		// Success is assumed until both hash inputs turn out empty.
		GetWidgetSoftTokenResult result = new GetWidgetSoftTokenResult();
		result.ret = 1;
		String[] val = new String[2];
		try {
			val[0] = getUniqueIDLikeIMEI(context);
			val[1] = appKey;
		}catch (Exception e){
			LogUtils.oe("GetWidgetSoftTokenResult", e);
		}

		LogUtils.logDebugO("getUniqueIDLikeIMEI empty:"+TextUtils.isEmpty(val[0])+"; appkey empty:"+TextUtils.isEmpty(val[1]));
		// Only the both-empty case reports an error through the plugin callback. The hash below is
		// still computed and returned.
		if(TextUtils.isEmpty(val[0]) && TextUtils.isEmpty(val[1])) {
			result.ret = 0;
			EMMAgent.getInstance().getEUExEMMInstance().cbHandler.send2Callback(
					EMMUtils.getErrorCallbakMsg(0,
							EUExUtil.getString("plugin_uexemm_get_soft_token_error_info")),
					30);
		}

		String softToken = MD5Encryption.getMD5Code(val);
		result.softToken = softToken;

		return result;
	}

	/**
	 * 获取DeviceToken
	 * @param context 上下文
	 * @param spfName SharedPreferences 文件名称
	 * @return token 值
     */
	public static String getDeviceToken(Context context, String spfName) {

		// The hash is cached per preferences file on the first call. Without the cache, a device
		// with no platform ID would give a new random UUID, and so a different token, on each
		// call.
		String token = SharedPrefUtils.getString(context, spfName, "deviceToken", null);
		if (token == null) {
			String[] val = new String[1];
			try {
				val[0] = getUniqueIDLikeIMEI(context);
			}catch (Exception e){}

			token = MD5Encryption.getMD5Code(val);
			SharedPrefUtils.putString(context, spfName, "deviceToken", token);
		}

		return token;
	}

	/**
	 * 判断是否需要更新SoftToken
	 * @param context
	 * @return
	 */
	public static boolean isNeedUpdateSoftToken(Context context) {
		// Stored version 0 (absent) or 1 gives true; the version 2 written by saveSoftToken gives
		// false.
		int sysTokenVersion = 0;

		SharedPreferences sharedPreferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);

		try{
			sysTokenVersion = sharedPreferences.getInt("softTokenVersion", 0);
		}catch (Exception e) {
			LogUtils.oe("isNeedUpdateSoftToken failed", e);
			if(LogUtils.DEBUG)
				e.printStackTrace();
		}

		return sysTokenVersion < 2;

	}

	/**
	 * Empty or null platform IDs are replaced by a random UUID, so the result changes between
	 * calls unless a caller caches it.
	 */
	public static String getUniqueIDLikeIMEI(Context context) {
		String imei = getIMEI(context);

		if(TextUtils.isEmpty(imei)) {
			imei = getRandomIdentifier();
			BDebug.i(TAG, "getUniqueIDLikeIMEI: use RandomIdentifier.");
		}

		if(imei == null) {
			imei = "";
			BDebug.i(TAG, "getUniqueIDLikeIMEI: use empty string.");
		}

		return imei;
	}

	public static String getIMEI(Context context){
		String imei = "";

		try {
			// From Android Q on, the ANDROID_ID setting is used; older releases ask
			// TelephonyManager for the device ID. Any exception leaves the empty string as the
			// result.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
				imei = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				BDebug.i(TAG, "getUniqueIDLikeIMEI: use Settings.Secure.ANDROID_ID.");
			}else {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				imei = telephonyManager.getDeviceId();
				BDebug.i(TAG, "getUniqueIDLikeIMEI: use telephonyManager.getDeviceId().");
			}
		}catch (Exception e) {
			LogUtils.oe("getIMEI failed", e);
			if(LogUtils.DEBUG)
				e.printStackTrace();
		}

		return imei;
	}

	public static String getRandomIdentifier(){
		return UUID.randomUUID().toString();
	}

	/**
	 * 保存accessToken
	 *
	 * @param context     上下文对象
	 * @param appId       应用id
	 * @param accessToken accessToken
	 */
	public static void saveAccessToken(Context context, String appId, String accessToken) {
		// An empty token is only logged, not rejected; it is still stored below.
		if (TextUtils.isEmpty(accessToken)) {
			LogUtils.logDebug("saveAccessToken accessToken为空");
		}
		SharedPrefUtils.putString(context, "accessToken", "accessToken_" + appId, accessToken);
	}

	/**
	 * 获取accessToken
	 *
	 * @param context 上下文对象
	 * @param appId   应用id
	 * @return accessToken
	 */
	public static String getAccessTokenByAppId(Context context, String appId) {
		String accessToken = "";
		try {
			// The key is "accessToken_" plus appId, so each app ID has its own entry. Any
			// exception keeps the empty-string default.
			accessToken = SharedPrefUtils.getString(context, "accessToken", "accessToken_" + appId);
			LogUtils.logDebugO("getAccessTokenByAppId success");
		} catch (Exception e) {
			LogUtils.oe("getAccessTokenByAppId failed", e);
		}
		return accessToken;
	}

	/**
	 * 移除本地存储的accessToken
	 *
	 * @param context 上下文对象
	 * @param appId   应用id
	 */
	public static void removeAccessTokenByAppId(Context context, String appId) {
		try {
			SharedPrefUtils.remove(context, "accessToken", "accessToken_" + appId);
			LogUtils.logDebugO("removeAccessTokenByAppId success");
		} catch (Exception e) {
			LogUtils.oe("removeAccessTokenByAppId failed", e);
		}
	}
}
