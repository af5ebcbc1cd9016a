/*
 * SQLite store of the accounts used on this device. Two tables share one shape: lemonaccount keeps
 * one row per account that logged in, newest first by _id, and lemonaccount_twice keeps the last
 * account. lemonaccount rows are keyed by userid for updates. lemonaccount_twice must receive its
 * first row by insert, because updateLemonDataTwice only rewrites rows that already exist.
 * LemonGame.lemonLoginCenter counts lemonaccount to pick a dialog, and
 * LemonGameLemonLoginCenterTwice reads the nickname from lemonaccount_twice.
 */
package com.lemongame.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The accounts that logged in on this device (lemonaccount), and the last one (lemonaccount_twice). */
public class LemonGameDBHelper extends SQLiteOpenHelper {
    private static final String ACCOUNTS = "lemonaccount";
    private static final String LAST_ACCOUNT = "lemonaccount_twice";

    public LemonGameDBHelper(Context context) {
        // Version 1 of lemongame.db. Raising the version would call the empty onUpgrade, so schema
        // changes need code there.
        super(context, "lemongame.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables get the same columns, so values() fits either.
        for (String table : new String[] {ACCOUNTS, LAST_ACCOUNT}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT,"
                    + " nick_name TEXT, uid TEXT, access_token TEXT, userid TEXT)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor select_lemonaccount() {
        // "_id DESC" puts the most recent insert first.
        return getReadableDatabase().query(ACCOUNTS, null, null, null, null, null, "_id DESC");
    }

    public Cursor select_lemonaccountTwice() {
        return getReadableDatabase().query(LAST_ACCOUNT, null, null, null, null, null, null);
    }

    /** True when no stored account holds this userid yet: the caller inserts on true and updates on false. */
    public boolean isHaveLemonColumn(String userid) {
        // Nothing in the schema makes userid unique, so one row per userid depends on callers
        // checking here before they insert.
        return count(getReadableDatabase().query(ACCOUNTS, null, "userid = ?", new String[] {userid},
                null, null, null)) == 0;
    }

    /** The cursor's row count; the cursor is closed. */
    public static int count(Cursor cursor) {
        // The cursor is closed before returning, so callers must not use it afterwards.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public void insert_lemonaccount_pwd(String type, String nickName, String uid, String accessToken, String userid) {
        getWritableDatabase().insert(ACCOUNTS, null, values(type, nickName, uid, accessToken, userid));
    }

    public void updateLemonData(String type, String nickName, String uid, String accessToken, String userid) {
        // Overwrites every row that has this userid.
        getWritableDatabase().update(ACCOUNTS, values(type, nickName, uid, accessToken, userid),
                "userid = ?", new String[] {userid});
    }

    public void insert_lemonaccount_pwdTwice(String type, String nickName, String uid, String accessToken,
            String userid) {
        getWritableDatabase().insert(LAST_ACCOUNT, null, values(type, nickName, uid, accessToken, userid));
    }

    /** The table holds the last account alone, so its one row is overwritten. */
    public void updateLemonDataTwice(String type, String nickName, String uid, String accessToken, String userid) {
        // A null where-clause updates all rows. With no row yet, nothing is written.
        getWritableDatabase().update(LAST_ACCOUNT, values(type, nickName, uid, accessToken, userid), null, null);
    }

    private static ContentValues values(String type, String nickName, String uid, String accessToken,
            String userid) {
        // Null arguments are stored as SQL NULL.
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("nick_name", nickName);
        values.put("uid", uid);
        values.put("access_token", accessToken);
        values.put("userid", userid);
        return values;
    }
}
