/*
 * Keeps a table of pens, each row holding an id, a name and a MAC address, and maps rows to
 * PenEntity objects and back through Room. The constructor prepares insert, delete and update
 * adapters plus a shared statement that empties the table. Every write runs inside a transaction
 * that is committed only when no exception escapes. Reads cover the whole table, a set of ids and
 * a lookup by address; each builds fresh PenEntity objects from a cursor and closes it in a
 * finally block.
 */
package com.zenvavia.aiwriter.room.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.util.StringUtil;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.zenvavia.aiwriter.room.bean.PenEntity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class PenDao_Impl implements PenDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PenEntity> __insertionAdapterOfPenEntity;

  private final EntityDeletionOrUpdateAdapter<PenEntity> __deletionAdapterOfPenEntity;

  private final EntityDeletionOrUpdateAdapter<PenEntity> __updateAdapterOfPenEntity;

  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public PenDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPenEntity = new EntityInsertionAdapter<PenEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation, such as a duplicate value in a unique column,
        // throw instead of replacing the stored row, the opposite of the notes table's OR REPLACE.
        return "INSERT OR ABORT INTO `PenEntity`(`penId`,`name`,`macAddress`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PenEntity value) {
        if (value.getPenId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPenId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getMacAddress() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMacAddress());
        }
      }
    };
    this.__deletionAdapterOfPenEntity = new EntityDeletionOrUpdateAdapter<PenEntity>(__db) {
      @Override
      public String createQuery() {
        // Only penId is matched; a null id binds NULL, which equals no row, so nothing is deleted.
        return "DELETE FROM `PenEntity` WHERE `penId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PenEntity value) {
        if (value.getPenId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPenId());
        }
      }
    };
    this.__updateAdapterOfPenEntity = new EntityDeletionOrUpdateAdapter<PenEntity>(__db) {
      @Override
      public String createQuery() {
        // penId is bound both in SET at position 1 and in WHERE at position 4 from the same
        // getter, so an update never changes a pen's id, and a pen whose id is not stored updates
        // zero rows.
        return "UPDATE OR ABORT `PenEntity` SET `penId` = ?,`name` = ?,`macAddress` = ? WHERE `penId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PenEntity value) {
        if (value.getPenId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPenId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getMacAddress() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMacAddress());
        }
        if (value.getPenId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPenId());
        }
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM PenEntity";
        return _query;
      }
    };
  }

  @Override
  public void insert(final PenEntity... pen) {
    __db.beginTransaction();
    try {
      // All varargs pens share one transaction: if the second of two pens breaks a constraint, the
      // exception skips setTransactionSuccessful and the first is rolled back too; an empty call
      // inserts nothing and commits.
      __insertionAdapterOfPenEntity.insert(pen);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final PenEntity pen) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfPenEntity.handle(pen);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final PenEntity pen) {
    __db.beginTransaction();
    try {
      __updateAdapterOfPenEntity.handle(pen);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearTable() {
    // Acquired before and released after the transaction, so the shared statement is returned even
    // when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  @Override
  public List<PenEntity> getAll() {
    // No ORDER BY, so the order of the returned pens is whatever SQLite yields and should not be
    // relied on.
    final String _sql = "SELECT * FROM PenEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfPenId = _cursor.getColumnIndexOrThrow("penId");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfMacAddress = _cursor.getColumnIndexOrThrow("macAddress");
      final List<PenEntity> _result = new ArrayList<PenEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PenEntity _item;
        // PenEntity is built with its no-argument constructor and filled only through setters.
        _item = new PenEntity();
        final String _tmpPenId;
        _tmpPenId = _cursor.getString(_cursorIndexOfPenId);
        _item.setPenId(_tmpPenId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpMacAddress;
        _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
        _item.setMacAddress(_tmpMacAddress);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<PenEntity> getAllByIds(final long[] penIds) {
    // The IN list gets one placeholder per id, so the SQL text depends on the array length; for
    // {4, 7} it becomes IN (?,?) with 4 bound at position 1 and 7 at position 2. A null array
    // throws at penIds.length before any query runs.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM PenEntity WHERE penId IN (");
    final int _inputSize = penIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Bind positions start at 1 because SQLite parameters are one-based.
    for (long _item : penIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfPenId = _cursor.getColumnIndexOrThrow("penId");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfMacAddress = _cursor.getColumnIndexOrThrow("macAddress");
      final List<PenEntity> _result = new ArrayList<PenEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PenEntity _item_1;
        _item_1 = new PenEntity();
        final String _tmpPenId;
        _tmpPenId = _cursor.getString(_cursorIndexOfPenId);
        _item_1.setPenId(_tmpPenId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item_1.setName(_tmpName);
        final String _tmpMacAddress;
        _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
        _item_1.setMacAddress(_tmpMacAddress);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PenEntity getPenByMacAddress(final String address) {
    // Only the first matching row is read via moveToFirst; if several pens share an address the
    // rest are ignored, and no match or a null address yields null.
    final String _sql = "SELECT * FROM PenEntity WHERE macAddress = ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (address == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, address);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfPenId = _cursor.getColumnIndexOrThrow("penId");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfMacAddress = _cursor.getColumnIndexOrThrow("macAddress");
      final PenEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new PenEntity();
        final String _tmpPenId;
        _tmpPenId = _cursor.getString(_cursorIndexOfPenId);
        _result.setPenId(_tmpPenId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final String _tmpMacAddress;
        _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
        _result.setMacAddress(_tmpMacAddress);
      } else {
        // Callers must handle null when no pen has the given address.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
