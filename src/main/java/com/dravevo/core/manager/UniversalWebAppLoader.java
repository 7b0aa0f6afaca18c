/*
 * Turns a universal-web-app URL into a local file URL for that app's index.html, downloading and
 * unpacking the app package when needed. loadUniversalApp takes the package name from the URL and
 * finds the matching rule in the SDK config. It reuses the unpacked folder only when the stored
 * version matches the rule's version. Otherwise downloadUwa fetches the zip, unpacks it to a temp
 * folder, swaps that in for the old folder and records the version in the database before giving
 * back the same file URL. Every failure reaches the subscriber as an XCloudException.
 */
package com.dravevo.core.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.dravevo.core.R;
import com.dravevo.core.common.XCloudException;
import com.dravevo.core.common.database.DatabaseManager;
import com.dravevo.core.model.AppConfigInfo;
import com.dravevo.core.model.UniversalWebApp;
import com.dravevo.core.net.DownloadApi;
import com.dravevo.core.net.EnterClient;
import com.dravevo.core.utils.FileUtils;
import com.dravevo.core.utils.StringUtils;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Each instance keeps its own context and the path of the local uwa folder.
 */
public class UniversalWebAppLoader {

    private Context context;
    /**
     * Root folder for unpacked packages, filesDir/uwa, holding one subfolder per package name.
     */
    private String uwaDir;

    public UniversalWebAppLoader(Context context) {
        this.context = context;
        uwaDir = context.getFilesDir().getPath() + File.separator + "uwa";
    }

    // Load UWA files
    public Flowable<String> loadUniversalApp(final String url) {
        // The checks run only when the Flowable is subscribed, and each failing check turns into
        // an error Flowable instead of a thrown exception.
        return Flowable.just(url).flatMap(new Function<String, Flowable<String>>() {
            @Override
            public Flowable<String> apply(String requestUrl) throws Exception {
                Flowable<String> flowable = null;

                if (requestUrl.startsWith("enterplorer://universal.web.app/")) {
                    Uri uri = Uri.parse(requestUrl);
                    String pkgName;
                    List<String> pathSegments;
                    // The package name is the first path segment; for example, a URL with path
                    // /demo/page gives "demo". A URL with no path segments gives an empty name and
                    // the URL error below.
                    if (uri != null && (pathSegments = uri.getPathSegments()) != null && pathSegments.size() > 0) {
                        pkgName = pathSegments.get(0);
                    } else {
                        pkgName = "";
                    }
                    if (!TextUtils.isEmpty(pkgName)) {
                        AppConfigInfo sdkConfig = WebAppManager.getInstance().getSdkConfig();
                        List<UniversalWebApp> rules = sdkConfig.getRules();
                        if (rules != null && rules.size() != 0) {
                            UniversalWebApp matched = null;
                            for (UniversalWebApp rule : rules) {
                                // A rule matches when the file name taken from its download URL
                                // equals the package name, and the first match wins.
                                String ruleFileName = StringUtils.getZipPkgDownloadUrlFileName(rule.getDownloadUrl());
                                if (pkgName.equals(ruleFileName)) {
                                    matched = rule;
                                    break;
                                }
                            }
                            if (matched != null) {
                                DatabaseManager db = DatabaseManager.getInstance();
                                SQLiteDatabase database = db.openDatabase(context);
                                String version = "";
                                // Reads the version recorded for this appId; if no row exists,
                                // version stays empty and the package is downloaded.
                                Cursor cursor = database.query("universal_web_app_info", new String[]{"version"}, "appId=?", new String[]{matched.getAppId()}, null, null, null);
                                if (cursor.moveToNext()) {
                                    version = cursor.getString(0);
                                }
                                cursor.close();
                                db.closeDatabase();

                                File uwaDirFile = new File(uwaDir + File.separator + pkgName);
                                // listFiles returns null when the path is not a readable
                                // directory, so a plain file with this name does not count as
                                // installed.
                                boolean fileExists = uwaDirFile.exists() && uwaDirFile.listFiles() != null;
                                // The cached copy is reused only when the stored version is
                                // non-empty, equals the rule's version and the folder exists; any
                                // mismatch downloads again.
                                if (!TextUtils.isEmpty(version) && version.equals(matched.getVersion()) && fileExists) {
                                    flowable = Flowable.just("file://" + uwaDir + File.separator + pkgName + File.separator + "index.html");
                                } else {
                                    flowable = downloadUwa(matched);
                                }
                            } else {
                                flowable = Flowable.error(new XCloudException(context.getString(R.string.no_this_uwa_cfg)));
                            }
                        } else {
                            flowable = Flowable.error(new XCloudException(context.getString(R.string.no_uwa_download_cfg)));
                        }
                    } else {
                        flowable = Flowable.error(new XCloudException(context.getString(R.string.error_uwa_url)));
                    }
                } else {
                    flowable = Flowable.error(new XCloudException(context.getString(R.string.not_universal_app)));
                }

                return flowable;
            }
        });
    }

    // Download UWA resource files
    private Flowable<String> downloadUwa(final UniversalWebApp universalWebApp) {
        // The package folder name comes from the download URL, the same rule loadUniversalApp uses
        // to match, so later loads find this folder.
        final String fileName = StringUtils.getZipPkgDownloadUrlFileName(universalWebApp.getDownloadUrl());
        final String baseUrl = WebAppManager.getInstance().getSdkConfig().getManagerUrl();
        OkHttpClient managerClient = EnterClient.getInstances().getManagerClient();
        DownloadApi downloadApi = new Retrofit.Builder().client(managerClient)
                                                        .baseUrl(baseUrl)
                                                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                                                        .build().create(DownloadApi.class);
        return downloadApi.fetch(universalWebApp.getDownloadUrl())
                          .flatMap(new Function<Response<ResponseBody>, Flowable<Boolean>>() {
            @Override
            public Flowable<Boolean> apply(Response<ResponseBody> response) throws Exception {
                Flowable<Boolean> flowable;
                // Any status other than 200 fails with the file name and the response message, and
                // nothing on disk is changed.
                if (200 != response.code()) {
                    flowable = Flowable.error(new XCloudException(String.format(context.getString(R.string.uwa_download_failed) + response.message(), fileName)));
                } else {
                    // Unpacking into a _temp sibling first keeps the existing package intact if
                    // the unzip fails.
                    File tempDir = new File(uwaDir + File.separator + fileName + "_temp");
                    if (!tempDir.exists()) {
                        tempDir.mkdirs();
                    } else {
                        // An existing temp folder left from an earlier attempt is emptied so that
                        // old files do not mix with the new ones.
                        FileUtils.deleteFileHoldPath(tempDir.getPath());
                    }

                    if (FileUtils.unZipStream(response.body().byteStream(), tempDir.getPath())) {
                        File pkgDir = new File(uwaDir + File.separator + fileName);
                        // The old package folder is removed first, because renameTo does not
                        // replace a non-empty directory.
                        FileUtils.deletePathReal(pkgDir.getPath());
                        boolean renamed = tempDir.renameTo(pkgDir);
                        if (renamed) {
                            flowable = Flowable.just(true);
                        } else {
                            flowable = Flowable.error(new XCloudException(String.format(context.getString(R.string.uwa_rename_failed), fileName)));
                        }
                    } else {
                        flowable = Flowable.error(new XCloudException(String.format(context.getString(R.string.uwa_unzip_failed), fileName)));
                    }
                }
                return flowable;
            }
        })
        .flatMap(new Function<Boolean, Flowable<String>>() {
            @Override
            public Flowable<String> apply(Boolean aBoolean) throws Exception {
                DatabaseManager databaseManager = DatabaseManager.getInstance();
                SQLiteDatabase database = databaseManager.openDatabase(context);
                // The version record is written in a transaction only after the files are in
                // place, so a failed download never updates the stored version.
                database.beginTransaction();

                String appId = universalWebApp.getAppId();
                ContentValues values = new ContentValues();
                values.put("appId", appId);
                values.put("version", universalWebApp.getVersion());
                values.put("pkg_name", fileName);

                // Check whether appId exist
                boolean isAppIdExist = false;
                // Only whether a row exists matters here, and the loop stops at the first row
                // found.
                Cursor cursor = database.query("universal_web_app_info", new String[]{"version"}, "appId=?", new String[]{appId}, null, null, null);
                while (cursor.moveToNext()) {
                    isAppIdExist = true;
                    break;
                }

                // Updates the existing row or inserts a new one, so each appId keeps one version
                // record.
                if (isAppIdExist) {
                    database.update("universal_web_app_info", values, "appId=?", new String[]{appId});
                } else {
                    database.insert("universal_web_app_info", null, values);
                }
                cursor.close();

                database.setTransactionSuccessful();
                database.endTransaction();
                databaseManager.closeDatabase();

                // Builds the same file URL that the cached branch in loadUniversalApp returns for
                // this package.
                String uwaUrl = "file://" + uwaDir + File.separator + fileName + File.separator + "index.html";
                return Flowable.just(uwaUrl);
            }
        });
    }
}
