/*
 * Supplies a reusable transformer, applied with compose(), so that a request subscribes on
 * RxJava's io pool and its results are delivered on the Android main thread.
 */
package com.caltadex.tranlibrary.net;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 线程切换: 请求在 io 线程, 结果回到主线程
 */
public class RxScheduler {

    public static <T> ObservableTransformer<T, T> Obs_io_main() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                // subscribeOn picks the thread where the request starts; observeOn only moves the
                // downstream callbacks.
                return upstream.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }
}
