/*
 * An OkHttp interceptor that adds the same two common parameters, appId and serVer, to outgoing
 * requests before passing them down the chain. POST requests get them merged into the form body
 * and GET requests get them as query parameters. Requests with any other method go through
 * unchanged.
 */
package com.zenvavia.aiwriter.api

import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class AppParamInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        var request = chain.request()

        when (request.method()) {

            "POST" -> request = addFormParams(request)

            "GET" -> request = addCommonParams(request)

        }

        return chain.proceed(request)

    }

    /**
     * 给表单添加公共参数
     */
    private fun addFormParams(request: Request): Request {

        // Only form-encoded POST bodies are rebuilt, and JSON, multipart or empty bodies are
        // returned as they came.
        if (request.body() is FormBody) {

            val newFormBody = FormBody.Builder()

            val oidFormBody = request.body() as FormBody

            for (i in 0 until oidFormBody.size()) {

                newFormBody.add(oidFormBody.name(i), oidFormBody.value(i))

            }

            // The original fields are copied first in their order and the common ones are appended
            // last, so a field already named appId is sent twice.
            val formBody = newFormBody.add("appId", "YOUR_APP_ID").add("serVer", "1.4").build()

            return request.newBuilder().post(formBody).build()

        }

        return request

    }

    /**
     * 给GET添加公共参数
     */
    private fun addCommonParams(request: Request): Request {

        val url = request.url().newBuilder()
                .addQueryParameter("appId", "YOUR_APP_ID")
                .addQueryParameter("serVer", "1.4")
                .build()

        return request.newBuilder().url(url).build()

    }

}
