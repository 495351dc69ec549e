/*
 * Gson fills these fields from capitalized JSON keys: the key pair, the security token, the expiry
 * as raw text, the status and error details, and a nested OssPath that is itself Serializable, as
 * Java serialization of this object requires.
 */
package com.zenvavia.aiwriter.oss

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class OssAuthCredentials(
    @SerializedName("AccessKeyId") val accessKeyId: String,
    @SerializedName("OssPath") val ossPath: OssPath,
    @SerializedName("StatusCode") val statusCode: Int,
    @SerializedName("AccessKeySecret") val accessKeySecret: String,
    @SerializedName("SecurityToken") val securityToken: String,
    @SerializedName("Expiration") val expiration: String,
    @SerializedName("ErrorCode") val errorCode:String,
    @SerializedName("ErrorMessage") val errorMessage: String
) : Serializable
