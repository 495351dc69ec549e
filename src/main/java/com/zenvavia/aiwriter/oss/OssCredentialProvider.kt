/*
 * Supplies the OSS SDK with a federation token fetched from the app's API, using the current
 * user's uid and access token.
 */
package com.zenvavia.aiwriter.oss

import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken
import com.zenvavia.aiwriter.UserSession
import com.zenvavia.aiwriter.api.RetrofitFactory
import kotlin.jvm.internal.Ref

class OssCredentialProvider : OSSFederationCredentialProvider() {
    override fun getFederationToken(): OSSFederationToken {
        val ref = Ref.ObjectRef<OSSFederationToken>()
        ref.element = OSSFederationToken("", "", "", 0)

        val params = HashMap<String, String>()
        params.put("uId", UserSession.getUid())
        params.put("accessToken", UserSession.getAccessToken())
        RetrofitFactory.getApiService().getOssAuthCredentials(params)
            .subscribe(CredentialConsumer(ref), ErrorConsumer)
        // Returns whatever the Ref holds once subscribe returns: the token from
        // CredentialConsumer, or the empty placeholder.
        return ref.element
    }

}
