/*
 * Declares the Room operations on the `upload_task` table. Inserts replace a row on key conflict,
 * and deletes and lookups work either by one task or by noteId, with an optional integer file
 * type. updateNoteId moves every task of one note to another noteId in a single statement.
 */
package com.zenvavia.aiwriter.room.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.zenvavia.aiwriter.oss.UploadTask;

import java.util.List;

@Dao
public interface UploadTaskDao {
    /**
     * REPLACE means an inserted task whose key already exists replaces the stored row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(UploadTask task);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<UploadTask> tasks);

    @Delete
    void delete(UploadTask task);

    @Update
    void update(UploadTask task);

    @Query("DELETE FROM upload_task")
    void deleteAll();

    @Query("DELETE FROM upload_task WHERE noteId = :noteId ")
    void deleteById(String noteId);

    @Query("SELECT * FROM upload_task WHERE noteId = :noteId ")
    List<UploadTask> getTasksById(String noteId);

    @Query("SELECT * FROM upload_task WHERE noteId = :noteId AND fileType = :fileType")
    List<UploadTask> getCacheFilesByType(String noteId, int fileType);

    /**
     * Changes noteId on every row that has the old value; nothing happens when no row matches.
     */
    @Query("UPDATE upload_task SET noteId = :newNoteId WHERE noteId = :oldNoteId")
    void updateNoteId(String oldNoteId, String newNoteId);

}
