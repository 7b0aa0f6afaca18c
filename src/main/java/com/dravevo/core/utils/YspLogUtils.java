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
        // Alias of d. It writes to the daily log without checking the configured log levels.
        d(msg);
    }

    public static void d(String msg) {
        LogManager.getInstance().writeDailyLog(msg);
    }

    public static void uploadLog(String baseUrl, String uploadApi) {
        // Uploads without a completion callback; null is passed through to LogManager.
        LogManager.getInstance().uploadDynamicLog(baseUrl, uploadApi, null);
    }

    public static void uploadLog(String baseUrl, String uploadApi, Callback callback) {
        LogManager.getInstance().uploadDynamicLog(baseUrl, uploadApi, callback);
    }

    /**
     * level: log 等级，debug/error
     * category: 日志类型，代表具体功能（match, requestResources, downloadRuntimeFile, downloadAdapterFile）
     */
    private static void nativeLog(String level, String category, JSONObject param, int status, String time, String msg) {
        LogManager.getInstance().logEvent(level, category, param, status, time, msg);
    }

    /**
     * 请求本地资源步骤
     */
    public static void localResStart(String msg, String elapsedTime, String resultObj) {
        // Status 0 marks the start of a step and 1 marks its end. Every event wrapper follows this
        // convention.
        reqRes("localResource", msg, elapsedTime, resultObj, 0);
    }

    public static void localResEnd(String msg, String elapsedTime, String resultObj, String contentLength) {
        reqRes("localResource", msg, elapsedTime, resultObj, 1, contentLength);
    }

    /**
     * rt下载请求
     */

    public static void rtFileDownloadStart(String msg, String elapsedTime, String resultObj) {
        clientDownload("downloadRuntimeFile", msg, elapsedTime, resultObj, 0);
    }

    public static void rtFileDownloadEnd(String msg, String elapsedTime, String resultObj) {
        clientDownload("downloadRuntimeFile", msg, elapsedTime, resultObj, 1);
    }

    public static void rtFileDownloadError(String msg, String elapsedTime, String resultObj, String errorMsg) {
        downloadResError("downloadRuntimeFile", msg, elapsedTime, resultObj, errorMsg);
    }

    /**
     * 适配文件下载请求
     */

    public static void adapterFileDownloadStart(String msg, String elapsedTime, String resultObj) {
        clientDownload("downloadAdapterFile", msg, elapsedTime, resultObj, 0);
    }

    public static void adapterFileDownloadEnd(String msg, String elapsedTime, String resultObj) {
        clientDownload("downloadAdapterFile", msg, elapsedTime, resultObj, 1);
    }

    public static void adapterFileDownloadError(String msg, String elapsedTime, String resultObj, String errorMsg) {
        downloadResError("downloadAdapterFile", msg, elapsedTime, resultObj, errorMsg);
    }

    /**
     * 匹配请求
     */
    public static void matchStart(String msg) {
        match(msg, 0);
    }

    public static void matchEnd(String msg) {
        match(msg, 1);
    }

    /**
     * 请求网络资源步骤
     */
    public static void netResStart(String msg, String elapsedTime, String resultObj) {
        reqRes("networkResource", msg, elapsedTime, resultObj, 0);
    }

    public static void netResEnd(String msg, String elapsedTime, String resultObj, String contentLength) {
        reqRes("networkResource", msg, elapsedTime, resultObj, 1, contentLength);
    }

    /**
     * -----------------------------
     * private Interface
     * -----------------------------
     */

    private static void match(String msg, int status) {
        // Events are built only when "debug" is among the configured levels. Otherwise the call
        // does nothing.
        if (WebAppManager.getInstance().getSdkConfig().getLogLevels().contains("debug")) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("url", msg);
                // Match events carry no elapsed time or result; both are sent as empty strings.
                nativeLog("debug", "match", jsonObject, status, "", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void reqRes(String reqType, String msg, String elapsedTime, String resultObj, int status) {
        if (WebAppManager.getInstance().getSdkConfig().getLogLevels().contains("debug")) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("url", msg);
                jsonObject.put("resourceType", reqType);
                nativeLog("debug", "requestResources", jsonObject, status, elapsedTime, resultObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as the overload above, but it also records contentLength. It is used only by the
     * end-of-step calls.
     */
    private static void reqRes(String reqType, String msg, String elapsedTime, String resultObj, int status, String contentLength) {
        if (WebAppManager.getInstance().getSdkConfig().getLogLevels().contains("debug")) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("url", msg);
                jsonObject.put("resourceType", reqType);
                jsonObject.put("contentLength", contentLength);
                nativeLog("debug", "requestResources", jsonObject, status, elapsedTime, resultObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The category is the passed type, either downloadRuntimeFile or downloadAdapterFile, instead
     * of requestResources.
     */
    private static void clientDownload(String type, String msg, String elapsedTime, String resultObj, int status) {
        if (WebAppManager.getInstance().getSdkConfig().getLogLevels().contains("debug")) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("url", msg);
                nativeLog("debug", type, jsonObject, status, elapsedTime, resultObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void downloadResError(String type, String msg, String elapsedTime, String resultObj, String errorMsg) {
        // Error events are gated on the "error" level, not "debug", and always carry status 1.
        if (WebAppManager.getInstance().getSdkConfig().getLogLevels().contains("error")) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("url", msg);
                jsonObject.put("message", elapsedTime);
                nativeLog("error", type, jsonObject, 1, resultObj, errorMsg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void adapterLog(String msg) {
        // Goes to the dynamic log asynchronously, with no level check.
        LogManager.getInstance().writeDynamicLogAsync(msg);
    }
}
