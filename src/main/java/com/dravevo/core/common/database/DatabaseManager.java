/*
 * Shares one writable database among callers through a lazily built singleton with a reference
 * count. The first openDatabase opens the database and each later call increments the count. Each
 * closeDatabase decrements it, and the database is closed only when the count reaches zero, so
 * every open needs a matching close.
 */
package com.dravevo.core.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * xCloud数据库管理类
 */

public class DatabaseManager {

    private ConfigDatabaseHelper helper;
    private int openCount;
    private SQLiteDatabase database;

    private DatabaseManager() {

    }

    public static DatabaseManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public synchronized SQLiteDatabase openDatabase(Context context) {
        if (helper == null) {
            // The application context is used so that the long-lived singleton does not keep a
            // caller's activity alive.
            helper = new ConfigDatabaseHelper(context.getApplicationContext());
        }
        if (openCount == 0) {
            database = helper.getWritableDatabase();
        }
        openCount += 1;
        return database;
    }


    public synchronized void closeDatabase() {
        openCount -= 1;
        if (openCount == 0) {
            database.close();
            database = null;
        }
    }

    private static final class SingletonHolder {
        private final static DatabaseManager INSTANCE = new DatabaseManager();
    }
}
