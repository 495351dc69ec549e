/*
 * Declares the Room database over six entity tables at schema version 2 and hands out one shared
 * instance. getInstance builds it lazily under a lock. It registers the 1-to-2 migration and falls
 * back to dropping and recreating tables for any other version change. The abstract DAO getters
 * are implemented by the RoomAiWriterDatabase_Impl subclass.
 */
package com.zenvavia.aiwriter.room;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.TypeConverters;
import android.arch.persistence.room.Room;
import android.content.Context;

import com.zenvavia.aiwriter.oss.UploadTask;
import com.zenvavia.aiwriter.room.bean.LabelEntity;
import com.zenvavia.aiwriter.room.bean.NoteEntity;
import com.zenvavia.aiwriter.room.bean.PenEntity;
import com.zenvavia.aiwriter.room.bean.RecognizeEntity;
import com.zenvavia.aiwriter.room.bean.UserEntity;
import com.zenvavia.aiwriter.room.dao.LabelDao;
import com.zenvavia.aiwriter.room.dao.NoteDao;
import com.zenvavia.aiwriter.room.dao.PenDao;
import com.zenvavia.aiwriter.room.dao.RecognizeDao;
import com.zenvavia.aiwriter.room.dao.UploadTaskDao;
import com.zenvavia.aiwriter.room.dao.UserDao;

@Database(entities = {UserEntity.class, NoteEntity.class, LabelEntity.class, PenEntity.class, RecognizeEntity.class,
        UploadTask.class}, version = 2)
@TypeConverters(AiWriteTypeConverters.class)
public abstract class RoomAiWriterDatabase extends RoomDatabase {
    // Created once by getInstance and reused after that; all reads and writes of it happen while
    // holding sLock.
    private static RoomAiWriterDatabase INSTANCE;
    private static final String TAG = "RoomAiWriterDatabase";
    public abstract UserDao userDao();
    public abstract NoteDao noteDao();
    public abstract LabelDao labelDao();
    public abstract PenDao penDao();
    public abstract RecognizeDao recognizeDao();
    public abstract UploadTaskDao uploadTaskDao();

    private static final Object sLock = new Object();

    public static RoomAiWriterDatabase getInstance(Context context) {
        synchronized (sLock) {
            if (INSTANCE == null) {
                // The application context keeps the database from holding on to an Activity.
                // allowMainThreadQueries lets DAO calls run on the UI thread.
                INSTANCE = (RoomAiWriterDatabase) Room.databaseBuilder(context.getApplicationContext(),
                        RoomAiWriterDatabase.class, "RoomAiWriterDatabase.db")
                        .allowMainThreadQueries()
                        .addMigrations(MIGRATION_1_2)
                        .fallbackToDestructiveMigration()
                        .build();
            }
            return INSTANCE;
        }
    }
    // Upgrades version 1 to 2 by adding a nullable openid text column to UserEntity, which keeps
    // the existing rows. validateMigration in RoomAiWriterDatabase_Impl expects exactly this
    // nullable column.
    static final android.arch.persistence.room.migration.Migration MIGRATION_1_2 = new android.arch.persistence.room.migration.Migration(1, 2) {
        @Override
        public void migrate(android.arch.persistence.db.SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE UserEntity  ADD COLUMN openid TEXT");
        }
    };


}
