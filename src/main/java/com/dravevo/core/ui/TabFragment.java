/*
 * Keeps a stack of TabItem web pages inside one fragment, with the last element of mTabItems as
 * the visible page. onCreateView pushes the first tab for the start URL, openNewWebViewLoadUrl
 * pushes more tabs and hides the one below, and the back, close and download paths pop tabs
 * through showPreviousTabItem. Settings arrive as Bundle arguments from Builder or newInstance and
 * are read once in onCreate; a few setters write changes back into the arguments so a recreated
 * fragment reads them again. TabItem calls back through TabItemHost for cookies, SSO data, HTTP
 * auth, downloads and window events, and most of these are passed on to an
 * OnFragmentInteractionListener taken from the activity or the parent fragment. Document downloads
 * either go to YspDownload or, when a FilePreviewConfig is set, through a converter whose preview
 * URL opens in a new tab or goes to the listener.
 */
package com.dravevo.core.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dravevo.core.R;
import com.dravevo.core.download.YspDownload;
import com.dravevo.core.download.convert.DocConverter;
import com.dravevo.core.download.convert.LocalDocConverter;
import com.dravevo.core.manager.TabManager;
import com.dravevo.core.model.AutoLoginModel;
import com.dravevo.core.model.CameraOptions;
import com.dravevo.core.model.CookieModel;
import com.dravevo.core.model.DeveloperAppModel;
import com.dravevo.core.model.FilePreviewConfig;
import com.dravevo.core.model.HttpAuthModel;
import com.dravevo.core.model.NamedItem;
import com.dravevo.core.model.RequestHeaderSSOModel;
import com.dravevo.core.model.UrlTokenSSOModel;
import com.dravevo.core.model.WaterMarkConfig;
import com.dravevo.core.model.XCloudJsModel;
import com.dravevo.core.model.XDownloadModel;
import com.dravevo.core.ui.dialog.DocPreviewDialog;
import com.dravevo.core.ui.view.WaterMarkView;
import com.dravevo.core.utils.CameraUtil;
import com.dravevo.core.utils.CommonUtils;
import com.dravevo.core.utils.NetUtils;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.selritor.net.ProxyChangeListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkHttpAuthHandler;
import org.xwalk.core.XWalkView;

/**
 * A fragment need bundle attrs:
 * <ul>
 * <li>ARGS_START_URL</li>
 * <li>ARGS_APP_MENU</li>
 * <li>ARGS_DEFAULT_SUPPORT_TWO_WEB_VIEW</li>
 * <li>ARGS_DEBUG_MODEL</li>
 * </ul>
 * <p>
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link TabFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TabFragment extends Fragment implements TabItem.TabItemHost {
    /**
     * Bundle keys shared by Builder, newInstance, onCreate and the setters that write back into
     * the arguments; a key must match between writer and reader or onCreate falls back to its
     * default.
     */
    private static final String ARGS_START_URL = "com.enterplorer.start.url";
    private static final String ARGS_APP_MENU = "com.enterplorer.app.menu";
    private static final String ARGS_DEVELOP_APP_MODEL = "com.enterplorer.develop.app.model";
    private static final String ARGS_DEFAULT_SUPPORT_TWO_WEB_VIEW = "com.enterplorer.default.support.2.web.view";
    private static final String ARGS_DEBUG_MODEL = "com.enterplorer.debug.model";
    private static final String ARGS_GLOBAL_RT = "com.enterplorer.global.rt";
    private static final String ARGS_COOKIE_ARRAY_LIST = "com.enterplorer.cookie.array.list";
    private static final String ARGS_WATER_MARK_CONFIG = "com.enterplorer.water.mark.config";
    private static final String ARGS_ALWAYS_AUTO_LOGIN = "com.enterplorer.aleays.auto.login";
    private static final String ARGS_FILE_PREVIEW_CONFIG = "com.enterplorer.file.preview.config";
    private static final String ARGS_WEB_VIEW_TEXT_ZOOM = "com.enterplorer.web.view.text.zoom";
    private static final String ARGS_HTTP_AUTHORIZATIONS = "com.enterplorer.web.view.http.authorizations";
    private static final String ARGS_URL_TOKEN_MODE_SSOS = "com.enterplorer.url.token.ssos";
    private static final String ARGS_REQUEST_HEADERS_MODE_SSOS = "com.enterplorer.request.headers.ssos";
    /**
     * Scheme prefix checked in openNewWebViewLoadUrl; when the start URL begins with it, the host
     * part of the start URL becomes the app id of each tab opened later.
     */
    private static final String YSP_PROTOCOL = "enterplorer://";

    /**
     * Request codes passed to startActivityForResult by onOpenFileChooser and onShowFileChooser;
     * onActivityResult sends both back to the top tab together with the result intent.
     */
    public static final int FILE_CHOOSER_RESULT_CODE = 5173;
    public static final int FACE_WEB_VIEW_FILE_CHOOSER_RESULT_CODE = 5174;

    /**
     * Inflated once and kept after onDestroyView, so a later onCreateView returns the same
     * hierarchy with the same tab stack and web views instead of rebuilding them.
     */
    private View mRootView;

    /**
     * Set to the hosting activity in onCreate and used for the receiver, toasts, dialogs,
     * downloads and new tabs.
     */
    protected Context mContext;

    /**
     * Defaults here last only until onCreate, which overwrites every one of these fields from the
     * arguments; Bundle.getString and getParcelableArrayList give null for keys that were never
     * set.
     */
    private String mStartUrl = "";
    private String mMenu = "";
    private DeveloperAppModel mDeveloperAppModel;
    private boolean isDefault2WebView;
    private boolean isDebugMode;
    private String mGlobalRTVersion = "";
    private ArrayList<CookieModel> mCookieModels;
    private WaterMarkConfig mWaterMarkConfig;
    private boolean isAlwaysAutoLogin;
    private FilePreviewConfig mFilePreviewConfig;
    /**
     * Subscription of the running document conversion; the cancel button of the preview dialog
     * disposes it, and each new preview stores its own subscription here.
     */
    private Disposable mDocPreviewDisposable;
    /**
     * Text zoom percentage passed to every new TabItem; changed by changeWebDefaultFontSize and
     * 100 when the argument is missing.
     */
    private int mTextZoom = 100;
    private ArrayList<HttpAuthModel> mHttpAuthModels;
    private ArrayList<UrlTokenSSOModel> mUrlTokenSSOModels;
    private ArrayList<RequestHeaderSSOModel> mRequestHeaderSSOModels;

    /**
     * JavaScript objects registered through addJavascriptInterface; TabItem gets this same list
     * object through getXCloudJsModels.
     */
    private List<XCloudJsModel> xCloudJsModels = new ArrayList<>();
    /**
     * Cached result of the last captureCurrentView; getTabAvatarName(false) returns it without
     * taking a new capture, and it stays empty until the first capture.
     */
    private String mViewSnapshot = "";
    private FrameLayout mWebViewContainer;
    /**
     * True before onViewCreated and again after onDestroyView; outside callers read it through
     * isViewDestroy.
     */
    private boolean isViewDestroy = true;
    /**
     * Tab stack: the first element is the tab built in onCreateView, the last is the visible one
     * returned by getTopTabItem, and tabs below the top are set INVISIBLE rather than removed when
     * a new tab is pushed.
     */
    private LinkedList<TabItem> mTabItems = new LinkedList<>();

    /**
     * Time of the last SSO login as reported by TabItem through updateLastSSOTime; optLastSSOTime
     * returns 0 instead of this when always-auto-login is on.
     */
    private long mLastSSOLoginTimeStamp = 0L;

    /**
     * Registering for CONNECTIVITY_ACTION delivers the current state at once as a sticky
     * broadcast, so the first connected event after onCreate is dropped instead of being handed to
     * applyWebState as if it were a change.
     */
    private boolean skipNextConnectedBroadcast = true;

    /**
     * Set from the activity in onAttach or from the parent fragment in onCreate, and null when
     * neither implements the interface; every forwarding method checks for null and then returns
     * false or null, or does nothing.
     */
    private OnFragmentInteractionListener mTabFragmentInteractionListener;

    /**
     * Surface-backed watermark overlay set up in onCreateView; release frees its surface.
     */
    private WaterMarkView mWaterMarkView;

    //添加网络变化广播接收器，接听网络是否变化
    private BroadcastReceiver mNetChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only connectivity changes are handled, and only when a tab exists; the new state is
            // applied to the top tab alone, so hidden tabs below it are not told.
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action) && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                TabItem tabItem = getTopTabItem();
                if (tabItem == null) {
                    return;
                }
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context
                        .CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    // A connected and available network counts as online: Wi-Fi gives
                    // applyWebState(true, true), other network types give (true, false), and no
                    // active network or a disconnected one gives (false, false). Offline events
                    // never clear the skip flag, so when the fragment starts offline the sticky
                    // broadcast takes the else branch and the first real reconnect is the one that
                    // gets skipped.
                    if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
                        if (skipNextConnectedBroadcast) {
                            //首次有网络不做处理
                            skipNextConnectedBroadcast = false;
                            return;
                        }
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            tabItem.applyWebState(true, true);
                        } else {
                            tabItem.applyWebState(true, false);
                        }
                    } else {
                        tabItem.applyWebState(false, false);
                    }
                }
            }
        }
    };

    public TabFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param yspAddress The url need open
     * @return A new instance of fragment TabFragment.
     */
    public static TabFragment newInstance(String yspAddress) {
        // Sets only the start URL; onCreate then falls back to two web views on, debug off, zoom
        // 100, and null for the other strings and lists.
        TabFragment fragment = new TabFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_START_URL, yspAddress);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        // Takes the activity as listener when it implements the interface; onCreate tries the
        // parent fragment only when this left the field null, so the activity wins when both
        // implement it.
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mTabFragmentInteractionListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because mContext is the activity, the receiver registered below and unregistered in
        // onDestroy is tied to the activity context.
        mContext = getActivity();
        // Reset on every create so that each new registration skips the sticky broadcast again.
        skipNextConnectedBroadcast = true;

        // The arguments are read without a null check, so the fragment must be created through
        // newInstance or Builder, which both call setArguments.
        Bundle arguments = getArguments();
        mStartUrl = arguments.getString(ARGS_START_URL);
        mMenu = arguments.getString(ARGS_APP_MENU);
        mDeveloperAppModel = arguments.getParcelable(ARGS_DEVELOP_APP_MODEL);
        isDefault2WebView = arguments.getBoolean(ARGS_DEFAULT_SUPPORT_TWO_WEB_VIEW, true);
        isDebugMode = arguments.getBoolean(ARGS_DEBUG_MODEL, false);
        mGlobalRTVersion = arguments.getString(ARGS_GLOBAL_RT);
        mCookieModels = arguments.getParcelableArrayList(ARGS_COOKIE_ARRAY_LIST);
        mWaterMarkConfig = arguments.getParcelable(ARGS_WATER_MARK_CONFIG);
        isAlwaysAutoLogin = arguments.getBoolean(ARGS_ALWAYS_AUTO_LOGIN, false);
        mFilePreviewConfig = arguments.getParcelable(ARGS_FILE_PREVIEW_CONFIG);
        mTextZoom = arguments.getInt(ARGS_WEB_VIEW_TEXT_ZOOM, 100);
        mHttpAuthModels = arguments.getParcelableArrayList(ARGS_HTTP_AUTHORIZATIONS);
        mUrlTokenSSOModels = arguments.getParcelableArrayList(ARGS_URL_TOKEN_MODE_SSOS);
        mRequestHeaderSSOModels = arguments.getParcelableArrayList(ARGS_REQUEST_HEADERS_MODE_SSOS);

        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            if (mTabFragmentInteractionListener == null && parentFragment instanceof OnFragmentInteractionListener) {
                mTabFragmentInteractionListener = (OnFragmentInteractionListener) parentFragment;
            }
        }
        // Registration pairs with onDestroy, not with the view lifecycle, so broadcasts still
        // reach the top tab while the view is destroyed.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mNetChangeReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a second call the kept root view is returned, which leaves mTabItems and the web
        // views as they were; only the first call sets up the watermark and the first tab.
        if (mRootView != null) {
            return mRootView;
        }

        mRootView = inflater.inflate(R.layout.fragment_tab, container, false);
        mWaterMarkView = mRootView.findViewById(R.id.water_mark_view);
        initWaterMarkView();

        mWebViewContainer = mRootView.findViewById(R.id.fl_web_view_container);
        // The first tab is added to the stack before initViews runs, so getTopTabItem already
        // returns it while it initialises.
        TabItem tabItem = new TabItem(mContext, mStartUrl, mTextZoom, this);
        mTabItems.add(tabItem);
        tabItem.initViews();
        mWebViewContainer.addView(tabItem.getRootView());
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        // Only the flag changes here; the root view and the tabs are kept for the next
        // onCreateView.
        super.onDestroyView();
        isViewDestroy = true;
    }

    @Override
    public void onDestroy() {
        // Undoes the registration from onCreate; without it the activity would keep a leaked
        // receiver after the fragment is gone.
        super.onDestroy();
        mContext.unregisterReceiver(mNetChangeReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the CameraUtil singleton first, which is how a getPicture request
        // completes; only the two file chooser codes are then passed to the top tab.
        CameraUtil.getInstance().onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case FILE_CHOOSER_RESULT_CODE:
            case FACE_WEB_VIEW_FILE_CHOOSER_RESULT_CODE:
                openFileChooser(data, requestCode);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isViewDestroy = false;
    }

    public void addJavascriptInterface(Object object, String name) {
        // Appends without checking for an existing name, so adding the same name twice leaves two
        // entries.
        xCloudJsModels.add(new XCloudJsModel(object, name));
    }

    /**
     * 修改webText大小
     *
     * @param textSize 文字缩放值
     */
    public void changeWebDefaultFontSize(int textSize) {
        // The new zoom is written back to the arguments so a recreated fragment reads it in
        // onCreate, and it is applied to every tab in the stack, not only the visible one; tabs
        // opened later get it from mTextZoom.
        Bundle arguments = getArguments();
        if (arguments != null) {
            arguments.putInt(ARGS_WEB_VIEW_TEXT_ZOOM, textSize);
        }
        mTextZoom = textSize;
        for (TabItem tabItem : mTabItems) {
            tabItem.setTextZoomLevel(textSize);
        }
    }

    /**
     * 清除window history
     */
    public void forward() {
        // Acts on the top tab only and does nothing when the stack is empty.
        TabItem tabItem = getTopTabItem();
        if (null != tabItem) {
            tabItem.clearWebViewHistory();
        }
    }

    @Override
    public AutoLoginModel getAutoLoginConfig(String url) {
        // Returns null when no listener is attached, which TabItem has to accept as no auto-login
        // settings.
        if (mTabFragmentInteractionListener != null) {
            return mTabFragmentInteractionListener.getAutoLoginModel(url);
        }
        return null;
    }

    @Override
    public ArrayList<CookieModel> getCookieModels() {
        return mCookieModels;
    }

    @Override
    public DeveloperAppModel getDeveloperAppModel() {
        return mDeveloperAppModel;
    }

    @Override
    public String getGlobalRTVersion() {
        return mGlobalRTVersion;
    }

    @Override
    public String getMenu() {
        return mMenu;
    }

    public void getPicture(String optionsJson) {
        // An empty string requests nothing; malformed JSON only prints the stack trace. Missing
        // keys default to quality 100, source "photo" and a 500 by 500 target.
        if (!TextUtils.isEmpty(optionsJson)) {
            try {
                JSONObject object = new JSONObject(optionsJson);
                CameraOptions options = new CameraOptions();
                options.setQuality(object.optInt("quality", 100));
                options.setSource(CameraOptions.ImageSource.fromValue(object.optString("sourceType", "photo")));
                options.setWidth(object.optInt("targetWidth", 500));
                options.setHeight(object.optInt("targetHeight", 500));
                options.setCropEnabled(object.optBoolean("saveToPhotoAlbum", true));
                options.setCompress(object.optBoolean("cameraDirection", false));
                CameraUtil.getInstance().obtainPicture(this, options, new CameraUtil.OnObtainPictureLisenter() {
                    @Override
                    public void obtainPicture(Bitmap bitmap) {
                        // The buffer holds the bitmap's raw pixel bytes, getByteCount long (500 by
                        // 500 in ARGB_8888 is 1,000,000 bytes), not a PNG or JPEG stream; the
                        // Base64 text is handed to console.log in every view of the top tab.
                        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
                        bitmap.copyPixelsToBuffer(buffer);
                        String output = new String(Base64.encode(buffer.array(), Base64.DEFAULT));
                        getTopTabItem().loadUrlInAllViews("javascript:console.log('" + output + "')");
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public ArrayList<RequestHeaderSSOModel> getRequestHeaderSSOModels() {
        return mRequestHeaderSSOModels;
    }

    public String getStartURL() {
        return mStartUrl;
    }

    /**
     * 获取当前显示web的截图名称
     */
    public String getTabAvatarName(boolean capture) {
        // With capture true and a tab present, a new capture of the top tab replaces the cache; in
        // every other case the cached value is returned unchanged.
        if (capture) {
            TabItem tabItem = getTopTabItem();
            if (tabItem != null) {
                mViewSnapshot = tabItem.captureCurrentView();
            }
        }
        return mViewSnapshot;
    }

    /**
     * 获取当前Web的原始URL
     */
    public String getTopItemOriginUrl() {
        // Uses TabItem.getUrl, while getURLFromAddrBar uses currentUrl; both methods return an
        // empty string when there is no tab.
        String url = "";
        TabItem tabItem = getTopTabItem();
        if (tabItem != null) {
            url = tabItem.getUrl();
        }
        return url;
    }

    public String getTopItemWebViewTitle() {
        // Returns an empty string when the stack is empty; otherwise it returns the title of the
        // top tab's web view.
        String title = "";
        TabItem tabItem = getTopTabItem();
        if (tabItem != null) {
            title = tabItem.getWebView().getTitle();
        }
        return title;
    }

    public TabItem getTopTabItem() {
        // peekLast returns null instead of throwing when the stack is empty.
        return mTabItems.peekLast();
    }

    /**
     * 获取地址栏 url .
     */
    public String getURLFromAddrBar() {
        TabItem tabItem = getTopTabItem();
        if (tabItem != null) {
            return tabItem.currentUrl();
        }
        return "";
    }

    @Override
    public String getUrlToken(String urlHost) {
        // Hosts are compared exactly and entries with empty hosts are skipped; the first match
        // wins. For example, with hosts a and b stored, urlHost b returns the second entry's
        // params, while an unlisted host or a missing list gives an empty string.
        if (mUrlTokenSSOModels != null) {
            for (UrlTokenSSOModel model : mUrlTokenSSOModels) {
                String host = model.getHost();
                if (!TextUtils.isEmpty(host) && host.equals(urlHost)) {
                    return model.getParams();
                }
            }
        }
        return "";
    }

    @Override
    public List<XCloudJsModel> getXCloudJsModels() {
        return xCloudJsModels;
    }

    @Override
    public boolean hideAdapterLoading() {
        // False when no listener is attached.
        return mTabFragmentInteractionListener != null
                && mTabFragmentInteractionListener.hideAdapterLoading();
    }

    /**
     * 当前页面是否支持打开PC版本
     */
    public boolean isCurrentPageSupportOpenPC() {
        // Same test as isTopWebViewAdapter: true only when a top tab exists and it matched an app.
        TabItem tabItem = getTopTabItem();
        return tabItem != null && tabItem.hasMatchedApp();
    }

    /**
     * 当前是否是YSP应用
     */
    public boolean isCurrentYspWebApp() {
        TabItem topTabItem = getTopTabItem();
        // False when the stack is empty; otherwise the top tab decides.
        if (topTabItem != null) {
            return topTabItem.hasAppOrEnterplorerUrl();
        }
        return false;
    }

    @Override
    public boolean isDebugMode() {
        return isDebugMode;
    }

    @Override
    public boolean isOpen2WebView() {
        return isDefault2WebView;
    }

    /**
     * 判断顶层Web是不是匹配到了APP
     *
     * @return true 匹配到了APP
     */
    public boolean isTopWebViewAdapter() {
        // False on an empty stack.
        TabItem tabItem = getTopTabItem();
        return tabItem != null && tabItem.hasMatchedApp();
    }

    public boolean isViewDestroy() {
        return isViewDestroy;
    }

    /**
     * 加载演示功能
     *
     * @param arg 参数
     */
    public void loadAdapterAction(String arg) {
        // Pops every tab above the first, walking from the top down so the indexes of the
        // remaining tabs stay valid; with 3 tabs, i runs 2 then 1, and index 0 is kept.
        int size = mTabItems.size();
        for (int i = size - 1; i > 0; i--) {
            TabItem tabItem = mTabItems.get(i);
            mWebViewContainer.removeView(tabItem.getRootView());
            mTabItems.remove(tabItem);
            // Each popped tab's web views are destroyed 200 ms after its root view leaves the
            // container, in a later message rather than during this removal.
            mWebViewContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tabItem.destroyWebViews();
                }
            }, 200);
        }
        // The remaining first tab may have been hidden by an earlier push, so it is made visible
        // before it receives arg as a native event; with an empty stack nothing happens.
        if (mTabItems.size() == 1) {
            TabItem tabItem = mTabItems.get(0);
            View view = tabItem.getRootView();
            if (view.getVisibility() == View.INVISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
            tabItem.dispatchNativeEvent(arg);
        }
    }

    public void loadJSApi(String url) {
        // Runs the URL in all views of the top tab only; other tabs in the stack are not touched.
        TabItem tabItem = getTopTabItem();
        if (tabItem != null) {
            tabItem.loadUrlInAllViews(url);
        }
    }

    /**
     * 通知HttpAuth数据发生改变
     */
    public void notifyHttpAuthDataChanged(String host, String username, String password) {
        // Does nothing unless host, username and password are all non-empty. The first stored
        // entry whose host equals host exactly is removed and the new entry is appended at the
        // end, so this path never adds a second entry for a host it found.
        if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            HttpAuthModel sameHttpAuthModel = null;
            if (mHttpAuthModels != null) {
                for (HttpAuthModel httpAuthModel : mHttpAuthModels) {
                    if (httpAuthModel.getHost().equals(host)) {
                        sameHttpAuthModel = httpAuthModel;
                        break;
                    }
                }
            } else {
                mHttpAuthModels = new ArrayList<>();
            }
            //如果有HttpAuth和此值相同的数据则删除
            if (sameHttpAuthModel != null) {
                mHttpAuthModels.remove(sameHttpAuthModel);
            }
            mHttpAuthModels.add(new HttpAuthModel(host, username, password));

            // Writing the list back lets a recreated fragment restore the updated credentials in
            // onCreate.
            Bundle arguments = getArguments();
            if (arguments != null) {
                arguments.putParcelableArrayList(ARGS_HTTP_AUTHORIZATIONS, mHttpAuthModels);
            }
        }
    }

    public void openFileChooser(Intent intent, int requestCode) {
        // Does nothing when the stack is empty, so the chooser result is then dropped.
        TabItem tabItem = getTopTabItem();
        if (tabItem != null) {
            tabItem.handleFileChooserResult(intent, requestCode);
        }
    }

    /**
     * open xwalkwebview
     *
     * @param url the target url
     */
    @Override
    public void openNewWebViewLoadUrl(String url) {
        // Without network only a toast is shown and no tab is pushed. Otherwise the current top is
        // set INVISIBLE but stays in the container, keeping its page, and the new tab becomes the
        // top after initViews, with the current zoom and, for a start URL in the YSP_PROTOCOL
        // scheme, the start URL's host as its app id.
        if (!NetUtils.isNetworkAvailable(mContext)) {
            Toast.makeText(mContext, getString(R.string.net_unavailable), Toast.LENGTH_SHORT).show();
        } else {
            TabItem topTabItem = getTopTabItem();
            if (topTabItem != null) {
                topTabItem.getRootView().setVisibility(View.INVISIBLE);
            }
            TabItem tabItem = new TabItem(mContext, url, mTextZoom, this);
            if (mStartUrl.startsWith(YSP_PROTOCOL)) {
                tabItem.setAppId(CommonUtils.getHost(mStartUrl));
            }
            tabItem.initViews();
            mTabItems.add(tabItem);
            mWebViewContainer.addView(tabItem.getRootView());
        }
    }

    /**
     * 打开PC页面
     */
    public void openPCPage() {
        // Acts on the top tab only; no-op on an empty stack.
        TabItem tabItem = getTopTabItem();
        if (tabItem != null) {
            tabItem.openForcePcPage();
        }
    }

    @Override
    public long optLastSSOTime() {
        // With always-auto-login on, this reports 0 whatever updateLastSSOTime stored.
        if (isAlwaysAutoLogin) {
            return 0;
        }
        return mLastSSOLoginTimeStamp;
    }

    /**
     * 向第一个Web派发原生事件
     */
    public void postNativeEvent(NamedItem namedItem) {
        // Sends the event to the bottom tab through peekFirst, not to the visible one; namedItem
        // must not be null.
        TabItem tabItem = mTabItems.peekFirst();
        if (tabItem != null) {
            tabItem.dispatchNativeEvent(namedItem.getName());
        }
    }

    /**
     * 重新加载当前页面
     */
    public void refresh() {
        // Offline, only a toast is shown; otherwise the top tab reloads its current page.
        if (!NetUtils.isNetworkAvailable(mContext)) {
            Toast.makeText(mContext, getString(R.string.net_unavailable), Toast.LENGTH_SHORT).show();
        } else {
            TabItem tabItem = getTopTabItem();
            if (tabItem != null) {
                tabItem.reloadCurrent();
            }
        }
    }

    public void release() {
        // Destroys the web views of every tab, empties the stack and the container, and frees the
        // watermark surface. The connectivity receiver stays registered until onDestroy, and
        // getTopTabItem returns null from then on.
        for (TabItem tabItem : mTabItems) {
            tabItem.destroyWebViews();
        }
        mTabItems.clear();
        if (mWebViewContainer != null) {
            mWebViewContainer.removeAllViews();
        }
        if (mWaterMarkView != null) {
            SurfaceHolder holder = mWaterMarkView.getHolder();
            if (holder != null) {
                Surface surface = holder.getSurface();
                if (surface != null) {
                    surface.release();
                }
            }
        }
    }

    @Override
    public boolean shouldHandleNoMatcherUrlFromOpenWindow(String url) {
        // False when no listener is attached.
        return mTabFragmentInteractionListener != null
                && mTabFragmentInteractionListener.shouldHandleNoMatcherUrlFromOpenWindow(url);
    }

    @Override
    public boolean shouldWebLoadUrlSelf(XWalkView view, String url) {
        // Passes the call on to the listener's method of a different name; false without a
        // listener.
        return mTabFragmentInteractionListener != null
                && mTabFragmentInteractionListener.shouldInterceptWebViewShouldOverrideUrlLoadingMethod(view, url);
    }

    @Override
    public boolean showAdapterLoading(String tips) {
        // False when no listener is attached.
        if (mTabFragmentInteractionListener != null) {
            return mTabFragmentInteractionListener.showAdapterLoading(tips);
        }
        return false;
    }

    @Override
    public void tabItemBack(TabItem tabItem) {
        // Empty stack: nothing happens. Single tab: the host's backTop handles it and the tab
        // stays. More tabs: the given tab is popped with isClose false, even when it is not the
        // top one.
        if (mTabItems.size() == 0) { return; }
        if (mTabItems.size() == 1) {
            if (mTabFragmentInteractionListener != null) {
                mTabFragmentInteractionListener.backTop();
            }
            return;
        }
        showPreviousTabItem(tabItem, false);
    }

    @Override
    public void updateLastSSOTime(long lastSSOLoginTimeStamp) {
        mLastSSOLoginTimeStamp = lastSSOLoginTimeStamp;
    }

    /**
     * 更新appMenu
     *
     * @param newMenu
     *         更新后的menu
     */
    public void updateMenu(String newMenu) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            arguments.putString(ARGS_APP_MENU, newMenu);
        }
    }

    @Override
    public void updateProgress(TabItem tabItem, int newProgress) {
        // Only the visible tab's progress reaches the host; progress from any other tab, or from a
        // null tab, is reported as 0.
        TabItem topItem = getTopTabItem();
        if (mTabFragmentInteractionListener != null) {
            if (tabItem != null && topItem == tabItem) {
                mTabFragmentInteractionListener.tabProgressChanged(newProgress);
            } else {
                mTabFragmentInteractionListener.tabProgressChanged(0);
            }
        }
    }

    @Override
    public void yspDownload(TabItem tabItem, String url, XDownloadModel downloadModel) {
        // When the download URL equals the tab's own URL, that tab is dropped first: without a
        // preview config it is closed as a window, which removes the whole fragment when it is the
        // only tab; with a preview config it is only popped. The download or conversion then
        // starts in either case.
        if (url.equals(tabItem.getUrl())) {
            if (mFilePreviewConfig == null) {
                onCloseWindow(tabItem);
            } else {
                //如果启用文件预览的话只需要关闭pre的Web就可以了
                showPreviousTabItem(tabItem, false);
            }
        }
        currentPageDownload(downloadModel);
    }

    @Override
    public void onCloseWindow(TabItem tabItem) {
        // With one tab or none the fragment removes itself, and executePendingTransactions runs
        // that removal at once, before TabManager drops it and the host gets backTop; with more
        // tabs only this tab is popped, with isClose true.
        if (mTabItems.size() <= 1) {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().remove(this).commit();
            fragmentManager.executePendingTransactions();
            TabManager.getInstance().removeView(this);
            if (mTabFragmentInteractionListener != null) {
                mTabFragmentInteractionListener.backTop();
            }
        } else {
            showPreviousTabItem(tabItem, true);
        }
    }

    @Override
    public boolean onEnterHttpAuthRequest(XWalkView view, XWalkHttpAuthHandler handler, String host, String realm) {
        //HttpAuth数据中已经有需要验证的权限
        if (mHttpAuthModels != null) {
            for (HttpAuthModel httpAuthModel : mHttpAuthModels) {
                //如果认证信息中有域名包含当前域名，则使用当前域名的校验信息校验，防止每次都弹出认证框。
                if (host.equals(httpAuthModel.getHost())) {
                    if (handler.isFirstAttempt()) {
                        handler.proceed(httpAuthModel.getUserName(), httpAuthModel.getPassword());
                        return true;
                    } else {
                        if (mTabFragmentInteractionListener != null && mTabFragmentInteractionListener
                                .onReceivedHttpAuthRequest(view, handler, host, realm)) {
                            return true;
                        }
                        return false;
                    }
                }
            }
        }
        if (mTabFragmentInteractionListener != null && mTabFragmentInteractionListener.onReceivedHttpAuthRequest
                (view, handler, host, realm)) {
            return true;
        }
        return false;
    }

    @Override
    public void onOpenDocumentFile(String params) {

        // Malformed params leave the object null, and then nothing happens beyond the printed
        // stack trace.
        JSONObject paramsJsonObject = null;
        try {
            paramsJsonObject = new JSONObject(params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (paramsJsonObject != null) {
            String extInfo = paramsJsonObject.optString("extInfo");
            if (!TextUtils.isEmpty(extInfo)) {
                // An extInfo of "JINGE" or "ZHONGJIAO" takes its own route: local conversion
                // through kingGridDocPreview when preview is configured, otherwise the raw params
                // go to the listener's kingGridFile. Any other value, or no value, goes to
                // openDocumentDownload.
                boolean isCaj = "JINGE".equals(extInfo) || "ZHONGJIAO".equals(extInfo);
                if (isCaj) {
                    if (mFilePreviewConfig != null) {
                        kingGridDocPreview(paramsJsonObject.optString("downloadUrl"), params);
                    } else {
                        if (mTabFragmentInteractionListener != null) {
                            mTabFragmentInteractionListener.kingGridFile(params);
                        }
                    }

                    return;
                }
            }
            openDocumentDownload(paramsJsonObject);
        }
    }

    @Override
    public void onOpenFileChooser() {
        // Opens the same chooser for any openable type as onShowFileChooser; only the request code
        // differs, and that code is passed on with the result.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.file_chooser)), FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    public boolean onShowFileChooser() {
        // Returns true to report that the chooser was started.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.file_chooser)), FACE_WEB_VIEW_FILE_CHOOSER_RESULT_CODE);
        return true;
    }

    /**
     * 加载上一个WebView
     */
    public void onTabBack() {
        // With a matched app the tab checks its version instead of going back; a tab without a web
        // view is closed as a window; with no tab at all the host's backTop runs.
        TabItem tabItem = getTopTabItem();
        if (tabItem != null) {
            if (tabItem.getWebView() != null) {
                if (tabItem.hasMatchedApp()) {
                    tabItem.checkVersionOnWebView();
                } else {
                    tabItem.goBackIfPossible();
                }
            } else {
                onCloseWindow(tabItem);
            }
        } else if (mTabFragmentInteractionListener != null) {
            mTabFragmentInteractionListener.backTop();
        }
    }

    @Override
    public void onWebViewUrlChanged(String url, TabItem tabItem) {
        // Passes only the URL on; the tab argument is not sent to the listener.
        if (mTabFragmentInteractionListener != null) {
            mTabFragmentInteractionListener.webViewUrlChanged(url);
        }
    }

    private void currentPageDownload(XDownloadModel downloadModel) {
        // Uses no proxy (empty host, port 0) when ProxyChangeListener has no config. The stored
        // credentials for the download URL's host go along either to the preview converter, when
        // mFilePreviewConfig is set, or to a plain YspDownload.
        String host = "";
        int port = 0;
        ProxyChangeListener.ProxyConfig proxyConfig = ProxyChangeListener.getProxyConfig();
        if (proxyConfig != null) {
            host = proxyConfig.mHost;
            port = proxyConfig.mPort;
        }

        HttpAuthModel httpAuthModel = findHttpAuthorization(downloadModel.getUrl());
        if (mFilePreviewConfig != null) {
            DocConverter docConverter = new DocConverter(downloadModel, mFilePreviewConfig, host, port, httpAuthModel);
            subscribeFilePreview(docConverter.convert());
        } else {
            YspDownload.startDownload(mContext, downloadModel, host, port, httpAuthModel);
        }
    }

    /**
     * 查找同源的认证信息
     *
     * @return 返回同源认证的信息，没有则返回null
     */
    private HttpAuthModel findHttpAuthorization(String url) {
        // The host comes from CommonUtils.getHost and is compared exactly, so credentials stored
        // for host h match only URLs whose host is exactly h, not a subdomain of it; an empty host
        // or no stored list gives null.
        if (mHttpAuthModels != null) {
            String host = CommonUtils.getHost(url);
            if (!TextUtils.isEmpty(host)) {
                for (HttpAuthModel httpAuthModel : mHttpAuthModels) {
                    if (host.equals(httpAuthModel.getHost())) {
                        return httpAuthModel;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 初始化水印
     */
    private void initWaterMarkView() {
        // A config makes the overlay visible and applies it; without one the view is GONE and
        // takes no space.
        if (mWaterMarkConfig != null) {
            mWaterMarkView.setVisibility(View.VISIBLE);
            mWaterMarkView.updateWaterMarkConfig(mWaterMarkConfig);
        } else {
            mWaterMarkView.setVisibility(View.GONE);
        }
    }

    private void kingGridDocPreview(String downloadUrl, String params) {
        // Same proxy and credential lookup as currentPageDownload, but LocalDocConverter gets the
        // whole params string; this is reached only when mFilePreviewConfig is set.
        String host = "";
        int port = 0;
        ProxyChangeListener.ProxyConfig proxyConfig = ProxyChangeListener.getProxyConfig();
        if (proxyConfig != null) {
            host = proxyConfig.mHost;
            port = proxyConfig.mPort;
        }
        HttpAuthModel httpAuthModel = findHttpAuthorization(downloadUrl);
        LocalDocConverter localDocConverter = new LocalDocConverter(mContext, mFilePreviewConfig, params, host, port,
                httpAuthModel);

        subscribeFilePreview(localDocConverter.convert());
    }

    private void openDocumentDownload(JSONObject paramsJsonObject) {
        // The file name is docName followed by docType with nothing in between, so docType has to
        // carry its own dot: docName "report" with docType ".pdf" gives "report.pdf". The method
        // defaults to GET, the cookie comes only from downloadHttpHeaders.cookie, and
        // downloadHttpParams is passed on as the array's JSON text, empty when missing.
        String downloadUrl = paramsJsonObject.optString("downloadUrl");
        String fileName = paramsJsonObject.optString("docName") + paramsJsonObject.optString("docType", "");
        String downloadType = paramsJsonObject.optString("downloadType", "GET");

        JSONObject downloadHttpHeaders = paramsJsonObject.optJSONObject("downloadHttpHeaders");
        String cookie = "";
        if (downloadHttpHeaders != null) {
            cookie = downloadHttpHeaders.optString("cookie", "");
        }
        String downloadHttpParams = "";
        JSONArray downloadHttpParamsArray = paramsJsonObject.optJSONArray("downloadHttpParams");
        if (downloadHttpParamsArray != null) {
            downloadHttpParams = downloadHttpParamsArray.toString();
        }

        XDownloadModel downloadModel = new XDownloadModel(downloadUrl, downloadType, cookie, fileName, downloadHttpParams);

        currentPageDownload(downloadModel);
    }

    /**
     * Pops the given tab: its view leaves the container, it leaves the stack and its web views are
     * destroyed. Whatever is now on top is made visible again. isClose is true from onCloseWindow
     * and false from back navigation and downloads. If the stack ends up empty, the host is not
     * told.
     */
    private void showPreviousTabItem(TabItem tabItem, boolean isClose) {
        mWebViewContainer.removeView(tabItem.getRootView());
        mTabItems.remove(tabItem);
        tabItem.destroyWebViews();
        TabItem previousTabItem = getTopTabItem();
        if (previousTabItem != null) {
            previousTabItem.getRootView().setVisibility(View.VISIBLE);
            if (mTabFragmentInteractionListener != null) {
                mTabFragmentInteractionListener.backPreWebView(isClose);
            }
        }
    }

    private void subscribeFilePreview(Flowable<String> flowable) {
        // The dialog is shown before the subscription starts; conversion runs on the io scheduler
        // and results arrive on the main thread. Cancel dismisses the dialog and disposes the
        // subscription, so no later result opens a tab.
        final DocPreviewDialog docPreviewDialog = new DocPreviewDialog(mContext);
        docPreviewDialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                docPreviewDialog.dismiss();
                if (mDocPreviewDisposable != null && !mDocPreviewDisposable.isDisposed()) {
                    mDocPreviewDisposable.dispose();
                }
            }
        });
        docPreviewDialog.show();
        mDocPreviewDisposable = flowable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String previewUrl) throws Exception {
                        //如果结果中不包含强制PC模式就添加上
                        if (!previewUrl.contains("_ysp_forcepc=1")) {
                            Uri uri = Uri.parse(previewUrl);
                            if (uri != null) {
                                Set<String> parameterNames = uri.getQueryParameterNames();
                                if (parameterNames != null && parameterNames.size() > 0) {
                                    previewUrl += "&_ysp_forcepc=1";
                                } else {
                                    previewUrl += "?_ysp_forcepc=1";
                                }
                            }
                        }
                        docPreviewDialog.dismiss();
                        // With external preview and a listener, the URL goes to the host;
                        // otherwise it opens as a new tab, which only happens when the network is
                        // available.
                        if (mFilePreviewConfig.isExternalPreview() && mTabFragmentInteractionListener != null) {
                            mTabFragmentInteractionListener.filePreviewConvertResult(previewUrl);
                        } else {
                            openNewWebViewLoadUrl(previewUrl);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failure closes the dialog and shows the throwable's message as a
                        // toast.
                        docPreviewDialog.dismiss();
                        Toast.makeText(mContext, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Implemented by the hosting activity or parent fragment. Each boolean method reports whether
     * the host handled the event, and TabFragment treats a missing host as false.
     */
    public interface OnFragmentInteractionListener {

        boolean showAdapterLoading(String tips);

        boolean hideAdapterLoading();

        void backTop();

        AutoLoginModel getAutoLoginModel(String url);

        boolean shouldInterceptWebViewShouldOverrideUrlLoadingMethod(XWalkView view, String url);

        boolean shouldHandleNoMatcherUrlFromOpenWindow(String url);

        void tabProgressChanged(int progress);

        void filePreviewConvertResult(String previewUrl);

        void webViewUrlChanged(String url);

        boolean onReceivedHttpAuthRequest(XWalkView view, XWalkHttpAuthHandler handler, String host, String realm);

        void backPreWebView(boolean close);

        void kingGridFile(String params);
    }

    /**
     * Collects the Bundle keys read in onCreate; any key left unset falls back to the default
     * there.
     */
    public static class Builder {
        protected Bundle bundle;

        public Builder() {
            bundle = new Bundle();
        }

        /**
         * @return A Instance of <code>TabFragment</code>
         */
        public TabFragment build() {
            // Each call creates a new fragment and gives it this builder's bundle as its
            // arguments.
            TabFragment tabFragment = new TabFragment();
            tabFragment.setArguments(bundle);
            return tabFragment;
        }

        /**
         * When true, optLastSSOTime reports 0 whatever login time was recorded.
         */
        public Builder setAlwaysAutoLogin(boolean alwaysAutoLogin) {
            bundle.putBoolean(ARGS_ALWAYS_AUTO_LOGIN, alwaysAutoLogin);
            return this;
        }

        public Builder setAppMenu(String appMenu) {
            bundle.putString(ARGS_APP_MENU, appMenu);
            return this;
        }

        public Builder setCookies(ArrayList<CookieModel> cookies) {
            bundle.putParcelableArrayList(ARGS_COOKIE_ARRAY_LIST, cookies);
            return this;
        }

        public Builder setDebugMode(boolean isDebug) {
            bundle.putBoolean(ARGS_DEBUG_MODEL, isDebug);
            return this;
        }

        public Builder setDefault2WebView(boolean isDefault2WebView) {
            bundle.putBoolean(ARGS_DEFAULT_SUPPORT_TWO_WEB_VIEW, isDefault2WebView);
            return this;
        }

        public Builder setDeveloperAppModel(DeveloperAppModel developerAppModel) {
            bundle.putParcelable(ARGS_DEVELOP_APP_MODEL, developerAppModel);
            return this;
        }

        /**
         * Setting a config turns downloads into conversions shown through subscribeFilePreview
         * instead of plain downloads.
         */
        public Builder setFilePreview(FilePreviewConfig filePreviewConfig) {
            bundle.putParcelable(ARGS_FILE_PREVIEW_CONFIG, filePreviewConfig);
            return this;
        }

        public Builder setGlobalRuntime(String globalRuntimeVersion) {
            bundle.putString(ARGS_GLOBAL_RT, globalRuntimeVersion);
            return this;
        }

        /**
         * 一般请确保这个数组不会空
         *
         * @param httpAuthModels 认证信息集合
         */
        public Builder setHttpAuthorizations(ArrayList<HttpAuthModel> httpAuthModels) {
            bundle.putParcelableArrayList(ARGS_HTTP_AUTHORIZATIONS, httpAuthModels);
            return this;
        }

        /**
         * 一般请确保这个数组不会为空
         *
         * @param models RequestHeader认证信息集合
         */
        public Builder setRequestHeaderSSO(ArrayList<RequestHeaderSSOModel> models) {
            bundle.putParcelableArrayList(ARGS_REQUEST_HEADERS_MODE_SSOS, models);
            return this;
        }

        /**
         * Percentage used by every tab; onCreate uses 100 when it is not set.
         */
        public Builder setTextZoom(int textZoom) {
            bundle.putInt(ARGS_WEB_VIEW_TEXT_ZOOM, textZoom);
            return this;
        }

        /**
         * The page the first tab loads in onCreateView; it is also checked against the
         * YSP_PROTOCOL scheme when later tabs open.
         */
        public Builder setUrl(@NonNull String url) {
            bundle.putString(ARGS_START_URL, url);
            return this;
        }

        /**
         * 一般请确保这个数组不会为空
         *
         * @param urlTokenSSOModelArrayList URLToken认证信息集合
         */
        public Builder setUrlTokenSSO(ArrayList<UrlTokenSSOModel> urlTokenSSOModelArrayList) {
            bundle.putParcelableArrayList(ARGS_URL_TOKEN_MODE_SSOS, urlTokenSSOModelArrayList);
            return this;
        }

        /**
         * A null config leaves the watermark view GONE.
         */
        public Builder setWaterMark(WaterMarkConfig waterMarkConfig) {
            bundle.putParcelable(ARGS_WATER_MARK_CONFIG, waterMarkConfig);
            return this;
        }
    }

}
