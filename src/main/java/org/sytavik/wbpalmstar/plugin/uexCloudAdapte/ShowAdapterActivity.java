/*
 * Shows the cloud page in a native screen. onCreate reads the url, title and colour extras, styles
 * the title bar, and hosts a TabFragment that loads the url inside the fl_browser_tab container.
 * The activity is also the fragment's interaction listener and SDK callback; most of those hooks
 * do nothing or return false or null. When the activity really finishes, onDestroy releases the
 * fragment and sends the close broadcast, which EUEXCloudAdapter's receiver turns into a page
 * callback.
 */
package org.sytavik.wbpalmstar.plugin.uexCloudAdapte;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dravevo.core.model.AutoLoginModel;
import com.dravevo.core.ui.TabFragment;

import org.xwalk.core.XWalkHttpAuthHandler;
import org.xwalk.core.XWalkView;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

public class ShowAdapterActivity extends FragmentActivity implements TabFragment.OnFragmentInteractionListener, com.dravevo.core.common.Callback {

    private TabFragment mTabFragment;
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE_TEXT = "title";
    public static final String EXTRA_TITLE_COLOR = "color";
    /**
     * Shown at the start of onCreate and dismissed at its end, and also in success and error.
     */
    private LoadingDialog mLoadingDialog;
    private String url;
    private TextView tv_title;
    private View title_bar;
    private String titleText;
    /**
     * Default title-bar colour, kept when the colour extra is empty and reused when the given
     * value cannot be parsed.
     */
    private String titleColor = "#32527B";
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(EUExUtil.getResLayoutID("show_adapter_activity"));
        // Must run before the title and colour are applied, because it looks up tv_title and
        // title_bar.
        initView();
        url = getIntent().getStringExtra(EXTRA_URL);
        titleText = getIntent().getStringExtra(EXTRA_TITLE_TEXT);
        String color = getIntent().getStringExtra(EXTRA_TITLE_COLOR);
        // 未传颜色时保留默认值
        if (!TextUtils.isEmpty(color)) {
            titleColor = color;
        }
        tv_title.setText(titleText);
        // parseColor accepts #RRGGBB, #AARRGGBB or a known color name; any other navColor value
        // keeps the default colour.
        try {
            title_bar.setBackgroundColor(Color.parseColor(titleColor));
        } catch (IllegalArgumentException e) {
            title_bar.setBackgroundColor(Color.parseColor("#32527B"));
        }
        mLoadingDialog = new LoadingDialog(this);
        mLoadingDialog.setTitle("加载中，请稍候...");
        mLoadingDialog.show();
        // After recreation, the fragment manager restores the old TabFragment under its tag. The
        // old fragment is removed, and the removal is executed at once, before a new instance is
        // built with the current url.
        if (null != savedInstanceState) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment tab = fm.findFragmentByTag(TabFragment.class.getName());
            if (null != tab) {
                fm.beginTransaction().remove(tab).commit();
                fm.executePendingTransactions();
            }
        }
        mTabFragment = new TabFragment.Builder()
                .setUrl(url)
                .setDefault2WebView(false)
                .build();
        // Tagged with the class name, which is the tag the restore branch above searches for.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(EUExUtil.getResIdID("fl_browser_tab"), mTabFragment, mTabFragment.getClass().getName())
                .commit();
        // The transaction commit is asynchronous, so the dialog is dismissed without waiting for
        // the fragment to be attached or the page to load.
        mLoadingDialog.dismiss();
    }

	private void initView() {
        tv_title = findViewById(EUExUtil.getResIdID("tv_title"));
        title_bar = findViewById(EUExUtil.getResIdID("title_bar"));
	}

    /**
     * Any view routed to this handler closes the page, which then triggers the close broadcast in
     * onDestroy.
     */
    public void onClickEvent(View v) {
       finish();
    }

    @Override
    public void backTop() {
        Toast.makeText(this, "返回到顶部了", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void webViewUrlChanged(String url) {

    }

    @Override
    public void tabProgressChanged(int newProgress) {

    }

    @Override
    public void backPreWebView(boolean showBack) {

    }

    @Override
    public boolean shouldHandleNoMatcherUrlFromOpenWindow(String url) {
        return false;
    }

    @Override
    public boolean shouldInterceptWebViewShouldOverrideUrlLoadingMethod(XWalkView view, String url) {
        return false;
    }

    @Override
    public AutoLoginModel getAutoLoginModel(String url) {
        return null;
    }

    @Override
    public boolean onReceivedHttpAuthRequest(XWalkView view, XWalkHttpAuthHandler handler, String host, String realm) {
        return false;
    }

    @Override
    public void filePreviewConvertResult(String status) {

    }

    @Override
    public void kingGridFile(String filePath) {

    }

    @Override
    public boolean showAdapterLoading(String title) {
        return false;
    }

    @Override
    public boolean hideAdapterLoading() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mTabFragment) {
            // The fragment is released first, and the adapter is notified after that.
            mTabFragment.release();
        }
        // A configuration change recreates the page at once: it is not closed.
        if (!isChangingConfigurations()) {
            Intent closeIntent = new Intent(EUEXCloudAdapter.ACTION_CLOSE_BROADCAST);
            // Restricting the intent to this package keeps it inside the app and satisfies the
            // receiver's package check.
            closeIntent.setPackage(getPackageName());
            sendBroadcast(closeIntent);
        }
    }


    @Override
    public void success() {
        // The SDK's success and error results both only close the loading dialog.
        mLoadingDialog.dismiss();
    }

    @Override
    public void error(String errMsg) {
        mLoadingDialog.dismiss();
    }
}
