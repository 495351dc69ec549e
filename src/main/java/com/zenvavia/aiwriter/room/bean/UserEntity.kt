package com.zenvavia.aiwriter.room.bean

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * The signed-in user; the table holds at most the one who signed in last.
 */
@Entity
class UserEntity {
    @PrimaryKey
    var uid: String = ""
    var accessToken: String? = null
    var expireTime: String? = null
    var refreshToken: String? = null
    var phoneNum: String? = null
    var password: String? = null
    var unionid: String? = null
    var openid: String? = null
    var nickname: String? = null
    var nickImage: String? = null
}
