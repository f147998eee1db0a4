/*
 * Translates text in the background through GoogleVoiceControl and posts each translated piece to
 * the caller's Handler. Text over 200 characters is cut at the last comma or full stop within each
 * 200-character window, and each piece is sent as its own request with the shared mCallBack. Each
 * piece whose callback succeeds therefore posts its own message with the same what and item. The
 * optional GoogleTranState is told when the task starts and when doInBackground has returned.
 */
package com.caltadex.recordvtr8062.google;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.caltadex.recordvtr8062.manager.OkHttpManager;
import com.caltadex.recordvtr8062.tool.JsonParse;

import java.io.IOException;

import okhttp3.Response;

public class GoogleTransTask extends AsyncTask<Void, Void, String> {
    final String TAG = "GoogleTransTask";
    private String message, toLan, fromLan;
    private Handler mHandler;
    private int what = 11;
    private int item = -1;

    public GoogleTransTask(Handler handler, String message, String fromLan, String toLan, int what) {
        this.mHandler = handler;
        this.message = message;
        this.toLan = toLan;
        this.fromLan = fromLan;
        this.what = what;
        // -1 is what the result bundle carries when the caller gives no item.
        this.item = -1;
    }

    public GoogleTransTask(Handler handler, String message, String fromLan, String toLan, int what, int item) {
        this.mHandler = handler;
        this.message = message;
        this.toLan = toLan;
        this.fromLan = fromLan;
        this.what = what;
        this.item = item;
    }

    private GoogleTranState tranState;

    public interface GoogleTranState {
        void startTran();
        void stopTran();
    }

    public void setTranState(GoogleTranState tranState) {
        this.tranState = tranState;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (tranState != null){
            tranState.startTran();
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        Log.i("alen", "开始翻译....");
        // A missing mark counts as 0, the latest comma or full stop (full-width or ASCII) wins,
        // and the mark itself is dropped. Example: 300 characters with the last full stop at 120
        // send 120 characters, then send the remaining 179 as the final piece.
        if (message.length() > 200) {
            while (message.length() > 200) {
                String smsg = message.substring(0, 200);
                int a, b, c, d;
                a = smsg.lastIndexOf("，") == -1 ? 0 : smsg.lastIndexOf("，");
                b = smsg.lastIndexOf("。") == -1 ? 0 : smsg.lastIndexOf("。");
                c = smsg.lastIndexOf(",") == -1 ? 0 : smsg.lastIndexOf(",");
                d = smsg.lastIndexOf(".") == -1 ? 0 : smsg.lastIndexOf(".");
                a = a < b ? b : a;
                a = a < c ? c : a;
                a = a < d ? d : a;
                if (a > 0) {
                    smsg = smsg.substring(0, a);
                    Log.e("alen", "翻译结果111：");
                    GoogleVoiceControl.googleTranslateControl(fromLan, toLan, smsg, mCallBack);
                    message = message.substring(a + 1);
                    if (message.length() <= 200) {
                        Log.e("alen", "翻译结果222：");
                        GoogleVoiceControl.googleTranslateControl(fromLan, toLan, message, mCallBack);
                        break;
                    }
                } else {
                    Log.e("alen", "翻译结果333：");
                    GoogleVoiceControl.googleTranslateControl(fromLan, toLan, smsg, mCallBack);
                    message = message.substring(200);
                    if (message.length() <= 200) {
                        Log.e("alen", "翻译结果444：");
                        GoogleVoiceControl.googleTranslateControl(fromLan, toLan, message, mCallBack);
                        break;
                    }
                }
            }
        }else {
            Log.e("alen", "翻译内容：" + message);
            GoogleVoiceControl.googleTranslateControl(fromLan, toLan, message, mCallBack);
        }
        // Results travel only through mHandler; the returned string carries nothing.
        return "";
    }

    /**
     * On success the parsed text goes into a Bundle under result, with item alongside, and is sent
     * with the caller's what. A body read failure or a request failure sends the bare message 14
     * instead.
     */
    OkHttpManager.HttpCallBack mCallBack = new OkHttpManager.HttpCallBack() {
        @Override
        public void onSuccess(Response response) {
            try {
                String result = JsonParse.getGoogleMsg(response.body().string());
                Log.e(TAG, "翻译结果2：" + result);
                Bundle bundle = new Bundle();
                bundle.putString("result", result);
                bundle.putInt("item", item);
                Message mes = new Message();
                mes.what = what;
                mes.setData(bundle);
                mHandler.sendMessage(mes);
            } catch (IOException e) {
                Log.e(TAG, "onSuccess: 异常");
                mHandler.sendEmptyMessage(14);
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Exception e) {
            Log.e(TAG, "onFailure: 翻译异常"+e.getLocalizedMessage());
            mHandler.sendEmptyMessage(14);
        }
    };

    /**
     * Runs on the main thread after doInBackground returns, which may come before responses
     * delivered later to mCallBack.
     */
    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (tranState != null){
            tranState.stopTran();
        }
    }

}
