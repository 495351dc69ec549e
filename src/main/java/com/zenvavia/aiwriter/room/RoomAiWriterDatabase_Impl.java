/*
 * Room implementation of the database: it creates, drops and checks the six tables, tracks changes
 * to them, and lazily builds one DAO object per table. createOpenHelper wires up a RoomOpenHelper
 * delegate. Its createAllTables runs on a fresh database, its validateMigration checks the schema
 * after migrations, and its onOpen stores the open database and starts the invalidation tracker
 * before the registered callbacks run. The DAO getters all lock on the database object.
 * clearAllTables empties every table in one transaction, then checkpoints and vacuums.
 */
package com.zenvavia.aiwriter.room;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;

import com.zenvavia.aiwriter.room.dao.LabelDao;
import com.zenvavia.aiwriter.room.dao.LabelDao_Impl;
import com.zenvavia.aiwriter.room.dao.NoteDao;
import com.zenvavia.aiwriter.room.dao.NoteDao_Impl;
import com.zenvavia.aiwriter.room.dao.PenDao;
import com.zenvavia.aiwriter.room.dao.PenDao_Impl;
import com.zenvavia.aiwriter.room.dao.RecognizeDao;
import com.zenvavia.aiwriter.room.dao.RecognizeDao_Impl;
import com.zenvavia.aiwriter.room.dao.UploadTaskDao;
import com.zenvavia.aiwriter.room.dao.UploadTaskDao_Impl;
import com.zenvavia.aiwriter.room.dao.UserDao;
import com.zenvavia.aiwriter.room.dao.UserDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class RoomAiWriterDatabase_Impl extends RoomAiWriterDatabase {
  /**
   * Each DAO field is volatile so that the unsynchronized first check in its getter sees a fully
   * built object, even when another thread created it.
   */
  private volatile UserDao _userDao;

  private volatile NoteDao _noteDao;

  private volatile LabelDao _labelDao;

  private volatile PenDao _penDao;

  private volatile RecognizeDao _recognizeDao;

  private volatile UploadTaskDao _uploadTaskDao;

  @Override
  protected android.arch.persistence.db.SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's version 2 must match the @Database version on RoomAiWriterDatabase, since
    // RoomOpenHelper uses it to decide whether to migrate.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // Column types, NOT NULL flags and keys here must agree with the expectations in
        // validateMigration, or an upgraded database and a fresh one would end up different.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `UserEntity` (`uid` TEXT NOT NULL, `accessToken` TEXT, `expireTime` TEXT, `refreshToken` TEXT, `phoneNum` TEXT, `password` TEXT, `unionid` TEXT, `openid` TEXT, `nickname` TEXT, `nickImage` TEXT, PRIMARY KEY(`uid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `notes` (`noteName` TEXT, `createTime` INTEGER NOT NULL, `modifyTime` INTEGER NOT NULL, `dotFiles` TEXT, `label` TEXT, `recordFiles` TEXT, `imageFiles` TEXT, `noteId` TEXT NOT NULL, PRIMARY KEY(`noteId`))");
        // validateMigration also expects this unique index as index_notes_noteId, so the index
        // must exist on fresh and migrated databases alike.
        _db.execSQL("CREATE UNIQUE INDEX `index_notes_noteId` ON `notes` (`noteId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `labels` (`id` TEXT NOT NULL, `content` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE UNIQUE INDEX `index_labels_id` ON `labels` (`id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PenEntity` (`penId` TEXT NOT NULL, `name` TEXT, `macAddress` TEXT, PRIMARY KEY(`penId`))");
        // noteId alone is the key, so there is one recognition row per note. modifyTime is the
        // only nullable column in this table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `RecognizeEntity` (`noteId` TEXT NOT NULL, `language` TEXT NOT NULL, `recognizeResult` TEXT NOT NULL, `modifyTime` INTEGER, `isNeedUpload` INTEGER NOT NULL, PRIMARY KEY(`noteId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `upload_task` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fileId` TEXT NOT NULL, `userId` TEXT NOT NULL, `fileName` TEXT NOT NULL, `filePath` TEXT NOT NULL, `time` INTEGER NOT NULL, `noteId` TEXT NOT NULL, `fileType` INTEGER NOT NULL, `index` INTEGER NOT NULL)");
        // Room keeps its schema identity hash in this one-row table. INSERT OR REPLACE with a
        // fixed id overwrites the row rather than adding another, and the hash written here equals
        // the first hash passed to RoomOpenHelper below.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"2d4666589f5a02a788e6e7dd0abbf2a2\")");
      }

      // Drops only the six entity tables and leaves room_master_table; during a destructive
      // migration, createAllTables then rebuilds them.
      @Override
      public void dropAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `UserEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `notes`");
        _db.execSQL("DROP TABLE IF EXISTS `labels`");
        _db.execSQL("DROP TABLE IF EXISTS `PenEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `RecognizeEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `upload_task`");
      }

      // Runs each registered RoomDatabase.Callback's onCreate after createAllTables, so the
      // callbacks see the full schema.
      @Override
      protected void onCreate(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // The open database is stored before the invalidation tracker is set up on it and before
        // the callbacks' onOpen, so both can use it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      // Runs after migrations. For each table it builds the expected TableInfo, reads the actual
      // one from SQLite, and throws IllegalStateException listing both when they differ, which
      // stops the database from opening with a mismatched schema.
      @Override
      protected void validateMigration(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsUserEntity = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(10);
        // The Column arguments are the name, the SQL type, the NOT NULL flag and the primary-key
        // position, where 0 means the column is not part of the key. So uid is NOT NULL and is the
        // first key column.
        _columnsUserEntity.put("uid", new android.arch.persistence.room.util.TableInfo.Column("uid", "TEXT", true, 1));
        _columnsUserEntity.put("accessToken", new android.arch.persistence.room.util.TableInfo.Column("accessToken", "TEXT", false, 0));
        _columnsUserEntity.put("expireTime", new android.arch.persistence.room.util.TableInfo.Column("expireTime", "TEXT", false, 0));
        _columnsUserEntity.put("refreshToken", new android.arch.persistence.room.util.TableInfo.Column("refreshToken", "TEXT", false, 0));
        _columnsUserEntity.put("phoneNum", new android.arch.persistence.room.util.TableInfo.Column("phoneNum", "TEXT", false, 0));
        _columnsUserEntity.put("password", new android.arch.persistence.room.util.TableInfo.Column("password", "TEXT", false, 0));
        _columnsUserEntity.put("unionid", new android.arch.persistence.room.util.TableInfo.Column("unionid", "TEXT", false, 0));
        // This column is nullable, matching MIGRATION_1_2's plain ADD COLUMN openid TEXT; a NOT
        // NULL column there would make this comparison fail on upgraded databases.
        _columnsUserEntity.put("openid", new android.arch.persistence.room.util.TableInfo.Column("openid", "TEXT", false, 0));
        _columnsUserEntity.put("nickname", new android.arch.persistence.room.util.TableInfo.Column("nickname", "TEXT", false, 0));
        _columnsUserEntity.put("nickImage", new android.arch.persistence.room.util.TableInfo.Column("nickImage", "TEXT", false, 0));
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysUserEntity = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesUserEntity = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(0);
        final android.arch.persistence.room.util.TableInfo _infoUserEntity = new android.arch.persistence.room.util.TableInfo("UserEntity", _columnsUserEntity, _foreignKeysUserEntity, _indicesUserEntity);
        final android.arch.persistence.room.util.TableInfo _existingUserEntity = android.arch.persistence.room.util.TableInfo.read(_db, "UserEntity");
        if (! _infoUserEntity.equals(_existingUserEntity)) {
          throw new IllegalStateException("Migration didn't properly handle UserEntity(com.zenvavia.aiwriter.room.bean.UserEntity).\n"
                  + " Expected:\n" + _infoUserEntity + "\n"
                  + " Found:\n" + _existingUserEntity);
        }
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsNotes = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(8);
        _columnsNotes.put("noteName", new android.arch.persistence.room.util.TableInfo.Column("noteName", "TEXT", false, 0));
        _columnsNotes.put("createTime", new android.arch.persistence.room.util.TableInfo.Column("createTime", "INTEGER", true, 0));
        _columnsNotes.put("modifyTime", new android.arch.persistence.room.util.TableInfo.Column("modifyTime", "INTEGER", true, 0));
        _columnsNotes.put("dotFiles", new android.arch.persistence.room.util.TableInfo.Column("dotFiles", "TEXT", false, 0));
        _columnsNotes.put("label", new android.arch.persistence.room.util.TableInfo.Column("label", "TEXT", false, 0));
        _columnsNotes.put("recordFiles", new android.arch.persistence.room.util.TableInfo.Column("recordFiles", "TEXT", false, 0));
        _columnsNotes.put("imageFiles", new android.arch.persistence.room.util.TableInfo.Column("imageFiles", "TEXT", false, 0));
        _columnsNotes.put("noteId", new android.arch.persistence.room.util.TableInfo.Column("noteId", "TEXT", true, 1));
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysNotes = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesNotes = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(1);
        // Indices are compared too: the name, the unique flag and the column list must all match
        // the index made in createAllTables.
        _indicesNotes.add(new android.arch.persistence.room.util.TableInfo.Index("index_notes_noteId", true, Arrays.asList("noteId")));
        final android.arch.persistence.room.util.TableInfo _infoNotes = new android.arch.persistence.room.util.TableInfo("notes", _columnsNotes, _foreignKeysNotes, _indicesNotes);
        final android.arch.persistence.room.util.TableInfo _existingNotes = android.arch.persistence.room.util.TableInfo.read(_db, "notes");
        // This point is reached only when UserEntity matched, because the first table that does
        // not match aborts the whole check.
        if (! _infoNotes.equals(_existingNotes)) {
          throw new IllegalStateException("Migration didn't properly handle notes(com.zenvavia.aiwriter.room.bean.NoteEntity).\n"
                  + " Expected:\n" + _infoNotes + "\n"
                  + " Found:\n" + _existingNotes);
        }
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsLabels = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(2);
        _columnsLabels.put("id", new android.arch.persistence.room.util.TableInfo.Column("id", "TEXT", true, 1));
        _columnsLabels.put("content", new android.arch.persistence.room.util.TableInfo.Column("content", "TEXT", true, 0));
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysLabels = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesLabels = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(1);
        _indicesLabels.add(new android.arch.persistence.room.util.TableInfo.Index("index_labels_id", true, Arrays.asList("id")));
        final android.arch.persistence.room.util.TableInfo _infoLabels = new android.arch.persistence.room.util.TableInfo("labels", _columnsLabels, _foreignKeysLabels, _indicesLabels);
        final android.arch.persistence.room.util.TableInfo _existingLabels = android.arch.persistence.room.util.TableInfo.read(_db, "labels");
        if (! _infoLabels.equals(_existingLabels)) {
          throw new IllegalStateException("Migration didn't properly handle labels(com.zenvavia.aiwriter.room.bean.LabelEntity).\n"
                  + " Expected:\n" + _infoLabels + "\n"
                  + " Found:\n" + _existingLabels);
        }
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsPenEntity = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(3);
        _columnsPenEntity.put("penId", new android.arch.persistence.room.util.TableInfo.Column("penId", "TEXT", true, 1));
        _columnsPenEntity.put("name", new android.arch.persistence.room.util.TableInfo.Column("name", "TEXT", false, 0));
        _columnsPenEntity.put("macAddress", new android.arch.persistence.room.util.TableInfo.Column("macAddress", "TEXT", false, 0));
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysPenEntity = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesPenEntity = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(0);
        final android.arch.persistence.room.util.TableInfo _infoPenEntity = new android.arch.persistence.room.util.TableInfo("PenEntity", _columnsPenEntity, _foreignKeysPenEntity, _indicesPenEntity);
        final android.arch.persistence.room.util.TableInfo _existingPenEntity = android.arch.persistence.room.util.TableInfo.read(_db, "PenEntity");
        if (! _infoPenEntity.equals(_existingPenEntity)) {
          throw new IllegalStateException("Migration didn't properly handle PenEntity(com.zenvavia.aiwriter.room.bean.PenEntity).\n"
                  + " Expected:\n" + _infoPenEntity + "\n"
                  + " Found:\n" + _existingPenEntity);
        }
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsRecognizeEntity = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(5);
        _columnsRecognizeEntity.put("noteId", new android.arch.persistence.room.util.TableInfo.Column("noteId", "TEXT", true, 1));
        _columnsRecognizeEntity.put("language", new android.arch.persistence.room.util.TableInfo.Column("language", "TEXT", true, 0));
        _columnsRecognizeEntity.put("recognizeResult", new android.arch.persistence.room.util.TableInfo.Column("recognizeResult", "TEXT", true, 0));
        // Unlike in notes, modifyTime here may be null.
        _columnsRecognizeEntity.put("modifyTime", new android.arch.persistence.room.util.TableInfo.Column("modifyTime", "INTEGER", false, 0));
        _columnsRecognizeEntity.put("isNeedUpload", new android.arch.persistence.room.util.TableInfo.Column("isNeedUpload", "INTEGER", true, 0));
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysRecognizeEntity = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesRecognizeEntity = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(0);
        final android.arch.persistence.room.util.TableInfo _infoRecognizeEntity = new android.arch.persistence.room.util.TableInfo("RecognizeEntity", _columnsRecognizeEntity, _foreignKeysRecognizeEntity, _indicesRecognizeEntity);
        final android.arch.persistence.room.util.TableInfo _existingRecognizeEntity = android.arch.persistence.room.util.TableInfo.read(_db, "RecognizeEntity");
        if (! _infoRecognizeEntity.equals(_existingRecognizeEntity)) {
          throw new IllegalStateException("Migration didn't properly handle RecognizeEntity(com.zenvavia.aiwriter.room.bean.RecognizeEntity).\n"
                  + " Expected:\n" + _infoRecognizeEntity + "\n"
                  + " Found:\n" + _existingRecognizeEntity);
        }
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsUploadTask = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(9);
        // _id is at primary-key position 1. The AUTOINCREMENT keyword itself is not part of what
        // TableInfo compares.
        _columnsUploadTask.put("_id", new android.arch.persistence.room.util.TableInfo.Column("_id", "INTEGER", true, 1));
        _columnsUploadTask.put("fileId", new android.arch.persistence.room.util.TableInfo.Column("fileId", "TEXT", true, 0));
        _columnsUploadTask.put("userId", new android.arch.persistence.room.util.TableInfo.Column("userId", "TEXT", true, 0));
        _columnsUploadTask.put("fileName", new android.arch.persistence.room.util.TableInfo.Column("fileName", "TEXT", true, 0));
        _columnsUploadTask.put("filePath", new android.arch.persistence.room.util.TableInfo.Column("filePath", "TEXT", true, 0));
        _columnsUploadTask.put("time", new android.arch.persistence.room.util.TableInfo.Column("time", "INTEGER", true, 0));
        _columnsUploadTask.put("noteId", new android.arch.persistence.room.util.TableInfo.Column("noteId", "TEXT", true, 0));
        _columnsUploadTask.put("fileType", new android.arch.persistence.room.util.TableInfo.Column("fileType", "INTEGER", true, 0));
        _columnsUploadTask.put("index", new android.arch.persistence.room.util.TableInfo.Column("index", "INTEGER", true, 0));
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysUploadTask = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesUploadTask = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(0);
        final android.arch.persistence.room.util.TableInfo _infoUploadTask = new android.arch.persistence.room.util.TableInfo("upload_task", _columnsUploadTask, _foreignKeysUploadTask, _indicesUploadTask);
        final android.arch.persistence.room.util.TableInfo _existingUploadTask = android.arch.persistence.room.util.TableInfo.read(_db, "upload_task");
        if (! _infoUploadTask.equals(_existingUploadTask)) {
          throw new IllegalStateException("Migration didn't properly handle upload_task(com.zenvavia.aiwriter.oss.UploadTask).\n"
                  + " Expected:\n" + _infoUploadTask + "\n"
                  + " Found:\n" + _existingUploadTask);
        }
      }
    }, "2d4666589f5a02a788e6e7dd0abbf2a2", "eff1458fbcea327acf2d541d37cd7e44");
    // The helper is built by the configuration's factory, named after the database file, and
    // driven by the callback above.
    final android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openCallback)
            .build();
    final android.arch.persistence.db.SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Names all six tables so that observers registered on any of them can be notified when it
    // changes.
    return new InvalidationTracker(this, "UserEntity","notes","labels","PenEntity","RecognizeEntity","upload_task");
  }

  @Override
  public void clearAllTables() {
    // Checks the calling thread first. The deletes below then run in a single transaction, so a
    // failure partway through rolls back all six.
    super.assertNotMainThread();
    final android.arch.persistence.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // The delete order does not matter, because no table declares foreign keys, as the empty
      // foreign-key sets in validateMigration show.
      _db.execSQL("DELETE FROM `UserEntity`");
      _db.execSQL("DELETE FROM `notes`");
      _db.execSQL("DELETE FROM `labels`");
      _db.execSQL("DELETE FROM `PenEntity`");
      _db.execSQL("DELETE FROM `RecognizeEntity`");
      _db.execSQL("DELETE FROM `upload_task`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Once the transaction has ended, a full WAL checkpoint moves the changes into the main
      // file. The cursor is closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it runs only when no outer transaction is
      // still open; it reclaims the space freed by the deletes.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked lazy creation: the unlocked read returns an existing DAO cheaply. The second
   * check under synchronized(this) makes sure only one UserDao_Impl is created per database, even
   * when threads race.
   */
  @Override
  public UserDao userDao() {
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }

  /**
   * Same double-checked pattern as userDao, using this database object as the lock.
   */
  @Override
  public NoteDao noteDao() {
    if (_noteDao != null) {
      return _noteDao;
    } else {
      synchronized(this) {
        if(_noteDao == null) {
          _noteDao = new NoteDao_Impl(this);
        }
        return _noteDao;
      }
    }
  }

  /**
   * Same pattern. Because all six getters share the same lock, first-time creations of different
   * DAOs wait for one another.
   */
  @Override
  public LabelDao labelDao() {
    if (_labelDao != null) {
      return _labelDao;
    } else {
      synchronized(this) {
        if(_labelDao == null) {
          _labelDao = new LabelDao_Impl(this);
        }
        return _labelDao;
      }
    }
  }

  /**
   * Same pattern, building PenDao_Impl on the first call.
   */
  @Override
  public PenDao penDao() {
    if (_penDao != null) {
      return _penDao;
    } else {
      synchronized(this) {
        if(_penDao == null) {
          _penDao = new PenDao_Impl(this);
        }
        return _penDao;
      }
    }
  }

  /**
   * Same pattern, building RecognizeDao_Impl on the first call.
   */
  @Override
  public RecognizeDao recognizeDao() {
    if (_recognizeDao != null) {
      return _recognizeDao;
    } else {
      synchronized(this) {
        if(_recognizeDao == null) {
          _recognizeDao = new RecognizeDao_Impl(this);
        }
        return _recognizeDao;
      }
    }
  }

  /**
   * Same pattern, building UploadTaskDao_Impl on the first call.
   */
  @Override
  public UploadTaskDao uploadTaskDao() {
    if (_uploadTaskDao != null) {
      return _uploadTaskDao;
    } else {
      synchronized(this) {
        if(_uploadTaskDao == null) {
          _uploadTaskDao = new UploadTaskDao_Impl(this);
        }
        return _uploadTaskDao;
      }
    }
  }
}
