/*
 * Records what a TabFragment reports to its activity, so tests can assert on it and steer its
 * answers. onCreate installs a FrameLayout with id 1, and show adds the fragment to it
 * synchronously and registers it with TabManager. Callbacks append text to events or keep their
 * last argument, and the package fields autoLogin, handlesNoMatcher and ownLoading set what the
 * host answers.
 */
package com.dravevo.core.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.dravevo.core.manager.TabManager;
import com.dravevo.core.model.AutoLoginModel;

import java.util.ArrayList;
import java.util.List;

import org.xwalk.core.XWalkHttpAuthHandler;
import org.xwalk.core.XWalkView;

/** A host app's activity for the tests: shows a TabFragment and records what the fragment tells it. */
public class HostActivity extends FragmentActivity implements TabFragment.OnFragmentInteractionListener {
    /**
     * Entries are kept in call order as text such as "progress 100", "noMatcher <url>" or "auth
     * <host>", and tests search or count them.
     */
    public final List<String> events = new ArrayList<>();
    public String previewResult;
    public String kingGridParams;
    AutoLoginModel autoLogin;
    boolean handlesNoMatcher;
    boolean ownLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        // This id must match the container id that show adds fragments to.
        frame.setId(1);
        setContentView(frame);
    }

    TabFragment show(TabFragment fragment) {
        // commitNow creates the fragment's view before show returns, so TabManager.addView and the
        // test's next step see a live fragment.
        getSupportFragmentManager().beginTransaction().add(1, fragment).commitNow();
        TabManager.getInstance().addView(fragment);
        return fragment;
    }

    /**
     * Both loading callbacks return ownLoading, which keeps its default of false unless a test
     * sets it.
     */
    public boolean showAdapterLoading(String url) {
        return ownLoading;
    }

    public boolean hideAdapterLoading() {
        return ownLoading;
    }

    public void backTop() {
        events.add("backTop");
    }

    public AutoLoginModel getAutoLoginModel(String url) {
        return autoLogin;
    }

    public boolean shouldInterceptWebViewShouldOverrideUrlLoadingMethod(XWalkView view, String url) {
        return false;
    }

    /**
     * PageBridgeTest sets handlesNoMatcher to true to check that the host's answer decides whether
     * an unmatched window still opens a tab.
     */
    public boolean shouldHandleNoMatcherUrlFromOpenWindow(String url) {
        events.add("noMatcher " + url);
        return handlesNoMatcher;
    }

    public void tabProgressChanged(int progress) {
        events.add("progress " + progress);
    }

    public void filePreviewConvertResult(String string) {
        previewResult = string;
    }

    public void webViewUrlChanged(String url) {
    }

    /**
     * The host is recorded but false is returned, and PageBridgeTest expects the retried handler
     * to end up cancelled after this.
     */
    public boolean onReceivedHttpAuthRequest(XWalkView view, XWalkHttpAuthHandler handler, String host, String realm) {
        events.add("auth " + host);
        return false;
    }

    public void backPreWebView(boolean close) {
        events.add("backPre " + close);
    }

    public void kingGridFile(String params) {
        kingGridParams = params;
    }
}
