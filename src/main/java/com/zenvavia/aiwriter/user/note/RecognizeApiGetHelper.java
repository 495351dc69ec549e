/*
 * Fetches the OCR credentials from the server for the current session and persists them in
 * RecognizeApiKeyStore. HdrHelper.requestOcr reads them later. Until this has succeeded once,
 * recognition uses its fixed fallback values.
 */
package com.zenvavia.aiwriter.user.note;

import android.util.Log;

import com.zenvavia.aiwriter.AIWriteApplication;
import com.zenvavia.aiwriter.UserSession;
import com.zenvavia.aiwriter.api.BaseObserver;
import com.zenvavia.aiwriter.api.RetrofitFactory;
import com.zenvavia.aiwriter.model.BaseEntity;
import com.zenvavia.aiwriter.api.RxSchedulers;
import com.zenvavia.aiwriter.model.jbean.RecognizeApiKeyBean;

import io.reactivex.Observable;

import java.util.HashMap;

public class RecognizeApiGetHelper {

    public static void fetchRecognizeApiKey() {
        HashMap<String, String> baseParams = buildBaseParams();
        Observable<BaseEntity<RecognizeApiKeyBean>> observable = RetrofitFactory.getApiService().getRecognizeApiKey(baseParams);
        BaseObserver<RecognizeApiKeyBean> observer = new BaseObserver<RecognizeApiKeyBean>(AIWriteApplication.Companion.getInstance()) {
            @Override
            protected void handleError(int code) {
                super.handleError(code);
                Log.d("RecognizeApiGetHelper", "recognizeGet onHandleError code = " + code);
            }

            @Override
            protected void onSuccess(RecognizeApiKeyBean requestBean) {
                Log.d("RecognizeApiGetHelper", "recognizeGet onHandleSuccess RecognizeApiKeyBean = " + requestBean);
                // A null response keeps the previously stored credentials, and so does an error,
                // which is only logged.
                if (requestBean != null) {
                    RecognizeApiKeyStore.saveRecognizeApiKey(AIWriteApplication.Companion.getInstance(), requestBean);
                }
            }
        };
        observable.compose(RxSchedulers.<BaseEntity<RecognizeApiKeyBean>>applySchedulers()).subscribe(observer);
    }

    private static HashMap<String, String> buildBaseParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("uId", UserSession.INSTANCE.getUid());
        params.put("accessToken", UserSession.INSTANCE.getAccessToken());
        return params;
    }
}
