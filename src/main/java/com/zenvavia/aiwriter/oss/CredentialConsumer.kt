/*
 * Converts an OSS credentials response into a federation token stored in the caller's shared Ref,
 * then saves the returned bucket name and the audio, dot and image path prefixes in AppPrefs. A
 * nonzero status code throws ClientException before the Ref or the preferences are touched.
 */
package com.zenvavia.aiwriter.oss

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken
import com.zenvavia.aiwriter.AppLog
import com.zenvavia.aiwriter.AppPrefs
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

internal class CredentialConsumer(private val ref: Ref.ObjectRef<OSSFederationToken>) : Consumer<OssAuthCredentials> {
    override fun accept(credentials: OssAuthCredentials) {
        AppLog.logInfo("OssAuthCredentials", credentials.toString())
        if (credentials.statusCode != 0) {
            throw ClientException("ErrorCode: " + credentials.errorCode + "| ErrorMessage: " + credentials.errorMessage)
        }
        // The caller reads ref.element once subscribe returns, so this assignment is the only way
        // the token reaches it.
        ref.element = OSSFederationToken(credentials.accessKeyId,
            credentials.accessKeySecret,
            credentials.securityToken,
            credentials.expiration)

        val ossPath = credentials.ossPath

        // The prefixes are overwritten on every successful response, so they always follow the
        // latest credentials.
        with(AppPrefs){
            setOssBucket(ossPath.bucketName)
            setOssAudioFilePrefix(ossPath.recordPath)
            setOssDotFilePrefix(ossPath.dotPath)
            setOssImgFilePrefix(ossPath.imagePath)
        }
    }
}
