/*
 * Removes locally stored data for apps that are no longer in the supplied lists. For each of two
 * tables, it collects the appIds the caller still wants, scans every stored row, and for any row
 * whose appId is missing it deletes the row and the unpacked folder named by that row's package
 * column. Both tables are processed inside one transaction, which is committed only after both
 * scans finish.
 */
package com.dravevo.core.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dravevo.core.common.database.DatabaseManager;
import com.dravevo.core.model.AdapterApp;
import com.dravevo.core.model.UniversalWebApp;
import com.dravevo.core.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the current app lists; the instance is meant to be created and then cleaned once.
 */
class AppDataCleaner {

    private Context context;
    private String filesDir;
    private List<AdapterApp> appInfos;
    private List<UniversalWebApp> universalApps;

    AppDataCleaner(Context context, List<AdapterApp> appInfos, List<UniversalWebApp> universalApps) {
        this.context = context;
        this.appInfos = appInfos;
        this.universalApps = universalApps;
        // The internal files directory is the root for both the web/xcloud2json and the uwa
        // resource folders.
        this.filesDir = context.getFilesDir().getPath();
    }

    void clean() {
        DatabaseManager db = DatabaseManager.getInstance();
        SQLiteDatabase database = db.openDatabase(context);
        database.beginTransaction();

        // If appInfos is null or empty this list stays empty, so every stored adapter row with a
        // non-empty appId gets deleted.
        List<String> appIds = new ArrayList<>();
        if (appInfos != null && appInfos.size() > 0) {
            for (AdapterApp info : appInfos) {
                String appId = info.getAppId();
                appIds.add(appId);
            }
        }

        Cursor cursor = database.query("adapter_info", new String[]{"appId","pac_name"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            String appId = cursor.getString(0);
            // Rows with an empty appId are never deleted, even if they match nothing.
            if (!TextUtils.isEmpty(appId) && !appIds.contains(appId)) {
                database.delete("adapter_info", "appId=?", new String[]{appId});
                String pacName = cursor.getString(1);
                if (!TextUtils.isEmpty(pacName)) {
                    // For example, pac_name "demo" gives filesDir/web/xcloud2json/demo.
                    String xcloud2jsonDir = filesDir + File.separator + "web" + File.separator + "xcloud2json" + File.separator + pacName;
                    FileUtils.deletePathReal(xcloud2jsonDir);
                }
            }
        }
        cursor.close();


        // Same keep-list rule as above: a null or empty universalApps list removes every stored
        // universal app row.
        List<String> uwaIds = new ArrayList<>();
        if (universalApps != null && universalApps.size() > 0) {
            for (UniversalWebApp app : universalApps) {
                String appId = app.getAppId();
                uwaIds.add(appId);
            }
        }

        Cursor uwaCursor = database.query("universal_web_app_info", new String[]{"appId", "pkg_name"}, null, null, null, null, null);
        while (uwaCursor.moveToNext()) {
            String appId = uwaCursor.getString(0);
            if (!TextUtils.isEmpty(appId) && !uwaIds.contains(appId)) {
                database.delete("universal_web_app_info", "appId=?", new String[]{appId});
                String pacName = uwaCursor.getString(1);
                if (!TextUtils.isEmpty(pacName)) {
                    String uwaDir = filesDir + File.separator + "uwa" + File.separator + pacName;
                    FileUtils.deletePathReal(uwaDir);
                }
            }
        }
        uwaCursor.close();

        // Marking success before endTransaction commits both tables' deletions together; folder
        // deletions are not undone either way.
        database.setTransactionSuccessful();
        database.endTransaction();
        db.closeDatabase();
    }

}
