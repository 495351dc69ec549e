/*
 * Declares the server's HTTP endpoints as a Retrofit interface, which RetrofitFactory turns into
 * one shared instance. Each relative path is resolved against BuildConfig.API_BASE_URL, and each
 * JSON body is decoded with Gson. Every method except getOssAuthCredentials yields a BaseEntity
 * wrapper whose error code BaseObserver checks before handing the result on; getOssAuthCredentials
 * has its body decoded straight into OssAuthCredentials. Callers normally add
 * RxSchedulers.applySchedulers() so that the request runs on the io scheduler and results arrive
 * on the main thread. Each returned Observable is cold: nothing is sent until it is subscribed,
 * and every new subscription sends the request again.
 */
package com.zenvavia.aiwriter.api;

import com.zenvavia.aiwriter.model.BaseEntity;
import com.zenvavia.aiwriter.model.EditNoteResult;
import com.zenvavia.aiwriter.model.NoteListBean;
import com.zenvavia.aiwriter.model.jbean.AuthenticateInfo;
import com.zenvavia.aiwriter.model.jbean.BaseBean;
import com.zenvavia.aiwriter.model.jbean.NoteLabelEditBean;
import com.zenvavia.aiwriter.model.jbean.NoteLabelGetBean;
import com.zenvavia.aiwriter.model.jbean.RecognizeApiKeyBean;
import com.zenvavia.aiwriter.model.jbean.RecognizeGetBean;
import com.zenvavia.aiwriter.model.jbean.RecognizeUploadBean;
import com.zenvavia.aiwriter.model.jbean.StoreList;
import com.zenvavia.aiwriter.oss.OssAuthCredentials;

import io.reactivex.Observable;

import java.util.HashMap;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface ApiService {

    @FormUrlEncoded
    @POST("user/authenticate/")
    Observable<BaseEntity<AuthenticateInfo>> authenticate(@Field("appId") String appId,
                                                            @Field("name") String name,
                                                            @Field("password") String password,
                                                            @Field("platformInfo") String platformInfo,
                                                            @Field("language") String language);

    /**
     * Uses the same body shape as authenticate, but the account is identified by a third-party
     * type and ids instead of a name and password. Both calls return AuthenticateInfo inside
     * BaseEntity.
     */
    @FormUrlEncoded
    @POST("user/third/authenticate/")
    Observable<BaseEntity<AuthenticateInfo>> thirdAuthenticate(@Field("appId") String appId,
                                                                 @Field("thirdType") String thirdType,
                                                                 @Field("thirdUId") String thirdUId,
                                                                 @Field("thirdOtherId") String thirdOtherId,
                                                                 @Field("platformInfo") String platformInfo,
                                                                 @Field("language") String language);

    @GET("note/get/")
    Observable<BaseEntity<NoteListBean>> getNoteList(@QueryMap HashMap<String, String> params);

    @FormUrlEncoded
    @POST("note/edit/")
    Observable<BaseEntity<EditNoteResult>> editNote(@FieldMap HashMap<String, String> params);

    /**
     * Like editNote, this posts the caller's map as form fields. Its result type is BaseBean, so
     * callers learn the outcome mainly from BaseEntity's error code.
     */
    @FormUrlEncoded
    @POST("note/clear/")
    Observable<BaseEntity<BaseBean>> clearNote(@FieldMap HashMap<String, String> params);

    /**
     * 获取OssCredentials
     *
     * @param params params
     * @return OssCredentials
     */
    @GET("aliyun/oss/sts/")
    Observable<OssAuthCredentials> getOssAuthCredentials(@QueryMap HashMap<String, String> params);


    /**
     * 获取标签信息
     *
     * @param params params
     * @return Notelabel info
     */
    @GET("note/label/get/")
    Observable<BaseEntity<NoteLabelGetBean>> getNoteLabel(@QueryMap HashMap<String, String> params);

    /**
     * 编辑标签信息
     *
     * @param params params
     * @return Notelabel info
     */
    @FormUrlEncoded
    @POST("note/label/edit/")
    Observable<BaseEntity<NoteLabelEditBean>> noteLabelEdit(@FieldMap HashMap<String, String> params);

    /**
     * 提交意见反馈
     *
     * @param params params
     * @return base obj
     */
    @FormUrlEncoded
    @POST("user/feedback/")
    Observable<BaseEntity<BaseBean>> submitFeedback(@FieldMap HashMap<String, String> params);

    /**
     * 获取识别结果
     *
     * @param params params
     * @return RecognizeAPIResult info
     */
    @GET("note/recognize/get/")
    Observable<BaseEntity<RecognizeGetBean>> getRecognizeResult(@QueryMap HashMap<String, String> params);

    /**
     * 上传识别文件
     *
     * @param params params
     * @return upload info
     */
    @FormUrlEncoded
    @POST("note/recognize/upload/")
    Observable<BaseEntity<RecognizeUploadBean>> recognizeUpload(@FieldMap HashMap<String, String> params);

    /**
     * 获取识别API Key
     *
     * @param params params
     * @return API Key info
     */
    @GET("note/recognize/api/get/")
    Observable<BaseEntity<RecognizeApiKeyBean>> getRecognizeApiKey(@QueryMap HashMap<String, String> params);

    /**
     * 获取商店列表
     *
     * @param params params
     * @return list
     */
    @GET("user/getShop/")
    Observable<BaseEntity<StoreList>> getStoreListCn(@QueryMap HashMap<String, String> params);

    /**
     * 获取商店列表(国际版)
     *
     * @param params params
     * @return list
     */
    @GET("user/getInternationShop/")
    Observable<BaseEntity<StoreList>> getStoreListEn(@QueryMap HashMap<String, String> params);
}
