package com.zenvavia.aiwriter.oss

import java.io.Serializable

/**
 * OssPath must also stay Serializable, or serializing this object fails.
 */
data class OssAuthCredentials(
    val AccessKeyId: String,
    val OssPath: OssPath,
    val StatusCode: Int,
    val AccessKeySecret: String,
    val SecurityToken: String,
    val Expiration: String,
    val ErrorCode:String,
    val ErrorMessage: String
) : Serializable
