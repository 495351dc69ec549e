package com.zenvavia.aiwriter.room.dao;

import com.zenvavia.aiwriter.oss.UploadTask;

import java.util.List;

public interface UploadTaskDao {
    void insert(UploadTask task);

    void insert(List<UploadTask> tasks);

    void delete(UploadTask task);

    void update(UploadTask task);

    void deleteAll();

    void deleteById(String noteId);

    List<UploadTask> getTasksById(String noteId);

    List<UploadTask> getCacheFilesByType(String noteId, int fileType);

    /**
     * Moves every task filed under oldNoteId to newNoteId; old comes first.
     */
    void updateNoteId(String oldNoteId, String newNoteId);

}
