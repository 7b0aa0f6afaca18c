/*
 * Logging helpers for the plugin that write to logcat and append to a monthly text file on
 * storage. init must run first: it sets the package name used in file names, copies the debug flag
 * from BDebug, and picks the output directory. Until then, o writes nothing to file. The methods
 * with an O suffix, oe and outputLogcatInfo do their work only when DEBUG is on. o itself always
 * appends to the file once a path is known.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.base.BUtility;

public class LogUtils {
	public static final String LOG_DIR = "appcanlog/";
	public static final String SDCARD_LOG_DIR = "widgetone/log/";
	public static final String TAG = "uexEMM";

	/**
	 * log控制
	 */
	public static boolean DEBUG = false;
	/**
	 * Becomes part of each log file name; stays as TAG until init runs.
	 */
	private static String packageName = TAG;
	private static String outputLogPath = "";

	/**
	 * A null context leaves every setting at its default, so file output stays off.
	 */
	public static void init(Context context) {
		if(context == null){
			Log.e(TAG, "LogUtils init error!!! context is null");
			return;
		}

		packageName = context.getApplicationContext().getPackageName();
		DEBUG = BDebug.DEBUG;

		// output log初始化
		if(TextUtils.isEmpty(outputLogPath)) {
			outputLogPath = getOutputLogBasePath(context.getApplicationContext());
		}
	}

	/**
	 * 获取log输出路径
	 * @param appContext
	 * @return
	 */
	private static String getOutputLogBasePath(Context appContext){
		String path = "";

		// 判断是否有sdcard写权限
		int hasWriteExternal = ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With external write permission logs go under the SD card root; otherwise they go under
		// the app's external box path.
		if (hasWriteExternal == PackageManager.PERMISSION_GRANTED) {
			path = BUtility.getSdCardRootPath() + SDCARD_LOG_DIR;// log输出路径：根目录/widgetone/log/
		} else {// 没有sdcard写权限
			path = BUtility.getExterBoxPath(appContext) + LOG_DIR;// log输出路径：ExterBoxPath/appcanlog/
		}

		return path;
	}

	/**
	 * The file write does not depend on DEBUG; only the logcat line does.
	 */
	public static void o(String msg){
		logDebug(msg);

		if(TextUtils.isEmpty(outputLogPath) || TextUtils.isEmpty(msg)) {
			if (DEBUG)
				Log.e(TAG, "output log failed. outputLogPath maybe null.");

			return;
		}

		String newLogPath = outputLogPath+"log/";

		File dirFile = new File(newLogPath);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}

		String systemCurYearMonth = SystemTime.getCurYearAndMonth();
		// One file per month and package, e.g. emm_log_<year-month>_<package>.txt, so entries from
		// the same month share a file.
		String logFileName = "emm_log_"+systemCurYearMonth+"_"+packageName+".txt";
		File oldLogFile = new File(newLogPath+logFileName);

		BufferedWriter bw = null;
		try {
			if(!oldLogFile.exists()) {
				oldLogFile.createNewFile();
			}

			// Append mode keeps earlier entries. Each entry starts with CRLF and the current time.
			bw = new BufferedWriter(new FileWriter(oldLogFile, true));
			String newContent = "\r\n"+SystemTime.getNowTime() + ":"+msg;
			bw.write(newContent);
			bw.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(bw != null)
					bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Flattens the class, message and cause of the exception into one line and writes it through
	 * o.
	 */
	public static void oe(String tag, Exception e){
		if(DEBUG) {
			String outputExceptionStr = tag + " " + "Exception: " + e.getClass().getName() + " Details:" + e.getMessage() + " " + "CauseBy: "
					+ e.getCause();
			LogUtils.o(outputExceptionStr);
		}
	}

	/**
	 * 输出logcat日志
	 * @param appContext
     */
	public static void outputLogcatInfo(Context appContext){

		// Dumps the current logcat buffer to AppCanDebug.log, on external storage when it works,
		// otherwise in the output log directory.
		if(!DEBUG)
			return;

		try {
			String outFile = null;

			if (BUtility.sdCardIsWork()) {
				outFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AppCanDebug.log";
			} else if(!TextUtils.isEmpty(outputLogPath)){
				outFile = outputLogPath + "log/AppCanDebug.log";
			}else {
				try {
					Toast.makeText(appContext, "导出logcat日志失败，请联系技术支持人员！",  Toast.LENGTH_SHORT).show();
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			// "-d" makes logcat dump the buffer and exit instead of streaming, and "-f" names the
			// target file.
			ArrayList<String> cmd = new ArrayList<String>();
			cmd.add("logcat");
			cmd.add("-d");
			cmd.add("-f");
			cmd.add(outFile);

			Process process = Runtime.getRuntime().exec(cmd.toArray(new String[cmd.size()]));
			// Blocks the caller until the dump finishes.
			process.waitFor();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void logDebug(String msg){
		if(DEBUG) {
			Log.i(TAG, msg);
		}
	}

	/**
	 * Unlike o, this writes to the file only when DEBUG is on.
	 */
	public static void logDebugO(String msg) {
		if(DEBUG) {
			LogUtils.o(msg);
		}
	}

	public static void logError(String msg){
		if(DEBUG) {
			Log.e(TAG, msg);
		}
	}

	public static void logErrorO(String msg){
		if(DEBUG) {
			Log.e(TAG, msg);
			LogUtils.o(msg);
		}
	}
}
