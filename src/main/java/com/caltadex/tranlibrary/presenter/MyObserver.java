/*
 * Turns a raw translation reply into view and presenter callbacks. onNext reads the body, shows
 * the raw string to the view, extracts the translated text with TranJsonParse.getGoogleMsg and
 * hands it to ResponseImpl.onSuccess. Parse failures are counted in a static counter that all
 * instances share, so a presenter that retries on PARSE_ERROR is stopped by a TRAN_ERROR on the
 * sixth failure in a row. mError is set on a reported failure and keeps onComplete from telling
 * the view that the request finished.
 */
package com.caltadex.tranlibrary.presenter;

import android.text.TextUtils;
import android.util.Log;

import com.caltadex.tranlibrary.contract.TranContract;
import com.caltadex.tranlibrary.net.ApiException;
import com.caltadex.tranlibrary.net.CustomException;
import com.caltadex.tranlibrary.util.TranJsonParse;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;

import okhttp3.ResponseBody;

public class MyObserver implements Observer<ResponseBody> {
    /**
     * Marks one piece of a chained long translation. Such pieces leave onComplete to the
     * presenter.
     */
    private boolean isLong;
    private TranContract.View mView;
    /**
     * Limit on consecutive parse failures. After it is passed, TRAN_ERROR is reported instead of
     * the mapped error.
     */
    private final int ERROR_COUNT = 5;

    private boolean mError = false;

    public MyObserver(boolean isLong, TranContract.View mView, MyObserver.ResponseImpl onResponse) {
        this.onResponse = onResponse;
        this.mView = mView;
        this.isLong = isLong;
    }

    private ResponseImpl onResponse;


    @Override
    public void onSubscribe(Disposable d) {
        mError = false;
        if (mView !=null){
            mView.onSubscribe();
        }

    }

    @Override
    public void onNext(ResponseBody value) {
        try {
            String strMsg = value.string();
            // An empty body calls nothing on onResponse; only onComplete follows.
            if ( !TextUtils.isEmpty(strMsg)) {
                try {
                    if (mView != null) {
                        mView.onResponse(strMsg);
                    }
                    String msg = TranJsonParse.getGoogleMsg(strMsg);
                    onResponse.onSuccess(msg);
                    // A success resets the shared counter, so only consecutive failures count.
                    error = 0;
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (onResponse != null) {
                        error++;
                        Log.e("tran", "onNext: 翻译失败" + error);
                        ApiException e1;
                        // Failures one to five return the mapped error, which is PARSE_ERROR for
                        // JSON faults and is retried by the presenter. The sixth has error 6 > 5,
                        // resets the counter to 0 and returns TRAN_ERROR, which the presenter
                        // passes on to the view. mError is not set in that case, so a short
                        // request still reaches mView.onComplete.
                        if (error > ERROR_COUNT) {
                            error = 0;
                            e1 = new ApiException(CustomException.TRAN_ERROR, "");
                        } else {
                            mError = true;
                            e1 = CustomException.handleException(e);
                        }
                        onResponse.onTranError(e1);
                    }
                }
            }
        } catch (IOException e) {
            // A failed body read does not count toward ERROR_COUNT. It maps to UNKNOWN unless it
            // is a connect, unknown-host or timeout failure.
            e.printStackTrace();
            if (onResponse != null) {
                mError = true;
                onResponse.onTranError(CustomException.handleException(e));
            }
        }
    }

    // Kept across observers: each retry of an unparsable reply subscribes a new one, and the
    // count must reach ERROR_COUNT for the retries to end with TRAN_ERROR.
    private static int error = 0;

    @Override
    public void onError(Throwable e) {
        ApiException e1 = CustomException.handleException(e);
        Log.e("tran", "onError: " + e1.getDisplayMessage() + "\n" + e1.getCode());
        if (onResponse != null) {
            mError = true;
            onResponse.onTranError(e1);
        }
    }


    @Override
    public void onComplete() {
        // Long pieces never complete the view here; tran2 calls onComplete after the last piece.
        if (mView != null && !isLong && !mError) {
            mView.onComplete();
        }
    }

    interface ResponseImpl {
        public void onSuccess(String msg);

        void onTranError(ApiException e);
    }
}
