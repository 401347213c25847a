/*
 * Creates and upgrades the app's SQLite file, which holds one server table of name, host and port
 * rows.
 */
package shared.core.vpn.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The VPN database: the {@code server} table that BrariliaVpnContentProvider serves.
 */
public class DbHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "brarilia_vpn.db";
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE_SERVER = "server";

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is an AUTOINCREMENT primary key, so SQLite never reuses the id of a deleted row.
        db.execSQL("CREATE TABLE " + TABLE_SERVER + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT, host TEXT, port INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every version change drops all server rows before the empty table is recreated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVER);
        onCreate(db);
    }
}
