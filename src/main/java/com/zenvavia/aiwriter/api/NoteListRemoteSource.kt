/*
 * Builds the parameter map for each variant of the note-list request and sends it through the
 * shared getNoteList call, returning the Observable without subscribing. Each map carries the
 * session uId and accessToken plus the requested count in number. The listType value picks the
 * mode: 0 for the plain list, 1 for keyword search and 2 for label filtering. Modes 1 and 2 both
 * put their filter in filterContent. Paging goes by beforeNoteId, and the plain list can also be
 * narrowed by latestGetTime.
 */
package com.zenvavia.aiwriter.api

import com.zenvavia.aiwriter.UserSession
import com.zenvavia.aiwriter.model.BaseEntity
import com.zenvavia.aiwriter.model.NoteListBean
import io.reactivex.Observable
import java.util.HashMap

class NoteListRemoteSource {
    companion object {
        /**
         * Returns a new instance on each call rather than a shared one, which works because the
         * class holds no state.
         */
        fun getInstance(): NoteListRemoteSource {
            return NoteListRemoteSource()
        }
    }

    /**
     * First page of the plain list, which sends no cursor parameter, unlike the other plain-list
     * calls.
     */
    fun loadFirstPage(number: Int): Observable<BaseEntity<NoteListBean>> {
        val params = HashMap<String, String>()
        params["uId"] = UserSession.getUid()
        params["accessToken"] = UserSession.getAccessToken()
        params["number"] = number.toString()
        params["listType"] = 0.toString()
        return RetrofitFactory.getApiService().getNoteList(params)
    }

    /**
     * latestGetTime is sent as its decimal string, so 42L becomes "42".
     */
    fun getNoteListByTime(number: Int, latestGetTime: Long): Observable<BaseEntity<NoteListBean>> {
        val params = HashMap<String, String>()
        params["uId"] = UserSession.getUid()
        params["accessToken"] = UserSession.getAccessToken()
        params["number"] = number.toString()
        params["listType"] = 0.toString()
        params["latestGetTime"] = latestGetTime.toString()
        return RetrofitFactory.getApiService().getNoteList(params)
    }

    /**
     * Same as loadFirstPage plus beforeNoteId, which sets the note the requested page is relative
     * to.
     */
    fun getNoteListBefore(number: Int, noteId: String): Observable<BaseEntity<NoteListBean>> {
        val params = HashMap<String, String>()
        params["uId"] = UserSession.getUid()
        params["accessToken"] = UserSession.getAccessToken()
        params["number"] = number.toString()
        params["listType"] = (0).toString()
        params["beforeNoteId"] = noteId
        return RetrofitFactory.getApiService().getNoteList(params)
    }

    /**
     * Search counterpart of getNoteListBefore, identical to searchNotes apart from the added
     * beforeNoteId.
     */
    fun searchNotesBefore(number: Int, keyword: String, noteId: String): Observable<BaseEntity<NoteListBean>> {
        val params = HashMap<String, String>()
        params["uId"] = UserSession.getUid()
        params["accessToken"] = UserSession.getAccessToken()
        params["number"] = number.toString()
        params["listType"] = (1).toString()
        params["filterContent"] = keyword
        params["beforeNoteId"] = noteId
        return RetrofitFactory.getApiService().getNoteList(params)
    }

    /**
     * The keyword is sent as given, so an empty string still goes out as filterContent.
     */
    fun searchNotes(number: Int, keyword: String): Observable<BaseEntity<NoteListBean>> {
        val params = HashMap<String, String>()
        params["uId"] = UserSession.getUid()
        params["accessToken"] = UserSession.getAccessToken()
        params["number"] = number.toString()
        params["listType"] = (1).toString()
        params["filterContent"] = keyword
        return RetrofitFactory.getApiService().getNoteList(params)
    }

    /**
     * The label id travels in filterContent, the same key as the search keyword, and only listType
     * 2 tells the two apart.
     */
    fun getNotesByLabelBefore(number: Int, labelId: String, noteId: String): Observable<BaseEntity<NoteListBean>> {
        val params = HashMap<String, String>()
        params["uId"] = UserSession.getUid()
        params["accessToken"] = UserSession.getAccessToken()
        params["number"] = number.toString()
        params["listType"] = (2).toString()
        params["filterContent"] = labelId
        params["beforeNoteId"] = noteId
        return RetrofitFactory.getApiService().getNoteList(params)
    }

    fun getNotesByLabel(number: Int, labelId: String): Observable<BaseEntity<NoteListBean>> {
        val params = HashMap<String, String>()
        params["uId"] = UserSession.getUid()
        params["accessToken"] = UserSession.getAccessToken()
        params["number"] = number.toString()
        params["listType"] = (2).toString()
        params["filterContent"] = labelId
        return RetrofitFactory.getApiService().getNoteList(params)
    }
}
