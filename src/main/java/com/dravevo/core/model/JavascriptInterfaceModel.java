/*
 * Exposed to page JavaScript in both a Crosswalk XWalkView and a standard WebView, which is why
 * every bridge method carries both JavascriptInterface annotations. UI requests are posted to a
 * Handler, so the Callback2 host runs them on the thread that built this object. The autologin
 * getters strip _ysp_appid and _ysp_appname from the URL they are given and ask the callback for
 * an AutoLoginModel. Messages between the views wait in per-view queues until pageReadyForWebView
 * marks a view ready, and are then delivered as javascript: URLs calling yspUser.onMessage.
 */
package com.dravevo.core.model;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dravevo.core.manager.WebAppManager;
import com.dravevo.core.ui.view.FaceWebView;
import com.dravevo.core.utils.CommonUtils;
import com.dravevo.core.utils.YspLogUtils;

import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class JavascriptInterfaceModel {
    /**
     * Set only by page JavaScript through setTargetURL; the constructor's targetURL argument goes
     * into cleanUrl instead.
     */
    private String targetURL = "";

    /**
     * Created with no Looper argument, so it binds to the looper of the constructing thread, and
     * that thread must have one.
     */
    private Handler handler = new Handler();
    private DeveloperAppEntry adapter;
    private Callback2 callback;
    private boolean debug = false;
    private XWalkView xWalkView;
    /**
     * The page URL without the two _ysp_ parameters. getModel reports it, and getPassword compares
     * origins against it.
     */
    private String cleanUrl = "";
    private boolean twoWebView = false;
    private WebView webView;

    /**
     * Both flags start false, so early messages are queued. resetCache("all") returns the flags
     * and both queues to this starting state.
     */
    private boolean webViewReady = false;
    private boolean xWalkReady = false;
    private Vector<String> pendingXWalkMessages = new Vector<>();
    private Vector<String> pendingWebViewMessages = new Vector<>();
    private List<String> logLevels;


    /**
     * The host's side of the bridge. Every on* method runs inside a handler Runnable except
     * onOpenWindow, which openWindow calls directly on the calling thread.
     */
    public interface Callback2 {
        String getEnterplorerVersions2();
        String getMenu();
        AutoLoginModel getAutoLoginModel(String targetURL);
        long getLastAutoLoginTime();
        void onLoadFinished();
        void onOpenDocument(String filePath);
        void onOpenWindow(String url);
        void onCloseWindow();
        void onShowLoading(String message);
        void onHideLoading();
        void onBack();
        void onRefresh(String url);
        void setLoginTime(long time);
    }

    public JavascriptInterfaceModel(String targetURL, XWalkView xWalkView, DeveloperAppEntry adapter, boolean debug, Callback2 callback) {
        // webView and twoWebView are not set here. webView must be given through setWebView before
        // any message is delivered to it.
        this.cleanUrl = CommonUtils.removeParams(targetURL, new String[]{"_ysp_appid", "_ysp_appname"});
        this.xWalkView = xWalkView;
        this.debug = debug;
        this.adapter = adapter;
        this.callback = callback;
        this.logLevels = WebAppManager.getInstance().getSdkConfig().getLogLevels();
    }

    /**
     * Quotes each argument with JSONObject.quote and then percent-encodes it. For example, channel
     * "1" and message "hi" give javascript: yspUser.onMessage(%221%22, %22hi%22).
     */
    private String buildScript(String channelID, String message) {
        return "javascript: yspUser.onMessage(" + Uri.encode(JSONObject.quote(channelID)) + ", " + Uri.encode(JSONObject.quote(message)) + ")";
    }

    /**
     * Drops every Runnable still waiting on handler, so already-posted callbacks and deliveries
     * never run, and empties both queues. Unlike resetCache, it leaves the ready flags unchanged.
     */
    public void clearPending() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (pendingXWalkMessages != null) {
            pendingXWalkMessages.clear();
        }
        if (pendingWebViewMessages != null) {
            pendingWebViewMessages.clear();
        }
    }

    public void setWebView(FaceWebView webView) {
        this.webView = webView;
    }

    public void setUse2WebView(boolean useSecondWebView) {
        this.twoWebView = useSecondWebView;
    }

    /**
     * Returns true only when at least 600000 ms (ten minutes) have passed since
     * callback.getLastAutoLoginTime() and a model exists for the stripped URL. For example, a
     * login five minutes ago gives a diff of 300000, so the result is false even if a model
     * exists.
     */
    public boolean canAutoLogin(String targetURL) {
        if (TextUtils.isEmpty(targetURL)) {
            return false;
        }
        targetURL = CommonUtils.removeParams(targetURL, new String[]{"_ysp_appid", "_ysp_appname"});
        long diff = System.currentTimeMillis() - callback.getLastAutoLoginTime();
        AutoLoginModel autoLoginModel = callback.getAutoLoginModel(targetURL);
        return diff >= 600000 && autoLoginModel != null;
    }

    public String getTargetURL() {
        return targetURL;
    }

    /**
     * Only the exact string "all" resets anything; any other value, including null, does nothing.
     */
    public void resetCache(String type) {
        if ("all".equals(type)) {
            webViewReady = false;
            xWalkReady = false;
            pendingXWalkMessages.clear();
            pendingWebViewMessages.clear();
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void back() {
        // Posting moves onBack off the JavaScript calling thread and onto the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onBack();
            }
        });
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void closeWindow() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCloseWindow();
            }
        });
    }

    /**
     * 获取适配器信息
     *
     * @return String
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getAdapterInfo() {
        if (adapter == null || TextUtils.isEmpty(adapter.getTitle())) {
            return "";
        } else {
            return adapter.getConfig().getAdapterInfo();
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getCertElementXPath(String targetURL) {
        // Ignores targetURL and always returns the string "null", the same marker the other XPath
        // getters use when nothing is stored.
        return "null";
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getEnterplorerVersions() {
        return callback.getEnterplorerVersions2();
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getMenu() {
        return callback.getMenu();
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getModel() {
        if (adapter != null) {
            String adapterName = adapter.getTitle();
            if (!TextUtils.isEmpty(adapterName)) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("modelURL", "xcloud2json/" + adapterName.replace("adapter://", ""));
                    jsonObject.put("targetURL", Uri.encode(cleanUrl));
                    jsonObject.put("hasAutoLogin", canAutoLogin(cleanUrl));
                } catch (JSONException e) {
                }
                return jsonObject.toString();
            }
        }
        return "";
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getPassElementXPath(String targetURL) {
        targetURL = CommonUtils.removeParams(targetURL, new String[]{"_ysp_appname", "_ysp_appid"});
        // When there is no model or the XPath is empty, the result is the string "null", not a
        // Java null; the submit and user XPath getters follow the same rule.
        String passXPath = "null";
        AutoLoginModel autoLoginModel = callback.getAutoLoginModel(targetURL);
        if (autoLoginModel != null) {
            String passElementXPath = autoLoginModel.getPasswordXPath();
            if (!TextUtils.isEmpty(passElementXPath)) {
                passXPath = passElementXPath;
            }
        }
        return passXPath;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getPassword(String targetURL) {
        targetURL = CommonUtils.removeParams(targetURL, new String[]{"_ysp_appname", "_ysp_appid"});
        String password = "";
        // Only a URL on the tab's own site (scheme, host and port) gets its stored password.
        Uri page = Uri.parse(cleanUrl);
        Uri asked = Uri.parse(targetURL);
        if (!TextUtils.equals(page.getScheme(), asked.getScheme()) || !TextUtils.equals(page.getAuthority(), asked.getAuthority())) {
            return password;
        }
        AutoLoginModel autoLoginModel = callback.getAutoLoginModel(targetURL);
        if (autoLoginModel != null) {
            String pass = autoLoginModel.getPassword();
            if (!TextUtils.isEmpty(pass)) {
                // Returning a password stamps the current time as the login time. That starts the
                // ten-minute window which canAutoLogin and getUsername check.
                callback.setLoginTime(System.currentTimeMillis());
                return pass;
            }
        }
        return password;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getSubmitElementXPath(String targetURL) {
        targetURL = CommonUtils.removeParams(targetURL, new String[]{"_ysp_appname", "_ysp_appid"});
        String submitXPath = "null";
        AutoLoginModel autoLoginModel = callback.getAutoLoginModel(targetURL);
        if (autoLoginModel != null) {
            String subBtnElementXPath = autoLoginModel.getSubmitBtnXPath();
            if (!TextUtils.isEmpty(subBtnElementXPath)) {
                submitXPath = subBtnElementXPath;
            }
        }
        return submitXPath;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getUserElementXPath(String targetURL) {
        targetURL = CommonUtils.removeParams(targetURL, new String[]{"_ysp_appname", "_ysp_appid"});
        String userXPath = "null";
        AutoLoginModel autoLoginModel = callback.getAutoLoginModel(targetURL);
        if (autoLoginModel != null) {
            String userNameElementXPath = autoLoginModel.getUserNameXPath();
            if (!TextUtils.isEmpty(userNameElementXPath)) {
                userXPath = userNameElementXPath;
            }
        }
        return userXPath;
    }


    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getUserInfo() {
        // Reads a value from private shared preferences through the XWalkView's context, returning
        // "" if it is absent. xWalkView must therefore be non-null even when the call comes from
        // the WebView.
        return xWalkView.getContext().getSharedPreferences("ysp_rongCloud", Context.MODE_PRIVATE).getString("user_info_for_webview", "");
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getUsername(String targetURL) {
        targetURL = CommonUtils.removeParams(targetURL, new String[]{"_ysp_appname", "_ysp_appid"});
        String username = "";
        // Returns "" within 600000 ms of the last login time, without looking up a model. Because
        // getPassword stamps that time, a page must ask for the username before the password, or
        // the username comes back empty.
        long diff = System.currentTimeMillis() - callback.getLastAutoLoginTime();
        if (diff < 600000) {
            return username;
        }
        AutoLoginModel autoLoginModel = callback.getAutoLoginModel(targetURL);

        if (autoLoginModel != null) {
            String name = autoLoginModel.getUserName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        return username;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void hideLoading() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onHideLoading();
            }
        });
    }

    /**
     * 是否为调试模式
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public boolean isDebug() {
        return debug;
    }

    @Deprecated
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void loadFinished() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onLoadFinished();
            }
        });
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void openDocument(final String filePath) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onOpenDocument(filePath);
            }
        });
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void openWindow(String url) {
        // Not posted like the other UI requests, so onOpenWindow runs on whichever thread
        // JavaScript called from.
        callback.onOpenWindow(url);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void pageReadyForWebView(final String channelID) {
        // channelID must be non-null. Whether it equals "0" decides which view is marked ready and
        // which queue is replayed, and every replayed message is built with this same channelID.
        if (channelID.equals("0")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    xWalkReady = true;
                    for (String message: pendingXWalkMessages) {
                        xWalkView.loadUrl(buildScript(channelID, message));
                    }
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webViewReady = true;
                    for (String message: pendingWebViewMessages) {
                        webView.loadUrl(buildScript(channelID, message));
                    }
                }
            });
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void postMessage(String channelID, String message) {
        sendMessage(channelID, message);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void postMessageToNative(String channelID, String message) {

    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void refresh(final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onRefresh(url);
            }
        });
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void saveLog(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            // message must be a JSON object string; non-JSON input is dropped without notice. A
            // missing level counts as "info", and the whole original string is logged only if its
            // level is in logLevels; for example, {"level":"debug"} is logged only when "debug" is
            // listed.
            String level = jsonObject.optString("level", "info");
            if (logLevels.contains(level)) {
                YspLogUtils.adapterLog(message);
            }
        } catch (JSONException ignored) {
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void sendMessage(final String channelID, final String message) {
        // The choice between queueing and sending runs on the handler thread, where
        // pageReadyForWebView also sets the flags. Because both run there in order, a message
        // cannot fall between a flag change and the queue replay.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (channelID.equals("0")) {
                    if (!webViewReady) {
                        pendingWebViewMessages.add(message);
                    } else {
                        webView.loadUrl(buildScript(channelID, message));
                    }
                } else {
                    if (!xWalkReady) {
                        pendingXWalkMessages.add(message);
                    } else {
                        xWalkView.loadUrl(buildScript(channelID, message));
                    }
                }
            }
        });
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void setTargetURL(String targetURL) {
        this.targetURL = targetURL;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void showLoading() {
        showLoading("加载中，请稍候...");
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void showLoading(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onShowLoading(message);
            }
        });
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public boolean use2WebView() {
        return twoWebView;
    }

}
