/*
 * Declares the Room queries on UserEntity rows: insert, update, delete, clearing, and reads of all
 * users or by ids.
 */
package com.zenvavia.aiwriter.room.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.zenvavia.aiwriter.room.bean.UserEntity;

import java.util.List;

@Dao
public interface UserDao {
    /**
     * With no conflict strategy, inserting an uid already stored fails instead of replacing it.
     */
    @Insert
    void insert(UserEntity... users);

    @Delete
    void delete(UserEntity user);

    @Update
    void update(UserEntity user);

    @Query("DELETE FROM UserEntity")
    void clearTable();

    @Query("SELECT * FROM UserEntity")
    List<UserEntity> getAll();

    @Query("SELECT * FROM UserEntity WHERE uid IN (:ids)")
    List<UserEntity> getAllByIds(long[] ids);
}
