/*
 * Groups the three roles of the translation feature. Model turns a request URL into an Observable
 * of the raw HTTP response body. View receives results, errors and subscription or completion
 * signals. Presenter is the entry point for translating text and for requesting speech.
 */
package com.caltadex.tranlibrary.contract;

import com.caltadex.tranlibrary.base.BaseView;
import com.caltadex.tranlibrary.net.ApiException;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

public interface TranContract {


    /**
     * 业务相关
     * <p>
     * 获取数据
     */
    interface Model {

        Observable<ResponseBody> getTranKt(String url);

        Observable<ResponseBody> tranTextStr(String url);

        Observable<ResponseBody> ttsTextStr(String url);

    }

    /**
     * 数据展示
     * <p>
     * 更新页面
     */
    interface View extends BaseView {

        void onSuccess(boolean sameLanguage, String content);

        void onComplete();

        void onGoogleError();

        void onResponse(String content);

        void onTts(String content);

        void onError(ApiException apiException);

        void onSubscribe();

    }

    /**
     * 中间人
     * 1.被View调用
     * 2.调用Model更新数据,数据刷新完毕之后       ,
     * 3.Model调用更新完毕的方法去更新View        ,
     */
    interface Presenter {


        /**
         * Takes the source language, the target language and the text to translate.
         */
        void tranText(String from, String to, String text);

        void ttsTextStr(String lang, String text);

    }

}
