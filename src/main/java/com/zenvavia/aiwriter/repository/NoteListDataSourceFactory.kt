/*
 * Creates a new NoteListDataSource with the same query arguments each time the paging library asks
 * for one, both on the first load and after each invalidate. It posts each new source to
 * sourceLiveData, so observers switch to that source's state streams.
 */
package com.zenvavia.aiwriter.repository

import android.arch.lifecycle.MutableLiveData
import android.arch.paging.DataSource
import com.zenvavia.aiwriter.api.NoteListRemoteSource
import com.zenvavia.aiwriter.room.bean.NoteEntity
import java.util.concurrent.Executor

class NoteListDataSourceFactory(
    private val noteListApi: NoteListRemoteSource,
    private val keyword: String,
    private val listType: Int,//1 search note, any other value get label note
    private val retryExecutor: Executor) : DataSource.Factory<String, NoteEntity>() {
    val sourceLiveData = MutableLiveData<NoteListDataSource>()
    override fun create(): DataSource<String, NoteEntity> {
        val source = NoteListDataSource(noteListApi, keyword, listType,retryExecutor)
        sourceLiveData.postValue(source)
        return source
    }
}
