/*
 * Reads the current user from the app's Room database. currentUser runs a query on every read and
 * falls back to a blank UserEntity when no user is stored. getAccessToken and getUid return an
 * empty string when their field is null or empty.
 */
package com.zenvavia.aiwriter

import com.zenvavia.aiwriter.room.RoomAiWriterDatabase
import com.zenvavia.aiwriter.room.bean.UserEntity

object UserSession {

    private fun logMissingUser() {
    }

    fun getAccessToken(): String {
        val accessToken = currentUser.accessToken
        if (accessToken == null || accessToken.isEmpty()) {
            logMissingUser()
            return ""
        }
        return accessToken
    }

    fun getUid(): String {
        val userEntity = currentUser
        if (userEntity.uid.isEmpty()) {
            logMissingUser()
            return ""
        }
        return userEntity.uid
    }


    val currentUser: UserEntity
        get() {
            val db = RoomAiWriterDatabase.getInstance(AIWriteApplication.getInstance())
            val users = db.userDao().all
            // When several users are stored, only the first returned row is used.
            return if (users != null && users.isNotEmpty()) users[0] else {
                logMissingUser()
                UserEntity()
            }
        }
}
