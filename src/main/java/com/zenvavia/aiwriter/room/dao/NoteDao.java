/*
 * Declares the Room queries on the notes table: replacing inserts, update, delete by entity or
 * noteId, clearing, and reads ordered newest modification first.
 */
package com.zenvavia.aiwriter.room.dao;

import android.arch.paging.DataSource;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.zenvavia.aiwriter.room.bean.NoteEntity;

import java.util.List;

@Dao
public interface NoteDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(NoteEntity note);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<NoteEntity> notes);

    @Delete
    void delete(NoteEntity note);

    @Update
    void update(NoteEntity note);

    @Query("DELETE FROM notes WHERE noteId = :noteId")
    void delete(String noteId);

    @Query("DELETE FROM notes")
    void deleteAll();

    /** Newest modification first. */
    @Query("SELECT * FROM notes ORDER BY modifyTime desc")
    List<NoteEntity> getNotes();

    @Query("SELECT * FROM notes WHERE noteId = :noteId")
    List<NoteEntity> getNote(String noteId);

    /**
     * Holds at most the most recently modified note; empty when the table is empty.
     */
    @Query("SELECT * FROM notes ORDER BY modifyTime desc limit 1")
    List<NoteEntity> getLastNote();

    /**
     * Same order as getNotes, but as a paging factory so a paged list loads it page by page.
     */
    @Query("SELECT * FROM notes ORDER BY modifyTime desc")
    DataSource.Factory<Integer, NoteEntity> getNotesAsDataSource();
}
