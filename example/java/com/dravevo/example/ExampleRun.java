/*
 * Drives the SDK end to end on a Robolectric device against a local stub manager server. It first
 * takes the host-app path (init, then authRequest) and then the plug-in path (initSDK, loginSDK,
 * showCloudAdapte, closing the screen). Each asynchronous step is awaited by pumping the main
 * looper until a field changes: answer for the Callback, and callbacks for each JavaScript string
 * the plug-in hands its browser view. The stub server serves stubs/server-data and is stopped in
 * the finally block even when a step throws.
 */
package com.dravevo.example;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.dravevo.core.R;
import com.dravevo.core.common.Callback;
import com.dravevo.core.manager.XCloudSDKManager;
import com.dravevo.core.ui.TabFragment;
import com.dravevo.stub.ManagerServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.plugin.uexCloudAdapte.EUEXCloudAdapter;
import org.sytavik.wbpalmstar.plugin.uexCloudAdapte.ShowAdapterActivity;

/**
 * The example (mvn -B -ntp test -Pexample): Robolectric is the Android device. A host app signs in with
 * the SDK, then the AppCan engine's part is played for the plug-in. It prints and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * Counts the JavaScript strings the plug-in passed to the browser view; the waits below block
     * until it reaches 1 after initSDK, 2 after loginSDK and 3 after the screen closes.
     */
    private int callbacks;
    /**
     * Set by the authRequest callback; null means no answer yet, and the wait loop spins on it
     * with no time limit.
     */
    private String answer;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device has no IMEI and no serial number; its Android ID identifies it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        // The port must match the managerServer given to initSDK below (8790).
        ManagerServer server = ManagerServer.start(8790, new File("stubs/server-data"));
        try {
            System.out.println("== host app: init with assets/config.metadata, then authRequest");
            XCloudSDKManager.getInstance().init(app);
            XCloudSDKManager.getInstance().authRequest(app, new Callback() {
                @Override
                public void success() {
                    answer = "success";
                }

                @Override
                public void error(String msg) {
                    answer = "error: " + msg;
                }
            });
            while (answer == null) pump();
            System.out.println("authRequest -> " + answer);

            System.out.println("== AppCan engine: the plug-in in a page's browser view");
            // Overriding loadUrl captures each JavaScript string the plug-in sends to the page,
            // which is printed and counted rather than run.
            EUEXCloudAdapter plugin = new EUEXCloudAdapter(app, new EBrowserView(app) {
                @Override
                public void loadUrl(String js) {
                    System.out.println("callback -> " + js);
                    callbacks++;
                }
            });
            // The loop after this call waits for the first callback, and the loop after loginSDK
            // waits for the second.
            plugin.initSDK(new String[]{"{\"companyName\":\"demo\",\"managerServer\":\"http://127.0.0.1:8790\"}"});
            while (callbacks < 1) pump();
            plugin.loginSDK(new String[0]);
            while (callbacks < 2) pump();

            String page = "http://127.0.0.1:8790/files/report.txt";
            plugin.showCloudAdapte(new String[]{"{\"path\":\"" + page + "\",\"navTitle\":\"Report\"}"});
            // showCloudAdapte only starts the activity; Robolectric records the intent, and the
            // screen is built and set up from it here.
            Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
            ActivityController<ShowAdapterActivity> screen =
                    Robolectric.buildActivity(ShowAdapterActivity.class, intent).setup();
            ShowAdapterActivity activity = screen.get();
            View loading = activity.findViewById(R.id.fl_adapter_loading);
            // Waits while the loading view is visible, giving up after 100 pumps (at least 2
            // seconds of 20 ms sleeps) so that a page that never loads still lets the run print.
            for (int i = 0; i < 100 && loading.getVisibility() == View.VISIBLE; i++) pump();
            TabFragment tab = (TabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_browser_tab);
            System.out.println("title bar -> \"" + ((TextView) activity.findViewById(R.id.tv_title)).getText()
                    + "\" on #" + Integer.toHexString(((ColorDrawable) activity.findViewById(R.id.title_bar)
                    .getBackground()).getColor()));
            System.out.println("tab -> " + tab.getTopItemOriginUrl() + ", loading view shown: "
                    + (loading.getVisibility() == View.VISIBLE) + ", error view shown: "
                    + (activity.findViewById(R.id.rv_page_load_error_container).getVisibility() == View.VISIBLE)
                    + " \"" + ((TextView) activity.findViewById(R.id.tv_error_msg)).getText() + "\"");

            // Clicking close with a null view, then pausing, stopping and destroying the screen,
            // is followed by a wait for the third callback.
            activity.onClickEvent(null);
            screen.pause().stop().destroy();
            while (callbacks < 3) pump();
        } finally {
            server.stop();
        }
    }

    /** Runs what was posted to the main thread, and lets the background work go on a little. */
    private static void pump() throws InterruptedException {
        // idle runs every task posted to the main looper so far; the sleep gives background
        // threads 20 ms before the caller checks its condition again.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }
}
