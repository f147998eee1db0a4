/*
 * Forwards speech-recognition callbacks to a Handler as numbered messages, and arms or cancels
 * delayed timer messages as recognition progresses. The isTran flag, fixed at construction, picks
 * between two timer schemes. When it is false, codes 5 and 1 are rescheduled (5 after 60 s, 1
 * after 3 s). When it is true, only code 1005 is rearmed, 5 s after speech begins. Results, volume
 * and audio go out as codes 1001 to 1004; audio is held back 100 ms.
 */
package com.caltadex.recordvtr8062.speech.manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.caltadex.recordvtr8062.speech.Listener.IRecogListener;
import com.caltadex.recordvtr8062.speech.bean.RecogResult;

public class MessageStatusRecogListener implements IRecogListener {

    private static final String TAG = "SpeechManager";
    private Handler handler;
    /**
     * Decides which timer codes each callback removes or posts; it cannot change after
     * construction.
     */
    private boolean isTran;

    public MessageStatusRecogListener(Handler handler, boolean isTran) {
        this.handler = handler;
        this.isTran = isTran;
    }

    /**
     * 识别工作开始，开始采集及处理数据
     */
    @Override
    public void onAsrReady() {
        Log.e(TAG, "引擎就绪");
        if (!isTran) {
            handler.removeMessages(1);
            handler.removeMessages(4);
            // Codes 1 and 4 left pending from an earlier session are dropped first. Code 5 then
            // fires 60000 ms later unless a speech begin rearms it or a result removes it.
            handler.sendEmptyMessageDelayed(5, 60000);
        }
    }

    /**
     * 检测到人声
     */
    @Override
    public void onAsrBegin() {
        Log.e(TAG, "检测到用户说话");
        if (!isTran) {
            handler.removeMessages(5);
            handler.sendEmptyMessageDelayed(5, 60000);
        } else {
            handler.removeMessages(1005);
            // Removing before posting keeps at most one pending 1005, so it fires only after 5 s
            // with no new speech begin and no result.
            handler.sendEmptyMessageDelayed(1005, 5000);
        }

    }

    /**
     * 检测到语音静音
     */
    @Override
    public void onAsrEnd() {
        Log.e(TAG, "检测到用户说话结束");
    }

    @Override
    public void onAsrPartialResult(String result, RecogResult recogResult) {
        Log.e(TAG, "onAsrPartialResult: " + result);

        if (!isTran) {
            handler.removeMessages(5);
            handler.removeMessages(1);
        } else {
            handler.removeMessages(1005);
        }
        sendMessage(result, 1001);
    }

    @Override
    public void onAsrFinalResult(String result, RecogResult recogResult) {
        Log.e(TAG, "onAsrFinalResult: " + result);

        if (!isTran) {
            handler.removeMessages(5);
            handler.removeMessages(1);
        } else {
            handler.removeMessages(1005);
        }

        // A final result exactly equal to "I." is not forwarded; any other text goes out as 1002,
        // after the timers above were already cleared.
        if (!result.equals("I.")) {
            sendMessage(result, 1002);
        }
    }

    @Override
    public void onAsrFinish(RecogResult recogResult) {
        Log.e(TAG, "onAsrFinish");
        if (!isTran) {
            handler.removeMessages(1);
            // Code 1 is posted 3000 ms after finishing, but any audio callback arriving before
            // then removes it again.
            handler.sendEmptyMessageDelayed(1, 3000);
        }

    }

    /**
     * 识别出错
     */
    @Override
    public void onAsrFinishError(int errorCode, int subErrorCode, String descMessage,
                                 String finalResult, RecogResult recogResult) {
        Log.e(TAG, "识别错误, 错误码：" + errorCode + " ," + subErrorCode + "，" + descMessage + " ; " + finalResult);
        Message message = new Message();
        // Only subErrorCode travels in obj, boxed as an Integer; errorCode and descMessage are
        // only logged. The error is sent in both modes, and 1005 is left pending.
        message.obj = subErrorCode;
        message.what = 4;

        handler.removeMessages(5);
        handler.removeMessages(1);
        handler.sendMessage(message);


    }

    @Override
    public void onAsrLongFinish() {
        Log.e(TAG, "onAsrLongFinish");
    }


    @Override
    public void onAsrVolume(int volumePercent, int volume) {

        Message message = new Message();
        message.obj = volumePercent;
        message.what = 1003;
        handler.sendMessage(message);

    }

    @Override
    public void onAsrAudio(byte[] data, int offset, int length) {

        Message message = new Message();
        message.what = 1004;
        Bundle bundle = new Bundle();
        bundle.putInt("offset", offset);
        bundle.putInt("length", length);
        bundle.putByteArray("data", data);

        message.setData(bundle);

        handler.removeMessages(1);
        // Each audio chunk carries offset, length and the array in a Bundle, is delivered 100 ms
        // later, and cancels any pending code 1.
        handler.sendMessageDelayed(message, 100);
    }

    @Override
    public void onAsrExit() {
        Log.e(TAG, "onAsrExit");
        handler.removeMessages(5);
        handler.removeMessages(1);
        // Unlike onAsrFinish, this rearms code 1 in both modes.
        handler.sendEmptyMessageDelayed(1, 3000);
    }

    @Override
    public void onAsrOnlineNluResult(String nluResult) {
        Log.e(TAG, "onAsrOnlineNluResult");
    }

    /**
     * 离线命令词引擎已经加载可以使用
     */
    @Override
    public void onOfflineLoaded() {
        Log.e(TAG, "onOfflineLoaded");
    }

    /**
     * 离线命令词引擎卸载
     */
    @Override
    public void onOfflineUnLoaded() {
        Log.e(TAG, "onOfflineUnLoaded");
    }


    /**
     * Sends the recognized text as obj under the given code, without delay.
     */
    private void sendMessage(String result, int what) {
        Message message = new Message();
        message.what = what;
        message.obj = result;
        handler.sendMessage(message);
    }
}
