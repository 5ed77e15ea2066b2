/*
 * Creates and upgrades the SQLite table download_info, where each row keeps one download's url,
 * target path and name, child task count, byte counts, percentage, status, last-modified text and
 * date.
 */
package com.download.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 功能：下载数据库
 */

public class DownloadDatabaseHelper extends SQLiteOpenHelper {

    public DownloadDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table download_info (id integer primary key autoincrement, url text, " +
                "path text, name text, child_task_count integer, current_length integer, " +
                "total_length integer, percentage real, status integer, last_modify text, date text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading from version 1 adds the status column; any other old version passes through
        // with no change.
        switch (oldVersion) {
            case 1:
                db.execSQL("alter table download_info add column status integer");
                break;
        }

    }
}
