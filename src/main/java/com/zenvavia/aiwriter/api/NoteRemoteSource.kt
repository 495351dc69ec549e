/*
 * Sends note create, update and delete requests through the single editNote endpoint, told apart
 * by noteOperate values 0, 1 and 2, plus a separate clearNote request. Every request carries the
 * session uId and accessToken. Create and update also send the name, the creation and edit times,
 * and the label ids as a JSON array string.
 */
package com.zenvavia.aiwriter.api

import com.zenvavia.aiwriter.UserSession
import com.zenvavia.aiwriter.model.BaseEntity
import com.zenvavia.aiwriter.model.EditNoteResult
import com.zenvavia.aiwriter.model.jbean.BaseBean
import com.zenvavia.aiwriter.room.bean.NoteEntity
import io.reactivex.Observable
import org.json.JSONArray
import java.util.HashMap

class NoteRemoteSource {
    companion object {
        fun getInstance(): NoteRemoteSource {
            return NoteRemoteSource()
        }
    }

    /**
     * Serializes only each label's id, so two labels give a two-element array, and a null or empty
     * label list yields [].
     */
    private fun labelsToJson(note: NoteEntity): String {
        val array = JSONArray()
        note.label?.forEach {
            array.put(it.id)
        }
        return array.toString()
    }

    fun createNote(note: NoteEntity): Observable<BaseEntity<EditNoteResult>> {
        val params = HashMap<String, String>()
        params["uId"] = UserSession.getUid()
        params["accessToken"] = UserSession.getAccessToken()
        // Create sends no noteId, unlike every other operation here.
        params["noteOperate"] = "0"
        // 无标题情况
        params["noteName"] = note.noteName ?: ""
        params["createTime"] = note.createTime.toString()
        // modifyTime is sent under the key editTime.
        params["editTime"] = note.modifyTime.toString()
        // 标签数组
        params["labelList"] = labelsToJson(note)
        return RetrofitFactory.getApiService().editNote(params)
    }

    fun updateNote(note: NoteEntity): Observable<BaseEntity<EditNoteResult>> {
        val params = HashMap<String, String>()
        params["uId"] = UserSession.getUid()
        params["accessToken"] = UserSession.getAccessToken()
        params["noteOperate"] = "1"
        params["noteId"] = note.noteId
        // 无标题情况
        params["noteName"] = note.noteName ?: ""
        params["createTime"] = note.createTime.toString()
        params["editTime"] = note.modifyTime.toString()
        // 标签数组
        params["labelList"] = labelsToJson(note)
        return RetrofitFactory.getApiService().editNote(params)
    }

    fun deleteNote(note: NoteEntity): Observable<BaseEntity<EditNoteResult>> {
        val params = HashMap<String, String>()
        params["uId"] = UserSession.getUid()
        params["accessToken"] = UserSession.getAccessToken()
        params["noteOperate"] = "2"
        // Delete sends only the id, leaving out the name, times and labels.
        params["noteId"] = note.noteId
        return RetrofitFactory.getApiService().editNote(params)
    }

    /**
     * Uses its own endpoint and yields a plain BaseBean result instead of EditNoteResult.
     */
    fun clearNote(note: NoteEntity): Observable<BaseEntity<BaseBean>> {
        val params = HashMap<String, String>()
        params["uId"] = UserSession.getUid()
        params["accessToken"] = UserSession.getAccessToken()
        params["noteId"] = note.noteId
        return RetrofitFactory.getApiService().clearNote(params)
    }
}
