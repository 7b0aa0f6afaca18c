/*
 * Static helpers that read device identity and environment facts from Android system services,
 * build properties, secure settings and /proc, falling back to fixed default strings in several
 * cases. getDevicesID chains through the IMEI, then the serial property, then the Android ID.
 * getMobileOperator builds on getSubscriberId, and getPlatform builds on isPad. No state is kept
 * between calls.
 */
package com.dravevo.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dravevo.core.common.RootDetector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Suppresses the lint warning about reading hardware identifiers, which getDevicesID,
 * getMacAddress and getSerialNumber do.
 */
@SuppressLint("HardwareIds")
public class SystemUtils {

  /**
   * 获取IMEI设备号。否则，获取Serial，最次获取Android ID
   */
  public static String getDevicesID(Context context) {
    TelephonyManager tm =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    String deviceId = "";
    // A null manager leaves the empty string, so the fallbacks below run.
    if (tm != null) {
      deviceId = tm.getDeviceId();
    }

    if (TextUtils.isEmpty(deviceId)) {
      // The serial lookup answers "unknown" when the property is unset; the Android ID is used then.
      deviceId = getSerialNumber();
      if (TextUtils.isEmpty(deviceId) || "unknown".equals(deviceId)) {
        deviceId = getAndroidID(context);
        if (TextUtils.isEmpty(deviceId)) {
          // The settings lookup can return null, so null is turned into an empty string here.
          deviceId = "";
        }
      }
    }
    return deviceId;
  }

  /**
   * 获取设备名字 厂商+型号
   */
  public static String getDevicesName() {
    return android.os.Build.MANUFACTURER + "  " + android.os.Build.MODEL;
  }

  /**
   * 获取MAC地址
   */
  public static String getMacAddress(Context context) {
    // This default is returned when the Wi-Fi service or connection info is missing, or when the
    // reported address is empty.
    String macAddress = "00:00:00:00:00:00";
    WifiManager wifiMgr =
        (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifi;
    if (wifiMgr != null) {
      wifi = wifiMgr.getConnectionInfo();
      if (null != wifi) {
        String mac = wifi.getMacAddress();
        if (!TextUtils.isEmpty(mac)) {
          macAddress = mac;
        }
      }
    }
    return macAddress;
  }

  /**
   * 获取电话号码
   */
  public static String getPhoneNumber(Context context) {
    String phone_number = "00000000000";
    TelephonyManager phoneMgr =
        (TelephonyManager) context.getSystemService(
            Context.TELEPHONY_SERVICE);
    if (phoneMgr != null) {
      phone_number = phoneMgr.getLine1Number();
    }
    return phone_number;
  }

  /**
   * 获取平台类型 phone 或 tablet
   */
  public static String getPlatform(Context context) {
    return isPad(context) ? "tablet" : "phone";
  }

  /**
   * 获取Android系统版本
   */
  public static String getSystemVersion() {
    return android.os.Build.VERSION.RELEASE;
  }

  /**
   * 获取手机运营商名称
   */
  public static String getMobileOperator(Context context) {
    // This label is returned when the IMSI is null. It is also kept when the IMSI matches none of
    // the prefixes below, including the "undefine" value that getSubscriberId gives without a
    // telephony manager.
    String ProvidersName = "未安装sim卡";
    String subscriberId = getSubscriberId(context);
    if (subscriberId == null) {
      return ProvidersName;
    }
    // The IMSI is matched by its first five digits; 46000 and 46002 yield the same label.
    if (subscriberId.startsWith("46001")) {
      ProvidersName = "中国联通";
    } else if (subscriberId.startsWith("46003")) {
      ProvidersName = "中国电信";
    } else if (subscriberId.startsWith("46000")) {
      ProvidersName = "中国移动";
    } else if (subscriberId.startsWith("46002")) {
      ProvidersName = "中国移动";
    }
    return ProvidersName;
  }

  /**
   * 判断是否是root
   */
  public static boolean isDeviceRooted() {
    // A new detector is created on each call, so no result is cached between checks.
    return new RootDetector().isRooted();
  }

  /**
   * 得到IMSI号
   */
  public static String getSubscriberId(Context context) {
    TelephonyManager phoneMgr =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // "undefine" is returned only when no telephony manager exists, which is distinct from a null
    // IMSI from the manager.
    return phoneMgr != null ? phoneMgr.getSubscriberId() : "undefine";
  }

  /**
   * 获取版本号
   */
  public static String getVersionName(Context context) {
    String versionName = "";
    try {
      // Flags 0 requests only the basic package info, which already includes versionName.
      PackageInfo pInfo =
          context.getApplicationContext().getPackageManager().getPackageInfo(
              context.getApplicationContext().getPackageName(),
              0);
      versionName = pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return versionName;
  }

  /**
   * 获取内核版本
   */
  public static String getKernelVersion() {
    String kernelVersion = "";
    Process process = null;
    try {
      // Runs cat as a child process and reads its standard output; if exec fails, process stays
      // null and the empty string is returned.
      process = Runtime.getRuntime().exec("cat /proc/version");
    } catch (IOException e) {
      e.printStackTrace();
    }
    // get the output line
    if (process != null) {
      InputStream outs = process.getInputStream();
      InputStreamReader isrout = new InputStreamReader(outs);
      BufferedReader brout = new BufferedReader(isrout, 8 * 1024);
      String result = "";
      String line;
      // get the whole standard output string
      try {
        while ((line = brout.readLine()) != null) {
          // Lines are joined without separators.
          result += line;
        }
      } catch (IOException e) {
        e.printStackTrace();
      }

      try {
        if (!TextUtils.isEmpty(result)) {
          // Takes the token after "version ": for "Linux version 4.14.0 (build@host) ...", the cut
          // leaves "4.14.0 (build@host) ..." and the first space ends it, giving "4.14.0".
          int start = result.indexOf("version ");
          result = result.substring(start + "version ".length());
          int end = result.indexOf(" ");
          kernelVersion = result.substring(0, end);
        }
      } catch (IndexOutOfBoundsException e) {
        e.printStackTrace();
      }
      // The child process is destroyed after reading, whether or not parsing succeeded.
      process.destroy();
    }
    return kernelVersion;
  }

  /**
   * 获取Android ID
   */
  private static String getAndroidID(Context context) {
    return Settings.Secure.getString(
        context.getContentResolver(),
        Settings.Secure.ANDROID_ID);
  }

  /**
   * 获取序列号
   */
  private static String getSerialNumber() {
    String serial = "";
    try {
      // android.os.SystemProperties is not public API, so it is reached by reflection; any
      // failure, such as a missing class or method, leaves the empty string.
      Class<?> c = Class.forName("android.os.SystemProperties");
      Method get = c.getMethod("get", String.class, String.class);
      // The receiver c is ignored because get is static; "unknown" is the value returned for an
      // unset property.
      serial = (String) get.invoke(c, "ro.serialno", "unknown");
    } catch (Exception ignored) {
    }
    return serial;
  }

  /**
   * 获取当前时间
   */
  public static String getISOTimeFormat() {
    // DateFormat.getInstance uses the default time zone, so the output is in local time.
    TimeZone timezone = SimpleDateFormat.getInstance().getTimeZone();
    DateFormat sdTimeFormat =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
    sdTimeFormat.setTimeZone(timezone);
    return sdTimeFormat.format(new Date());
  }

  /**
   * 是否为平板
   */
  public static boolean isPad(Context context) {
    // Masks the size bits of screenLayout: large and xlarge reach SCREENLAYOUT_SIZE_LARGE and
    // count as a tablet, while small and normal do not.
    return (context.getResources().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }
}
