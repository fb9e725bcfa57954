/*
 * Exposes one SQLite table of shop rows through a ContentProvider, so callers reach it by content
 * URI instead of opening the database directly. getUri builds the only URI the provider accepts,
 * and getTableName checks each incoming URI against the table name before any query, insert,
 * update or delete runs. All four operations share the single DatabaseHelper created in onCreate,
 * which opens the database file on first use and creates the table then. Selections, arguments and
 * values from callers are passed straight to SQLiteDatabase.
 */
package com.callato.android.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * ショップテーブルアクセス用プロバイダ
 */
public class DataProvider extends ContentProvider {
    /**
     * The helper appends ".db", so the database file on disk is db_callato.db.
     */
    public static final String DB_NAME = "db_callato";
    /**
     * Raising this number makes onUpgrade run on the next open, which drops t_shop and recreates
     * it empty, so every stored shop row is lost.
     */
    private static final int DB_VERSION = 1;

    /**
     * Besides naming the table, this is the path segment that getTableName requires as the last
     * segment of every URI.
     */
    public static final String TABLE_M_SHOP = "t_shop";
    /**
     * This column is the TEXT primary key, so inserting a row whose id already exists fails.
     */
    public static final String TABLE_COLUMN_M_SHOP_ID = "id";
    public static final String TABLE_COLUMN_M_SHOP_NAME = "name";
    public static final String TABLE_COLUMN_M_SHOP_DESCRIPTION = "description";
    public static final String TABLE_COLUMN_M_SHOP_ADDRESS1 = "address1";
    public static final String TABLE_COLUMN_M_SHOP_ADDRESS2 = "address2";
    public static final String TABLE_COLUMN_M_SHOP_LAT = "lat";
    public static final String TABLE_COLUMN_M_SHOP_LNG = "lng";
    public static final String TABLE_COLUMN_M_SHOP_APP_VERSION = "app_version";
    public static final String TABLE_COLUMN_M_SHOP_DOWNLOAD_URL = "download_url";
    public static final String TABLE_COLUMN_M_SHOP_RESERVE_URL = "reserve_url";
    public static final String TABLE_COLUMN_M_SHOP_TRACKING_ID = "tracking_id";

    /**
     * Stays null until onCreate runs; every data method calls through it, so none of them may run
     * before onCreate.
     */
    private DatabaseHelper dh = null;

    /**
     * URI を取得する
     */
    public static Uri getUri(Context context) {
        return Uri.parse(String.format("content://%s.db.dataprovider", context.getPackageName()) + "/" + TABLE_M_SHOP);
    }

    /**
     * 初期化
     */
    @Override
    public boolean onCreate() {
        this.dh = new DatabaseHelper(getContext());
        // Building the helper does not open the database; the file is created or opened lazily by
        // the first getReadableDatabase or getWritableDatabase call.
        return false;
    }

    /**
     * クエリ実行
     * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = this.dh.getReadableDatabase();
        // No GROUP BY or HAVING is applied; projection, selection and sort order go to SQLite
        // unchanged.
        return db.query(getTableName(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * URI からテーブル名を取得する
     */
    private static String getTableName(Uri uri) {
        // Only the last segment is checked, so .../t_shop and .../x/t_shop both resolve, while a
        // row URI such as .../t_shop/5 is rejected.
        if (!TABLE_M_SHOP.equals(uri.getLastPathSegment())) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return TABLE_M_SHOP;
    }

    /**
     * 更新
     * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = this.dh.getWritableDatabase();
        // Returns the number of rows SQLite changed, 0 when the selection matches nothing.
        return db.update(getTableName(uri), values, selection, selectionArgs);
    }

    /**
     * インサート
     * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = this.dh.getWritableDatabase();
        // SQLiteDatabase.insert returns the new row's rowid, or -1 when the insert fails, e.g. on
        // a duplicate id.
        long insertedId = db.insert(getTableName(uri), null, values);
        // Appends that rowid to the request URI, e.g. .../t_shop/3, or .../t_shop/-1 after a
        // failed insert.
        return Uri.parse(uri + "/" + insertedId);
    }

    /**
     * 削除
     * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = this.dh.getWritableDatabase();
        return db.delete(getTableName(uri), selection, selectionArgs);
    }

    /**
     * データ種別取得
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }


    /**
     * データベースヘルパークラス
     */
    public class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DataProvider.DB_NAME + ".db", null, DB_VERSION);
        }

        /**
         * テーブル作成
         * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every column, including lat and lng, is stored as TEXT, so numbers come back as
            // strings.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DataProvider.TABLE_M_SHOP +                  "(" +
                            TABLE_COLUMN_M_SHOP_ID +                   " TEXT PRIMARY KEY," +
                            TABLE_COLUMN_M_SHOP_NAME +                 " TEXT," +
                            TABLE_COLUMN_M_SHOP_DESCRIPTION +           " TEXT," +
                            TABLE_COLUMN_M_SHOP_ADDRESS1 +             " TEXT," +
                            TABLE_COLUMN_M_SHOP_ADDRESS2 +             " TEXT," +
                            TABLE_COLUMN_M_SHOP_LAT +                  " TEXT," +
                            TABLE_COLUMN_M_SHOP_LNG +                  " TEXT," +
                            TABLE_COLUMN_M_SHOP_APP_VERSION +          " TEXT," +
                            TABLE_COLUMN_M_SHOP_DOWNLOAD_URL +          " TEXT," +
                            TABLE_COLUMN_M_SHOP_RESERVE_URL +          " TEXT," +
                            TABLE_COLUMN_M_SHOP_TRACKING_ID +          " TEXT" +
                    ");"
            );
        }

        /**
         * テーブルを作り直す
         * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Dropping first is needed because the CREATE uses IF NOT EXISTS and would otherwise
            // keep the old table and schema.
            db.execSQL("DROP TABLE IF EXISTS " + DataProvider.TABLE_M_SHOP);
            onCreate(db);
        }
    }
}
