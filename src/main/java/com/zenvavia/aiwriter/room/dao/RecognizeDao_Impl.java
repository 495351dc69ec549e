/*
 * Saves, changes, deletes and reads RecognizeEntity rows in the `RecognizeEntity` table through
 * Room, matching rows on their `noteId` column. The constructor builds one adapter per write kind,
 * each pairing an SQL string with a bind method that fills its `?` slots in column order. Each
 * write method runs its adapter or shared statement inside a begin, mark-successful, end
 * transaction on the same database, so an exception skips the success mark and the writes roll
 * back. Each read method borrows a pooled query, binds its arguments and copies each cursor row
 * into a new entity by column name. It closes the cursor and returns the query to the pool in a
 * finally block.
 */
package com.zenvavia.aiwriter.room.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import com.zenvavia.aiwriter.room.bean.RecognizeEntity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public class RecognizeDao_Impl implements RecognizeDao {
  // Database that all adapters, shared statements and queries of this class run against and whose
  // transactions every write method opens.
  private final RoomDatabase __db;

  // Inserts entities with INSERT OR ABORT, so an entity whose key matches an existing row makes
  // the insert fail instead of overwriting that row.
  private final EntityInsertionAdapter<RecognizeEntity> __insertionAdapterOfRecognizeEntity;

  // Deletes one row chosen by the entity's `noteId` alone; the entity's other fields are never
  // bound.
  private final EntityDeletionOrUpdateAdapter<RecognizeEntity> __deletionAdapterOfRecognizeEntity;

  // Rewrites all five columns of the row whose `noteId` equals the entity's own `noteId`.
  private final EntityDeletionOrUpdateAdapter<RecognizeEntity> __updateAdapterOfRecognizeEntity;

  // Reusable statement that empties the whole table; it is borrowed and given back around each use
  // in clearTable.
  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public RecognizeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecognizeEntity = new EntityInsertionAdapter<RecognizeEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `RecognizeEntity`(`noteId`,`language`,`recognizeResult`,`modifyTime`,`isNeedUpload`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecognizeEntity value) {
        // Each nullable String is bound as SQL NULL when absent, because binding a null through
        // bindString is not allowed.
        if (value.getNoteId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getNoteId());
        }
        if (value.getLanguage() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLanguage());
        }
        if (value.getRecognizeResult() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getRecognizeResult());
        }
        // modifyTime is a boxed Long, so a missing time is stored as NULL rather than as 0.
        if (value.getModifyTime() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getModifyTime());
        }
        // The boolean is stored as an integer, 1 for true and 0 for false; the reads turn any
        // non-zero value back into true.
        final int _tmp = value.isNeedUpload() ? 1 : 0;
        stmt.bindLong(5, _tmp);
      }
    };
    this.__deletionAdapterOfRecognizeEntity = new EntityDeletionOrUpdateAdapter<RecognizeEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `RecognizeEntity` WHERE `noteId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecognizeEntity value) {
        if (value.getNoteId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getNoteId());
        }
      }
    };
    this.__updateAdapterOfRecognizeEntity = new EntityDeletionOrUpdateAdapter<RecognizeEntity>(__db) {
      @Override
      public String createQuery() {
        // Slots 1 to 5 carry the new values in insert order and slot 6 is the WHERE key.
        return "UPDATE OR ABORT `RecognizeEntity` SET `noteId` = ?,`language` = ?,`recognizeResult` = ?,`modifyTime` = ?,`isNeedUpload` = ? WHERE `noteId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecognizeEntity value) {
        if (value.getNoteId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getNoteId());
        }
        if (value.getLanguage() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLanguage());
        }
        if (value.getRecognizeResult() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getRecognizeResult());
        }
        if (value.getModifyTime() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getModifyTime());
        }
        final int _tmp = value.isNeedUpload() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        // The key is bound again from the same getter, so the WHERE clause finds the row by the
        // entity's current noteId. For example, an entity with noteId "n1" binds "n1" to both slot
        // 1 and slot 6, which means this update cannot move a row to a different noteId.
        if (value.getNoteId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getNoteId());
        }
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM RecognizeEntity";
        return _query;
      }
    };
  }

  @Override
  public void insert(final RecognizeEntity... recognizeEntitys) {
    // All entities in the varargs array share one transaction. If the second of two entities hits
    // the ABORT conflict, the exception leaves before setTransactionSuccessful, and endTransaction
    // then rolls back the first insert too.
    __db.beginTransaction();
    try {
      __insertionAdapterOfRecognizeEntity.insert(recognizeEntitys);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final RecognizeEntity recognizeEntity) {
    __db.beginTransaction();
    try {
      // handle binds the entity's noteId and runs the DELETE; a noteId that matches no row deletes
      // nothing and raises no error.
      __deletionAdapterOfRecognizeEntity.handle(recognizeEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final RecognizeEntity recognizeEntity) {
    __db.beginTransaction();
    try {
      // An entity whose noteId matches no row changes nothing; the affected-row count returned by
      // handle is discarded.
      __updateAdapterOfRecognizeEntity.handle(recognizeEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearTable() {
    // The statement is borrowed before the transaction opens and given back in the finally block,
    // after endTransaction, so it is released even when the delete throws.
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
  public RecognizeEntity getRecognizeByNoteId(final String noteId) {
    final String _sql = "SELECT * FROM RecognizeEntity WHERE noteId = ? ";
    // Borrows a pooled query object sized for one argument; release in the finally block returns
    // it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null noteId is bound as NULL, and in SQL `noteId = NULL` is never true, so the method then
    // returns null.
    if (noteId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, noteId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once by name, before any row is read, so the mapping does
      // not depend on the column order of `SELECT *`.
      final int _cursorIndexOfNoteId = _cursor.getColumnIndexOrThrow("noteId");
      final int _cursorIndexOfLanguage = _cursor.getColumnIndexOrThrow("language");
      final int _cursorIndexOfRecognizeResult = _cursor.getColumnIndexOrThrow("recognizeResult");
      final int _cursorIndexOfModifyTime = _cursor.getColumnIndexOrThrow("modifyTime");
      final int _cursorIndexOfIsNeedUpload = _cursor.getColumnIndexOrThrow("isNeedUpload");
      final RecognizeEntity _result;
      // Only the first row is mapped; if several rows share the noteId, the rest are ignored.
      if(_cursor.moveToFirst()) {
        _result = new RecognizeEntity();
        final String _tmpNoteId;
        _tmpNoteId = _cursor.getString(_cursorIndexOfNoteId);
        _result.setNoteId(_tmpNoteId);
        final String _tmpLanguage;
        _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
        _result.setLanguage(_tmpLanguage);
        final String _tmpRecognizeResult;
        _tmpRecognizeResult = _cursor.getString(_cursorIndexOfRecognizeResult);
        _result.setRecognizeResult(_tmpRecognizeResult);
        final Long _tmpModifyTime;
        // NULL is checked first so that a missing time stays null instead of being read as a
        // number.
        if (_cursor.isNull(_cursorIndexOfModifyTime)) {
          _tmpModifyTime = null;
        } else {
          _tmpModifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
        }
        _result.setModifyTime(_tmpModifyTime);
        final boolean _tmpIsNeedUpload;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsNeedUpload);
        _tmpIsNeedUpload = _tmp != 0;
        _result.setNeedUpload(_tmpIsNeedUpload);
      } else {
        // An empty result yields null, so callers must check before using the entity.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<RecognizeEntity> getAll() {
    final String _sql = "SELECT * FROM RecognizeEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfNoteId = _cursor.getColumnIndexOrThrow("noteId");
      final int _cursorIndexOfLanguage = _cursor.getColumnIndexOrThrow("language");
      final int _cursorIndexOfRecognizeResult = _cursor.getColumnIndexOrThrow("recognizeResult");
      final int _cursorIndexOfModifyTime = _cursor.getColumnIndexOrThrow("modifyTime");
      final int _cursorIndexOfIsNeedUpload = _cursor.getColumnIndexOrThrow("isNeedUpload");
      // The list is presized to the row count; an empty table gives an empty list, never null.
      final List<RecognizeEntity> _result = new ArrayList<RecognizeEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RecognizeEntity _item;
        _item = new RecognizeEntity();
        final String _tmpNoteId;
        _tmpNoteId = _cursor.getString(_cursorIndexOfNoteId);
        _item.setNoteId(_tmpNoteId);
        final String _tmpLanguage;
        _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
        _item.setLanguage(_tmpLanguage);
        final String _tmpRecognizeResult;
        _tmpRecognizeResult = _cursor.getString(_cursorIndexOfRecognizeResult);
        _item.setRecognizeResult(_tmpRecognizeResult);
        final Long _tmpModifyTime;
        if (_cursor.isNull(_cursorIndexOfModifyTime)) {
          _tmpModifyTime = null;
        } else {
          _tmpModifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
        }
        _item.setModifyTime(_tmpModifyTime);
        final boolean _tmpIsNeedUpload;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsNeedUpload);
        _tmpIsNeedUpload = _tmp != 0;
        _item.setNeedUpload(_tmpIsNeedUpload);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<RecognizeEntity> getAllByIds(final long[] noteIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Builds the IN list with one placeholder per id. For example, three ids give `SELECT * FROM
    // RecognizeEntity WHERE noteId IN (?,?,?)`.
    _stringBuilder.append("SELECT * FROM RecognizeEntity WHERE noteId IN (");
    final int _inputSize = noteIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // No fixed argument comes before the list, so the argument count is exactly the number of ids.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (long _item : noteIds) {
      // Ids are bound as longs from slot 1 upward, in array order.
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfNoteId = _cursor.getColumnIndexOrThrow("noteId");
      final int _cursorIndexOfLanguage = _cursor.getColumnIndexOrThrow("language");
      final int _cursorIndexOfRecognizeResult = _cursor.getColumnIndexOrThrow("recognizeResult");
      final int _cursorIndexOfModifyTime = _cursor.getColumnIndexOrThrow("modifyTime");
      final int _cursorIndexOfIsNeedUpload = _cursor.getColumnIndexOrThrow("isNeedUpload");
      final List<RecognizeEntity> _result = new ArrayList<RecognizeEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RecognizeEntity _item_1;
        _item_1 = new RecognizeEntity();
        final String _tmpNoteId;
        _tmpNoteId = _cursor.getString(_cursorIndexOfNoteId);
        _item_1.setNoteId(_tmpNoteId);
        final String _tmpLanguage;
        _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
        _item_1.setLanguage(_tmpLanguage);
        final String _tmpRecognizeResult;
        _tmpRecognizeResult = _cursor.getString(_cursorIndexOfRecognizeResult);
        _item_1.setRecognizeResult(_tmpRecognizeResult);
        final Long _tmpModifyTime;
        if (_cursor.isNull(_cursorIndexOfModifyTime)) {
          _tmpModifyTime = null;
        } else {
          _tmpModifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
        }
        _item_1.setModifyTime(_tmpModifyTime);
        final boolean _tmpIsNeedUpload;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsNeedUpload);
        _tmpIsNeedUpload = _tmp_1 != 0;
        _item_1.setNeedUpload(_tmpIsNeedUpload);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
