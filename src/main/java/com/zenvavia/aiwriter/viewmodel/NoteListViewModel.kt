/*
 * Exposes a paged note list and its network state, rebuilt on demand, and runs background jobs
 * that sync or delete stored notes. Each emission of refreshTrigger makes notePager build a new
 * Listing. pagedList and networkState then switch to that listing's own LiveData streams, so
 * observers follow only the latest one. Nothing is loaded until refresh is called, because the
 * trigger starts with no value. retry reuses the current listing, while onNotesLoaded and
 * deleteAllNotes read notes straight from the DAO on CommonPool.
 */
package com.zenvavia.aiwriter.viewmodel

import android.app.Application
import android.arch.core.util.Function
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import android.arch.paging.PagedList
import com.zenvavia.aiwriter.api.NoteListRemoteSource
import com.zenvavia.aiwriter.api.NoteRemoteSource
import com.zenvavia.aiwriter.repository.Listing
import com.zenvavia.aiwriter.repository.NetworkState
import com.zenvavia.aiwriter.repository.NoteListRepository
import com.zenvavia.aiwriter.repository.NoteRepository
import com.zenvavia.aiwriter.room.RoomAiWriterDatabase
import com.zenvavia.aiwriter.room.bean.NoteEntity
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.launch

class NoteListViewModel(application: Application) : AndroidViewModel(application) {

    private val database = RoomAiWriterDatabase.getInstance(application)
    private val notePager = NoteListRepository(RoomAiWriterDatabase.getInstance(application), NoteListRemoteSource.getInstance())
    private val noteRepository = NoteRepository(RoomAiWriterDatabase.getInstance(application), NoteRemoteSource.getInstance())

    private val refreshTrigger = MutableLiveData<Unit>()

    private val listing = Transformations.map(refreshTrigger) {
        notePager.buildListing()
    }

    val pagedList = Transformations.switchMap(listing, PagedListMapper)!!

    val networkState = Transformations.switchMap(listing, NetworkStateMapper)!!

    // Any emission rebuilds the listing
    fun refresh() {
        // setValue must run on the main thread; the mapping lambda ignores the null payload and
        // calls buildListing again on every emission.
        refreshTrigger.value = null
    }

    fun retry() {
        // This is null until a listing has been built, and then the call does nothing.
        val listing = this.listing.value
        listing?.refresh?.invoke()
    }

    private object PagedListMapper : Function<Listing<NoteEntity>, LiveData<PagedList<NoteEntity>>> {
        override fun apply(input: Listing<NoteEntity>): LiveData<PagedList<NoteEntity>> {
            return input.pagedList
        }
    }

    private object NetworkStateMapper : Function<Listing<NoteEntity>, LiveData<NetworkState>> {
        override fun apply(input: Listing<NoteEntity>): LiveData<NetworkState> {
            return input.networkState
        }
    }

    /**
     * The flag is held only in memory, so a new instance of this ViewModel syncs again on its
     * first load.
     */
    private var localNotesSynced = false

    /**
     * When the list first loads, the notes only this device holds (written offline, ids starting
     * with "_") are created on the server. Later loads leave it to the editor, which creates the
     * notes it saves itself.
     */
    fun onNotesLoaded() {
        if (localNotesSynced) {
            return
        }
        // The flag is set before the coroutine starts, so calls made while the sync is still
        // running return early instead of syncing the same notes twice.
        localNotesSynced = true
        launch(CommonPool) {
            database.noteDao().getNotes().filter { it.noteId.startsWith("_") }
                .forEach { noteRepository.syncLocalNote(it) }
        }
    }

    fun deleteAllNotes() {
        launch(CommonPool) {
            database.noteDao().getNotes().forEach {
                noteRepository.deleteNote(it)
            }
        }
    }
}
