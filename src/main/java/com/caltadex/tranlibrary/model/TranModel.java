/*
 * Implements the Model contract by forwarding each URL to the matching method of the API held by
 * the RetrofitClient singleton. The Observable is returned as it comes back, so subscribing to it
 * is left entirely to the caller.
 */
package com.caltadex.tranlibrary.model;

import com.caltadex.tranlibrary.contract.TranContract;
import com.caltadex.tranlibrary.net.RetrofitClient;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

public class TranModel implements TranContract.Model {


    @Override
    public Observable<ResponseBody> getTranKt(String url) {
        return RetrofitClient.getInstance().getApi().getTranKt(url);
    }

    @Override
    public Observable<ResponseBody> tranTextStr(String url) {
        return RetrofitClient.getInstance().getApi().tranTextStr(url);
    }

    @Override
    public Observable<ResponseBody> ttsTextStr(String url) {
        return RetrofitClient.getInstance().getApi().ttsTextStr(url);
    }
}
