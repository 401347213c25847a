/*
 * Keeps the traffic counters in the traffic table, using Room. insertTraffic overwrites a clashing
 * row inside a transaction. getTraffic returns a deferred Single built from the first row, and it
 * fails with EmptyResultSetException when the table holds no row.
 */
package com.brarilia.vpn.v2.repository.local.db;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brarilia.vpn.v2.repository.vo.Traffic;

import io.reactivex.Single;

import java.util.concurrent.Callable;

import androidx.room.util.CursorUtil;

public final class TrafficDao_Impl implements TrafficDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<Traffic> __insertionAdapterOfTraffic;

  public TrafficDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTraffic = new EntityInsertionAdapter<Traffic>(__db) {
      @Override
      public String createQuery() {
        // limit is backquoted because LIMIT is an SQL keyword. Positions 1 to 4 are bound from the
        // getters in bind below.
        return "INSERT OR REPLACE INTO `traffic`(`id`,`grace_period`,`limit`,`used`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Traffic value) {
        // All four fields are primitives, so no null checks are needed. id and grace_period widen
        // to long for bindLong.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getGrace_period());
        stmt.bindLong(3, value.getLimit());
        stmt.bindLong(4, value.getUsed());
      }
    };
  }

  @Override
  public void insertTraffic(final Traffic traffic) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfTraffic.insert(traffic);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<Traffic> getTraffic() {
    final String _sql = "SELECT * FROM traffic";
    // The statement is released only when the callable is collected. Each subscription reruns the
    // query on the subscribing thread.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<Traffic>() {
      public void finalize() {
        _statement.release();
      }

      @Override
      public Traffic call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGracePeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "grace_period");
          final int _cursorIndexOfLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "limit");
          final int _cursorIndexOfUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "used");
          final Traffic _result;
          // Only the first row becomes the result. limit and used are read as long to match how
          // they were bound.
          if(_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpGrace_period;
            _tmpGrace_period = _cursor.getInt(_cursorIndexOfGracePeriod);
            final long _tmpLimit;
            _tmpLimit = _cursor.getLong(_cursorIndexOfLimit);
            final long _tmpUsed;
            _tmpUsed = _cursor.getLong(_cursorIndexOfUsed);
            _result = new Traffic(_tmpId,_tmpGrace_period,_tmpLimit,_tmpUsed);
          } else {
            _result = null;
          }
          // With no saved row the Single signals onError instead of emitting null, so callers need
          // an error path.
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
