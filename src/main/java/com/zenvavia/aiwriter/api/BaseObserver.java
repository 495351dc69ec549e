/*
 * Base class for subscribers to ApiService calls. It closes the shared LoadingDialog when a reply
 * or a failure arrives. A BaseEntity with error code 0 is routed to onSuccess; any other code goes
 * to handleError, and a transport failure goes there as -1.
 */
package com.zenvavia.aiwriter.api;

import android.content.Context;
import android.util.Log;

import com.zenvavia.aiwriter.model.BaseEntity;
import com.zenvavia.aiwriter.widget.LoadingDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class BaseObserver<T> implements Observer {
    private Context appContext;

    protected BaseObserver(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public void onComplete() {
        Log.d("BaseObserver", "onComplete");
    }

    @Override
    public void onError(Throwable e) {
        Log.e("BaseObserver", "error:" + e.toString());
        // A failed request (no network, a timeout) ends like an error code: the loading dialog
        // closes and the subclass is told.
        LoadingDialog.dismiss();
        handleError(-1);
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(Object o) {
        // Items are cast without a check, so the stream must emit BaseEntity objects.
        handleResponse((BaseEntity<T>) o);
    }

    protected abstract void onSuccess(T t);

    protected void handleError(int errorCode) {
        Log.d("BaseObserver", "onHandleError code = " + errorCode);
    }

    /**
     * Example: errorCode 0 passes getResult() to onSuccess, while errorCode 5 calls
     * handleError(5).
     */
    public void handleResponse(BaseEntity<T> response) {
        LoadingDialog.dismiss();
        if (response.getErrorCode() == 0) {
            onSuccess(response.getResult());
        } else {
            handleError(response.getErrorCode());
        }
    }
}
