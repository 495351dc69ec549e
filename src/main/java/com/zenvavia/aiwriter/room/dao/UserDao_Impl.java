/*
 * Stores and reads user records in the UserEntity table of a Room database through the UserDao
 * interface. The constructor builds three entity adapters (insert, delete by uid, full-row update
 * keyed by uid) and one shared DELETE statement, all tied to the same database. Each write method
 * runs its adapter or statement inside a transaction. The two read methods map each cursor row,
 * column by column, into a new UserEntity. All ten columns are bound and read as strings, and a
 * null field is bound as SQL NULL.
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

import com.zenvavia.aiwriter.room.bean.UserEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Beyond the database handle and the adapters built once in the constructor, the class keeps no
 * state between calls, and each read builds and returns a fresh list.
 */
public class UserDao_Impl implements UserDao {
  /**
   * Database that every adapter, statement and query here runs against; the begin, mark-successful
   * and end transaction calls in the write methods all go through it.
   */
  private final RoomDatabase __db;

  /**
   * Uses INSERT OR ABORT, so a row that breaks a table constraint makes the statement throw.
   * Because insert wraps the whole batch in one transaction, that exception skips
   * setTransactionSuccessful and the batch is rolled back.
   */
  private final EntityInsertionAdapter<UserEntity> __insertionAdapterOfUserEntity;

  /**
   * Matches the row on uid only; the other fields of the passed entity play no part in the delete.
   */
  private final EntityDeletionOrUpdateAdapter<UserEntity> __deletionAdapterOfUserEntity;

  /**
   * Rewrites all ten columns of the row whose uid equals the entity's uid.
   */
  private final EntityDeletionOrUpdateAdapter<UserEntity> __updateAdapterOfUserEntity;

  /**
   * Backs clearTable; the compiled statement is acquired and released around each call rather than
   * built anew.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public UserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserEntity = new EntityInsertionAdapter<UserEntity>(__db) {
      @Override
      public String createQuery() {
        // The placeholder order here must match the indices used in bind: 1 is uid through 10
        // nickImage. Adding a column means changing both this column list and bind.
        return "INSERT OR ABORT INTO `UserEntity`(`uid`,`accessToken`,`expireTime`,`refreshToken`,`phoneNum`,`password`,`unionid`,`openid`,`nickname`,`nickImage`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserEntity value) {
        // Each field is bound as NULL when its getter returns null and as text otherwise, so
        // bindString is never handed a null.
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
        if (value.getAccessToken() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAccessToken());
        }
        if (value.getExpireTime() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getExpireTime());
        }
        if (value.getRefreshToken() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getRefreshToken());
        }
        if (value.getPhoneNum() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPhoneNum());
        }
        if (value.getPassword() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPassword());
        }
        if (value.getUnionid() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUnionid());
        }
        if (value.getOpenid() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getOpenid());
        }
        if (value.getNickname() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getNickname());
        }
        if (value.getNickImage() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getNickImage());
        }
      }
    };
    this.__deletionAdapterOfUserEntity = new EntityDeletionOrUpdateAdapter<UserEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `UserEntity` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserEntity value) {
        // A null uid binds NULL, and in SQL uid = NULL matches no row, so nothing is deleted.
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
      }
    };
    this.__updateAdapterOfUserEntity = new EntityDeletionOrUpdateAdapter<UserEntity>(__db) {
      @Override
      public String createQuery() {
        // Eleven placeholders: the first ten carry the new values and the last is the WHERE key.
        return "UPDATE OR ABORT `UserEntity` SET `uid` = ?,`accessToken` = ?,`expireTime` = ?,`refreshToken` = ?,`phoneNum` = ?,`password` = ?,`unionid` = ?,`openid` = ?,`nickname` = ?,`nickImage` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserEntity value) {
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
        if (value.getAccessToken() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAccessToken());
        }
        if (value.getExpireTime() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getExpireTime());
        }
        if (value.getRefreshToken() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getRefreshToken());
        }
        if (value.getPhoneNum() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPhoneNum());
        }
        if (value.getPassword() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPassword());
        }
        if (value.getUnionid() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUnionid());
        }
        if (value.getOpenid() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getOpenid());
        }
        if (value.getNickname() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getNickname());
        }
        if (value.getNickImage() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getNickImage());
        }
        // Index 11 is the WHERE key, bound from the same uid as index 1, so the update finds the
        // row by the entity's current uid and writes that same uid back.
        if (value.getUid() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getUid());
        }
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The DELETE has no WHERE clause, so it removes every row of the table.
        final String _query = "DELETE FROM UserEntity";
        return _query;
      }
    };
  }

  @Override
  public void insert(UserEntity... users) {
    // All entities in the varargs go in under one transaction. Either every row is written or, if
    // one insert throws, none is.
    __db.beginTransaction();
    try {
      __insertionAdapterOfUserEntity.insert(users);
      // Only a transaction marked successful is committed by endTransaction. If the adapter throws
      // first, endTransaction in the finally block rolls the work back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(UserEntity user) {
    __db.beginTransaction();
    try {
      // handle binds the entity's uid and runs the DELETE once for it.
      __deletionAdapterOfUserEntity.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(UserEntity user) {
    __db.beginTransaction();
    try {
      // handle binds all eleven arguments from the entity and runs the UPDATE once; if no row has
      // that uid, nothing changes and no error is raised.
      __updateAdapterOfUserEntity.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearTable() {
    // The statement is acquired before the transaction starts and released in finally after
    // endTransaction. It therefore goes back to the shared holder even when the delete throws.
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
  public List<UserEntity> getAll() {
    final String _sql = "SELECT * FROM UserEntity";
    // The SQL has no placeholders, so the query object is acquired with an argument count of 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The query runs outside any explicit transaction; the cursor it returns is read fully before
    // the finally block closes it.
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indices are looked up once by name before the loop. getColumnIndexOrThrow throws if
      // a name is missing from the result, so a table lacking one of these ten columns fails here
      // rather than filling the wrong fields.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfAccessToken = _cursor.getColumnIndexOrThrow("accessToken");
      final int _cursorIndexOfExpireTime = _cursor.getColumnIndexOrThrow("expireTime");
      final int _cursorIndexOfRefreshToken = _cursor.getColumnIndexOrThrow("refreshToken");
      final int _cursorIndexOfPhoneNum = _cursor.getColumnIndexOrThrow("phoneNum");
      final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
      final int _cursorIndexOfUnionid = _cursor.getColumnIndexOrThrow("unionid");
      final int _cursorIndexOfOpenid = _cursor.getColumnIndexOrThrow("openid");
      final int _cursorIndexOfNickname = _cursor.getColumnIndexOrThrow("nickname");
      final int _cursorIndexOfNickImage = _cursor.getColumnIndexOrThrow("nickImage");
      // The list is presized to the row count, so an empty table yields an empty list, not null.
      final List<UserEntity> _result = new ArrayList<UserEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final UserEntity _item;
        _item = new UserEntity();
        final String _tmpUid;
        _tmpUid = _cursor.getString(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        final String _tmpAccessToken;
        _tmpAccessToken = _cursor.getString(_cursorIndexOfAccessToken);
        _item.setAccessToken(_tmpAccessToken);
        final String _tmpExpireTime;
        _tmpExpireTime = _cursor.getString(_cursorIndexOfExpireTime);
        _item.setExpireTime(_tmpExpireTime);
        final String _tmpRefreshToken;
        _tmpRefreshToken = _cursor.getString(_cursorIndexOfRefreshToken);
        _item.setRefreshToken(_tmpRefreshToken);
        final String _tmpPhoneNum;
        _tmpPhoneNum = _cursor.getString(_cursorIndexOfPhoneNum);
        _item.setPhoneNum(_tmpPhoneNum);
        final String _tmpPassword;
        _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
        _item.setPassword(_tmpPassword);
        final String _tmpUnionid;
        _tmpUnionid = _cursor.getString(_cursorIndexOfUnionid);
        _item.setUnionid(_tmpUnionid);
        final String _tmpOpenid;
        _tmpOpenid = _cursor.getString(_cursorIndexOfOpenid);
        _item.setOpenid(_tmpOpenid);
        final String _tmpNickname;
        _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
        _item.setNickname(_tmpNickname);
        final String _tmpNickImage;
        _tmpNickImage = _cursor.getString(_cursorIndexOfNickImage);
        _item.setNickImage(_tmpNickImage);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query object released in finally, so both are freed whether
      // the method returns or throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<UserEntity> getAllByIds(long[] ids) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM UserEntity WHERE uid IN (");
    // The IN list gets one placeholder per id. For ids {3, 7} the SQL becomes SELECT * FROM
    // UserEntity WHERE uid IN (?,?) and the query is acquired with 2 arguments.
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    // SQL arguments are 1-based, so binding starts at 1 and follows the array order.
    int _argIndex = 1;
    for (long _item : ids) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfAccessToken = _cursor.getColumnIndexOrThrow("accessToken");
      final int _cursorIndexOfExpireTime = _cursor.getColumnIndexOrThrow("expireTime");
      final int _cursorIndexOfRefreshToken = _cursor.getColumnIndexOrThrow("refreshToken");
      final int _cursorIndexOfPhoneNum = _cursor.getColumnIndexOrThrow("phoneNum");
      final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
      final int _cursorIndexOfUnionid = _cursor.getColumnIndexOrThrow("unionid");
      final int _cursorIndexOfOpenid = _cursor.getColumnIndexOrThrow("openid");
      final int _cursorIndexOfNickname = _cursor.getColumnIndexOrThrow("nickname");
      final int _cursorIndexOfNickImage = _cursor.getColumnIndexOrThrow("nickImage");
      // Rows are mapped the same way as in getAll. The list follows the cursor's order, not the
      // order of ids, and an id with no matching row adds no element.
      final List<UserEntity> _result = new ArrayList<UserEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final UserEntity _item_1;
        _item_1 = new UserEntity();
        final String _tmpUid;
        _tmpUid = _cursor.getString(_cursorIndexOfUid);
        _item_1.setUid(_tmpUid);
        final String _tmpAccessToken;
        _tmpAccessToken = _cursor.getString(_cursorIndexOfAccessToken);
        _item_1.setAccessToken(_tmpAccessToken);
        final String _tmpExpireTime;
        _tmpExpireTime = _cursor.getString(_cursorIndexOfExpireTime);
        _item_1.setExpireTime(_tmpExpireTime);
        final String _tmpRefreshToken;
        _tmpRefreshToken = _cursor.getString(_cursorIndexOfRefreshToken);
        _item_1.setRefreshToken(_tmpRefreshToken);
        final String _tmpPhoneNum;
        _tmpPhoneNum = _cursor.getString(_cursorIndexOfPhoneNum);
        _item_1.setPhoneNum(_tmpPhoneNum);
        final String _tmpPassword;
        _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
        _item_1.setPassword(_tmpPassword);
        final String _tmpUnionid;
        _tmpUnionid = _cursor.getString(_cursorIndexOfUnionid);
        _item_1.setUnionid(_tmpUnionid);
        final String _tmpOpenid;
        _tmpOpenid = _cursor.getString(_cursorIndexOfOpenid);
        _item_1.setOpenid(_tmpOpenid);
        final String _tmpNickname;
        _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
        _item_1.setNickname(_tmpNickname);
        final String _tmpNickImage;
        _tmpNickImage = _cursor.getString(_cursorIndexOfNickImage);
        _item_1.setNickImage(_tmpNickImage);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
