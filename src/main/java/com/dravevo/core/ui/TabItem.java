/*
 * Runs one browser tab: it builds the tab's layout and a YspXWalkView, decides how the tab's URL
 * gets loaded, and passes web-view callbacks on to a TabItemHost. initViews starts loading. A
 * universal-web-app URL is downloaded first and then loaded plainly, a URL carrying _ysp_forcepc=1
 * loads plainly, and any other URL goes through configureApp, which resolves a DeveloperAppEntry
 * in the background and then calls loadApp or loadWithoutApp. With a matched app, either the main
 * view loads the app page alone, or the main view loads an engine page while a second FaceWebView
 * shows the app and shares the same JavascriptInterfaceModel. The matchedApp, faceWebView and
 * jsInterface set during loading decide how reloads, snapshots, network and back events are routed
 * later, and all RxJava subscriptions gather in disposables until destroyWebViews clears them.
 */
package com.dravevo.core.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravevo.core.R;
import com.dravevo.core.common.DeveloperAppLoader;
import com.dravevo.core.common.NoMatchedAppException;
import com.dravevo.core.common.XCloudException;
import com.dravevo.core.download.WebDownloadListener;
import com.dravevo.core.manager.RuntimeLoader;
import com.dravevo.core.manager.UniversalWebAppLoader;
import com.dravevo.core.manager.WebAppManager;
import com.dravevo.core.manager.XCloudSDKManager;
import com.dravevo.core.model.AutoLoginModel;
import com.dravevo.core.model.CookieModel;
import com.dravevo.core.model.DeveloperAppEntry;
import com.dravevo.core.model.DeveloperAppModel;
import com.dravevo.core.model.JavascriptInterfaceModel;
import com.dravevo.core.model.RequestHeaderSSOModel;
import com.dravevo.core.model.SiteConfig;
import com.dravevo.core.model.UrlRule;
import com.dravevo.core.model.XCloudJsModel;
import com.dravevo.core.model.XDownloadModel;
import com.dravevo.core.ui.client.CallbackUiClient;
import com.dravevo.core.ui.client.EnterResourceClient;
import com.dravevo.core.ui.client.EnterXWalkUIClient;
import com.dravevo.core.ui.client.FileChooserClient;
import com.dravevo.core.ui.client.ResourceInterceptClient;
import com.dravevo.core.ui.client.ResourceWebViewClient;
import com.dravevo.core.ui.view.FaceWebView;
import com.dravevo.core.ui.view.YspXWalkView;
import com.dravevo.core.utils.CommonUtils;
import com.dravevo.core.utils.FileUtils;
import com.dravevo.core.utils.SystemUtils;
import com.dravevo.core.utils.ViewUtils;
import com.dravevo.core.utils.YspLogUtils;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.selritor.net.GURLUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.reactivestreams.Publisher;
import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkHttpAuthHandler;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkView;

/**
 * Implements the listener and callback interfaces of the web clients and the JS bridge, so those
 * objects call straight back into this tab; most callbacks just forward to the host.
 */
public final class TabItem implements View.OnClickListener, JavascriptInterfaceModel.Callback2,
        EnterXWalkUIClient.ChooserCallback, CallbackUiClient.NavigationCallback,
        FileChooserClient.ChooserListener {

    private Context context;

    private View rootView;

    private YspXWalkView webView;

    private FaceWebView faceWebView;

    private JavascriptInterfaceModel jsInterface;

    private EnterXWalkUIClient webChromeClient;

    private EnterResourceClient tabWebViewClient;

    /**
     * The URL the tab was opened with; the shown code assigns it only in the constructor, so it
     * keeps that value when the page navigates elsewhere (see currentUrl).
     */
    private String url = "";

    /**
     * Scope of the app to try first when matching rules in resolveApp; set by setAppId before
     * initViews runs.
     */
    private String appId = "";

    /**
     * Set only by loadApp; when it is non-null, reload, snapshot, load-finished and network calls
     * go down the app paths instead of the plain-page paths.
     */
    private DeveloperAppEntry matchedApp;

    private View loadingView, loadFailureView;

    private TextView loadingText;

    private ImageView loadingImage;

    private boolean loadFailed = false;

    /**
     * Percentage kept so a FaceWebView created later by runtimeEngineFlow starts at the same zoom
     * as the main view.
     */
    private int textZoom = 100;

    private RelativeLayout errorContainer;

    private TextView errorMessage, reloadButton, closeButton, openPcButton;

    private TabItemHost host;

    /**
     * Engine page and app page URLs built by loadApp's flows; appUrl is set only when the runtime
     * engine path is used.
     */
    private String engineUrl = "", appUrl = "";

    private FrameLayout webViewHolder;

    /**
     * Holds every async subscription started by this tab, so destroyWebViews can cancel work still
     * pending when the tab goes away.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Clients set by loadPlainUrl, used instead of tabWebViewClient and webChromeClient when a
     * page loads with no app.
     */
    private ResourceInterceptClient fallbackWebViewClient;
    private EnterXWalkUIClient fallbackWebChromeClient;

    /**
     * Only stores its arguments; no view exists until initViews is called, and every loading path
     * depends on that call.
     */
    TabItem(Context context, String url, int textZoom, TabItemHost host) {
        this.context = context;
        this.url = url;
        this.textZoom = textZoom;
        this.host = host;
    }

    /**
     * Sent before most loads in the main view (plain, no-runtime and no-app paths), so receivers
     * of this action can reapply proxy settings first; runtimeEngineFlow does not send it.
     */
    private void sendProxyChangedBroadcast() {
        Intent intent = new Intent("com.dravevo.PROXY_CHANGED");
        context.sendBroadcast(intent);
    }
    
    /**
     * Copies the host's cookies into the XWalk cookie store before a load. A null list does
     * nothing, and entries with an empty URL or an empty cookie string are skipped.
     */
    private void syncCookies() {
        ArrayList<CookieModel> cookieModels = host.getCookieModels();
        if (cookieModels != null) {
            XWalkCookieManager cookieManager = new XWalkCookieManager();
            cookieManager.setAcceptCookie(true);
            for (CookieModel cookieModel : cookieModels) {
                String url = cookieModel.getUrl();
                String cookiesString = cookieModel.getCookieStr();
                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(cookiesString)) {
                    cookieManager.setCookie(url, cookiesString);
                }
            }
        }
    }

    /**
     * Chooses which view to probe: the face view when the runtime-engine layout is active,
     * otherwise the main view.
     */
    private void reloadWithProbe() {
        if (matchedApp != null && faceWebView != null) {
            checkFaceWebViewThenReload();
        } else {
            checkMainWebViewThenReload();
        }
    }

    /**
     * Asks the page to refresh itself first; the main view is reloaded only when the page does not
     * answer with the exact string "true", so a page that handles refresh keeps its state.
     */
    private void checkMainWebViewThenReload() {
        webView.refresh(new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String ret) {
                if (TextUtils.isEmpty(ret) || !"true".equals(ret)) {
                    reloadMainWebView();
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void checkFaceWebViewThenReload() {
        // Same probe as the main-view one. If the page does not report "true", both views are
        // reloaded with the "all" scope, which also resets the JS bridge cache.
        if (matchedApp != null && faceWebView != null) {
            faceWebView.refresh(new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String ret) {
                    if (TextUtils.isEmpty(ret) || !"true".equals(ret)) {
                        reloadByScope("all");
                    }
                }
            });
        }
    }

    private void reloadMainWebView() {
        // Reloads the main view with the argument 0, which YspXWalkView handles.
        webView.reload(0);
    }

    private void reloadFaceWebView() {
        if (matchedApp != null && faceWebView != null) {
            faceWebView.reload();
        }
    }

    /**
     * Builds the callback that notifyBack runs: the tab goes back only when the app needs a newer
     * runtime than the built-in 2.1.9 and the page did not answer "true".
     */
    private ValueCallback<String> createVersionCheckCallback() {
        return new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String ret) {
                boolean shouldGoBack = false;

                if (matchedApp != null) {
                    // Normalises the required version. For example, "^2.3.0-beta" loses its caret
                    // and suffix and becomes "2.3.0".
                    String runtimeVersion = matchedApp.getConfig().getRuntimeVersion();
                    if (runtimeVersion.startsWith("^")) {
                        runtimeVersion = runtimeVersion.replace("^", "");
                    }
                    int primerIndex = runtimeVersion.indexOf("-");
                    if (primerIndex != -1) {
                        runtimeVersion = runtimeVersion.substring(0, primerIndex);
                    }
                    String[] versions = runtimeVersion.split("\\.");
                    String[] localVersions = "2.1.9".split("\\.");
                    // Compares part by part only when both versions have three parts. The first
                    // part that differs decides: 2.3.0 against 2.1.9 stops at 3 > 1, so
                    // shouldGoBack is true, while 2.1.9 exactly leaves it false.
                    if (versions.length == localVersions.length) {
                        for (int i = 0; i < 3; i++) {
                            int remoteVersion = Integer.parseInt(versions[i]);
                            int localVersion = Integer.parseInt(localVersions[i]);
                            if (remoteVersion != localVersion) {
                                shouldGoBack = remoteVersion > localVersion;
                                break;
                            }
                        }
                    }
                }
                if (shouldGoBack && (TextUtils.isEmpty(ret) || !"true".equals(ret))) {
                    onBack();
                }
            }
        };
    }

    /**
     * Writes the view's drawing cache as a JPEG at quality 5 into the cache directory, under a
     * file name built from the current millisecond time. It returns the path, or an empty string
     * when there is no bitmap or the write throws.
     */
    private String saveViewSnapshot(View v) {
        v.buildDrawingCache();
        Bitmap bitmap = v.getDrawingCache();
        if (bitmap != null) {
            try {
                String fileName = context.getCacheDir() + File.separator + System.currentTimeMillis() + ".jpg";
                FileOutputStream fos = new FileOutputStream(fileName);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 5, fos);
                fos.close();
                bitmap.recycle();
                v.destroyDrawingCache();
                return fileName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * XWalkView content is read from the inner TextureView that ViewUtils finds, not from a
     * drawing cache. The file naming and the empty-string result on failure follow
     * saveViewSnapshot.
     */
    private String saveXWalkSnapshot(XWalkView view) {
        TextureView textureView = ViewUtils.findXWalkTextureView(view);
        if (textureView != null) {
            Bitmap bitmap = textureView.getBitmap();
            if (bitmap != null) {
                try {
                    String fileName = context.getCacheDir() + File.separator + System.currentTimeMillis() + ".jpg";
                    FileOutputStream fos = new FileOutputStream(fileName);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 5, fos);
                    fos.close();
                    bitmap.recycle();
                    return fileName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
    private void addXCloudJsInterfaces(WebView webView) {
        List<XCloudJsModel> xCloudJsModels = host.getXCloudJsModels();
        for (XCloudJsModel jsModel : xCloudJsModels) {
            webView.addJavascriptInterface(jsModel.getObject(), jsModel.getObjName());
        }
    }

    @SuppressLint("AddJavascriptInterface")
    private void loadApp(@NonNull final DeveloperAppEntry app) {
        String appendedUrl = appendUrlToken(url);
        String rtVersion = host.getGlobalRTVersion();
        // A global runtime version from the host overrides the app's own before anything reads it,
        // so shouldUseRuntimeEngine, the engine path and the version check all use the override.
        if (!TextUtils.isEmpty(rtVersion)) {
            app.getConfig().setRuntimeVersion(rtVersion);
        }
        matchedApp = app;

        boolean isDebug = host.isDebugMode();
        // The bridge is built with the URL after the token is added and with the matched app, and
        // it calls back into this tab through Callback2.
        jsInterface = new JavascriptInterfaceModel(appendedUrl, webView, matchedApp, isDebug, this);
        webView.addJavascriptInterface(jsInterface, "");
        addXCloudJsInterfaces(webView);

        tabWebViewClient = new EnterResourceClient(webView, url, app, this);
        webView.setWebViewClient(tabWebViewClient);
        webChromeClient = new EnterXWalkUIClient(webView, this);
        webView.setWebChromeClient(webChromeClient);

        Uri uri = Uri.parse(url);
        if (uri != null) {
            String adapterUserAgent = app.getConfig().getUserAgent();
            String defaultUserAgent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Ubuntu Chromium/45.0.2454.101 Chrome/45.0.2454.101 Safari/537.36 Enterplorer-android/"
                    + getEnterplorerVersions2();
            YspLogUtils.d("manifest UA:" + adapterUserAgent + "     default UA:" + defaultUserAgent);
            // The app's configured user agent, when non-empty, fully replaces the default string,
            // including the version suffix.
            String finalUAConfig = defaultUserAgent;
            if (!TextUtils.isEmpty(adapterUserAgent)) {
                finalUAConfig = adapterUserAgent;
            }
            webView.setUserAgentString(finalUAConfig);

            boolean enableRuntime = shouldUseRuntimeEngine(app);

            String srcScheme = uri.getScheme();
            String srcHost = uri.getHost();
            // Uri.getPort returns -1 when the URL has no explicit port, and that case adds
            // nothing; port 8080 would add ":8080".
            String srcPort = uri.getPort() == -1 ? "" : ":" + uri.getPort();
            String param = "?ua=Enterplorer-" + getEnterplorerVersions2() + ",Android-" + Build.VERSION.RELEASE +
                    "&isDebug=" + (isDebug ? "1" : "0") +
                    "" + (enableRuntime ? "1" : "0") + "" +
                    app.getTitle().replace("adapter://", "") + "&targetURL=" + Uri.encode(CommonUtils.removeParams(appendedUrl, new String[]{"_ysp_appid", "_ysp_appname"})) + "&hasAutoLogin=" + jsInterface.canAutoLogin(url);

            // A caret range keeps only its major part plus ".+", so "^3.4.1" becomes "3.+". This
            // matches the folder naming in shouldUseRuntimeEngine.
            String ver = app.getConfig().getRuntimeVersion();
            if (!TextUtils.isEmpty(ver) && ver.startsWith("^")) {
                ver = ver.replace("^", "");
                String[] arr = ver.split("\\.");
                ver = arr[0] + ".+";
            }

            String appHost = srcScheme + "://" + srcHost + srcPort + File.separator + "engine" + File.separator + ver;
            if (enableRuntime) {
                runtimeEngineFlow(app, param, appHost);
            } else {
                noRuntimeEngineFlow(app, param, appHost);
            }
        } else {
            sendProxyChangedBroadcast();
            webView.loadUrl(appendedUrl);
            webViewHolder.addView(webView);
        }
    }

    private void runtimeEngineFlow(DeveloperAppEntry app, String params, String appHost) {
        // Remote debugging of WebView contents is turned on only on KitKat or newer and only when
        // the installed app is built debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // 主webview加载运行时引擎，子webview加载应用页面
        jsInterface.setUse2WebView(true);
        // The main view loads the engine page with the shared query; cookies are synced just
        // before so the engine request carries them.
        engineUrl = appHost + File.separator + "runtimeEngineWithApp.html" + params;
        syncCookies();
        webView.loadUrl(engineUrl);

        faceWebView = new FaceWebView(context);
        faceWebView.getSettings().setTextZoom(textZoom);
        // Points the shared bridge at the face view, so bridge calls from this point on act on the
        // view that shows the app page.
        jsInterface.setWebView(faceWebView);

        faceWebView.addJavascriptInterface(jsInterface, "");
        addXCloudJsInterfaces(faceWebView);
        // The face view gets its own resource client for the app and a chooser client that reports
        // back through onShowFileChooser and onOpenFileChooser.
        faceWebView.setWebViewClient(new ResourceWebViewClient(app));
        faceWebView.setFaceWebChromeClient(new FileChooserClient(this));
        appUrl = appHost + File.separator + "app.html" + params;
        faceWebView.loadUrl(appUrl);

        // Only the face view is added to the holder; the main view running the engine is never
        // attached in this flow.
        webViewHolder.addView(faceWebView);
    }

    private void noRuntimeEngineFlow(DeveloperAppEntry app, String params, String appHost) {
        // Without the runtime engine, the main view loads the app page directly from the engine
        // folder and is attached itself.
        engineUrl = appHost + File.separator + "app.html" + params;
        syncCookies();
        sendProxyChangedBroadcast();
        webView.loadUrl(engineUrl);
        webViewHolder.addView(webView);
    }

    private void addXCloudJsInterfaces(YspXWalkView webView) {
        List<XCloudJsModel> xCloudJsModels = host.getXCloudJsModels();
        for (XCloudJsModel jsModel : xCloudJsModels) {
            webView.addJavascriptInterface(jsModel.getObject(), jsModel.getObjName());
        }
    }

    /**
     * Decides the two-view layout. All four must hold: Lollipop or newer, the engine package check
     * passing, the app config being enabled, and the host allowing two web views.
     */
    private boolean shouldUseRuntimeEngine(DeveloperAppEntry app) {
        boolean canUseRT = false;
        // 配置文件下连同engine中的package.json文件中<mode>参数一起决定是否启用
        String runtimeVersion = app.getConfig().getRuntimeVersion();
        if (!TextUtils.isEmpty(runtimeVersion)) {
            // Looks for files/engine/<dir>/package.json in app storage, where <dir> is the plain
            // version or, for a caret range, the "major.+" form.
            String targetDirName = runtimeVersion;
            if (runtimeVersion.startsWith("^")) {
                targetDirName = runtimeVersion.replace("^", "");
                String[] arr = targetDirName.split("\\.");
                targetDirName = arr[0] + ".+";
            }
            File packageFile = new File(context.getFilesDir().getPath() + File.separator + "engine" + File.separator + targetDirName, "package.json");
            if (packageFile.exists()) {
                // canUseRT changes only when the file exists, parses as JSON and its mode passes
                // the check; a parse error leaves it false.
                String packageJson = FileUtils.readFile(packageFile.getAbsolutePath());
                try {
                    JSONObject object = new JSONObject(packageJson);
                    String mode = object.optString("mode", "");
                    if (!TextUtils.isEmpty(mode) && mode.equals("")) {
                        canUseRT = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // 需要5.0及以上版本
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && canUseRT && app.getConfig().isEnabled() && host.isOpen2WebView();
    }

    /**
     * Fetches a universal web app off the main thread and loads the URL it produces as a plain
     * page; on failure the loader is hidden and the error message is shown as a toast.
     */
    private void downloadMiniProgram(String url) {
        onShowLoading("正在下载小程序");
        UniversalWebAppLoader loader = new UniversalWebAppLoader(context);
        disposables.add(loader.loadUniversalApp(url).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String targetUrl) throws Exception {
                onHideLoading();
                loadPlainUrl(targetUrl);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                onHideLoading();
                Toast.makeText(context, throwable.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }));
    }

    /**
     * Shows the error panel with the given text. The open-in-PC button is hidden for custom-scheme
     * URLs, since that action loads the raw tab URL.
     */
    private void showLoadError(String errMessage) {
        onHideLoading();
        errorMessage.setText(errMessage);
        errorContainer.setVisibility(View.VISIBLE);
        openPcButton.setVisibility(url.startsWith("enterplorer://") ? View.GONE : View.VISIBLE);
    }

    /**
     * Loads a page with no matched app. The bridge gets a null app, and the intercepting client
     * replaces the app-aware one.
     */
    private void loadPlainUrl(String appendedUrl) {
        boolean isDebug = host.isDebugMode();
        jsInterface = new JavascriptInterfaceModel(appendedUrl, webView, null, isDebug, this);
        webView.addJavascriptInterface(jsInterface, "");
        addXCloudJsInterfaces(webView);

        fallbackWebViewClient = new ResourceInterceptClient(webView, this);
        webView.setWebViewClient(fallbackWebViewClient);
        fallbackWebChromeClient = new EnterXWalkUIClient(webView, this);
        webView.setWebChromeClient(fallbackWebChromeClient);

        syncCookies();
        sendProxyChangedBroadcast();
        webView.loadUrl(appendedUrl);
        webViewHolder.addView(webView);
    }

    @SuppressLint("SetJavaScriptEnabled")
    void initViews() {
        // Must run on the main thread before any loading method, because they all add views to
        // webViewHolder and use the views found here.
        rootView = View.inflate(context, R.layout.tab_item_content, null);

        loadingView = rootView.findViewById(R.id.fl_adapter_loading);
        loadFailureView = rootView.findViewById(R.id.rl_web_view_load_failure_refresh);
        loadingText = rootView.findViewById(R.id.waiting_tv);
        loadingImage = rootView.findViewById(R.id.iv_loading);
        loadingView.setOnClickListener(null);
        loadFailureView.setOnClickListener(this);
        loadingView.setVisibility(View.INVISIBLE);
        loadFailureView.setVisibility(View.INVISIBLE);
        webViewHolder = rootView.findViewById(R.id.fl_web_view_place_holder);

        errorContainer = rootView.findViewById(R.id.rv_page_load_error_container);
        errorContainer.setVisibility(View.INVISIBLE);
        errorMessage = rootView.findViewById(R.id.tv_error_msg);
        reloadButton = rootView.findViewById(R.id.tv_reload_tab_item);
        closeButton = rootView.findViewById(R.id.tv_close_tab_item);
        openPcButton = rootView.findViewById(R.id.tv_open_pc_page);
        reloadButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        openPcButton.setOnClickListener(this);


        // The main view always exists after this point. Downloads it starts are handed to the host
        // together with this tab.
        webView = new YspXWalkView(context);
        WebDownloadListener listener = new WebDownloadListener(context, new WebDownloadListener.DownloadCallback() {
            @Override
            public void onDownload(String decodeURL, XDownloadModel downloadModel) {
                host.yspDownload(TabItem.this, decodeURL, downloadModel);
            }
        });
        webView.setYspDownloadListener(listener);


        //添加SSO请求头
        ArrayList<RequestHeaderSSOModel> headerSSOModels = host.getRequestHeaderSSOModels();
        // Builds one JSON object mapping each host to its extra request headers, with dots in the
        // key replaced by dashes (a.b.com becomes a-b-com), and passes it to GURLUtils. A host
        // whose headers throw is skipped and the rest are kept.
        if (headerSSOModels != null && headerSSOModels.size() > 0) {
            JSONObject jLayerObject = new JSONObject();
            for (RequestHeaderSSOModel headerSSOModel : headerSSOModels) {
                try {
                    HashMap<String, String> addHeaders = headerSSOModel.getAddHeaders();
                    JSONObject jSecondLayerObject = new JSONObject();
                    for (Map.Entry<String, String> entry : addHeaders.entrySet()) {
                        jSecondLayerObject.put(entry.getKey(), entry.getValue());
                    }
                    jLayerObject.put(headerSSOModel.getHost().replaceAll("\\.", "-"), jSecondLayerObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            GURLUtils.setHeader(jLayerObject.toString());
        }


        XWalkSettings settings = webView.getSettings();
        settings.setTextZoom(textZoom);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);

        // Picks the start path from the tab URL: universal-web-app download, forced plain page, or
        // app resolution.
        if (url.startsWith("enterplorer://universal.web.app/")) {
            downloadMiniProgram(url);
        } else if (url.contains("_ysp_forcepc=1")) {
            loadPlainUrl(appendUrlToken(url));
        } else {
            configureApp();
        }
    }

    @Override
    public void recordUrl(String url) {
        host.onWebViewUrlChanged(url, TabItem.this);
    }

    /**
     * Resolves a URL to an app entry as a single-item Flowable. It errors with
     * NoMatchedAppException when no rule matches, or with XCloudException for bad custom-scheme
     * input. Matching uses String.matches, so a rule's pattern must match the whole URL.
     */
    private Flowable<DeveloperAppEntry> resolveApp(final String reqUrl) {
        DeveloperAppModel latestDeveloperAppModel = host.getDeveloperAppModel();
        // With a developer app model present, its own URL is matched against freshly loaded site
        // config rules, and reqUrl is not consulted.
        if (latestDeveloperAppModel != null) {
            final String wholeUrl = latestDeveloperAppModel.getUrl();
            return new DeveloperAppLoader(latestDeveloperAppModel).loadSiteConfig().flatMap(new Function<SiteConfig, Publisher<DeveloperAppEntry>>() {
                @Override
                public Publisher<DeveloperAppEntry> apply(SiteConfig siteConfig) throws Exception {
                    if (!isEnterplorerUrl(wholeUrl)) {
                        YspLogUtils.matchStart(wholeUrl);
                        List<UrlRule> rules = siteConfig.getRules();
                        for (UrlRule rule : rules) {
                            List<String> matchers = rule.getMatchers();
                            for (String matcher : matchers) {
                                try {
                                    // A malformed pattern throws here and is skipped, so one bad
                                    // rule does not stop the search; the first match wins.
                                    if (wholeUrl.matches(matcher)) {
                                        DeveloperAppEntry entry = new DeveloperAppEntry(rule.getTargetUrl(), siteConfig);
                                        YspLogUtils.matchEnd(wholeUrl);
                                        return Flowable.just(entry);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        YspLogUtils.matchEnd(wholeUrl);
                        return Flowable.error(new NoMatchedAppException(""));
                    } else {
                        // A custom-scheme model URL takes the site config as a whole without
                        // matching any rule.
                        return Flowable.just(new DeveloperAppEntry(siteConfig));
                    }
                }
            });
        } else if (isEnterplorerUrl(reqUrl)) {
            //enterplorer协议
            String host = CommonUtils.getHost(reqUrl);

            if (!TextUtils.isEmpty(host)) {
                List<SiteConfig> webApps = WebAppManager.getInstance().getWebApps();

                for (SiteConfig templateWebApp : webApps) {
                    if (templateWebApp.getScope().equals(host)) {
                        return Flowable.just(new DeveloperAppEntry(templateWebApp));
                    }
                }

                // Tells apart an app list that has not loaded from one that loaded but lacks this
                // scope.
                String message = WebAppManager.getInstance().isLoaded() ? "接口未返回当前应用的manifest" : "适配包不存在";
                return Flowable.error(new XCloudException(message));
            } else {
                return Flowable.error(new XCloudException("enterplorer协议scope为空"));
            }
        } else {
            // The general path runs inside a flatMap, so matching happens when the Flowable is
            // subscribed, on that subscriber's thread. It strips _ysp_appid and _ysp_appname
            // before matching.
            return Flowable.just(reqUrl).flatMap(new Function<String, Publisher<DeveloperAppEntry>>() {
                @Override
                public Publisher<DeveloperAppEntry> apply(final String reqUrl) throws Exception {
                    String cleanUrl = CommonUtils.removeParams(reqUrl, new String[]{"_ysp_appid", "_ysp_appname"});

                    YspLogUtils.matchStart(cleanUrl);
                    // Step one: the rules of the app already matched by this tab, so in-app
                    // navigation stays with the same app.
                    if (matchedApp != null) {
                        SiteConfig config = matchedApp.getConfig();

                        if (config != null) {
                            List<UrlRule> rules = config.getRules();
                            for (UrlRule rule : rules) {
                                List<String> matchers = rule.getMatchers();
                                for (String matcher : matchers) {
                                    try {
                                        if (cleanUrl.matches(matcher)) {
                                            DeveloperAppEntry entry = new DeveloperAppEntry(rule.getTargetUrl(), config);
                                            YspLogUtils.matchEnd(cleanUrl);
                                            return Flowable.just(entry);
                                        }
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                        }
                    }

                    List<SiteConfig> apps = WebAppManager.getInstance().getWebApps();

                    List<SiteConfig> templateWebAppList = new ArrayList<>();
                    templateWebAppList.addAll(apps);

                    // Step two: the app whose scope equals appId is tried before all others.
                    if (!TextUtils.isEmpty(appId)) {
                        for (SiteConfig templateWebApp : apps) {
                            String siteUrl = templateWebApp.getScope();
                            if (!TextUtils.isEmpty(siteUrl) && siteUrl.equals(appId)) {
                                List<UrlRule> rules = templateWebApp.getRules();
                                for (UrlRule rule : rules) {
                                    List<String> matchers = rule.getMatchers();
                                    for (String matcher : matchers) {
                                        try {
                                            if (cleanUrl.matches(matcher)) {
                                                DeveloperAppEntry entry = new DeveloperAppEntry(rule.getTargetUrl(), templateWebApp);
                                                YspLogUtils.matchEnd(cleanUrl);
                                                return Flowable.just(entry);
                                            }
                                        } catch (Exception e) {
                                            continue;
                                        }
                                    }
                                }
                                // Removes the app already tried from the fallback list, so step
                                // three does not test its rules again.
                                templateWebAppList.remove(templateWebApp);
                                break;
                            }
                        }
                    }

                    // Step three: every remaining loaded app in list order; the first matching
                    // rule in any app wins.
                    for (SiteConfig templateWebApp : templateWebAppList) {
                        List<UrlRule> rules = templateWebApp.getRules();
                        for (UrlRule rule : rules) {
                            List<String> matchers = rule.getMatchers();
                            for (String matcher : matchers) {
                                try {
                                    if (cleanUrl.matches(matcher)) {
                                        DeveloperAppEntry entry = new DeveloperAppEntry(rule.getTargetUrl(), templateWebApp);
                                        YspLogUtils.matchEnd(cleanUrl);
                                        return Flowable.just(entry);
                                    }
                                } catch (Exception e) {
                                    continue;
                                }
                            }
                        }
                    }
                    YspLogUtils.matchEnd(cleanUrl);
                    return Flowable.error(new NoMatchedAppException(""));
                }
            });
        }
    }

    /**
     * A custom-scheme URL that is not a universal web app; those go through downloadMiniProgram
     * instead.
     */
    private boolean isEnterplorerUrl(String url) {
        return url.startsWith("enterplorer://") && !url.startsWith("enterplorer://universal.web.app/");
    }

    /**
     * Snapshots whatever the user sees, in this order: the load-failure view, the error panel, the
     * face view in two-view mode, or else the main XWalk view.
     */
    String captureCurrentView() {
        if (loadFailureView.getVisibility() == View.VISIBLE) {
            return saveViewSnapshot(loadFailureView);
        } else if (errorContainer.getVisibility() == View.VISIBLE) {
            return saveViewSnapshot(errorContainer);
        } else if (matchedApp != null && faceWebView != null) {
            return saveViewSnapshot(faceWebView);
        } else {
            return saveXWalkSnapshot(webView);
        }
    }

    @Override
    public void onLoadFinished() {
        // Once a page finishes loading, sends the app title, the encoded original URL and the
        // auto-login flag to the view showing the app; tabs with no title get nothing.
        if (matchedApp != null && !TextUtils.isEmpty(matchedApp.getTitle())) {
            String encodedUrl = Uri.encode(url);
            boolean hasAutoLogin = jsInterface.canAutoLogin(url);
            if (faceWebView != null) {
                faceWebView.loadModel(matchedApp.getTitle(), encodedUrl, hasAutoLogin);
            } else {
                webView.loadModel(matchedApp.getTitle(), encodedUrl, hasAutoLogin);
            }
        }
    }

    @Override
    public void onProgress(int newProgress) {
        if (host != null) {
            host.updateProgress(this, newProgress);
        }
    }

    @Override
    public void setLoginTime(long loginTime) {
        host.updateLastSSOTime(loginTime);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    void handleFileChooserResult(Intent intent, int requestCode) {
        Uri[] results;
        switch (requestCode) {
            case TabFragment.FILE_CHOOSER_RESULT_CODE:
                ValueCallback callback = webView.getWebChromeClient().getFileCallback();
                // The main view's callback takes a single Uri; with no result Intent it gets null.
                callback.onReceiveValue(intent == null ? null : intent.getData());
                break;
            case TabFragment.FACE_WEB_VIEW_FILE_CHOOSER_RESULT_CODE:
                if (intent == null) {
                    faceWebView.getFaceWebChromeClient().getFilePathCallback().onReceiveValue(null);
                } else {
                    String dataString = intent.getDataString();
                    ClipData clipData = intent.getClipData();
                    results = null;
                    // A multi-select result arrives as ClipData items. A non-empty data string
                    // then replaces that array with one Uri, so a single pick that fills both
                    // gives one result.
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    if (!TextUtils.isEmpty(dataString)) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                    faceWebView.getFaceWebChromeClient().getFilePathCallback().onReceiveValue(results);
                }
                break;
        }
    }

    @Override
    public void onRefresh(String scope) {
        reloadByScope(scope);
    }

    /**
     * Only tabs with an app get network events. isBack true sends the connection state, and false
     * sends a disconnect, to the face view if present or else the main view.
     */
    void applyWebState(boolean isBack, boolean isConnected) {
        if (matchedApp != null) {
            if (isBack) {
                if (faceWebView != null) {
                    faceWebView.notifyNetConnected(isConnected);
                } else {
                    webView.notifyNetConnected(isConnected);
                }
            } else {
                if (faceWebView != null) {
                    faceWebView.notifyNetDisconnected();
                } else {
                    webView.notifyNetDisconnected();
                }
            }
        }
    }

    private String appendUrlToken(String targetUrl) {
        Uri uri = Uri.parse(targetUrl);
        if (uri != null) {
            String host = uri.getHost();
            String token = this.host == null ? "" : this.host.getUrlToken(host);
            if (!TextUtils.isEmpty(token)) {
                Set<String> queryParams = uri.getQueryParameterNames();
                if (queryParams != null && queryParams.size() > 0) {
                    targetUrl += "&" + token;
                } else {
                    targetUrl += "?" + token;
                }
            }
        }
        return targetUrl;
    }

    @Override
    public boolean shouldOverrideUrl(XWalkView view, String url) {
        return host.shouldWebLoadUrlSelf(view, url);
    }

    @Override
    public boolean onHttpAuthRequest(XWalkView view, XWalkHttpAuthHandler handler, String host, String realm) {
        return this.host.onEnterHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onBack() {
        host.tabItemBack(this);
    }

    /**
     * Stores the zoom for views created later and applies it at once to any view that already
     * exists.
     */
    void setTextZoomLevel(int textZoom) {
        this.textZoom = textZoom;
        if (webView != null) {
            webView.getSettings().setTextZoom(textZoom);
        }
        if (faceWebView != null) {
            faceWebView.getSettings().setTextZoom(textZoom);
        }
    }

    @Override
    public void onShowLoading(String tips) {
        boolean showLoading = true;
        if (host != null) {
            showLoading = !host.showAdapterLoading(tips);
        }
        if (showLoading) {
            AnimationDrawable animation = (AnimationDrawable) loadingImage.getDrawable();
            loadingView.setVisibility(View.VISIBLE);
            loadingText.setText(tips);
            if (!animation.isRunning()) {
                animation.start();
            }
        }
    }

    @Override
    public void onHideLoading() {
        boolean hideLoading = true;
        if (host != null) {
            hideLoading = !host.hideAdapterLoading();
        }
        if (hideLoading) {
            AnimationDrawable animation = (AnimationDrawable) loadingImage.getDrawable();
            loadingView.setVisibility(View.INVISIBLE);
            if (animation.isRunning()) {
                animation.stop();
            }
        }
    }

    /**
     * Tries in-page back navigation first; when the view has no history, the host handles back for
     * the whole tab.
     */
    void goBackIfPossible() {
        if (!webView.navigateBack()) {
            host.tabItemBack(this);
        }
    }

    @Override
    public void onOpenWindow(final String url) {
        // URLs marked for forced plain mode or file preview skip matching and open at once, posted
        // to the main thread.
        if (!url.contains("_ysp_forcepc=1") && !url.contains("_ysp_filepreview=1")) {
            Disposable subscribe = resolveApp(url).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<DeveloperAppEntry>() {
                @Override
                public void accept(DeveloperAppEntry developerAppEntry) throws Exception {
                    host.openNewWebViewLoadUrl(url);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    if (!host.shouldHandleNoMatcherUrlFromOpenWindow(url)) {
                        host.openNewWebViewLoadUrl(url);
                    }
                }
            });
            disposables.add(subscribe);
        } else {
            AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                @Override
                public void run() {
                    host.openNewWebViewLoadUrl(url);
                }
            });
        }
    }

    @Override
    public void onCloseWindow() {
        host.onCloseWindow(this);
    }

    @Override
    public void onOpenDocument(String path) {
        host.onOpenDocumentFile(path);
    }

    @Override
    public long getLastAutoLoginTime() {
        return host.optLastSSOTime();
    }

    @Override
    public AutoLoginModel getAutoLoginModel(String url) {
        return host.getAutoLoginConfig(url);
    }

    @Override
    public String getMenu() {
        return host.getMenu();
    }

    View getRootView() {
        return rootView;
    }

    void setAppId(String appId) {
        // Must be called before initViews, since resolveApp reads appId during configureApp.
        this.appId = appId;
    }

    // 匹配到应用时在新窗口打开，返回是否匹配
    @Override
    public boolean openUrlIfMatched(String url) {
        final boolean[] matched = {false};
        Disposable subscribe = resolveApp(url).subscribe(new Consumer<DeveloperAppEntry>() {
            @Override
            public void accept(DeveloperAppEntry developerAppEntry) throws Exception {
                matched[0] = true;
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                matched[0] = false;
            }
        });
        disposables.add(subscribe);
        if (matched[0]) {
            host.openNewWebViewLoadUrl(url);
        }
        return matched[0];
    }

    /**
     * Loads the same URL (for example a javascript: snippet) into both views, skipping any that
     * does not exist.
     */
    void loadUrlInAllViews(String injectUrl) {
        if (faceWebView != null) {
            faceWebView.loadUrl(injectUrl);
        }
        if (webView != null) {
            webView.loadUrl(injectUrl);
        }
    }

    void dispatchNativeEvent(String params) {
        // JSON-quotes the payload as a JS string argument and escapes % as %25, so a literal
        // percent sign is not read as a percent escape when the javascript: URL is decoded.
        params = "javascript:window._yspNativeEventHandler(" + JSONObject.quote(params).replace("%", "%25") + ")";
        if (faceWebView != null) {
            faceWebView.loadUrl(params);
        }
        if (webView != null) {
            webView.loadUrl(params);
        }
    }

    boolean hasMatchedApp() {
        return matchedApp != null;
    }

    /**
     * The check runs in the view that shows the app: the face view in two-view mode, otherwise the
     * main view.
     */
    void checkVersionOnWebView() {
        if (faceWebView != null) {
            faceWebView.notifyBack(createVersionCheckCallback());
        } else {
            webView.notifyBack(createVersionCheckCallback());
        }
    }

    /**
     * App tabs probe the page before reloading; plain tabs reload the main view directly.
     */
    void reloadCurrent() {
        if (matchedApp != null) {
            reloadWithProbe();
        } else {
            reloadMainWebView();
        }
    }

    void clearWebViewHistory() {
        if (matchedApp == null && webView != null) {
            webView.navigateForward();
        }
    }

    /**
     * App tabs and custom-scheme tabs report their original URL, while plain tabs report the live
     * URL of the main view.
     */
    String currentUrl() {
        return webView == null || matchedApp != null || url.startsWith("enterplorer://") ? url : webView.getUrl();
    }

    @Override
    public String getEnterplorerVersions2() {

        String packageName = context.getPackageName();
        if (!TextUtils.isEmpty(packageName) && packageName.startsWith("com.dravevo.enterplorer")) {
            return SystemUtils.getVersionName(context);
        }

        return "4.0.0";
    }

    boolean hasAppOrEnterplorerUrl() {
        return matchedApp != null || url.startsWith("enterplorer://");
    }

    /**
     * Resets the bridge cache for the scope before reloading: "all" reloads both views, "back" the
     * main view, "face" the face view. Any other value only resets the cache.
     */
    private void reloadByScope(String scope) {
        jsInterface.resetCache(scope);
        if ("all".equals(scope)) {
            reloadMainWebView();
            reloadFaceWebView();
        } else if ("back".equals(scope)) {
            reloadMainWebView();
        } else if ("face".equals(scope)) {
            reloadFaceWebView();
        }
    }

    @Override
    public void onLoadError() {
        onHideLoading();
        loadFailed = true;
        loadFailureView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Retry reloads the current page, "reload" runs app resolution again from the start,
        // "close" closes the tab, and "open PC" loads the original URL as a plain page.
        if (id == R.id.rl_web_view_load_failure_refresh) {
            loadFailureView.setVisibility(View.INVISIBLE);
            loadFailed = false;
            reloadCurrent();
        } else if (id == R.id.tv_reload_tab_item) {
            errorContainer.setVisibility(View.INVISIBLE);
            configureApp();
        } else if (id == R.id.tv_close_tab_item) {
            errorContainer.setVisibility(View.INVISIBLE);
            onCloseWindow();
        } else if (id == R.id.tv_open_pc_page) {
            errorContainer.setVisibility(View.INVISIBLE);
            loadPlainUrl(appendUrlToken(url));
        }
    }

    @Override
    public void onOpenFileChooser() {
        host.onOpenFileChooser();
    }

    @Override
    public boolean hasChooserListener() {
        return host.onShowFileChooser();
    }

    /**
     * Opens the bridge's target URL in a new tab with _ysp_forcepc=1 appended (using "?" or "&" as
     * needed), so initViews there loads it as a plain page. Nothing opens when there is no target.
     */
    void openForcePcPage() {
        String targetURL = jsInterface == null ? "" : jsInterface.getTargetURL();
        if (!TextUtils.isEmpty(targetURL)) {
            Uri uri = Uri.parse(targetURL);
            if (uri != null && !targetURL.contains("_ysp_forcepc=1")) {
                Set<String> queryParams = uri.getQueryParameterNames();
                if (queryParams != null && queryParams.size() > 0) {
                    targetURL += "&" + "_ysp_forcepc=1";
                } else {
                    targetURL += "?" + "_ysp_forcepc=1";
                }
            }
            host.openNewWebViewLoadUrl(targetURL);//加上_ysp_forcepc=1
        }
    }

    void destroyWebViews() {
        // Cancels pending subscriptions first, so no resolution or download result reaches the
        // views while they are torn down.
        disposables.clear();
        if (webView != null) {
            webView.removeJavascriptInterface("");
            webView.stopLoading();

            // The main view is destroyed one second later on the main thread, after stopLoading,
            // while the face view is destroyed at once.
            AndroidSchedulers.mainThread().createWorker().schedule(new Runnable() {
                @Override
                public void run() {
                    webView.onDestroy();
                }
            }, 1000, TimeUnit.MILLISECONDS);
        }
        if (faceWebView != null) {
            faceWebView.removeJavascriptInterface("");
            faceWebView.stopLoading();
            faceWebView.destroy();
        }
        if (jsInterface != null) {
            jsInterface.clearPending();
        }
    }

    /**
     * Resolves the app and then readies its runtime off the main thread. The loaded flag is read
     * once up front, so later loading does not change this run's choice.
     */
    private void configureApp() {
        boolean hasRt = WebAppManager.getInstance().isLoaded();
        onShowLoading("正在配置应用，请稍候");
        Disposable subscribe = resolveApp(url).flatMap(new Function<DeveloperAppEntry, Publisher<DeveloperAppEntry>>() {
            @Override
            public Publisher<DeveloperAppEntry> apply(final DeveloperAppEntry app) throws Exception {
                final DeveloperAppModel model = host.getDeveloperAppModel();
                // With a developer app model, it waits for the runtime and attaches the model to
                // the entry; otherwise it prepares the runtime only when the app list was already
                // loaded, and passes the entry straight through if not.
                if (model != null) {
                    return new RuntimeLoader(context, app.getConfig()).waitForRuntime().flatMap(new Function<SiteConfig, Publisher<DeveloperAppEntry>>() {
                        @Override
                        public Publisher<DeveloperAppEntry> apply(SiteConfig siteConfig) throws Exception {
                            app.setDeveloperApp(model);
                            return Flowable.just(app);
                        }
                    });
                } else {
                    return hasRt ? new RuntimeLoader(context, app.getConfig()).prepare().map(new Function<SiteConfig, DeveloperAppEntry>() {
                        @Override
                        public DeveloperAppEntry apply(SiteConfig siteConfig) throws Exception {
                            return app;
                        }
                    }) : Flowable.just(app);
                }
            }
        }).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<DeveloperAppEntry>() {
                    @Override
                    public void accept(DeveloperAppEntry app) throws Exception {
                        onHideLoading();
                        // An entry with no title, such as one resolved from a custom-scheme
                        // developer model, loads as a page without an app.
                        if (TextUtils.isEmpty(app.getTitle())) {
                            loadWithoutApp();
                        } else {
                            loadApp(app);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onHideLoading();
                        // No match is not an error: the URL loads as an ordinary page. Any other
                        // failure shows the error panel.
                        if (throwable instanceof NoMatchedAppException) {
                            loadWithoutApp();
                        } else {
                            String errMessage = XCloudSDKManager.getInstance().generateError(throwable);
                            if (!TextUtils.isEmpty(errMessage)) {
                                // Timeout messages are blanked after whitespace removal and
                                // lower-casing, so "Read Timed Out" becomes a match on "timedout"
                                // and the panel shows no text.
                                String message = CommonUtils.replaceBlank(errMessage).toLowerCase();
                                if (message.contains("timedout") || message.contains("timeout")) {
                                    errMessage = "";
                                }
                            }
                            showLoadError(errMessage);
                        }
                    }
                });

        disposables.add(subscribe);
    }

    /**
     * Loads the tab's URL with a bridge and client that have no app, though the client still gets
     * the developer model when the host has one.
     */
    private void loadWithoutApp() {
        boolean isDebug = host.isDebugMode();
        jsInterface = new JavascriptInterfaceModel(url, webView, null, isDebug, TabItem.this);
        webView.addJavascriptInterface(jsInterface, "");
        addXCloudJsInterfaces(webView);

        tabWebViewClient = new EnterResourceClient(webView, url, null, this);


        DeveloperAppModel model = host.getDeveloperAppModel();
        if (model != null) {
            tabWebViewClient.setAppModel(model);
        }

        webView.setWebViewClient(tabWebViewClient);

        webChromeClient = new EnterXWalkUIClient(webView, TabItem.this);
        webView.setWebChromeClient(webChromeClient);

        String removedUrl = url;

        // Custom-scheme URLs lose their app id and name parameters and get no token; other URLs
        // keep their parameters and get the host's token.
        if (isEnterplorerUrl(removedUrl)) {
            removedUrl = CommonUtils.removeParams(removedUrl, new String[]{"_ysp_appid", "_ysp_appname"});
        }

        syncCookies();
        sendProxyChangedBroadcast();
        webView.loadUrl(isEnterplorerUrl(removedUrl) ? removedUrl : appendUrlToken(removedUrl));
        webViewHolder.addView(webView);
    }

    String getUrl() {
        return url;
    }

    YspXWalkView getWebView() {
        return webView;
    }

    /**
     * Callbacks the tab uses to reach its container. Loading, file choosing, navigation, SSO state
     * and downloads all go through it.
     */
    interface TabItemHost {
        void tabItemBack(TabItem tabItem);

        DeveloperAppModel getDeveloperAppModel();

        /**
         * Returns raw query text appended to URLs of the given host; an empty value means no
         * token.
         */
        String getUrlToken(String host);

        ArrayList<RequestHeaderSSOModel> getRequestHeaderSSOModels();

        boolean isOpen2WebView();

        void onOpenFileChooser();

        boolean onShowFileChooser();

        String getGlobalRTVersion();

        String getMenu();

        long optLastSSOTime();

        void updateLastSSOTime(long loginTime);

        AutoLoginModel getAutoLoginConfig(String url);

        /**
         * Returns true when the host takes a URL that matched no app, in which case onOpenWindow
         * does not open it.
         */
        boolean shouldHandleNoMatcherUrlFromOpenWindow(String url);

        boolean shouldWebLoadUrlSelf(XWalkView view, String url);

        void openNewWebViewLoadUrl(String url);

        void onCloseWindow(TabItem tabItem);

        void onOpenDocumentFile(String path);

        boolean onEnterHttpAuthRequest(XWalkView view, XWalkHttpAuthHandler handler, String host, String realm);

        boolean isDebugMode();

        void onWebViewUrlChanged(String url, TabItem tabItem);

        List<XCloudJsModel> getXCloudJsModels();

        ArrayList<CookieModel> getCookieModels();

        void updateProgress(TabItem tabItem, int progress);

        /**
         * Returns true when the host shows or hides its own loading UI, in which case the tab
         * leaves its overlay alone.
         */
        boolean showAdapterLoading(String tips);

        boolean hideAdapterLoading();

        void yspDownload(TabItem tabItem, String decodeURL, XDownloadModel downloadModel);
    }
}
