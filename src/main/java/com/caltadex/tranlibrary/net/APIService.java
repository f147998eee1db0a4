/*
 * Declares three Retrofit GET calls. Each takes the full request URL, query included, through @Url
 * and emits the response body unparsed.
 */
package com.caltadex.tranlibrary.net;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Url;

public interface APIService {

    /**
     * 翻译
     */
    @GET
    Observable<ResponseBody> tranTextStr(@Url String url);

    @GET
    Observable<ResponseBody> getTranKt(@Url String url);

    /**
     * 文字转语音
     */
    @GET
    Observable<ResponseBody> ttsTextStr(@Url String url);


}
