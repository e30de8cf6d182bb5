/*
 * Keeps logged-in accounts in a one-table SQLite database behind a lazily created singleton. init
 * must run before any other call. Until then, and after destroy, saves and updates do nothing and
 * queries return empty lists. Every read goes through query, which orders rows by last_login
 * descending.
 */
package com.sollarix.csdk.contro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sollarix.csdk.bean.UserBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts that logged in on this device, newest login first.
 */
public class DBHelper {

    /**
     * The instance is created on first request under the class lock, so concurrent callers share
     * one instance.
     */
    private static DBHelper sInstance;
    private SQLiteOpenHelper helper;

    public static synchronized DBHelper getInstance() {
        if (sInstance == null) {
            sInstance = new DBHelper();
        }
        return sInstance;
    }

    public synchronized void init(Context context) {
        // Repeated init calls keep the first helper. The application context is used so the helper
        // does not hold an activity.
        if (helper != null) return;
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "ffunc_users.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // onCreate runs once, when the database file is first opened, and creates the
                // single user table.
                db.execSQL("CREATE TABLE user (uid INTEGER PRIMARY KEY, token TEXT, uname TEXT, pwd TEXT, phone TEXT,"
                        + " age INTEGER, last_login INTEGER, user_type INTEGER, third INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Closes the database and clears the helper, so later calls behave as before init until init
     * is called again.
     */
    public synchronized void destroy() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    public UserBean getLastLoginUser() {
        // The limit "1" combined with last_login DESC gives the row with the highest last-login
        // time, or null when the table is empty.
        List<UserBean> users = query(null, null, "1");
        return users.isEmpty() ? null : users.get(0);
    }

    public UserBean getUserById(long uid) {
        // uid is the primary key, so this returns at most one row.
        List<UserBean> users = query("uid = ?", new String[]{String.valueOf(uid)}, null);
        return users.isEmpty() ? null : users.get(0);
    }

    public List<UserBean> getUsers() {
        return query(null, null, null);
    }

    /**
     * Inserts the user, or replaces the stored row of the same uid.
     */
    public synchronized void saveUser(UserBean user) {
        if (helper == null) return;
        ContentValues values = new ContentValues();
        values.put("uid", user.getUId());
        values.put("token", user.getToken());
        values.put("uname", user.getUName());
        values.put("pwd", user.getPwd());
        values.put("phone", user.getPhoneNum());
        values.put("age", user.getAge());
        values.put("last_login", user.getLastLoginTime());
        values.put("user_type", user.getUserType());
        values.put("third", user.isThird() ? 1 : 0);
        // CONFLICT_REPLACE rewrites the whole row. Any field left unset on the bean, such as pwd
        // being null, overwrites the stored value.
        helper.getWritableDatabase().insertWithOnConflict("user", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Writes only the age column of the row with this uid. If no such row exists, nothing changes.
     */
    public synchronized void updateAge(UserBean user) {
        if (helper == null) return;
        ContentValues values = new ContentValues();
        values.put("age", user.getAge());
        helper.getWritableDatabase().update("user", values, "uid = ?", new String[]{String.valueOf(user.getUId())});
    }

    private synchronized List<UserBean> query(String where, String[] args, String limit) {
        List<UserBean> users = new ArrayList<>();
        if (helper == null) return users;
        // try-with-resources closes the cursor even if reading a column throws.
        try (Cursor c = helper.getReadableDatabase().query("user", null, where, args, null, null, "last_login DESC", limit)) {
            while (c.moveToNext()) {
                UserBean user = new UserBean();
                user.setUId(c.getLong(c.getColumnIndexOrThrow("uid")));
                user.setToken(c.getString(c.getColumnIndexOrThrow("token")));
                user.setUName(c.getString(c.getColumnIndexOrThrow("uname")));
                user.setPwd(c.getString(c.getColumnIndexOrThrow("pwd")));
                user.setPhone(c.getString(c.getColumnIndexOrThrow("phone")));
                user.setAge(c.getInt(c.getColumnIndexOrThrow("age")));
                user.setLastLoginTime(c.getLong(c.getColumnIndexOrThrow("last_login")));
                user.setUserType(c.getInt(c.getColumnIndexOrThrow("user_type")));
                user.setThird(c.getInt(c.getColumnIndexOrThrow("third")) == 1);
                users.add(user);
            }
        }
        return users;
    }
}
