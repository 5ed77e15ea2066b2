/*
 * Stores one row per download URL in the download_info table and is shared as a process-wide
 * singleton. Callers insert a row built from a DownloadInfo, update its progress columns as bytes
 * arrive, read it back by URL to resume, and delete it by URL. All four data methods are
 * synchronized on the single instance, so their reads and writes never interleave across threads.
 */
package com.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.download.model.DownloadInfo;

/**
 * 功能：下载信息的数据库操作，表 download_info
 */

public class DownloadDatabase {

    /**
     * Created on the first getInstance call and then reused for the life of the process.
     */
    private static DownloadDatabase instance;

    private DownloadDatabaseHelper helper;

    private DownloadDatabase(Context context) {
        // The helper is given the file name "download.db" and schema version 2.
        helper = new DownloadDatabaseHelper(context, "download.db", null, 2);
    }

    /**
     * Synchronized on the class so that two threads racing on the first call cannot build two
     * instances. Only the application context is kept, so an Activity passed in is not held by the
     * singleton.
     */
    public static synchronized DownloadDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void insert(DownloadInfo info) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("url", info.getUrl());
        values.put("path", info.getPath());
        values.put("name", info.getName());
        values.put("child_task_count", info.getChildTaskCount());
        values.put("current_length", info.getCurrentLength());
        values.put("total_length", info.getTotalLength());
        values.put("percentage", info.getPercentage());
        values.put("status", info.getStatus());
        values.put("last_modify", info.getLastModify());
        values.put("date", info.getDate());
        db.insert("download_info", null, values);
    }

    public synchronized DownloadInfo query(String url) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Passing null for the columns selects every column. The URL is bound as an argument
        // rather than concatenated, so quotes in it cannot change the SQL.
        Cursor cursor = db.query("download_info", null, "url = ?", new String[]{url}, null, null, null);
        try {
            // No matching row gives null, and the cursor is still closed by the finally block. If
            // several rows share a URL, only the first one is read.
            if (!cursor.moveToFirst())
                return null;
            DownloadInfo info = new DownloadInfo(
                    cursor.getString(cursor.getColumnIndex("url")),
                    cursor.getString(cursor.getColumnIndex("path")),
                    cursor.getInt(cursor.getColumnIndex("child_task_count")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getInt(cursor.getColumnIndex("current_length")),
                    cursor.getInt(cursor.getColumnIndex("total_length")),
                    cursor.getString(cursor.getColumnIndex("last_modify")),
                    cursor.getLong(cursor.getColumnIndex("date")));
            // Percentage and status are not constructor arguments, so they are set after
            // construction.
            info.setPercentage(cursor.getFloat(cursor.getColumnIndex("percentage")));
            info.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            return info;
        } finally {
            // Closing in finally frees the cursor on every path: a return, no row, or a thrown
            // exception.
            cursor.close();
        }
    }

    public synchronized void delete(String url) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Removes every row with this URL. A URL with no row is a no-op.
        db.delete("download_info", "url = ?", new String[]{url});
    }

    /**
     * Writes only the three progress columns and leaves the rest of the row unchanged. A URL with
     * no row updates nothing, and no row is created.
     */
    public synchronized void updateProgress(int currentLength, float percentage, int status, String url) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("current_length", currentLength);
        values.put("percentage", percentage);
        values.put("status", status);
        db.update("download_info", values, "url = ?", new String[]{url});
    }
}
