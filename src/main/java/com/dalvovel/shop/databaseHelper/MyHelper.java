/*
 * Opens the local SQLite database unipluginCg.db at version 1 and, on first creation, builds its
 * single table printUUid, which stores a UUID under a 36-character _id primary key.
 */
package com.dalvovel.shop.databaseHelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.Nullable;

public class MyHelper extends SQLiteOpenHelper {
    private Context myContext = null;

    public MyHelper(@Nullable Context context, @Nullable String name, @Nullable SQLiteDatabase.CursorFactory factory, int version) {
        // Ignores name, factory and version and always opens unipluginCg.db at version 1; with
        // this constructor myContext stays null.
        super(context, "unipluginCg.db", null, 1);
    }

    /**
     * 定义一个表用于记录存储的UUID，通过id进行条件查询
     */
    public static String CREATE_TABLE = "create table printUUid("
            + "UUID varchar(36), "
            + "_id varchar(36) primary key) ";

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("UseDatabase", "创建数据库");
        db.execSQL(CREATE_TABLE);
    }

    /**
     * The version is fixed at 1, so this empty method is never reached.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public MyHelper(Context context) {
        super(context, "unipluginCg.db", null, 1);
        myContext = context;
    }
}
