/*
 * Stores and reads UploadTask rows in the `upload_task` table through Room. A FileType is
 * converted to an integer column and back through one shared converter instance. Adapters handle
 * whole-object insert, delete and update, and shared statements handle the delete-all,
 * delete-by-note and rename-note statements. Each write runs inside a begin, mark-successful, end
 * transaction on the same database. The two reads rebuild each task from a cursor row, passing
 * noteId, file type and index to the constructor and setting the rest afterwards.
 */
package com.zenvavia.aiwriter.room.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.zenvavia.aiwriter.constants.FileType;
import com.zenvavia.aiwriter.oss.UploadTask;
import com.zenvavia.aiwriter.room.AiWriteTypeConverters;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public class UploadTaskDao_Impl implements UploadTaskDao {
  private final RoomDatabase __db;

  // Single converter used both when binding a FileType for insert or update and when turning the
  // stored integer back into a FileType during reads.
  private final AiWriteTypeConverters __aiWriteTypeConverters = new AiWriteTypeConverters();

  private final EntityInsertionAdapter<UploadTask> __insertionAdapterOfUploadTask;

  private final EntityDeletionOrUpdateAdapter<UploadTask> __deletionAdapterOfUploadTask;

  private final EntityDeletionOrUpdateAdapter<UploadTask> __updateAdapterOfUploadTask;

  // Reusable statements for the three fixed-SQL writes; each is borrowed and given back around a
  // single execution.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfUpdateNoteId;

  public UploadTaskDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUploadTask = new EntityInsertionAdapter<UploadTask>(__db) {
      @Override
      public String createQuery() {
        // `nullif(?, 0)` turns a bound 0 into NULL for `_id`, so SQLite assigns a new key for that
        // integer primary key. OR REPLACE makes a clash on an existing key delete the old row and
        // insert this one. `index` is backquoted because INDEX is an SQL keyword.
        return "INSERT OR REPLACE INTO `upload_task`(`_id`,`fileId`,`userId`,`fileName`,`filePath`,`time`,`noteId`,`fileType`,`index`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UploadTask value) {
        // Slot 1, the `_id` column, takes the value returned by getSize. A value of 0 becomes NULL
        // through nullif.
        stmt.bindLong(1, value.getSize());
        if (value.getTag() == null) {
          stmt.bindNull(2);
        } else {
          // The value returned by getTag is stored in the `fileId` column.
          stmt.bindString(2, value.getTag());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUserId());
        }
        if (value.getFileName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFileName());
        }
        if (value.getFilePath() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFilePath());
        }
        stmt.bindLong(6, value.getTime());
        if (value.getNoteId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getNoteId());
        }
        // The file type goes through the converter; a null result is stored as NULL.
        final Integer _tmp = __aiWriteTypeConverters.convertFileType(value.getFileType());
        if (_tmp == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp);
        }
        stmt.bindLong(9, value.getIndex());
      }
    };
    this.__deletionAdapterOfUploadTask = new EntityDeletionOrUpdateAdapter<UploadTask>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched on `_id` only, so only the value returned by getSize decides which row
        // goes.
        return "DELETE FROM `upload_task` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UploadTask value) {
        stmt.bindLong(1, value.getSize());
      }
    };
    this.__updateAdapterOfUploadTask = new EntityDeletionOrUpdateAdapter<UploadTask>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT overwrites all nine columns of the row whose `_id` equals the value
        // returned by getSize.
        return "UPDATE OR ABORT `upload_task` SET `_id` = ?,`fileId` = ?,`userId` = ?,`fileName` = ?,`filePath` = ?,`time` = ?,`noteId` = ?,`fileType` = ?,`index` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UploadTask value) {
        stmt.bindLong(1, value.getSize());
        if (value.getTag() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTag());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUserId());
        }
        if (value.getFileName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFileName());
        }
        if (value.getFilePath() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFilePath());
        }
        stmt.bindLong(6, value.getTime());
        if (value.getNoteId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getNoteId());
        }
        final Integer _tmp = __aiWriteTypeConverters.convertFileType(value.getFileType());
        if (_tmp == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp);
        }
        stmt.bindLong(9, value.getIndex());
        // Slot 10 repeats the value returned by getSize as the WHERE key, so the same value serves
        // as both the new `_id` and the row to find.
        stmt.bindLong(10, value.getSize());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM upload_task";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // This deletes every task of the given note; it does not delete by `_id`.
        final String _query = "DELETE FROM upload_task WHERE noteId = ? ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateNoteId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE upload_task SET noteId = ? WHERE noteId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final UploadTask task) {
    __db.beginTransaction();
    try {
      // Insert runs in its own transaction; an error rolls it back because
      // setTransactionSuccessful is skipped.
      __insertionAdapterOfUploadTask.insert(task);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final List<UploadTask> tasks) {
    __db.beginTransaction();
    try {
      // The whole list shares one transaction, so any exception rolls back every task in it.
      // REPLACE conflicts do not throw.
      __insertionAdapterOfUploadTask.insert(tasks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final UploadTask task) {
    __db.beginTransaction();
    try {
      // A task whose `_id` matches no row deletes nothing.
      __deletionAdapterOfUploadTask.handle(task);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final UploadTask task) {
    __db.beginTransaction();
    try {
      // A task whose `_id` matches no row changes nothing, and the affected-row count from handle
      // is discarded.
      __updateAdapterOfUploadTask.handle(task);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is borrowed before the transaction and released in the finally block after
    // endTransaction, so it returns to the pool even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteById(final String noteId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null noteId is bound as NULL, which `noteId = ?` never matches, so nothing is deleted.
      if (noteId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, noteId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public List<UploadTask> getTasksById(final String noteId) {
    final String _sql = "SELECT * FROM upload_task WHERE noteId = ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (noteId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, noteId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are found by name: `_id` feeds setSize and `fileId` feeds setTag,
      // mirroring how insert binds them.
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("fileId");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("fileName");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfNoteId = _cursor.getColumnIndexOrThrow("noteId");
      final int _cursorIndexOfFileType = _cursor.getColumnIndexOrThrow("fileType");
      final int _cursorIndexOfIndex = _cursor.getColumnIndexOrThrow("index");
      final List<UploadTask> _result = new ArrayList<UploadTask>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final UploadTask _item;
        final String _tmpNoteId;
        _tmpNoteId = _cursor.getString(_cursorIndexOfNoteId);
        final Integer _tmp;
        // The stored file type is read as a nullable Integer, so a NULL column passes null to
        // revertFileType instead of a number.
        if (_cursor.isNull(_cursorIndexOfFileType)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfFileType);
        }
        final FileType _tmpFileType;
        _tmpFileType = __aiWriteTypeConverters.revertFileType(_tmp);
        final int _tmpIndex;
        _tmpIndex = _cursor.getInt(_cursorIndexOfIndex);
        // The task is built from noteId, file type and index first; the other columns are set
        // afterwards through setters.
        _item = new UploadTask(_tmpNoteId,_tmpFileType,_tmpIndex);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        final String _tmpTag;
        _tmpTag = _cursor.getString(_cursorIndexOfTag);
        _item.setTag(_tmpTag);
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        _item.setUserId(_tmpUserId);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        _item.setFileName(_tmpFileName);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.setFilePath(_tmpFilePath);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<UploadTask> getCacheFilesByType(final String noteId, final int fileType) {
    final String _sql = "SELECT * FROM upload_task WHERE noteId = ? AND fileType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (noteId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, noteId);
    }
    _argIndex = 2;
    // fileType is compared as a raw integer, so callers must pass the same integer that
    // convertFileType stores for the wanted type.
    _statement.bindLong(_argIndex, fileType);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("fileId");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("fileName");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfNoteId = _cursor.getColumnIndexOrThrow("noteId");
      final int _cursorIndexOfFileType = _cursor.getColumnIndexOrThrow("fileType");
      final int _cursorIndexOfIndex = _cursor.getColumnIndexOrThrow("index");
      final List<UploadTask> _result = new ArrayList<UploadTask>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final UploadTask _item;
        final String _tmpNoteId;
        _tmpNoteId = _cursor.getString(_cursorIndexOfNoteId);
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfFileType)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfFileType);
        }
        final FileType _tmpFileType;
        _tmpFileType = __aiWriteTypeConverters.revertFileType(_tmp);
        final int _tmpIndex;
        _tmpIndex = _cursor.getInt(_cursorIndexOfIndex);
        _item = new UploadTask(_tmpNoteId,_tmpFileType,_tmpIndex);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        final String _tmpTag;
        _tmpTag = _cursor.getString(_cursorIndexOfTag);
        _item.setTag(_tmpTag);
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        _item.setUserId(_tmpUserId);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        _item.setFileName(_tmpFileName);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.setFilePath(_tmpFilePath);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void updateNoteId(final String oldNoteId, final String newNoteId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNoteId.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Slot order follows the SQL, not the parameter order: slot 1 is the SET value (the new id)
      // and slot 2 is the WHERE value (the old id). For oldNoteId "a" and newNoteId "b", slot 1
      // gets "b" and slot 2 gets "a". A null oldNoteId matches no row.
      if (newNoteId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, newNoteId);
      }
      _argIndex = 2;
      if (oldNoteId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, oldNoteId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction commits or rolls back before the statement is given back, so the statement
      // is released whether or not the update threw.
      __db.endTransaction();
      __preparedStmtOfUpdateNoteId.release(_stmt);
    }
  }
}
