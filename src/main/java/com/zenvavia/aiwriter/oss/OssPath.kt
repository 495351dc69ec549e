/*
 * Bucket name plus record, image and dot path strings, made Serializable for OssAuthCredentials.
 */
package com.zenvavia.aiwriter.oss

import java.io.Serializable

data class OssPath(
    val bucketName: String,
    val recordPath: String,
    val imagePath: String,
    val dotPath: String
): Serializable
