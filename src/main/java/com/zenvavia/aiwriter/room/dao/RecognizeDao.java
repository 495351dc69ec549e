/*
 * Declares the Room queries on RecognizeEntity rows, the recognition text kept per note: insert,
 * update, delete, clearing, and reads of one note, all rows, or by ids.
 */
package com.zenvavia.aiwriter.room.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.zenvavia.aiwriter.room.bean.RecognizeEntity;

import java.util.List;

@Dao
public interface RecognizeDao {
    /**
     * With no conflict strategy, a second insert for the same noteId fails rather than replacing
     * the row.
     */
    @Insert
    void insert(RecognizeEntity... recognizeEntitys);

    @Delete
    void delete(RecognizeEntity recognizeEntity);

    @Update
    void update(RecognizeEntity recognizeEntity);

    @Query("DELETE FROM RecognizeEntity")
    void clearTable();

    /**
     * Returns null when the note has no stored result.
     */
    @Query("SELECT * FROM RecognizeEntity WHERE noteId = :noteId ")
    RecognizeEntity getRecognizeByNoteId(String noteId);

    @Query("SELECT * FROM RecognizeEntity")
    List<RecognizeEntity> getAll();

    @Query("SELECT * FROM RecognizeEntity WHERE noteId IN (:noteIds)")
    List<RecognizeEntity> getAllByIds(long[] noteIds);
}
