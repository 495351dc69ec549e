/*
 * Builds, once at class load, the OkHttp client and Retrofit instance that every ApiService call
 * goes through, and hands out the single ApiService proxy. Requests pass the interceptors in the
 * order they were added: a token header is set, then AppParamInterceptor runs, then the BASIC
 * logger records the request line and response status. Loading this class requires
 * AIWriteApplication's instance to already exist, because the SSL socket factory is built from the
 * raw server resource at that moment.
 */
package com.zenvavia.aiwriter.api;

import android.util.Log;

import com.zenvavia.aiwriter.AIWriteApplication;
import com.zenvavia.aiwriter.BuildConfig;
import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.api.ssl.CertSocketFactory;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitFactory {

    /**
     * Both the client and the ApiService are static initializers, so they are created the first
     * time RetrofitFactory is used. An exception here makes the class fail to initialize, and
     * later uses of it also fail.
     */
    private static OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Request.Builder newRequestBuilder = chain.request().newBuilder();
                    String token = "123";
                    newRequestBuilder.header("token", token);
                    Request newRequest = newRequestBuilder.build();
                    return chain.proceed(newRequest);
                }
            })
            .addInterceptor(new AppParamInterceptor())
            .addInterceptor(new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    Log.d("RetrofitFactory", "httpClient log message = " + message);
                }
            }).setLevel(HttpLoggingInterceptor.Level.BASIC))
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .sslSocketFactory(CertSocketFactory.createSocketFactory(AIWriteApplication.Companion.getInstance().getResources().openRawResource(R.raw.server)))
            .build();

    /**
     * The Gson converter decodes response bodies, and the RxJava2 adapter is what lets ApiService
     * methods return Observable.
     */
    private static ApiService apiService = new Retrofit.Builder()
            .baseUrl(BuildConfig.API_BASE_URL)
            .addConverterFactory(GsonConverterFactory.create(buildGson()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(okHttpClient)
            .build()
            .create(ApiService.class);

    public static ApiService getApiService() {
        return apiService;
    }


    /**
     * Lenient parsing accepts slightly malformed JSON, and IDENTITY naming maps JSON keys to Java
     * field names exactly as written.
     */
    private static Gson buildGson() {
        return new GsonBuilder()
                .setLenient().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();

    }
}
