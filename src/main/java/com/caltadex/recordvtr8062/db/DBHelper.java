/*
 * Opens or creates the app's SQLite file and, on first creation, builds the vtrstt table that
 * pairs an integer _id key with sppMac and bleMac text columns.
 */
package com.caltadex.recordvtr8062.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
    public static int DATA_VERSION = 1;
    public static String DATA_NAME = "jwdvtr8062.db";
    String TAG = "DBHelper";

    public DBHelper(Context context) {
        super(context, DATA_NAME, null, DATA_VERSION);
    }


    private DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        //创建表
        db.execSQL("create table vtrstt (_id integer PRIMARY KEY,  sppMac TEXT,bleMac TEXT)");
        Log.e(TAG, "表创建成功");

    }

    /**
     * Left empty, so raising DATA_VERSION keeps the existing table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
