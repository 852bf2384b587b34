/*
 * Stores per-path face records in a local SQLite database with two tables: tb_face, keyed by file
 * path, and local_hist, where each path row also carries an integer type and a second data string.
 * open() builds a FaceDbHelper and caches a writable database in the database field, which every
 * save, query and delete then uses, so open() has to run first; close() releases the helper. Saves
 * work as upserts: a lookup by path decides between updating the existing row and inserting one
 * stamped with the current time as reg_date. Queries return open cursors, and the list queries
 * return at most 300 rows, newest reg_date first.
 */
package app.consent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public final class FaceDatabase {
    public static final Companion Companion = new Companion();

    public static final String TAG = FaceDatabase.class.getSimpleName();
    public static final int DEFAULT_COUNT = 30;
    /**
     * Values for the type column of local_hist; onUpgrade copies only TYPE_REMOTE rows, and
     * saveHistoryWithType always writes TYPE_HISTORY.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_LOCAL = 1;
    public static final int TYPE_REMOTE = 2;
    public static final int TYPE_CACHED = 3;
    public static final int TYPE_HISTORY = 4;
    public static final String DATABASE_NAME = "hfacefollow.db";
    public static final int DATABASE_VERSION = 2;
    public static final String TABLE_LOCAL_HIST = "local_hist";
    public static final String COLUMN_UID = "uid";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_REG_DATE = "reg_date";
    public static final String COLUMN_DATA_ARRAY = "data_array";
    public static final String COLUMN_DATA_ARRAY_MOD = "data_array_mod";
    public static final String COLUMN_EXTRA_ARRAY = "extra_array";
    public static final String COLUMN_WIDTH = "width";
    public static final String COLUMN_HEIGHT = "height";
    public static final String COLUMN_TYPE = "type";
    public static final String TABLE_FACE = "tb_face";

    public final Context context;
    /**
     * Both are assigned only in open(), so they stay null until it runs, and close() and every
     * data method dereference them.
     */
    public FaceDbHelper dbHelper;
    public SQLiteDatabase database;

    public FaceDatabase(Context mContext) {
        this.context = mContext;
    }

    public static final class FaceDbHelper extends SQLiteOpenHelper {
        public FaceDbHelper(Context context) {
            // These literals match DATABASE_NAME and DATABASE_VERSION; a stored database at
            // version 1 therefore makes SQLiteOpenHelper call onUpgrade, while a fresh one gets
            // onCreate.
            super(context, "hfacefollow.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // tb_face has extra_array but no type, and local_hist has type and data_array_mod but
            // no extra_array, so rows cannot move between the tables column for column.
            db.execSQL("create table " + FaceDatabase.TABLE_FACE + " ( " + FaceDatabase.COLUMN_UID + " integer primary key autoincrement, " + FaceDatabase.COLUMN_PATH + " TEXT, " + FaceDatabase.COLUMN_REG_DATE + " integer, " + FaceDatabase.COLUMN_DATA_ARRAY + " TEXT, " + FaceDatabase.COLUMN_EXTRA_ARRAY + " TEXT, " + FaceDatabase.COLUMN_WIDTH + " integer, " + FaceDatabase.COLUMN_HEIGHT + " integer)");
            db.execSQL("create table " + FaceDatabase.TABLE_LOCAL_HIST + " ( " + FaceDatabase.COLUMN_UID + " integer primary key autoincrement, " + FaceDatabase.COLUMN_PATH + " TEXT, " + FaceDatabase.COLUMN_REG_DATE + " integer, " + FaceDatabase.COLUMN_TYPE + " integer, " + FaceDatabase.COLUMN_DATA_ARRAY + " TEXT, " + FaceDatabase.COLUMN_DATA_ARRAY_MOD + " TEXT, " + FaceDatabase.COLUMN_WIDTH + " integer, " + FaceDatabase.COLUMN_HEIGHT + " integer)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Cursor c;
            String path;
            long uid;
            long reg_date;
            String data_array;
            String extra_array;
            int width;
            int height;
            // Version 1 had no face table: create it and copy the type-2 history rows into it.
            if (oldVersion <= 1) {
                // This DDL repeats onCreate's tb_face statement and must stay identical, or
                // upgraded and freshly created databases would end up with different tb_face
                // schemas.
                db.execSQL("create table " + FaceDatabase.TABLE_FACE + " ( " + FaceDatabase.COLUMN_UID + " integer primary key autoincrement, " + FaceDatabase.COLUMN_PATH + " TEXT, " + FaceDatabase.COLUMN_REG_DATE + " integer, " + FaceDatabase.COLUMN_DATA_ARRAY + " TEXT, " + FaceDatabase.COLUMN_EXTRA_ARRAY + " TEXT, " + FaceDatabase.COLUMN_WIDTH + " integer, " + FaceDatabase.COLUMN_HEIGHT + " integer)");
                // Only the 300 newest TYPE_REMOTE history rows are migrated; the projection order
                // fixes the column indices read below.
                c = db.query(FaceDatabase.TABLE_LOCAL_HIST, new String[]{FaceDatabase.COLUMN_UID, FaceDatabase.COLUMN_PATH, FaceDatabase.COLUMN_REG_DATE, FaceDatabase.COLUMN_DATA_ARRAY, FaceDatabase.COLUMN_WIDTH, FaceDatabase.COLUMN_HEIGHT, FaceDatabase.COLUMN_TYPE, FaceDatabase.COLUMN_DATA_ARRAY_MOD}, FaceDatabase.COLUMN_TYPE + "='" + FaceDatabase.TYPE_REMOTE + '\'', (String[]) null, (String) null, (String) null, "reg_date desc limit 0, 300");
                String str = FaceDatabase.Companion.getTAG();
                if (c.getCount() != 0) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        // Index 0 is uid, 1 path, 2 reg_date, 3 data_array, 4 width, 5 height; uid
                        // is read but not inserted, so copied rows get fresh autoincrement uids,
                        // while reg_date keeps the history row's original time.
                        uid = c.getLong(0);
                        path = c.getString(1);
                        reg_date = c.getLong(2);
                        data_array = c.getString(3);
                        width = c.getInt(4);
                        height = c.getInt(5);
                        String str2 = FaceDatabase.Companion.getTAG();
                        new StringBuilder().append("path : ").append(path).append(", data_array : ").append(data_array).append(", width : ").append(width).append(", height : ").append(height);
                        // History rows carry no extra_array, so every migrated face gets an empty
                        // string there.
                        extra_array = "";
                        ContentValues values = new ContentValues();
                        values.put(FaceDatabase.COLUMN_PATH, path);
                        values.put(FaceDatabase.COLUMN_REG_DATE, Long.valueOf(reg_date));
                        values.put(FaceDatabase.COLUMN_DATA_ARRAY, data_array);
                        values.put(FaceDatabase.COLUMN_EXTRA_ARRAY, extra_array);
                        values.put(FaceDatabase.COLUMN_WIDTH, Integer.valueOf(width));
                        values.put(FaceDatabase.COLUMN_HEIGHT, Integer.valueOf(height));
                        db.insert(FaceDatabase.TABLE_FACE, null, values);
                        c.moveToNext();
                    }
                }
                String str3 = FaceDatabase.Companion.getTAG();
                c.close();
            }
        }
    }

    public final void close() {
        FaceDbHelper faceDbHelper = this.dbHelper;
        faceDbHelper.close();
    }

    /**
     * Returns 0 when the path is already in tb_face, after updating that row through updateFace
     * and discarding its count; otherwise it returns the new row id, or -1 if
     * SQLiteDatabase.insert fails.
     */
    public final long saveFace(String path, String data_array, String extra_array, int width, int height) {
        if (hasFacePath(path)) {
            updateFace(path, data_array, extra_array, width, height);
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_PATH, path);
        values.put(COLUMN_REG_DATE, System.currentTimeMillis());
        values.put(COLUMN_DATA_ARRAY, data_array);
        values.put(COLUMN_EXTRA_ARRAY, extra_array);
        values.put(COLUMN_WIDTH, width);
        values.put(COLUMN_HEIGHT, height);
        SQLiteDatabase sQLiteDatabase = this.database;
        return sQLiteDatabase.insert(TABLE_FACE, null, values);
    }

    public final FaceDatabase open() throws SQLException {
        // Each call builds a new helper and replaces both cached references; getWritableDatabase
        // runs onCreate or onUpgrade when needed and throws if the database cannot be opened.
        FaceDbHelper faceDbHelper = new FaceDbHelper(this.context);
        this.dbHelper = faceDbHelper;
        this.database = faceDbHelper.getWritableDatabase();
        return this;
    }

    public static final class Companion {
        public Companion() {
        }

        public final String getTAG() {
            return TAG;
        }
    }

    public final boolean hasPathInTable(String table, String path) {
        SQLiteDatabase sQLiteDatabase = this.database;
        // The path is bound as a query argument, but String.valueOf turns a null path into the
        // text "null", so null searches for that literal; the table name is used as given.
        Cursor cursor = sQLiteDatabase.query(true, table, new String[]{COLUMN_UID}, COLUMN_PATH + "=?", new String[]{String.valueOf(path)}, (String) null, (String) null, (String) null, (String) null);
        boolean contains = cursor.getCount() > 0;
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return contains;
    }

    /**
     * Same lookup as hasPathInTable, fixed to tb_face; saveFace uses it to choose between update
     * and insert.
     */
    public final boolean hasFacePath(String path) {
        SQLiteDatabase sQLiteDatabase = this.database;
        Cursor cursor = sQLiteDatabase.query(true, TABLE_FACE, new String[]{COLUMN_UID}, COLUMN_PATH + "=?", new String[]{String.valueOf(path)}, (String) null, (String) null, (String) null, (String) null);
        boolean contains = cursor.getCount() > 0;
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return contains;
    }

    public final long saveLocalHistory(String path, String data_array, int width, int height, int type, String mod_data, boolean isCheckFile) {
        return saveRecord(TABLE_LOCAL_HIST, path, data_array, width, height, type, mod_data, isCheckFile);
    }

    /**
     * Skips the file-existence check and always stores TYPE_HISTORY.
     */
    public final long saveHistoryWithType(String path, String dataArray, int width, int height, String mod_data) {
        return saveRecord(TABLE_LOCAL_HIST, path, dataArray, width, height, TYPE_HISTORY, mod_data, false);
    }

    /**
     * Returns 0 when the path already exists in the table, whatever updateRecord returns; -1 when
     * isCheckFile is set and no file exists at path; otherwise the insert's row id. The existence
     * check ignores type. For example, saving "/a.jpg" with TYPE_HISTORY after it was stored with
     * TYPE_LOCAL overwrites that row's type to 4 and returns 0, rather than adding a second row.
     */
    public final long saveRecord(String table, String path, String data_array, int width, int height, int type, String mod_data, boolean isCheckFile) {
        if (hasPathInTable(table, path)) {
            updateRecord(table, path, data_array, width, height, type, mod_data, isCheckFile);
            return 0;
        } else if (isCheckFile && !new File(path).exists()) {
            return -1;
        } else {
            ContentValues values = new ContentValues();
            values.put(COLUMN_PATH, path);
            values.put(COLUMN_REG_DATE, System.currentTimeMillis());
            values.put(COLUMN_DATA_ARRAY, data_array);
            values.put(COLUMN_WIDTH, width);
            values.put(COLUMN_HEIGHT, height);
            values.put(COLUMN_TYPE, type);
            values.put(COLUMN_DATA_ARRAY_MOD, mod_data);
            SQLiteDatabase sQLiteDatabase = this.database;
            return sQLiteDatabase.insert(table, null, values);
        }
    }

    /**
     * Columns come back in the order uid, path, reg_date, data_array, extra_array, width, height;
     * the caller owns the cursor and must close it.
     */
    public final Cursor queryFacesByPath(String path) {
        SQLiteDatabase sQLiteDatabase = this.database;
        Cursor query = sQLiteDatabase.query(TABLE_FACE, new String[]{COLUMN_UID, COLUMN_PATH, COLUMN_REG_DATE, COLUMN_DATA_ARRAY, COLUMN_EXTRA_ARRAY, COLUMN_WIDTH, COLUMN_HEIGHT}, COLUMN_PATH + "=?", new String[]{String.valueOf(path)}, (String) null, (String) null, (String) null);
        return query;
    }

    public final Cursor queryLocalHistoryByPath(String path, int type) {
        return queryByPathAndType(TABLE_LOCAL_HIST, path, type);
    }

    public final Cursor queryByPathAndType(String table, String path, int type) {
        SQLiteDatabase sQLiteDatabase = this.database;
        // The int type is concatenated into the selection, while the path is bound as an argument.
        Cursor query = sQLiteDatabase.query(table, new String[]{COLUMN_UID, COLUMN_PATH, COLUMN_REG_DATE, COLUMN_DATA_ARRAY, COLUMN_WIDTH, COLUMN_HEIGHT, COLUMN_TYPE, COLUMN_DATA_ARRAY_MOD}, COLUMN_PATH + "=? and " + COLUMN_TYPE + '=' + type, new String[]{String.valueOf(path)}, (String) null, (String) null, (String) null);
        return query;
    }

    public final Cursor queryLocalHistoryByType(int type) {
        return queryByType(TABLE_LOCAL_HIST, type);
    }

    public final Cursor queryByType(String table, int type) {
        SQLiteDatabase sQLiteDatabase = this.database;
        // The type is compared as a quoted literal; results are ordered newest first and capped at
        // 300 rows by the appended limit clause.
        Cursor query = sQLiteDatabase.query(table, new String[]{COLUMN_UID, COLUMN_PATH, COLUMN_REG_DATE, COLUMN_DATA_ARRAY, COLUMN_WIDTH, COLUMN_HEIGHT, COLUMN_TYPE, COLUMN_DATA_ARRAY_MOD}, COLUMN_TYPE + "='" + type + '\'', (String[]) null, (String) null, (String) null, "reg_date desc limit 0, 300");
        return query;
    }

    public final boolean deleteLocalHistory(String path, int type) {
        return deleteByPathAndType(TABLE_LOCAL_HIST, path, type);
    }

    public final boolean deleteByPathAndType(String table, String path, int type) {
        // A null or empty path returns false without touching the database; otherwise the result
        // is true only if at least one row matched both path and type and was deleted.
        if (path == null || path.length() == 0) {
            return false;
        }
        SQLiteDatabase sQLiteDatabase = this.database;
        return sQLiteDatabase.delete(table, COLUMN_PATH + "=? and " + COLUMN_TYPE + '=' + type, new String[]{path}) > 0;
    }

    public final boolean deleteFaceByUid(int uid) {
        // Negative uids are rejected; zero and above go to the delete, which returns false when no
        // row has that uid.
        if (uid < 0) {
            return false;
        }
        SQLiteDatabase sQLiteDatabase = this.database;
        return sQLiteDatabase.delete(TABLE_FACE, COLUMN_UID + "='" + uid + '\'', (String[]) null) > 0;
    }

    public final boolean deleteFaceByPath(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        SQLiteDatabase sQLiteDatabase = this.database;
        return sQLiteDatabase.delete(TABLE_FACE, COLUMN_PATH + "=?", new String[]{path}) > 0;
    }

    public final void clearLocalHistory() {
        SQLiteDatabase sQLiteDatabase = this.database;
        // Null selection deletes every local_hist row of every type; tb_face is untouched.
        sQLiteDatabase.delete(TABLE_LOCAL_HIST, (String) null, (String[]) null);
    }

    public final Cursor queryAllFaces() {
        SQLiteDatabase sQLiteDatabase = this.database;
        // Same column order as queryFacesByPath, across all paths, newest 300 by reg_date.
        Cursor query = sQLiteDatabase.query(TABLE_FACE, new String[]{COLUMN_UID, COLUMN_PATH, COLUMN_REG_DATE, COLUMN_DATA_ARRAY, COLUMN_EXTRA_ARRAY, COLUMN_WIDTH, COLUMN_HEIGHT}, (String) null, (String[]) null, (String) null, (String) null, "reg_date desc limit 0, 300");
        return query;
    }

    /**
     * Matches on path alone, so any row at that path has its type overwritten; returns -1 on a
     * failed file check, otherwise the number of rows updated, which is 0 when the path is absent.
     * reg_date is reset to now.
     */
    public final int updateRecord(String table, String path, String data_array, int width, int height, int type, String mod_data, boolean isCheckFile) {
        if (isCheckFile && !new File(path).exists()) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_DATA_ARRAY, data_array);
        values.put(COLUMN_REG_DATE, System.currentTimeMillis());
        values.put(COLUMN_WIDTH, width);
        values.put(COLUMN_HEIGHT, height);
        values.put(COLUMN_TYPE, type);
        values.put(COLUMN_DATA_ARRAY_MOD, mod_data);
        SQLiteDatabase sQLiteDatabase = this.database;
        return sQLiteDatabase.update(table, values, COLUMN_PATH + "=?", new String[]{String.valueOf(path)});
    }

    /**
     * Keeps path and uid, refreshes reg_date to the current time and returns the updated-row
     * count, 0 if no row has this path.
     */
    public final int updateFace(String path, String data_array, String extra_array, int width, int height) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_REG_DATE, System.currentTimeMillis());
        values.put(COLUMN_DATA_ARRAY, data_array);
        values.put(COLUMN_EXTRA_ARRAY, extra_array);
        values.put(COLUMN_WIDTH, width);
        values.put(COLUMN_HEIGHT, height);
        SQLiteDatabase sQLiteDatabase = this.database;
        return sQLiteDatabase.update(TABLE_FACE, values, COLUMN_PATH + "=?", new String[]{String.valueOf(path)});
    }
}
