/*
 * Turns SDK events into log records sent through the LogManager singleton. Plain messages go to
 * the daily or dynamic log. Structured events for URL matching, resource requests and runtime or
 * adapter file downloads are built as JSON and passed to logEvent. Public start/end pairs share
 * private builders that pass status 0 for a start and 1 for an end, and errors are always sent
 * with status 1. Debug events are written only when the SDK config's log levels contain "debug",
 * error events only when they contain "error", and this check runs on every call.
 */
package com.dravevo.core.utils;

import com.dravevo.core.common.Callback;
import com.dravevo.core.manager.LogManager;
import com.dravevo.core.manager.WebAppManager;

import org.json.JSONObject;

public class YspLogUtils {

    /**
     * 日志系统接口，主要提供日志上传，日志记录能力
     */

    public static void p4(String msg) {
        // p4 is an alias that writes to the same daily log as d.
        d(msg);
    }

    public static void d(String msg) {
        LogManager.getInstance().writeDailyLog(msg);
    }

    public static void uploadLog(String baseUrl, String uploadApi) {
        // This is the same as the three-argument overload with a null callback.
        LogManager.getInstance().uploadDynamicLog(baseUrl, uploadApi, null);
    }

    public static void uploadLog(String baseUrl, String uploadApi, Callback callback) {
        LogManager.getInstance().uploadDynamicLog(baseUrl, uploadApi, callback);
    }

    /**
     * level: log 等级，debug/error
     * category: 日志类型，代表具体功能（match, requestResources, downloadRuntimeFile, downloadAdapterFile）
     */
    private static void nativeLog(String level, String category, JSONObject content, int status, String scope, String rtVersion) {
        LogManager.getInstance().logEvent(level, category, content, status, scope, rtVersion);
    }

    /**
     * 请求本地资源步骤
     */
    public static void localResStart(String url, String scope, String rtVersion) {
        // Status 0 marks the start; localResEnd sends status 1 along with the content length.
        reqRes("localResource", url, scope, rtVersion, 0);
    }

    public static void localResEnd(String url, String scope, String rtVersion, String contentLength) {
        reqRes("localResource", url, scope, rtVersion, 1, contentLength);
    }

    /**
     * rt下载请求
     */

    public static void rtFileDownloadStart(String url, String scope, String rtVersion) {
        clientDownload("downloadRuntimeFile", url, scope, rtVersion, 0);
    }

    public static void rtFileDownloadEnd(String url, String scope, String rtVersion) {
        clientDownload("downloadRuntimeFile", url, scope, rtVersion, 1);
    }

    public static void rtFileDownloadError(String url, String errorMessage, String scope, String rtVersion) {
        // Errors have no start/end pair; downloadResError logs them with status 1.
        downloadResError("downloadRuntimeFile", url, errorMessage, scope, rtVersion);
    }

    /**
     * 适配文件下载请求
     */

    public static void adapterFileDownloadStart(String url, String scope, String rtVersion) {
        clientDownload("downloadAdapterFile", url, scope, rtVersion, 0);
    }

    public static void adapterFileDownloadEnd(String url, String scope, String rtVersion) {
        clientDownload("downloadAdapterFile", url, scope, rtVersion, 1);
    }

    public static void adapterFileDownloadError(String url, String errorMessage, String scope, String rtVersion) {
        downloadResError("downloadAdapterFile", url, errorMessage, scope, rtVersion);
    }

    /**
     * 匹配请求
     */
    public static void matchStart(String url) {
        match(url, 0);
    }

    public static void matchEnd(String url) {
        match(url, 1);
    }

    /**
     * 请求网络资源步骤
     */
    public static void netResStart(String url, String scope, String rtVersion) {
        reqRes("networkResource", url, scope, rtVersion, 0);
    }

    public static void netResEnd(String url, String scope, String rtVersion, String contentLength) {
        reqRes("networkResource", url, scope, rtVersion, 1, contentLength);
    }

    /**
     * -----------------------------
     * private Interface
     * -----------------------------
     */

    private static void match(String url, int status) {
        // The log levels are read from the SDK config on every call, so a change applies to the
        // next event.
        if (WebAppManager.getInstance().getSdkConfig().getLogLevels().contains("debug")) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("url", url);
                // Match events carry no scope or runtime version; both are sent as empty strings.
                nativeLog("debug", "match", jsonObject, status, "", "");
            } catch (Exception e) {
                // Any failure while building the JSON or logging is printed and swallowed, so the
                // caller's flow continues.
                e.printStackTrace();
            }
        }
    }

    private static void reqRes(String reqType, String url, String scope, String rtVersion, int status) {
        if (WebAppManager.getInstance().getSdkConfig().getLogLevels().contains("debug")) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("url", url);
                jsonObject.put("resourceType", reqType);
                nativeLog("debug", "requestResources", jsonObject, status, scope, rtVersion);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used by the end events; it matches the five-argument form but adds a contentLength field,
     * passed as a string.
     */
    private static void reqRes(String reqType, String url, String scope, String rtVersion, int status, String contentLength) {
        if (WebAppManager.getInstance().getSdkConfig().getLogLevels().contains("debug")) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("url", url);
                jsonObject.put("resourceType", reqType);
                jsonObject.put("contentLength", contentLength);
                nativeLog("debug", "requestResources", jsonObject, status, scope, rtVersion);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void clientDownload(String type, String url, String scope, String rtVersion, int status) {
        if (WebAppManager.getInstance().getSdkConfig().getLogLevels().contains("debug")) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("url", url);
                // The type argument becomes the event category, e.g. "downloadRuntimeFile" or
                // "downloadAdapterFile".
                nativeLog("debug", type, jsonObject, status, scope, rtVersion);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void downloadResError(String type, String url, String errorMessage, String scope, String rtVersion) {
        // This is gated on "error" rather than "debug", so failures are still logged while debug
        // events are turned off.
        if (WebAppManager.getInstance().getSdkConfig().getLogLevels().contains("error")) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("url", url);
                jsonObject.put("message", errorMessage);
                nativeLog("error", type, jsonObject, 1, scope, rtVersion);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void adapterLog(String msg) {
        // Unlike d, which writes to the daily log, this writes to the dynamic log asynchronously.
        LogManager.getInstance().writeDynamicLogAsync(msg);
    }
}
