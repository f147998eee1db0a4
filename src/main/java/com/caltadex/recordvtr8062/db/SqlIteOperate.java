/*
 * Reads, inserts and clears rows of the vtrstt table through DBHelper. Each method opens the
 * database itself and closes it in its finally block, so no connection is held between calls.
 */
package com.caltadex.recordvtr8062.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SqlIteOperate {
    String TAG = "SqlIteOperate";
    private SQLiteDatabase db;
    private DBHelper dbHelp;

    /**
     * Leaves dbHelp null, so the database methods can only be used on an instance built with a
     * Context.
     */
    public SqlIteOperate() {
    }

    public SqlIteOperate(Context context) {
        //创建数据库对象
        dbHelp = new DBHelper(context);
    }

    /**
     * Returns an empty map when no row has this _id; because _id is the primary key at most one
     * row matches, so the loop fills the sppMac and bleMac entries once.
     */
    public Map<String, String> getbleMac(int _id) {
        Map<String, String> map = new HashMap<>();
        db =  dbHelp.getReadableDatabase();
        String sqlStr = "SELECT  * FROM " + "vtrstt" + " WHERE _id = " + _id;
        Cursor cursor = db.rawQuery(sqlStr, null);
        try {
            while (cursor.moveToNext()) {
                String sppMac = cursor.getString(cursor.getColumnIndex("sppMac"));
                String bleMac = cursor.getString(cursor.getColumnIndex("bleMac"));
                map.put("sppMac", sppMac);
                map.put("bleMac", bleMac);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cursor and database are closed even if reading a column throws, and the map returned
            // then holds whatever was read before the failure.
            cursor.close();
            db.close();
        }
        return map;
    }

    /**
     * A second insert with an existing _id violates the primary key; the transaction ends without
     * being marked successful, nothing is written and false is returned.
     */
    public boolean insertData(int id,String sppMac, String bleMac) {
        db =  dbHelp.getReadableDatabase();
        db.beginTransaction();
        try {
            // 2.执行SQL语句
            db.execSQL("INSERT INTO " + "vtrstt" + " (_id,sppMac,bleMac) VALUES(?,?,?)", new Object[]{id,sppMac, bleMac});
            // 3.执行事务
            db.setTransactionSuccessful();
            Log.e(TAG, "添加数据成功");
            return true;
        } catch (Exception e) {
            e.fillInStackTrace();
            return false;
        } finally {
            // 4.结束事务
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Empties the vtrstt table; any exception is swallowed and the transaction rolls back.
     */
    public void deleteAllHistory() {
        try {
            db = dbHelp.getReadableDatabase();
            db.beginTransaction();
            // With no WHERE clause every row is removed, while the table and its schema stay.
            db.execSQL("delete from vtrstt");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.fillInStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }
}
