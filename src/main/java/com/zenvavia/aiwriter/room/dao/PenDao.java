/*
 * Declares the Room queries on PenEntity rows: insert, update, delete, clearing, and lookups of
 * all pens, by ids or by MAC address.
 */
package com.zenvavia.aiwriter.room.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.zenvavia.aiwriter.room.bean.PenEntity;

import java.util.List;

@Dao
public interface PenDao {
    /**
     * With no conflict strategy, inserting an existing penId fails rather than replacing the row.
     */
    @Insert
    void insert(PenEntity... pen);

    @Delete
    void delete(PenEntity pen);

    @Update
    void update(PenEntity pen);

    @Query("DELETE FROM PenEntity")
    void clearTable();

    @Query("SELECT * FROM PenEntity")
    List<PenEntity> getAll();

    @Query("SELECT * FROM PenEntity WHERE penId IN (:penIds)")
    List<PenEntity> getAllByIds(long[] penIds);

    /**
     * Returns null when no pen has this address.
     */
    @Query("SELECT * FROM PenEntity WHERE macAddress = :address ")
    PenEntity getPenByMacAddress(String address);
}
