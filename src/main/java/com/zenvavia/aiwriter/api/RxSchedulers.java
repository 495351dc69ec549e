/*
 * Supplies a reusable transformer that callers add to an ApiService Observable chain with compose.
 * It subscribes to the request on the io scheduler and delivers results on the Android main
 * thread, so observers such as BaseObserver can touch views and dialogs.
 */
package com.zenvavia.aiwriter.api;

import android.util.Log;

import com.zenvavia.aiwriter.AIWriteApplication;
import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.user.common.NetworkHelper;
import com.zenvavia.aiwriter.user.common.ToastHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class RxSchedulers {
    /**
     * The method is generic so one call serves any item type. Each call returns a fresh
     * transformer that holds no state of its own.
     */
    public static <T> ObservableTransformer<T, T> applySchedulers() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                return upstream.subscribeOn(Schedulers.io())
                        // warns the user when subscribing without a network connection
                        .doOnSubscribe(new Consumer<Disposable>() {
                            @Override
                            public void accept(Disposable disposable) throws Exception {
                                if (!NetworkHelper.isNetworkAvailable()) {
                                    Log.d("RxSchedulers", "RxSchedulers accept Utils.isNetworkAvailable() = " + NetworkHelper.isNetworkAvailable());
                                    ToastHelper.showCustomToast(AIWriteApplication.Companion.getInstance(), AIWriteApplication.Companion.getInstance().getResources().getString(R.string.connect_net));
                                }
                            }
                        })

                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }
}
