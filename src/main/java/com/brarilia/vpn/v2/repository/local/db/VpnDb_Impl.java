/*
 * Defines the Room database for three tables (hosts, traffic, license) and the lazy access points
 * for their DAO objects. createOpenHelper wraps an anonymous RoomOpenHelper.Delegate for schema
 * version 5, which creates or drops the tables, forwards lifecycle events to registered callbacks,
 * and checks after a migration that each table matches the expected column layout. The open helper
 * is then built through the configured SQLite factory and becomes the database behind
 * getOpenHelper. clearAllTables and the invalidation tracker both work from the same three table
 * names, and each DAO is built once per database instance and shared afterwards.
 */
package com.brarilia.vpn.v2.repository.local.db;

import android.content.Context;
import android.database.Cursor;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class VpnDb_Impl extends VpnDb {
    /**
     * Cached DAO instances, null until first requested; volatile so the unlocked fast path in each
     * accessor sees a fully constructed object published by another thread.
     */
    public volatile HostsDao _hostsDao;
    public volatile LicenseDao _licenseDao;
    public volatile TrafficDao _trafficDao;

    @Override // androidx.room.RoomDatabase
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // The delegate carries schema version 5, and the two hash strings passed after it let
        // RoomOpenHelper compare the stored schema identity with the one this class expects when
        // the file is opened.
        RoomOpenHelper roomOpenHelper = new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(5) {
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Runs only when the database file is new; hosts is keyed by its text id, and
                // port, protocol, uuid and type are the only columns allowed to be null.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `hosts` (`host` TEXT NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `port` TEXT, `protocol` TEXT, `uuid` TEXT, `type` TEXT, PRIMARY KEY(`id`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `traffic` (`id` INTEGER NOT NULL, `grace_period` INTEGER NOT NULL, `limit` INTEGER NOT NULL, `used` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `license` (`id` INTEGER NOT NULL, `app_id` TEXT, `expiration_date` TEXT NOT NULL, `grace_period` INTEGER NOT NULL, `subscription` INTEGER NOT NULL, `traffic_limit` INTEGER NOT NULL, `type` TEXT NOT NULL, `campaign_id` TEXT, PRIMARY KEY(`id`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed id 42 with INSERT OR REPLACE keeps exactly one identity row, so a
                // repeated call overwrites rather than duplicates it.
                supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"c52700ca910fbfd676eebe92cb48269b\")");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Only the three data tables are dropped; room_master_table stays and is rewritten
                // by the next createAllTables.
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `hosts`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `traffic`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `license`");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
                // mCallbacks is null when no callbacks were registered; iterating by index up to
                // the size read once avoids an iterator over the shared list.
                if (VpnDb_Impl.this.mCallbacks != null) {
                    int size = VpnDb_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) VpnDb_Impl.this.mCallbacks.get(i)).onCreate(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
                // mDatabase and the invalidation tracker are set up before user callbacks run, so
                // a callback that queries or observes tables already finds an initialised
                // database.
                VpnDb_Impl.this.mDatabase = supportSQLiteDatabase;
                VpnDb_Impl.this.internalInitInvalidationTracker(supportSQLiteDatabase);
                if (VpnDb_Impl.this.mCallbacks != null) {
                    int size = VpnDb_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) VpnDb_Impl.this.mCallbacks.get(i)).onOpen(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
                ArrayList arrayList = new ArrayList();
                // All trigger names are read and the cursor closed before any DROP runs, so the
                // schema is not altered while sqlite_master is still being read.
                Cursor query = supportSQLiteDatabase.query("SELECT name FROM sqlite_master WHERE type = 'trigger'");
                try {
                    while (query.moveToNext()) {
                        arrayList.add(query.getString(0));
                    }
                } finally {
                    query.close();
                }
                Iterator iterator = arrayList.iterator();
                while (iterator.hasNext()) {
                    String triggerName = (String) iterator.next();
                    // Only triggers with this prefix are removed; any other trigger survives the
                    // migration.
                    if (triggerName.startsWith("room_fts_content_sync_")) {
                        supportSQLiteDatabase.execSQL("DROP TRIGGER IF EXISTS " + triggerName);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void validateMigration(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Expected layout for hosts: each Column is name, SQL type, not-null flag and
                // primary-key position, where 1 marks the first key column and 0 a non-key one,
                // e.g. id is TEXT, not null, key position 1.
                HashMap hashMap = new HashMap(7);
                hashMap.put("host", new TableInfo.Column("host", "TEXT", true, 0));
                hashMap.put("id", new TableInfo.Column("id", "TEXT", true, 1));
                hashMap.put("name", new TableInfo.Column("name", "TEXT", true, 0));
                hashMap.put("port", new TableInfo.Column("port", "TEXT", false, 0));
                hashMap.put("protocol", new TableInfo.Column("protocol", "TEXT", false, 0));
                hashMap.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0));
                hashMap.put("type", new TableInfo.Column("type", "TEXT", false, 0));
                // The expected table declares no foreign keys and no indices, matching the CREATE
                // statement above.
                TableInfo tableInfo = new TableInfo("hosts", hashMap, new HashSet(0), new HashSet(0));
                // Reads the actual schema from the open database; a mismatch throws with both
                // descriptions, which stops the open instead of running on a wrong schema.
                TableInfo read = TableInfo.read(supportSQLiteDatabase, "hosts");
                if (!tableInfo.equals(read)) {
                    throw new IllegalStateException("Migration didn't properly handle hosts(com.brarilia.vpn.v2.repository.vo.Host).\n Expected:\n" + tableInfo + "\n Found:\n" + read);
                }
                // Traffic's expected layout: every column is a non-null INTEGER and id is the sole
                // key column.
                HashMap hashMap2 = new HashMap(4);
                hashMap2.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                hashMap2.put("grace_period", new TableInfo.Column("grace_period", "INTEGER", true, 0));
                hashMap2.put("limit", new TableInfo.Column("limit", "INTEGER", true, 0));
                hashMap2.put("used", new TableInfo.Column("used", "INTEGER", true, 0));
                TableInfo tableInfo2 = new TableInfo("traffic", hashMap2, new HashSet(0), new HashSet(0));
                TableInfo read2 = TableInfo.read(supportSQLiteDatabase, "traffic");
                if (!tableInfo2.equals(read2)) {
                    throw new IllegalStateException("Migration didn't properly handle traffic(com.brarilia.vpn.v2.repository.vo.Traffic).\n Expected:\n" + tableInfo2 + "\n Found:\n" + read2);
                }
                // License's layout allows null only in app_id and campaign_id, mirroring the
                // CREATE statement.
                HashMap hashMap3 = new HashMap(8);
                hashMap3.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                hashMap3.put("app_id", new TableInfo.Column("app_id", "TEXT", false, 0));
                hashMap3.put("expiration_date", new TableInfo.Column("expiration_date", "TEXT", true, 0));
                hashMap3.put("grace_period", new TableInfo.Column("grace_period", "INTEGER", true, 0));
                hashMap3.put("subscription", new TableInfo.Column("subscription", "INTEGER", true, 0));
                hashMap3.put("traffic_limit", new TableInfo.Column("traffic_limit", "INTEGER", true, 0));
                hashMap3.put("type", new TableInfo.Column("type", "TEXT", true, 0));
                hashMap3.put("campaign_id", new TableInfo.Column("campaign_id", "TEXT", false, 0));
                TableInfo tableInfo3 = new TableInfo("license", hashMap3, new HashSet(0), new HashSet(0));
                TableInfo read3 = TableInfo.read(supportSQLiteDatabase, "license");
                // Inverted form of the earlier checks: a match returns normally, anything else
                // falls through to the exception.
                if (tableInfo3.equals(read3)) {
                    return;
                }
                throw new IllegalStateException("Migration didn't properly handle license(com.brarilia.vpn.v2.repository.vo.License).\n Expected:\n" + tableInfo3 + "\n Found:\n" + read3);
            }
        }, "c52700ca910fbfd676eebe92cb48269b", "555238eb9bd1862e92d4ed28378072c6");
        // A context is required to build the helper configuration; the helper is given the
        // configured name and uses roomOpenHelper as its callback.
        Context context = databaseConfiguration.context;
        if (context != null) {
            return ((FrameworkSQLiteOpenHelperFactory) databaseConfiguration.sqliteOpenHelperFactory).create(SupportSQLiteOpenHelper.Configuration.builder(context).name(databaseConfiguration.name).callback(roomOpenHelper).build());
        }
        throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }

    @Override // androidx.room.RoomDatabase
    public InvalidationTracker createInvalidationTracker() {
        // No shadow-table or view mappings are supplied, so observers can only be tied to these
        // three table names.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "hosts", "traffic", "license");
    }

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // Fails fast when called on the main thread, since the deletes and VACUUM below block on
        // disk I/O.
        super.assertNotMainThread();
        SupportSQLiteDatabase database = super.getOpenHelper().getWritableDatabase();
        try {
            // The three deletes share one transaction, so a failure in any of them rolls back all
            // three.
            super.beginTransaction();
            database.execSQL("DELETE FROM `hosts`");
            database.execSQL("DELETE FROM `traffic`");
            database.execSQL("DELETE FROM `license`");
            super.setTransactionSuccessful();
        } finally {
            // endTransaction sits in finally so the transaction is closed even after an exception;
            // the full WAL checkpoint then writes pending pages back to the main file before space
            // is reclaimed.
            super.endTransaction();
            database.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds
            // an outer one.
            if (!database.inTransaction()) {
                database.execSQL("VACUUM");
            }
        }
    }

    @Override // com.brarilia.vpn.v2.repository.local.db.VpnDb
    public HostsDao hostsDao() {
        HostsDao hostsDao;
        // Double-checked locking: the unlocked read serves the common case, and the re-check under
        // the lock ensures that concurrent first callers all get the same single HostsDao_Impl.
        if (this._hostsDao != null) {
            return this._hostsDao;
        }
        synchronized (this) {
            if (this._hostsDao == null) {
                this._hostsDao = new HostsDao_Impl(this);
            }
            hostsDao = this._hostsDao;
        }
        return hostsDao;
    }

    @Override // com.brarilia.vpn.v2.repository.local.db.VpnDb
    public LicenseDao licenseDao() {
        LicenseDao licenseDao;
        // Same double-checked pattern as hostsDao, locking on this database instance.
        if (this._licenseDao != null) {
            return this._licenseDao;
        }
        synchronized (this) {
            if (this._licenseDao == null) {
                this._licenseDao = new LicenseDao_Impl(this);
            }
            licenseDao = this._licenseDao;
        }
        return licenseDao;
    }

    @Override // com.brarilia.vpn.v2.repository.local.db.VpnDb
    public TrafficDao trafficDao() {
        TrafficDao trafficDao;
        // Same double-checked pattern; all three accessors share the one monitor, so first-time
        // creation of different DAOs is serialised.
        if (this._trafficDao != null) {
            return this._trafficDao;
        }
        synchronized (this) {
            if (this._trafficDao == null) {
                this._trafficDao = new TrafficDao_Impl(this);
            }
            trafficDao = this._trafficDao;
        }
        return trafficDao;
    }
}
