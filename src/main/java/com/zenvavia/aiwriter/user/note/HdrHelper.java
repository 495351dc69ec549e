/*
 * Recognises the handwriting of the current note and uploads the text. recognizeStrokes loads the
 * strokes of the note cached in PenCacheManager. recognizeInBackground starts a thread that calls
 * the OCR client with credentials from RecognizeApiKeyStore and a language derived from the
 * locale. On a "success" message, uploadRecognizeResult posts the text with the session's uid and
 * token. Every failure along the path is only logged, and nothing is retried.
 */
package com.zenvavia.aiwriter.user.note;

import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import com.zenvavia.aiwriter.AIWriteApplication;
import com.zenvavia.aiwriter.UserSession;
import com.zenvavia.aiwriter.api.BaseObserver;
import com.zenvavia.aiwriter.api.RetrofitFactory;
import com.zenvavia.aiwriter.api.RxSchedulers;
import com.zenvavia.aiwriter.model.jbean.RecognizeApiKeyBean;
import com.zenvavia.aiwriter.model.jbean.RecognizeUploadBean;
import com.zenvavia.aiwriter.model.jbean.StrokeList;
import com.zenvavia.aiwriter.pen.activity.HDRActivity;
import com.zenvavia.lib.pen.cache.NoteCacheModel;
import com.zenvavia.lib.pen.cache.PenCacheManager;
import com.zenvavia.lib.pen.model.PenStroke;

import com.zenvavia.aiwriter.model.BaseEntity;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class HdrHelper {

    /**
     * Does nothing when there is no current note, or when loadStrokes delivers null. The noteId
     * passed in is used only for the upload and is not compared with the cached note.
     */
    public static void recognizeStrokes(final String noteId) {
        final StrokeList strokeList = new StrokeList();
        NoteCacheModel cacheModel = PenCacheManager.getInstance().getCurrentNote();
        if (cacheModel != null) {
            cacheModel.loadStrokes(new Function1<ArrayList<PenStroke>, Unit>() {
                @Override
                public Unit invoke(ArrayList<PenStroke> strokes) {
                    if (strokes == null) {
                        return null;
                    }
                    strokeList.setStrokes(strokes);
                    HdrHelper.recognizeInBackground(noteId, strokeList);
                    return null;
                }
            });
        }
    }

    /**
     * Builds the OCR request. The credentials, language, strokes and timeout are all filled in
     * here.
     */
    private static com.obbelix.sdk.OcrClient.RecognizeResult requestOcr(StrokeList strokeList) {
        com.obbelix.sdk.OcrClient.RecognizeRequest request = new com.obbelix.sdk.OcrClient.RecognizeRequest();
        // 未获取到服务端下发的识别Key时使用的默认值
        String APPID = "YOUR_OBBELIX_APP_ID";
        String KEY = "YOUR_OBBELIX_API_KEY";

        RecognizeApiKeyBean apiKeyBean = RecognizeApiKeyStore.getRecognizeApiKey(AIWriteApplication.Companion.getInstance());
        // The stored credentials are used only when both the ID and the key are non-empty.
        // Otherwise both fixed values above are used together, so a stored ID is never paired with
        // a default key.
        if (apiKeyBean == null || TextUtils.isEmpty(apiKeyBean.getApiId()) || TextUtils.isEmpty(apiKeyBean.getApiKey())) {
            request.appId = APPID;
            request.key = KEY;
        } else {
            request.appId = apiKeyBean.getApiId();
            request.key = apiKeyBean.getApiKey();
        }

        Configuration conf = AIWriteApplication.Companion.getInstance().getResources().getConfiguration(); // 获取设备配置信息
        // The language code ignores the region, so zh_CN and zh_TW both yield "zh". A locale such
        // as "fr" falls through to "chi".
        String appLanguage = conf.locale.getLanguage();
        // 识别语言：中文为chi，英文为eng，其他语言按中文识别
        if ("zh".equals(appLanguage)) {
            request.type = "chi";
        } else if ("en".equals(appLanguage)) {
            request.type = "eng";
        } else {
            request.type = "chi";
        }


        request.strokes = strokeList.getPointStr();
        // The request may wait up to 10000 ms, or 10 seconds. That wait happens on the thread
        // created in recognizeInBackground.
        request.timeoutMillis = 10000;
        return com.obbelix.sdk.OcrClient.recognize(request);
    }

    private static void recognizeInBackground(final String noteId, final StrokeList strokeList) {
        // A new thread is started for each call, so the OCR wait does not run on the caller's
        // thread. Concurrent calls each get their own thread.
        Thread req = new Thread(new Runnable() {
            @Override
            public void run() {
                com.obbelix.sdk.OcrClient.RecognizeResult result;
                try {
                    result = requestOcr(strokeList);

                    if (result != null) {
                        // Only an exact "success" message triggers the upload. Any other message,
                        // a null result, or an exception is logged and dropped.
                        if ("success".equals(result.message)) {
                            Log.d("HdrHelper", "SUCCESS_MESSAGE callBackToMeOutInfo.recognize_result = " + result.recognizeResult);
                            uploadRecognizeResult(noteId, result.recognizeResult);
                        } else {
                            Log.d("HdrHelper", "SUCCESS_MESSAGE callBackToMeOutInfo.message = " + result.message);
                        }

                    } else {
                        Log.d("HdrHelper", "ERROR_MESSAGE ERROR_MESSAGE = " + "识别错误");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        req.start();
    }

    /**
     * Called from the recognition thread. The upload's result is only logged, and no caller is
     * notified.
     */
    private static void uploadRecognizeResult(String noteId, String recgData) {
        HashMap<String, String> baseParams = buildUploadParams(noteId, recgData);
        Observable<BaseEntity<RecognizeUploadBean>> observable = RetrofitFactory.getApiService().recognizeUpload(baseParams);
        BaseObserver<RecognizeUploadBean> observer = new BaseObserver<RecognizeUploadBean>(AIWriteApplication.Companion.getInstance()) {
            @Override
            protected void handleError(int code) {
                super.handleError(code);
                Log.d("HdrHelper", "recognizeUpload onHandleError code = " + code);
            }

            @Override
            protected void onSuccess(RecognizeUploadBean requestBean) {
                Log.d("HdrHelper", "recognizeUpload onHandleSuccess RecognizeUploadBean = " + requestBean);
            }
        };
        observable.compose(RxSchedulers.<BaseEntity<RecognizeUploadBean>>applySchedulers()).subscribe(observer);
    }

    /**
     * The upload time is the epoch millis at the moment the params are built. The language comes
     * from the static HDRActivity.language, not from the OCR request type.
     */
    private static HashMap<String, String> buildUploadParams(String noteId, String recgData) {
        HashMap<String, String> params = new HashMap<>();
        params.put("uId", UserSession.INSTANCE.getUid());
        params.put("accessToken", UserSession.INSTANCE.getAccessToken());
        params.put("language", String.valueOf(HDRActivity.language));
        params.put("noteId", noteId);
        params.put("uploadTime", String.valueOf(System.currentTimeMillis()));
        params.put("recgData", recgData);
        return params;
    }
}
