package com.zenvavia.aiwriter.room;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.e;
import android.content.Context;

import com.zenvavia.aiwriter.room.dao.LabelDao;
import com.zenvavia.aiwriter.room.dao.NoteDao;
import com.zenvavia.aiwriter.room.dao.PenDao;
import com.zenvavia.aiwriter.room.dao.RecognizeDao;
import com.zenvavia.aiwriter.room.dao.UploadTaskDao;
import com.zenvavia.aiwriter.room.dao.UserDao;

public abstract class RoomAiWriterDatabase extends RoomDatabase {
    private static RoomAiWriterDatabase INSTANCE;
    private static final String TAG = "RoomAiWriterDatabase";
    public abstract UserDao userDao();
    public abstract NoteDao noteDao();
    public abstract LabelDao labelDao();
    public abstract PenDao penDao();
    public abstract RecognizeDao recognizeDao();
    public abstract UploadTaskDao uploadTaskDao();

    private static final Object sLock = new Object();

    /**
     * Builds one database per process, guarded by sLock. The application context is used so the
     * instance holds no activity.
     */
    public static RoomAiWriterDatabase getInstance(Context context) {
        synchronized (sLock) {
            if (INSTANCE == null) {
                INSTANCE = (RoomAiWriterDatabase) e.a(context.getApplicationContext(),
                        RoomAiWriterDatabase.class, "RoomAiWriterDatabase.db")
                        .a()
                        .b()
                        .c();
            }
            return INSTANCE;
        }
    }
    /**
     * Adds openid to UserEntity as nullable TEXT. That is the type and nullability the openid
     * entry in validateMigration expects, so an upgraded table passes that check.
     */
    static final android.arch.persistence.room.a.a MIGRATION_1_2 = new android.arch.persistence.room.a.a(1, 2) {
        @Override
        public void migrate(android.arch.persistence.db.b database) {
            database.c("ALTER TABLE UserEntity  ADD COLUMN openid TEXT");
        }
    };


}
