/*
 * Stores and loads note rows in the SQLite table notes through Room, translating each NoteEntity
 * to and from one row. The constructor builds reusable insert, delete and update adapters plus two
 * shared delete statements. Every write method wraps its statement in a database transaction, so
 * the write commits only if no exception escapes. List-valued and file-valued fields are turned
 * into strings by AiWriteTypeConverters on write and rebuilt by the matching revert methods on
 * read. The three list queries and the paging factory repeat the same row-to-entity mapping, so a
 * column added to the table must be handled in each of them.
 */
package com.zenvavia.aiwriter.room.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.zenvavia.aiwriter.room.AiWriteTypeConverters;
import com.zenvavia.aiwriter.room.bean.NoteEntity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class NoteDao_Impl implements NoteDao {
  private final RoomDatabase __db;

  /**
   * One converter instance serves all adapters and queries here; each convert method used on write
   * has a revert counterpart used when reading the same column.
   */
  private final AiWriteTypeConverters __aiWriteTypeConverters = new AiWriteTypeConverters();

  /**
   * Adapters and shared statements are created once in the constructor and reused for every call,
   * so each call reuses the prepared SQL instead of building it again.
   */
  private final EntityInsertionAdapter<NoteEntity> __insertionAdapterOfNoteEntity;

  private final EntityDeletionOrUpdateAdapter<NoteEntity> __deletionAdapterOfNoteEntity;

  private final EntityDeletionOrUpdateAdapter<NoteEntity> __updateAdapterOfNoteEntity;

  /**
   * Fixed SQL with a bound noteId, used by delete(String); unlike the deletion adapter it needs no
   * entity, only the id.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public NoteDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNoteEntity = new EntityInsertionAdapter<NoteEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means that when the new row breaks a uniqueness constraint, the conflicting
        // row is deleted before the insert rather than the statement failing.
        return "INSERT OR REPLACE INTO `notes`(`noteName`,`createTime`,`modifyTime`,`dotFiles`,`label`,`recordFiles`,`imageFiles`,`noteId`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NoteEntity value) {
        if (value.getNoteName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getNoteName());
        }
        // Times are primitive longs bound directly, so unlike the string columns they are never
        // bound as NULL.
        stmt.bindLong(2, value.getCreateTime());
        stmt.bindLong(3, value.getModifyTime());
        final String _tmp;
        // A converter that returns null produces a NULL column; on read the revert method then
        // receives that null.
        _tmp = __aiWriteTypeConverters.convertFileBean(value.getDotFiles());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __aiWriteTypeConverters.convertLabelList(value.getLabel());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = __aiWriteTypeConverters.convertFileList(value.getRecordFiles());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = __aiWriteTypeConverters.convertImagesBean(value.getImageFiles());
        if (_tmp_3 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_3);
        }
        // noteId is bound last because it is last in the column list.
        if (value.getNoteId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getNoteId());
        }
      }
    };
    this.__deletionAdapterOfNoteEntity = new EntityDeletionOrUpdateAdapter<NoteEntity>(__db) {
      @Override
      public String createQuery() {
        // Matches only on noteId, so the other fields of the passed entity are ignored; a null
        // noteId binds NULL, and since NULL = NULL is not true in SQL, nothing is deleted.
        return "DELETE FROM `notes` WHERE `noteId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NoteEntity value) {
        if (value.getNoteId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getNoteId());
        }
      }
    };
    this.__updateAdapterOfNoteEntity = new EntityDeletionOrUpdateAdapter<NoteEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation fail the statement with an exception instead of
        // being resolved silently.
        return "UPDATE OR ABORT `notes` SET `noteName` = ?,`createTime` = ?,`modifyTime` = ?,`dotFiles` = ?,`label` = ?,`recordFiles` = ?,`imageFiles` = ?,`noteId` = ? WHERE `noteId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NoteEntity value) {
        if (value.getNoteName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getNoteName());
        }
        stmt.bindLong(2, value.getCreateTime());
        stmt.bindLong(3, value.getModifyTime());
        final String _tmp;
        _tmp = __aiWriteTypeConverters.convertFileBean(value.getDotFiles());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __aiWriteTypeConverters.convertLabelList(value.getLabel());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = __aiWriteTypeConverters.convertFileList(value.getRecordFiles());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = __aiWriteTypeConverters.convertImagesBean(value.getImageFiles());
        if (_tmp_3 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_3);
        }
        // Parameter 8 writes noteId into the SET list and parameter 9 selects the row in WHERE;
        // both come from the same getter, so an update never changes a note's id, and a note whose
        // id is not stored updates zero rows.
        if (value.getNoteId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getNoteId());
        }
        if (value.getNoteId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getNoteId());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM notes WHERE noteId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM notes";
        return _query;
      }
    };
  }

  @Override
  public void insert(final NoteEntity note) {
    // Begin, mark successful, end in finally: an exception before setTransactionSuccessful makes
    // endTransaction roll back, so no partial write is kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfNoteEntity.insert(note);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final List<NoteEntity> notes) {
    __db.beginTransaction();
    try {
      // The whole list is inserted inside one transaction, so either all notes are stored or, if
      // one insert throws, none are; three notes with the second failing leave the table
      // unchanged.
      __insertionAdapterOfNoteEntity.insert(notes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final NoteEntity note) {
    __db.beginTransaction();
    try {
      // handle binds the entity's noteId and runs the DELETE; a note not in the table simply
      // affects zero rows.
      __deletionAdapterOfNoteEntity.handle(note);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final NoteEntity note) {
    __db.beginTransaction();
    try {
      __updateAdapterOfNoteEntity.handle(note);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final String noteId) {
    // The shared statement is acquired before the transaction and released only after
    // endTransaction in the finally block, so it is always returned for reuse even when the delete
    // throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      // A null id binds NULL, which matches no row, so delete(null) removes nothing.
      if (noteId == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, noteId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    // Removes every row of notes with no condition; the acquire and release pairing is the same as
    // in delete(String).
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
  public List<NoteEntity> getNotes() {
    // Newest first: rows are sorted by modifyTime descending, so modifyTime values 100, 300, 200
    // come back in the order 300, 200, 100.
    final String _sql = "SELECT * FROM notes ORDER BY modifyTime desc";
    // Pooled query object with zero bind arguments; it must be released in the finally block below
    // so the pool gets it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once before the loop; getColumnIndexOrThrow throws if the
      // result lacks a column, so a schema mismatch surfaces at the first query rather than as
      // wrong data.
      final int _cursorIndexOfNoteName = _cursor.getColumnIndexOrThrow("noteName");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("createTime");
      final int _cursorIndexOfModifyTime = _cursor.getColumnIndexOrThrow("modifyTime");
      final int _cursorIndexOfDotFiles = _cursor.getColumnIndexOrThrow("dotFiles");
      final int _cursorIndexOfLabel = _cursor.getColumnIndexOrThrow("label");
      final int _cursorIndexOfRecordFiles = _cursor.getColumnIndexOrThrow("recordFiles");
      final int _cursorIndexOfImageFiles = _cursor.getColumnIndexOrThrow("imageFiles");
      final int _cursorIndexOfNoteId = _cursor.getColumnIndexOrThrow("noteId");
      // Presized to the row count so the list does not grow while it is filled.
      final List<NoteEntity> _result = new ArrayList<NoteEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final NoteEntity _item;
        final String _tmpNoteId;
        // noteId is read first because NoteEntity takes it through its constructor; the remaining
        // columns are applied through setters.
        _tmpNoteId = _cursor.getString(_cursorIndexOfNoteId);
        _item = new NoteEntity(_tmpNoteId);
        final String _tmpNoteName;
        _tmpNoteName = _cursor.getString(_cursorIndexOfNoteName);
        _item.setNoteName(_tmpNoteName);
        final long _tmpCreateTime;
        _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.setCreateTime(_tmpCreateTime);
        final long _tmpModifyTime;
        _tmpModifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
        _item.setModifyTime(_tmpModifyTime);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfDotFiles);
        // The stored string for each converted column goes back through the revert method matching
        // the convert method used when it was written.
        _item.setDotFiles(__aiWriteTypeConverters.revertFileBean(_tmp));
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfLabel);
        _item.setLabel(__aiWriteTypeConverters.revertLabelList(_tmp_1));
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfRecordFiles);
        _item.setRecordFiles(__aiWriteTypeConverters.revertFileList(_tmp_2));
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfImageFiles);
        _item.setImageFiles(__aiWriteTypeConverters.revertImagesBean(_tmp_3));
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the statement in finally happens whether the mapping
      // succeeds or throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<NoteEntity> getNote(final String noteId) {
    // Returns a list rather than a single entity; it is empty when no row has this id, including
    // when noteId is null.
    final String _sql = "SELECT * FROM notes WHERE noteId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (noteId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, noteId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfNoteName = _cursor.getColumnIndexOrThrow("noteName");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("createTime");
      final int _cursorIndexOfModifyTime = _cursor.getColumnIndexOrThrow("modifyTime");
      final int _cursorIndexOfDotFiles = _cursor.getColumnIndexOrThrow("dotFiles");
      final int _cursorIndexOfLabel = _cursor.getColumnIndexOrThrow("label");
      final int _cursorIndexOfRecordFiles = _cursor.getColumnIndexOrThrow("recordFiles");
      final int _cursorIndexOfImageFiles = _cursor.getColumnIndexOrThrow("imageFiles");
      final int _cursorIndexOfNoteId = _cursor.getColumnIndexOrThrow("noteId");
      final List<NoteEntity> _result = new ArrayList<NoteEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final NoteEntity _item;
        final String _tmpNoteId;
        _tmpNoteId = _cursor.getString(_cursorIndexOfNoteId);
        _item = new NoteEntity(_tmpNoteId);
        final String _tmpNoteName;
        _tmpNoteName = _cursor.getString(_cursorIndexOfNoteName);
        _item.setNoteName(_tmpNoteName);
        final long _tmpCreateTime;
        _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.setCreateTime(_tmpCreateTime);
        final long _tmpModifyTime;
        _tmpModifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
        _item.setModifyTime(_tmpModifyTime);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfDotFiles);
        _item.setDotFiles(__aiWriteTypeConverters.revertFileBean(_tmp));
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfLabel);
        _item.setLabel(__aiWriteTypeConverters.revertLabelList(_tmp_1));
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfRecordFiles);
        _item.setRecordFiles(__aiWriteTypeConverters.revertFileList(_tmp_2));
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfImageFiles);
        _item.setImageFiles(__aiWriteTypeConverters.revertImagesBean(_tmp_3));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<NoteEntity> getLastNote() {
    // Same order as getNotes but with limit 1, so the list holds at most one note, the one with
    // the greatest modifyTime; with values 100, 300, 200 it holds the 300 note, and an empty table
    // gives an empty list.
    final String _sql = "SELECT * FROM notes ORDER BY modifyTime desc limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfNoteName = _cursor.getColumnIndexOrThrow("noteName");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("createTime");
      final int _cursorIndexOfModifyTime = _cursor.getColumnIndexOrThrow("modifyTime");
      final int _cursorIndexOfDotFiles = _cursor.getColumnIndexOrThrow("dotFiles");
      final int _cursorIndexOfLabel = _cursor.getColumnIndexOrThrow("label");
      final int _cursorIndexOfRecordFiles = _cursor.getColumnIndexOrThrow("recordFiles");
      final int _cursorIndexOfImageFiles = _cursor.getColumnIndexOrThrow("imageFiles");
      final int _cursorIndexOfNoteId = _cursor.getColumnIndexOrThrow("noteId");
      final List<NoteEntity> _result = new ArrayList<NoteEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final NoteEntity _item;
        final String _tmpNoteId;
        _tmpNoteId = _cursor.getString(_cursorIndexOfNoteId);
        _item = new NoteEntity(_tmpNoteId);
        final String _tmpNoteName;
        _tmpNoteName = _cursor.getString(_cursorIndexOfNoteName);
        _item.setNoteName(_tmpNoteName);
        final long _tmpCreateTime;
        _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.setCreateTime(_tmpCreateTime);
        final long _tmpModifyTime;
        _tmpModifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
        _item.setModifyTime(_tmpModifyTime);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfDotFiles);
        _item.setDotFiles(__aiWriteTypeConverters.revertFileBean(_tmp));
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfLabel);
        _item.setLabel(__aiWriteTypeConverters.revertLabelList(_tmp_1));
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfRecordFiles);
        _item.setRecordFiles(__aiWriteTypeConverters.revertFileList(_tmp_2));
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfImageFiles);
        _item.setImageFiles(__aiWriteTypeConverters.revertImagesBean(_tmp_3));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public android.arch.paging.DataSource.Factory<Integer, NoteEntity> getNotesAsDataSource() {
    // The query is built once when the factory is requested and captured by every data source the
    // factory creates.
    final String _sql = "SELECT * FROM notes ORDER BY modifyTime desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new android.arch.paging.DataSource.Factory<Integer, NoteEntity>() {
      @Override
      public android.arch.persistence.room.paging.LimitOffsetDataSource<NoteEntity> create() {
        // LimitOffsetDataSource loads pages by applying LIMIT and OFFSET to this query and watches
        // the notes table, so a write to notes invalidates the current source and a new one is
        // created from this factory; false means page loads are not wrapped in a transaction.
        return new android.arch.persistence.room.paging.LimitOffsetDataSource<NoteEntity>(__db, _statement, false, new String[]{"notes"}) {
          @Override
          protected List<NoteEntity> convertRows(Cursor cursor) {
            final int _cursorIndexOfNoteName = cursor.getColumnIndexOrThrow("noteName");
            final int _cursorIndexOfCreateTime = cursor.getColumnIndexOrThrow("createTime");
            final int _cursorIndexOfModifyTime = cursor.getColumnIndexOrThrow("modifyTime");
            final int _cursorIndexOfDotFiles = cursor.getColumnIndexOrThrow("dotFiles");
            final int _cursorIndexOfLabel = cursor.getColumnIndexOrThrow("label");
            final int _cursorIndexOfRecordFiles = cursor.getColumnIndexOrThrow("recordFiles");
            final int _cursorIndexOfImageFiles = cursor.getColumnIndexOrThrow("imageFiles");
            final int _cursorIndexOfNoteId = cursor.getColumnIndexOrThrow("noteId");
            final List<NoteEntity> _result = new ArrayList<NoteEntity>(cursor.getCount());
            while(cursor.moveToNext()) {
              final NoteEntity _item;
              final String _tmpNoteId;
              _tmpNoteId = cursor.getString(_cursorIndexOfNoteId);
              _item = new NoteEntity(_tmpNoteId);
              final String _tmpNoteName;
              _tmpNoteName = cursor.getString(_cursorIndexOfNoteName);
              _item.setNoteName(_tmpNoteName);
              final long _tmpCreateTime;
              _tmpCreateTime = cursor.getLong(_cursorIndexOfCreateTime);
              _item.setCreateTime(_tmpCreateTime);
              final long _tmpModifyTime;
              _tmpModifyTime = cursor.getLong(_cursorIndexOfModifyTime);
              _item.setModifyTime(_tmpModifyTime);
              final String _tmp;
              _tmp = cursor.getString(_cursorIndexOfDotFiles);
              _item.setDotFiles(__aiWriteTypeConverters.revertFileBean(_tmp));
              final String _tmp_1;
              _tmp_1 = cursor.getString(_cursorIndexOfLabel);
              _item.setLabel(__aiWriteTypeConverters.revertLabelList(_tmp_1));
              final String _tmp_2;
              _tmp_2 = cursor.getString(_cursorIndexOfRecordFiles);
              _item.setRecordFiles(__aiWriteTypeConverters.revertFileList(_tmp_2));
              final String _tmp_3;
              _tmp_3 = cursor.getString(_cursorIndexOfImageFiles);
              _item.setImageFiles(__aiWriteTypeConverters.revertImagesBean(_tmp_3));
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }
}
