/*
 * Holds process-wide SDK configuration and performs authentication against a manager server.
 * Configuration comes either from init, which reads a JSON asset, or from configServer, which
 * takes explicit arguments. Both set up preferences, the kernel directory, device info and the
 * manager HTTP client, then run privateInit. privateInit loads the native library, sets XWalk
 * preferences, starts LogManager and marks the SDK configured only when the company name and
 * manager address are non-empty. authRequest must follow one of these: it fetches company info,
 * stores the company id, logs in with a signed payload, then passes the login response to
 * LoginResponseHandler. It reports the outcome through the Callback on the main thread.
 */
package com.dravevo.core.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.dravevo.core.R;
import com.dravevo.core.common.Callback;
import com.dravevo.core.common.DeviceInfo;
import com.dravevo.core.common.XCloudException;
import com.dravevo.core.net.EnterApi;
import com.dravevo.core.net.EnterClient;
import com.dravevo.core.net.convert.JsonConverterFactory;
import com.dravevo.core.utils.FileUtils;
import com.dravevo.core.utils.YspLogUtils;

import java.util.List;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;

import org.selritor.net.GURLUtils;
import org.json.JSONObject;
import org.reactivestreams.Publisher;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkView;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class XCloudSDKManager {

    /**
     * Keys under which authRequest stores the company id and manager address in the
     * SP_CONFIG_FILE_NAME preferences.
     */
    protected static final String MANAGER_SERVER = "manager_server";
    protected static final String AUTH_COMPANY_ID = "authentication_company_id";

    /**
     * This is constant true, so the LIB_KERNEL branches in privateInit and init always run.
     */
    private static final boolean LIB_KERNEL = true;

    private String mKernelPath;

    private static final String LIB_KERNEL_NAME = "xwalkcore";
    static final String SP_CONFIG_FILE_NAME = "xCloud_config";

    /**
     * These stay empty until init or configServer sets them. privateInit treats either being empty
     * as unconfigured, and authRequest then fails with the check_sdk_config message.
     */
    private String mCompanyName = "";
    private String mManagerAddress = "";

    private DeviceInfo mDeviceInfo;

    // 认证是否成功
    private boolean authSuccess = false;
    /**
     * This is set only in privateInit, so it stays false if init throws before reaching that call.
     */
    private boolean isConfigSuccess = false;
    private SharedPreferences sharedPreferences;

    private static final class InstanceHolder {
        private static final XCloudSDKManager INSTANCE = new XCloudSDKManager();
    }

    protected XCloudSDKManager() { }

    public static XCloudSDKManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private void initKernelConfig() {
        XWalkPreferences.setValue(XWalkPreferences.ANIMATABLE_XWALK_VIEW, true);
    }

    /**
     * The two overloads differ only in passing isFirstSync. authRequest uses only the
     * three-argument form.
     */
    private Flowable<JSONObject> prepareXCloudData(final Context context, final String managerUrl, final
    JSONObject object)
            throws Exception {
        return new LoginResponseHandler(context, managerUrl, object).start();
    }

    private Flowable<JSONObject> prepareXCloudData(final Context context, final String managerUrl,
                                                   final JSONObject object, boolean isFirstSync) throws Exception {
        return new LoginResponseHandler(context, managerUrl, object, isFirstSync).start();
    }

    private void privateInit(Context context) {
        // This replaces the process-wide RxJava error handler on every privateInit call. Errors
        // that cannot reach a subscriber are printed instead of going to the thread's
        // uncaught-exception handler, which is RxJava's default.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
            }
        });
        if (LIB_KERNEL) {
            System.loadLibrary(LIB_KERNEL_NAME);
        }
        initKernelConfig();
        // Remote debugging is turned on only when the app's manifest marks it debuggable.
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING,
                (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        LogManager.getInstance().init(context);
        isConfigSuccess = !TextUtils.isEmpty(mCompanyName) && !TextUtils.isEmpty(mManagerAddress);

        XWalkView walkView = new XWalkView(context);
        walkView.onDestroy();
    }

    /**
     * The configuration check runs first, so an unconfigured SDK always gets an error. Once a
     * login has succeeded, later calls report success at once without any network request.
     */
    public void authRequest(final Context context, final Callback callback) {
        if (!isConfigSuccess) {
            callback.error(context.getString(R.string.check_sdk_config));
            return;
        }
        if (authSuccess) {
            callback.success();
            return;
        }
        // A new Retrofit instance is built on each call, on top of the shared manager client, with
        // the manager address as its base URL.
        OkHttpClient mClient = EnterClient.getInstances().getManagerClient();

        Retrofit mRetrofit = new Retrofit.Builder()
                .client(mClient)
                .baseUrl(mManagerAddress)
                .addConverterFactory(JsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        EnterApi mApi = mRetrofit.create(EnterApi.class);

        mApi.getCompanyInfo(mCompanyName)
                .flatMap(new Function<JSONObject, Publisher<JSONObject>>() {

                    @Override
                    public Publisher<JSONObject> apply(JSONObject object) throws Exception {
                        YspLogUtils.d("cpmanyInfo:" + object.toString());
                        Flowable<JSONObject> result = null;
                        // A status of 0, or a missing status, fails with the server's message or
                        // the fallback text. Status 1 goes on to login, and any other value fails
                        // with the fallback text.
                        int companyStatus = object.optInt("status", 0);
                        switch (companyStatus) {
                            case 0:
                                String errorMessage = object.optString("message",
                                        context.getString(R.string.no_error_msg_interface));
                                result = Flowable.error(new XCloudException(errorMessage));
                                break;
                            case 1:
                                JSONObject errorJSON = object.optJSONObject("data");
                                if (errorJSON != null) {
                                    String companyId = errorJSON.optString("companyId", "");
                                    String deviceId = mDeviceInfo.getDevicesID();
                                    // The preferences are written before login, so the company id
                                    // and server address stay stored even if the login later
                                    // fails.
                                    sharedPreferences.edit()
                                            .putString(AUTH_COMPANY_ID, companyId)
                                            .putString(MANAGER_SERVER, mManagerAddress)
                                            .apply();
                                    // This holds milliseconds. The same value goes into the signed
                                    // JSON and into the login call, so the key and the request
                                    // carry one timestamp.
                                    long timerSeconds = System.currentTimeMillis();
                                    JSONObject signObject = new JSONObject();
                                    signObject.put("sdk", companyId);
                                    signObject.put("deviceId", deviceId);
                                    signObject.put("timestamp", timerSeconds);
                                    // The key is computed over the JSON text of the company id,
                                    // device id and timestamp, in that insertion order.
                                    String key = GURLUtils.getSDKSum(signObject.toString());
                                    result = mApi.login(companyId, timerSeconds, mDeviceInfo.allInfo(), key);
                                } else {
                                    result = Flowable.error(new XCloudException(context.getString
                                            (R.string.no_error_msg_interface)));
                                }
                                break;
                            default:
                                result = Flowable.error(new XCloudException(context.getString
                                        (R.string.no_error_msg_interface)));

                                break;
                        }
                        return result;
                    }
                })
                .flatMap(new Function<JSONObject, Publisher<JSONObject>>() {
                    @Override
                    public Publisher<JSONObject> apply(JSONObject object) throws Exception {
                        YspLogUtils.d("newLogin:" + object.toString());

                        Flowable<JSONObject> result;
                        // optInt defaults to 0 here, so a response with no status counts as a
                        // failure.
                        if (object.optInt("status") != 1) {
                            String message = object.optString("message", context.getString(R.string
                                    .no_error_msg_interface));
                            result = Flowable.error(new XCloudException(message));
                        } else {
                            result = prepareXCloudData(context, mManagerAddress, object);
                        }
                        return result;
                    }
                })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        // This runs on the main thread because of observeOn, with the network
                        // chain on io threads. authSuccess is set only here, so a failure leaves
                        // it false and the next call tries again.
                        authSuccess = true;
                        callback.success();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failure from any step, including the company-info request, arrives
                        // here and is turned into text by generateError.
                        callback.error(generateError(throwable));
                    }
                });
    }

    /**
     * Shorthand for configuring the manager with no proxy, that is an empty host and port 0.
     */
    public void configServer(Context context, String managerAddress, String companyName) {
        configServer(context, managerAddress, companyName, "", 0);
    }

    /**
     * Unlike init, this takes its values from the arguments and reads no asset. The manager client
     * always gets the login URL, formed by appending "/v2/newLogin" to the address, and
     * privateInit runs again on each call.
     */
    public void configServer(Context context, String managerAddress, String companyName,
                             String proxy, int port) {
        mManagerAddress = managerAddress;
        mCompanyName = companyName;
        sharedPreferences = context.getSharedPreferences(SP_CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        mKernelPath = context.getDir("xwalk_lib", Context.MODE_PRIVATE).getPath();
        mDeviceInfo = new DeviceInfo(context);
        EnterClient.getInstances()
                .initManagerClient(managerAddress + "/v2/newLogin", proxy, port);
        privateInit(context);
    }

    /**
     * An XCloudException yields its message unchanged. A CompositeException is flattened
     * recursively, with inner messages joined by newlines, so inner errors "A" and "B" give
     * "A\nB". Any other error falls back from its message to toString() and then to a fixed text.
     */
    public String generateError(Throwable e) {
        String result = "";
        if (e instanceof XCloudException) {
            result = e.getMessage();
        } else {
            if (e instanceof CompositeException) {
                CompositeException errors = (CompositeException) e;
                List<Throwable> exceptions = errors.getExceptions();
                for (Throwable exception : exceptions) {
                    String message = generateError(exception);
                    if (TextUtils.isEmpty(result)) {
                        result += message;
                    } else {
                        result += "\n" + message;
                    }
                }
            } else {
                result = e.getMessage();
                if (TextUtils.isEmpty(result)) {
                    result = e.toString();
                    if (TextUtils.isEmpty(result)) {
                        result = "未知错误...";
                    }
                }
            }
        }
        return result;
    }

    /**
     * A null context throws at once. Any exception after that is printed and swallowed, which can
     * leave fields partly set and privateInit not run, so isConfigSuccess stays false.
     */
    public void init(Context context) {
        if (context == null) throw new IllegalArgumentException
                ("XCloudSDKManager clss init() argument Context" + context + "is null!");
        try {
            sharedPreferences = context.getSharedPreferences(SP_CONFIG_FILE_NAME, Context
                    .MODE_PRIVATE);

            if (LIB_KERNEL) {
                mKernelPath = context.getDir("xwalk_lib", Context.MODE_PRIVATE).getPath();
            }
            mDeviceInfo = new DeviceInfo(context);
            // When the asset is missing or empty, the name and address stay empty, and authRequest
            // later reports that the SDK is not configured.
            String jsonString = FileUtils.readAssertResource(context, "config.metadata");
            if (!TextUtils.isEmpty(jsonString)) {
                JSONObject object = new JSONObject(jsonString);

                mCompanyName = object.optString("companyName", "");
                mManagerAddress = object.optString("managerServer", "");
                String managerProxy = object.optString("managerProxy", "");
                int managerPort = 0;
                String managerHost = "";
                if (!TextUtils.isEmpty(managerProxy)) {

                    if (managerProxy.startsWith("http://")) {
                        managerProxy = managerProxy.replace("http://", "");
                    }
                    if (managerProxy.startsWith("https://")) {
                        managerProxy = managerProxy.replace("https://", "");
                    }
                    if (managerProxy.endsWith("/")) {
                        managerProxy = managerProxy.replace("/", "");
                    }

                    if (managerProxy.indexOf(":") != -1) {
                        String[] proxyArray = managerProxy.split(":");
                        managerHost = proxyArray[0];
                        managerPort = Integer.parseInt(proxyArray[1]);
                    }
                }
                if (LIB_KERNEL) {
                    // This makes the same client call as configServer, but the proxy host and port
                    // come from the parsed managerProxy.
                    EnterClient.getInstances().initManagerClient(mManagerAddress + "/v2/newLogin", managerHost,
                            managerPort);
                }
            }
            privateInit(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
