/*
 * Declares the Room queries on the labels table: reading all labels or one by content, inserts
 * that replace a row with the same key, update, delete by entity and clearing the table.
 */
package com.zenvavia.aiwriter.room.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.zenvavia.aiwriter.room.bean.LabelEntity;

import java.util.List;

@Dao
public interface LabelDao {
    @Query("SELECT * FROM labels")
    List<LabelEntity> getLabels();

    /**
     * Yields null when no label has this content.
     */
    @Query("SELECT * FROM labels WHERE content = :content")
    LabelEntity getLabelByContent(String content);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(LabelEntity label);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<LabelEntity> labels);

    @Update
    void update(LabelEntity label);

    @Delete
    void delete(LabelEntity label);

    @Query("DELETE FROM labels")
    void deleteAll();
}
