/*
 * Drives translation and text-to-speech for an attached view. Text up to 200 characters is
 * translated in one request. Longer text is cut into pieces that tran2 sends one at a time, each
 * success starting the next, and the results are joined into a single onSuccess. Speech works the
 * same way with a 1000-character limit: tts chains the pieces, and saveFile appends each decoded
 * audio chunk to tts.mp3 before requesting the next. allList, ttsList and the builders are per
 * presenter, so starting a second long job replaces the state of the first.
 */
package com.caltadex.tranlibrary.presenter;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.caltadex.tranlibrary.base.BasePresenter;
import com.caltadex.tranlibrary.contract.TranContract;
import com.caltadex.tranlibrary.model.TranModel;
import com.caltadex.tranlibrary.net.ApiException;
import com.caltadex.tranlibrary.net.CustomException;
import com.caltadex.tranlibrary.net.GoogleVoiceControl;
import com.caltadex.tranlibrary.net.RxScheduler;
import com.caltadex.tranlibrary.util.Base64;
import com.caltadex.tranlibrary.util.NTool;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

public class TranPresenter extends BasePresenter<TranContract.View> implements TranContract.Presenter {
    String TAG = TranPresenter.class.getSimpleName();
    /**
     * Root of external storage, read once at construction; the speech file is written directly
     * beneath it.
     */
    private final String SD_PATH = Environment.getExternalStorageDirectory().toString();

    private TranContract.Model model;
    /**
     * Pending translation pieces. The head is always the piece currently being requested.
     */
    private List<String> allList = new ArrayList<>();
    // The long speech chain's pieces, apart from the translation chain's allList.
    private List<String> ttsList = new ArrayList<>();
    /**
     * Collects translated pieces in request order on the long path. Each tran call that cuts the
     * text resets it.
     */
    private StringBuilder stringBuilder = new StringBuilder();
    private StringBuilder stringBuilder2 = new StringBuilder();


    public TranPresenter(TranContract.View view) {
        super();
        model = new TranModel();
        attachView(view);
    }

    @Override
    public void tranText(String from, String to, String text) {
        if (!isViewAttached()) {
            Log.e(TAG, "tranText: 未绑定");
            return;
        }

        if (TextUtils.isEmpty(text)) {
            Log.e(TAG, "tranText: 翻译内容为空");
            return;
        }
        // When source and target are the same, no request is needed: the text is returned as its
        // own translation, followed by completion.
        if (from.equals(to)) {
            if (isViewAttached()) {
                mView.onSuccess(true, text);
                mView.onComplete();
            }
            return;
        }
        tran(from, to, text);

    }

    @Override
    public void ttsTextStr(String from, String text) {
        // The old file is deleted first because the chained path opens it in append mode.
        // Otherwise audio from an earlier run would come before the new speech.
        final String file = SD_PATH + "/tts.mp3";
        if (new File(file).exists()) {
            new File(file).delete();

        }
        // Above 1000 characters, NTool.getCutText cuts the text and tts requests the first piece.
        // saveFile then requests the rest one by one.
        if (text.length() > 1000) {
            ttsList = NTool.getCutText(text, 1000);
            tts(file, from, ttsList.get(0));
        } else {
            model.ttsTextStr(GoogleVoiceControl.googleTtsControl(from, text)).compose(RxScheduler.Obs_io_main())
                    .subscribe(new Observer<ResponseBody>() {

                        @Override
                        public void onSubscribe(Disposable d) {
                            if (isViewAttached()) {
                                mView.onSubscribe();
                            }
                        }

                        @Override
                        public void onNext(ResponseBody value) {
                            // cut=false makes saveFile overwrite the file and call onTts right
                            // away.
                            saveFile(file, from, value, false);
                        }

                        @Override
                        public void onError(Throwable t) {
                            ApiException e1 = CustomException.handleException(t);

                            if (isViewAttached()) {
                                mView.onError(e1);
                            }
                        }

                        @Override
                        public void onComplete() {
                            if (isViewAttached()) {
                                mView.onComplete();
                            }
                        }
                    });
        }
    }


    /**
     * Short text goes out in one request through a MyObserver with isLong false, so MyObserver
     * itself completes the view.
     */
    private void tran(String from, String to, String msg) {
        if (TextUtils.isEmpty(msg)) {
            Log.e(TAG, "tran: 翻译内容为空");
            return;
        }
        // The builders are renewed before the first piece is sent, so text from an earlier long
        // job is not put in front of the new result.
        if (msg.length() > 200) {
            allList = NTool.getCutText(msg, 200);
            stringBuilder = new StringBuilder();
            stringBuilder2 = new StringBuilder();
            tran2(from, to, allList.get(0));
        } else {
            model.tranTextStr(GoogleVoiceControl.googleTranslateControl(from, to, msg))
                    .compose(RxScheduler.Obs_io_main())
                    .subscribe(new MyObserver(false, mView, new MyObserver.ResponseImpl() {
                        @Override
                        public void onSuccess(String msg) {
                            if (isViewAttached()) {
                                mView.onSuccess(false, msg);
                            }
                        }

                        @Override
                        public void onTranError(ApiException e1) {
                            if (isViewAttached()) {
                                // PARSE_ERROR resends the same request. Once MyObserver's shared
                                // counter passes five, it reports TRAN_ERROR instead, which goes
                                // to onError and ends the loop. Network and unknown errors go to
                                // the view without a retry.
                                if (e1.getCode() == CustomException.PARSE_ERROR) {
                                    Log.e(TAG, "onError: 重新翻译");
                                    tran(from, to, msg);
                                } else {
                                    mView.onError(e1);
                                }
                            }
                        }
                    }));
        }
    }


    private void tran2(String from, String to, String msg) {
        if (TextUtils.isEmpty(msg)) {
            Log.e(TAG, "tran2: 翻译内容为空");
            return;
        }

        // Each piece gets its own MyObserver with isLong true, so completion is signalled only
        // here, after the last piece.
        model.tranTextStr(GoogleVoiceControl.googleTranslateControl(from, to, msg))
                .compose(RxScheduler.Obs_io_main())
                .subscribe(new MyObserver(true, mView, new MyObserver.ResponseImpl() {
                    @Override
                    public void onSuccess(String msg) {
                        if (isViewAttached()) {
                            // The finished piece is removed before the check, so an empty list
                            // means every piece has been appended. For example, three pieces give
                            // three requests in sequence and one onSuccess with the three results
                            // joined in order.
                            if (allList.size() > 0) {
                                allList.remove(0);
                            }
                            stringBuilder.append(msg);
                            if (allList.size() == 0) {
                                mView.onSuccess(false, stringBuilder.toString());
                                mView.onComplete();
                            } else {
                                tran2(from, to, allList.get(0));
                            }
                        }
                    }

                    @Override
                    public void onTranError(ApiException e1) {
                        if (isViewAttached()) {
                            // A retry resends this same piece and leaves allList and the builder
                            // untouched, so the results stay in order.
                            if (e1.getCode() == CustomException.PARSE_ERROR) {
                                Log.e(TAG, "onError: 重新翻译");
                                tran2(from, to, msg);
                            } else {
                                // Any other error stops the chain, and the pieces left in allList
                                // are not sent.
                                mView.onError(e1);
                            }
                        }
                    }
                }));
    }

    /**
     * Requests one speech piece. The view gets onSubscribe and onComplete for every piece, while
     * onTts fires only after the last piece is written.
     */
    private void tts(final String file, String from, String msg) {
        model.ttsTextStr(GoogleVoiceControl.googleTtsControl(from, msg)).compose(RxScheduler.Obs_io_main())
                .subscribe(new Observer<ResponseBody>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        if (isViewAttached()) {
                            mView.onSubscribe();
                        }
                    }

                    @Override
                    public void onNext(ResponseBody value) {
                        // cut=true makes saveFile append this piece and request the next one from
                        // ttsList.
                        saveFile(file, from, value, true);
                    }

                    @Override
                    public void onError(Throwable t) {
                        ApiException e1 = CustomException.handleException(t);

                        if (isViewAttached()) {
                            mView.onError(e1);
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (isViewAttached()) {
                            mView.onComplete();
                        }
                    }
                });
    }


    /**
     * The reply is JSON in which Code 0 means success and Msg holds Base64 audio. The decoded
     * bytes are written to file, appended when cut is true and overwriting it when false.
     */
    private void saveFile(final String file, String from, ResponseBody value, boolean cut) {
        FileOutputStream fileOutputStream = null;
        try {
            String json = value.string();
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.optInt("Code");
            if (code == 0) {
                String msg = jsonObject.optString("Msg");
                // Nothing is written while the view is detached, and on the chained path the chain
                // stops there.
                if (isViewAttached()) {

                    // A null decode result is reported as TTS_ERROR, the same code as a non-zero
                    // Code.
                    byte[] decode = Base64.decode(msg);
                    if (decode != null) {
                        fileOutputStream = new FileOutputStream(file, cut);
                        fileOutputStream.write(decode);
                        if (cut) {
                            if (ttsList.size() > 0) {
                                ttsList.remove(0);
                            }
                            if (ttsList.size() == 0) {
                                mView.onTts(file);
                            } else {
                                // The next request is issued only after this chunk has been
                                // written, which keeps the chunks in text order in the file.
                                tts(file, from, ttsList.get(0));
                            }
                        } else {
                            mView.onTts(file);
                        }
                    } else {

                        ApiException e1 = new ApiException(CustomException.TTS_ERROR, "");
                        if (isViewAttached()) {
                            mView.onError(e1);
                        }
                    }
                }
            } else {
                ApiException e1 = new ApiException(CustomException.TTS_ERROR, "");
                if (isViewAttached()) {
                    mView.onError(e1);
                }
            }
        } catch (Throwable t) {
            // JSON failures become PARSE_ERROR and other failures go through the same mapping.
            // Speech pieces are not retried on any error.
            t.printStackTrace();
            ApiException e1 = CustomException.handleException(t);

            if (isViewAttached()) {
                mView.onError(e1);
            }
        } finally {
            // Runs on every path. When the file was never opened, as with a non-zero Code, there
            // is nothing to close.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


    }
}
