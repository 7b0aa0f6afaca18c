/*
 * Bridges page script calls to a cloud SDK and to a native page. initSDK reads a JSON config,
 * configures the XCloudSDKManager singleton and reports isSuccess through callBackPluginJs.
 * loginSDK runs the SDK's auth request and reports its outcome the same way. showCloudAdapte
 * starts ShowAdapterActivity with the path, title and colour, after registering a receiver that
 * waits for that activity's close broadcast and then fires the closed callback into the page. At
 * most one receiver is held in closeReceiver, and clean unregisters it.
 */
package org.sytavik.wbpalmstar.plugin.uexCloudAdapte;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.dravevo.core.common.Callback;
import com.dravevo.core.manager.XCloudSDKManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;

public class EUEXCloudAdapter extends EUExBase {

	/**
	 * Non-null only while a close receiver is registered: registerCloseReceiver replaces it and
	 * unRegisterCloseReceiver clears it, so at most one is live.
	 */
	private BroadcastReceiver closeReceiver;
	/**
	 * ShowAdapterActivity sends this action when it is destroyed, and the receiver's filter
	 * listens for it, so both sides must use this same string.
	 */
	public static final String ACTION_CLOSE_BROADCAST = "org.sytavik.wbpalmstar.plugin.uexCloudAdapte.action.close";
	private static final String CB_CLOUD_ADAPTE_CLOSED = "uexCloudAdapte.cbCloudAdapteClosed";
	private static final String CB_INIT_SDK = "uexCloudAdapte.cbInitSDK";
	private static ProgressDialog progressDialog;
	private int mFuncActivityCallback;

	public EUEXCloudAdapter(Context context, EBrowserView view) {
		super(context, view);
		mContext = context;
	}

	@Override
	protected boolean clean() {
		// Unregisters any pending close receiver when the plugin is torn down.
		unRegisterCloseReceiver();
		return false;
	}

	public static void onApplicationCreate(final Context context) {
	}

	public void initSDK(String[] parm) {
		try {
			// parm[0] must be a JSON object string. Missing keys fall back to the defaults below,
			// and malformed JSON or a managerProxy other than host:port reports isSuccess 0.
			JSONObject initJson = new JSONObject(parm[0]);
			String companyName = initJson.optString("companyName", "sdk.dravevo.info1");
			String managerServer = initJson.optString("managerServer", "http://sdk.dravevo.info");
			String managerProxy = initJson.optString("managerProxy", "");
			String proxyHost = "";
			Integer proxyPort = null;
			if (!"".equals(managerProxy)) {
				proxyHost = managerProxy.split(":")[0];
				proxyPort = Integer.parseInt(managerProxy.split(":")[1]);
			}
			XCloudSDKManager.getInstance().init(mContext);
			XCloudSDKManager.getInstance().configServer(mContext, managerServer, companyName, proxyHost,
					proxyPort == null ? 0 : proxyPort);
			callBackPluginJs(CB_INIT_SDK, "{\"isSuccess\":1}");
		} catch (JSONException | IndexOutOfBoundsException | NumberFormatException e) {
			callBackPluginJs(CB_INIT_SDK, "{\"isSuccess\":0}");
			e.printStackTrace();
		}

	}

	public void loginSDK(String[] parm) {
		/**
		 * 初始化， SDK认证
		 */
		XCloudSDKManager.getInstance().authRequest(mContext, new Callback() {

			@Override
			public void success() {
				callBackPluginJs("uexCloudAdapte.cbLoginSDK", "{\"isSuccess\":1,\"msg\":\"登陆成功\"}");
			}

			@Override
			public void error(String msg) {
				Log.e("TAG", "==========" + msg);
				// JSONObject.quote escapes the message into a valid JSON string, so quotes inside
				// msg cannot break the payload.
				callBackPluginJs("uexCloudAdapte.cbLoginSDK", "{\"isSuccess\":0,\"msg\":" + JSONObject.quote(msg) + "}");
			}
		});
	}

	private void callBackPluginJs(String methodName, String jsonData) {
		// 转义后放入 JS 单引号字符串中
		String safeData = jsonData.replace("\\", "\\\\").replace("'", "\\'");
		// The script calls the named page function only if it is defined, for example
		// if(uexCloudAdapte.cbInitSDK){uexCloudAdapte.cbInitSDK('{"isSuccess":1}');}.
		String js = "javascript:" + "if(" + methodName + "){" + methodName + "('" + safeData + "');}";
		onCallback(js);
	}

	/**
	 * 打开云适配页面
	 * 
	 * @param parm
	 */
	public void showCloudAdapte(String[] parm) {
		String url = "";
		String title = "", color = "";
		if (parm.length > 0) {
			// Malformed JSON is only logged, and the page still opens with the fields read so far,
			// each empty by default.
			try {
				JSONObject jsonObject = new JSONObject(parm[0]);
				url = jsonObject.optString("path", "");
				title = jsonObject.optString("navTitle");
				color = jsonObject.optString("navColor");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Registered before the activity starts, so the close broadcast it sends on destroy
			// cannot be missed.
			registerCloseReceiver();
			Intent intent = new Intent(mContext, ShowAdapterActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("title", title);
			intent.putExtra("color", color);
			startActivity(intent);
		} else
			Toast.makeText(mContext, "检查参数", Toast.LENGTH_SHORT).show();

	}

	/**
	 * 注册关闭广播
	 */
	private void registerCloseReceiver() {
		try {
			// Removing the previous receiver first means that opening the page twice does not
			// leave two receivers reporting a single close.
			if (closeReceiver != null) {
				unRegisterCloseReceiver();
			}
			closeReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent != null && ACTION_CLOSE_BROADCAST.equals(intent.getAction())) {

						// The callback fires only for broadcasts addressed to this app's own
						// package, and the activity sets that package on its close intent.
						if (context.getPackageName().equals(intent.getPackage())) {
							callBackPluginJs(CB_CLOUD_ADAPTE_CLOSED, "{\"isSuccess\":0}");
						}
					}
				}
			};
			mContext.registerReceiver(closeReceiver, new IntentFilter(ACTION_CLOSE_BROADCAST));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Description:取消注册广播
	 */
	private void unRegisterCloseReceiver() {
		try {
			if (closeReceiver != null) {
				mContext.unregisterReceiver(closeReceiver);
				// Cleared after unregistering so that a second call does nothing, because
				// unregistering a receiver that is already removed throws.
				closeReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
