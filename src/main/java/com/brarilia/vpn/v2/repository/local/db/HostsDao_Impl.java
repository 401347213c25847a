/*
 * Stores Host rows in the hosts table and reads them back by type, using Room on a shared
 * RoomDatabase. Two insertion adapters share the same seven-column binding but differ in conflict
 * policy: a single insert replaces an existing row, while a list insert leaves existing rows
 * untouched. Each write runs inside its own transaction. queryHosts returns a deferred Single
 * whose query runs only on subscription.
 */
package com.brarilia.vpn.v2.repository.local.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brarilia.vpn.v2.repository.vo.Host;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.room.util.CursorUtil;

public final class HostsDao_Impl implements HostsDao {
  public final RoomDatabase __db;

  /**
   * Used by insertHost. INSERT OR REPLACE deletes a row that clashes on a unique or primary key
   * and stores the new values in its place.
   */
  public final EntityInsertionAdapter<Host> __insertionAdapterOfHost;

  /**
   * Used by insertAllHosts. INSERT OR IGNORE skips any host that clashes with an existing key and
   * keeps the stored row, so a batch never overwrites a row already present.
   */
  public final EntityInsertionAdapter<Host> __insertionAdapterOfHost_1;

  public HostsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHost = new EntityInsertionAdapter<Host>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `hosts`(`host`,`id`,`name`,`port`,`protocol`,`uuid`,`type`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Host value) {
        // Parameter positions 1 to 7 follow the column list in createQuery. Every field is a
        // nullable string, so each one is bound either as text or as SQL NULL.
        if (value.getHost() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getHost());
        }
        if (value.getId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getPort() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPort());
        }
        if (value.getProtocol() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getProtocol());
        }
        if (value.getUuid() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUuid());
        }
        if (value.getType() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getType());
        }
      }
    };
    this.__insertionAdapterOfHost_1 = new EntityInsertionAdapter<Host>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `hosts`(`host`,`id`,`name`,`port`,`protocol`,`uuid`,`type`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Host value) {
        if (value.getHost() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getHost());
        }
        if (value.getId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getPort() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPort());
        }
        if (value.getProtocol() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getProtocol());
        }
        if (value.getUuid() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUuid());
        }
        if (value.getType() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getType());
        }
      }
    };
  }

  @Override
  public void insertHost(final Host host) {
    // The transaction makes the insert atomic. setTransactionSuccessful is reached only if insert
    // does not throw, so after a failure endTransaction rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfHost.insert(host);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAllHosts(final List<Host> hosts) {
    __db.beginTransaction();
    try {
      // The whole list goes through one transaction, so an exception on any element rolls back
      // every row of the batch. An empty list writes nothing.
      __insertionAdapterOfHost_1.insert(hosts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<List<Host>> queryHosts(String type) {
    final String _sql = "SELECT * FROM hosts where type = ?";
    // Acquires a pooled statement with one argument slot. The argument is bound here, so the type
    // value is fixed when queryHosts is called, not when the Single is subscribed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null type binds SQL NULL. In SQLite, type = NULL is never true, so the result is then an
    // empty list.
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    return Single.fromCallable(new Callable<List<Host>>() {
      // The pooled statement is released only when this callable is collected, which lets every
      // subscription to the same Single reuse the bound statement.
      public void finalize() {
        _statement.release();
      }

      @Override
      public List<Host> call() throws Exception {
        // Runs synchronously on whichever thread subscribes. Each subscription runs the query
        // again and sees the current table contents.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPort = CursorUtil.getColumnIndexOrThrow(_cursor, "port");
          final int _cursorIndexOfProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "protocol");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          // The list is presized to the row count. No matching rows yields an empty list rather
          // than an error, unlike the single-row reads of license and traffic.
          final List<Host> _result = new ArrayList<Host>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Host _item;
            final String _tmpHost;
            _tmpHost = _cursor.getString(_cursorIndexOfHost);
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPort;
            _tmpPort = _cursor.getString(_cursorIndexOfPort);
            final String _tmpProtocol;
            _tmpProtocol = _cursor.getString(_cursorIndexOfProtocol);
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            _item = new Host(_tmpHost,_tmpId,_tmpName,_tmpPort,_tmpProtocol,_tmpUuid,_tmpType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }
}
