/*
 * Fetches and edits the user's note labels through the API service. Every request carries the
 * session's uid and access token. getNoteLabels replaces the local Room label table with the
 * server list and then notifies its callback. editNoteLabel reports the server's response through
 * its callback. Only the edit path shows an error toast.
 */
package com.zenvavia.aiwriter.user.note;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.UserSession;
import com.zenvavia.aiwriter.api.BaseObserver;
import com.zenvavia.aiwriter.api.RetrofitFactory;
import com.zenvavia.aiwriter.api.RxSchedulers;
import com.zenvavia.aiwriter.model.jbean.LabelInfo;
import com.zenvavia.aiwriter.model.jbean.NoteLabelEditBean;
import com.zenvavia.aiwriter.model.jbean.NoteLabelGetBean;
import com.zenvavia.aiwriter.room.RoomAiWriterDatabase;
import com.zenvavia.aiwriter.room.bean.LabelEntity;
import com.zenvavia.aiwriter.user.common.ToastHelper;

import com.zenvavia.aiwriter.model.BaseEntity;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NoteLabelLogic {

    public static interface NoteLabelGetCallback {
        void onLabelsLoaded();
    }

    public static interface NoteLabelEditCallback {
        void onLabelEdited(NoteLabelEditBean requestBean);
    }

    /**
     * These values are sent as the editType parameter, in decimal: "0", "1" or "2".
     */
    public static int EDIT_NONE = 0;
    public static int EDIT_ADD = 1;
    public static int EDIT_DELETE = 2;

    private static HashMap<String, String> buildBaseParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("uId", UserSession.INSTANCE.getUid());
        params.put("accessToken", UserSession.INSTANCE.getAccessToken());
        return params;
    }


    /**
     * The callback runs only on success and may be null. On error the user gets a toast, and
     * nothing is reported back.
     */
    public static void editNoteLabel(final Context context, int editType, String labelId, String labelName, final NoteLabelEditCallback callback) {
        HashMap<String, String> baseParams = buildEditParams(editType, labelId, labelName);
        Observable<BaseEntity<NoteLabelEditBean>> observable = RetrofitFactory.getApiService().noteLabelEdit(baseParams);
        BaseObserver<NoteLabelEditBean> observer = new BaseObserver<NoteLabelEditBean>(context) {
            @Override
            protected void handleError(int code) {
                super.handleError(code);
                Log.d("NoteLabelLogic", "noteLabelEdit onHandleError code = " + code);
                ToastHelper.showCustomToast(context, context.getResources().getString(R.string.handle_error));
            }

            @Override
            protected void onSuccess(NoteLabelEditBean requestBean) {
                Log.d("NoteLabelLogic", "noteLabelEdit onHandleSuccess NoteLabelGetBean = " + requestBean);
                if (callback != null) {
                    callback.onLabelEdited(requestBean);
                }
            }
        };
        observable.compose(RxSchedulers.<BaseEntity<NoteLabelEditBean>>applySchedulers()).subscribe(observer);
    }

    public static void getNoteLabels(final Context context, final NoteLabelGetCallback callback) {
        HashMap<String, String> baseParams = buildBaseParams();
        Observable<BaseEntity<NoteLabelGetBean>> observable = RetrofitFactory.getApiService().getNoteLabel(baseParams);
        BaseObserver<NoteLabelGetBean> observer = new BaseObserver<NoteLabelGetBean>(context) {
            @Override
            protected void handleError(int code) {
                super.handleError(code);
                Log.d("NoteLabelLogic", "getNoteLabel onHandleError code = " + code);
            }

            @Override
            protected void onSuccess(NoteLabelGetBean requestBean) {
                Log.d("NoteLabelLogic", "getNoteLabel onHandleSuccess NoteLabelGetBean = " + requestBean);
                // An empty or null list leaves the local table untouched and skips the callback.
                if (requestBean != null && requestBean.getList() != null && requestBean.getList().size() > 0) {
                    List<LabelInfo> labels = requestBean.getList();
                    List<LabelEntity> entities = new ArrayList<>();
                    for (LabelInfo label : labels) {
                        if (label != null) {
                            entities.add(new LabelEntity(label.getLabelId(), label.getLabelName()));
                        }
                    }
                    // 用服务端标签替换本地标签
                    if (entities.size() > 0) {
                        RoomAiWriterDatabase.getInstance(context).labelDao().deleteAll();
                        RoomAiWriterDatabase.getInstance(context).labelDao().insert(entities);
                    }
                    if (callback != null) {
                        callback.onLabelsLoaded();
                    }
                }
            }
        };
        observable.compose(RxSchedulers.<BaseEntity<NoteLabelGetBean>>applySchedulers()).subscribe(observer);
    }

    /**
     * Empty or null labelId and labelName are left out of the map, not sent blank. For example, an
     * add with no ID sends uId, accessToken, editType=1 and labelName.
     */
    private static HashMap<String, String> buildEditParams(int editType, String labelId, String labelName) {
        HashMap<String, String> params = new HashMap<>();
        params.put("uId", UserSession.INSTANCE.getUid());
        params.put("accessToken", UserSession.INSTANCE.getAccessToken());
        params.put("editType", String.valueOf(editType));
        if (!TextUtils.isEmpty(labelId)) {
            params.put("labelId", labelId);
        }
        if (!TextUtils.isEmpty(labelName)) {
            params.put("labelName", labelName);
        }
        return params;
    }
}
