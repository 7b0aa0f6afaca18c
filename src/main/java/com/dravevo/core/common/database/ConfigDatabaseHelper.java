/*
 * Creates and migrates the SQLite configuration database, which holds three tables: adapter_info,
 * runtime_engine_info and universal_web_app_info. A fresh install gets all three in onCreate. An
 * existing file is stepped up one version at a time in onUpgrade. Every statement uses "if not
 * exists", so running one twice does no harm.
 */
package com.dravevo.core.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper for xcloud_config.db.
 *
 */
public class ConfigDatabaseHelper extends SQLiteOpenHelper {

    /**
     * When this number rises, SQLiteOpenHelper calls onUpgrade on existing files with the version
     * they have stored.
     */
    private static final int DATABASE_VERSION = 3;

    public ConfigDatabaseHelper(Context context) {
        super(context, "xcloud_config.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists adapter_info" +
                "(appId text not null unique, pac_name text not null,version text not null);");
        createRuntimeEngineInfo(db);

        createUniversalWebAppInfo(db);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each pass adds what the next version brought; for example, going from 1 to 3 runs case 1
        // and then case 2.
        for (; oldVersion < newVersion; oldVersion++) {
            switch (oldVersion) {
                case 1:
                    createRuntimeEngineInfo(db);
                    break;
                case 2:
                    createUniversalWebAppInfo(db);
                    break;
                default:

            }
        }
    }

    private void createRuntimeEngineInfo(SQLiteDatabase db) {
        db.execSQL("create table if not exists runtime_engine_info" +
                "(runtime_version text not null unique, enc_manager_server text not null);");
    }

    private void createUniversalWebAppInfo(SQLiteDatabase db) {
        db.execSQL("create table if not exists universal_web_app_info" +
                "(appId text not null unique, pkg_name text not null,version text not null);");
    }

}
