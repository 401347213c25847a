/*
 * Saves a License into the license table and reads one back, using Room. insertLicense replaces
 * any row with the same key inside a transaction. getLicense returns a deferred Single that maps
 * the first row to a License, or fails when the table is empty.
 */
package com.brarilia.vpn.v2.repository.local.db;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brarilia.vpn.v2.repository.vo.License;

import io.reactivex.Single;

import java.util.concurrent.Callable;

import androidx.room.util.CursorUtil;

public final class LicenseDao_Impl implements LicenseDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<License> __insertionAdapterOfLicense;

  public LicenseDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLicense = new EntityInsertionAdapter<License>(__db) {
      @Override
      public String createQuery() {
        // Positions 1 to 8 match this column list. Because of INSERT OR REPLACE, saving a license
        // whose key already exists overwrites the stored row.
        return "INSERT OR REPLACE INTO `license`(`id`,`app_id`,`expiration_date`,`grace_period`,`subscription`,`traffic_limit`,`type`,`campaign_id`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, License value) {
        // id, grace_period and traffic_limit are primitives bound as integers and cannot be null;
        // only the string fields need null checks.
        stmt.bindLong(1, value.getId());
        if (value.getApp_id() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getApp_id());
        }
        if (value.getExpiration_date() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getExpiration_date());
        }
        stmt.bindLong(4, value.getGrace_period());
        final int _tmp;
        // SQLite has no boolean type, so subscription is stored as 1 for true and 0 for false.
        // getLicense turns any non-zero value back into true.
        _tmp = value.getSubscription() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        stmt.bindLong(6, value.getTraffic_limit());
        if (value.getType() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getType());
        }
        if (value.getCampaign_id() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getCampaign_id());
        }
      }
    };
  }

  @Override
  public void insertLicense(final License license) {
    // The write commits only if insert returns normally. An exception skips
    // setTransactionSuccessful, and endTransaction then rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLicense.insert(license);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<License> getLicense() {
    final String _sql = "SELECT * FROM license";
    // There are no arguments to bind, so the pooled statement is acquired with zero slots. It is
    // released when the callable is collected.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<License>() {
      public void finalize() {
        _statement.release();
      }

      @Override
      public License call() throws Exception {
        // The query runs on the subscribing thread, and again on every subscription.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
          final int _cursorIndexOfExpirationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expiration_date");
          final int _cursorIndexOfGracePeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "grace_period");
          final int _cursorIndexOfSubscription = CursorUtil.getColumnIndexOrThrow(_cursor, "subscription");
          final int _cursorIndexOfTrafficLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "traffic_limit");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfCampaignId = CursorUtil.getColumnIndexOrThrow(_cursor, "campaign_id");
          final License _result;
          // Only the first row is read. With no ORDER BY, SQLite decides which row comes first
          // when several are stored.
          if(_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpApp_id;
            _tmpApp_id = _cursor.getString(_cursorIndexOfAppId);
            final String _tmpExpiration_date;
            _tmpExpiration_date = _cursor.getString(_cursorIndexOfExpirationDate);
            final int _tmpGrace_period;
            _tmpGrace_period = _cursor.getInt(_cursorIndexOfGracePeriod);
            final boolean _tmpSubscription;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSubscription);
            _tmpSubscription = _tmp != 0;
            final long _tmpTraffic_limit;
            _tmpTraffic_limit = _cursor.getLong(_cursorIndexOfTrafficLimit);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final String _tmpCampaign_id;
            _tmpCampaign_id = _cursor.getString(_cursorIndexOfCampaignId);
            _result = new License(_tmpId,_tmpApp_id,_tmpExpiration_date,_tmpGrace_period,_tmpSubscription,_tmpTraffic_limit,_tmpType,_tmpCampaign_id);
          } else {
            _result = null;
          }
          // An empty table reaches subscribers as an EmptyResultSetException through onError, so
          // they must handle the case of no saved license.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }
}
