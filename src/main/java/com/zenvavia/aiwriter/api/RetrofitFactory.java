package com.zenvavia.aiwriter.api;

import android.util.Log;

import com.zenvavia.aiwriter.AIWriteApplication;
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
     * Interceptors run in the order added, so the token header is set before AppParamInterceptor
     * and the logger see the request. This is built when the class loads and opens raw/server
     * through the application instance, so that instance must exist before this class is first
     * used.
     */
    private static OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .a(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Request.Builder newRequestBuilder = chain.request().newBuilder();
                    String token = "123";
                    newRequestBuilder.b("token", token);
                    Request newRequest = newRequestBuilder.build();
                    return chain.proceed(newRequest);
                }
            })
            .a(new AppParamInterceptor())
            .a(new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                // BASIC logging prints only the request and response lines, so form bodies such as
                // the login password are not logged.
                @Override
                public void log(String message) {
                    Log.d("RetrofitFactory", "httpClient log message = " + message);
                }
            }).setLevel(HttpLoggingInterceptor.Level.BASIC))
            .a(30, TimeUnit.SECONDS)
            .b(30, TimeUnit.SECONDS)
            .a(CertSocketFactory.createSocketFactory(AIWriteApplication.Companion.getInstance().getResources().openRawResource(R.raw.server)))
            .build();

    /**
     * Declared after okHttpClient, so that field is already set when this initializer runs. The
     * base URL ends in a slash, which lets the relative paths in ApiService append under it.
     */
    private static ApiService apiService = new Retrofit.Builder()
            .baseUrl("https://api.example/")
            .addConverterFactory(GsonConverterFactory.create(buildGson()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.a())
            .client(okHttpClient)
            .build()
            .create(ApiService.class);

    /**
     * Every caller shares the single client and service built above.
     */
    public static ApiService getApiService() {
        return apiService;
    }


    /**
     * IDENTITY keeps JSON keys exactly equal to the Java field names.
     */
    private static Gson buildGson() {
        return new GsonBuilder()
                .a().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();

    }
}
