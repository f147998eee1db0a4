/*
 * Turns text into speech by fetching synthesized audio, saving it to play.mp3 in the audio folder
 * and playing it with a MediaPlayer, reporting progress through SpeakManager.SpeakCallBack. Text
 * up to 200 characters is fetched in one request. Longer text is cut into chunks at punctuation,
 * and the chunks are fetched one after another, each next request started from the handler only
 * after the previous one succeeded. Decoded audio is collected in bytesList in chunk order and
 * appended to the file after the last chunk. Worker threads report back through handler messages 1
 * (audio ready), 2 (synthesis error) and 3 (request failure).
 */
package com.caltadex.recordvtr8062.google;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.manager.OkHttpManager;
import com.caltadex.tranlibrary.util.Base64;
import com.caltadex.recordvtr8062.tool.Tool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSpeak {
    private final String TAG = "GoogleSpeak";
    private Context mContext;
    private SpeakManager.SpeakCallBack mCallBack;
    private MediaPlayer mediaPlayer;
    private String lan, message;
    /**
     * Field initializers run before the constructor body, so this path is set when the constructor
     * creates the directory.
     */
    private String basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VTR8062/audio";//音频文件保存路径
    private String mp3FilePath = basePath + "/play.mp3";//mp3文件保存路径
    private List<String> msgList;
    /**
     * Index into msgList of the chunk whose audio is being fetched; reset to 0 at the start of
     * each long request.
     */
    private int curPositon = 0;
    private boolean isLongTts = false;
    private List<byte[]> bytesList;

    public GoogleSpeak() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        if (!new File(basePath).exists()) {
            File dir = new File(basePath);
            dir.mkdirs();
        }
    }

    /**
     * Must be called before speak, which reads the language array through mContext; it also
     * recreates the player after release.
     */
    public void init(Context context) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        mContext = context;
    }

    /**
     * lanSource indexes the tran_lang_value string array, so it must be within that array's
     * bounds. onStart is reported before any request is made.
     */
    public void speak(String mess, int lanSource, SpeakManager.SpeakCallBack callBack) {
        this.mCallBack = callBack;
        this.message = mess;
        this.lan = mContext.getResources().getStringArray(R.array.tran_lang_value)[lanSource];
        if (mCallBack != null) {
            mCallBack.onStart();
        }
        Log.e(TAG, "==============" + message.length());
        // Exactly 200 characters still takes the single-request path.
        if (message.length() > 200) {
            bytesList = new ArrayList<>();
            msgList = new ArrayList<>();
            File file = new File(mp3FilePath);
            // The long path appends chunks to this file, so earlier audio is removed first; when
            // no file exists, the later append stream creates it.
            if (file.exists()) {
                file.delete();
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            while (message.length() > 200) {
                String smsg = message.substring(0, 200);
                int a, b, c, d, e, f;
                // A missing mark is mapped to 0 and the largest index wins, so a is the last
                // comma, full stop or question mark (full-width or ASCII) in the first 200
                // characters; a mark at index 0 counts as none.
                a = smsg.lastIndexOf("，") == -1 ? 0 : smsg.lastIndexOf("，");
                b = smsg.lastIndexOf("。") == -1 ? 0 : smsg.lastIndexOf("。");
                c = smsg.lastIndexOf(",") == -1 ? 0 : smsg.lastIndexOf(",");
                d = smsg.lastIndexOf(".") == -1 ? 0 : smsg.lastIndexOf(".");
                e = smsg.lastIndexOf("？") == -1 ? 0 : smsg.lastIndexOf("？");
                f = smsg.lastIndexOf("?") == -1 ? 0 : smsg.lastIndexOf("?");
                a = a < b ? b : a;
                a = a < c ? c : a;
                a = a < d ? d : a;
                a = a < e ? e : a;
                a = a < f ? f : a;
                // The mark itself is dropped. Example: 450 characters with the last mark at 150
                // give a 150-character chunk and leave 299; with no mark in the next 200, a hard
                // 200-character chunk follows and the last 99 become the final chunk.
                if (a > 0) {
                    msgList.add(smsg.substring(0, a));
                    Log.e(TAG, "speak: 分段1=====" + smsg.substring(0, a));
                    message = message.substring(a + 1);
                    if (message.length() <= 200) {
                        Log.e(TAG, "speak: 分段结束1====" + message);
                        msgList.add(message);
                        break;
                    }
                } else {
                    msgList.add(smsg);
                    Log.e(TAG, "speak: 分段2===" + smsg);
                    message = message.substring(200);
                    if (message.length() <= 200) {
                        Log.e(TAG, "speak: 分段结束2===" + message);
                        msgList.add(message);
                        break;
                    }
                }
            }
            // Only the first chunk is requested here; the handler requests each following one,
            // which keeps bytesList in the same order as msgList.
            curPositon = 0;
            isLongTts = true;
            new GetTTSVoiceThread(handler, isLongTts, msgList.get(curPositon), lan).start();

        } else {
            isLongTts = false;
            new GetTTSVoiceThread(handler, isLongTts, message, lan).start();
        }

    }

    /**
     * Reports onStop with an empty reason before halting any playback in progress.
     */
    public void stop() {
        if (mCallBack != null) {
            mCallBack.onStop("");
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    public void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Plays whatever play.mp3 holds; reset lets one player be reused for each new file.
     * onStop("end") fires on completion, and an IO failure while loading reports onStop("error")
     * instead of onPlaying.
     */
    private void playTTS() {// 播放音频
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            mediaPlayer.reset();
            mediaPlayer.setDataSource(mp3FilePath);// 设置音频路径
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mCallBack != null) {
                        mCallBack.onStop("end");
                    }
                }
            });
            if (mCallBack != null) {
                mCallBack.onPlaying();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (mCallBack != null) {
                mCallBack.onStop("error");
            }
        }
    }

    /**
     * Opens the file in append mode and writes every chunk in list order, so the file must have
     * been emptied when the request began; a failed write is logged and skipped, then the joined
     * file is played.
     */
    private void playTTS(List<byte[]> bytesList) {// 播放音频
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mp3FilePath, true);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            if (mCallBack != null) {
                mCallBack.onStop("error");
            }
            return;
        }
        for (byte[] bytes : bytesList) {
            try {
                fos.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "playTTS: 长语音合成完成");
        playTTS();
    }

    //合成的handler
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs on the looper of the thread that built this object. For what 1 in the long path
            // it advances to the next chunk, or joins and plays after the last one; in the short
            // path the file is already written, so it plays. For what 2 and 3 it reports onStop
            // and shows a toast.
            switch (msg.what) {
                case 1:
                    if (isLongTts) {
                        curPositon++;
                        Log.e(TAG, "curPosition = " + curPositon);
                        // Example: with three chunks, successes at positions 0 and 1 start
                        // requests 1 and 2, and the third success makes curPositon 3, which starts
                        // playback.
                        if (curPositon < msgList.size()) {//继续合成语音
                            new GetTTSVoiceThread(handler, isLongTts, msgList.get(curPositon), lan).start();
                        } else {//开始播放
                            Log.e(TAG, "开始播报数组文件");
                            playTTS(bytesList);
                        }
                    } else {
                        playTTS();
                    }
                    break;
                case 2:
                    if (mCallBack != null) {
                        mCallBack.onStop("tts is null");
                    }
                    Tool.showToast(mContext, "播放失败！");
                    break;
                case 3:
                    if (mCallBack != null) {
                        mCallBack.onStop("");
                    }
                    Tool.showToast(mContext, "网络不可用，请检查网络！");
                    break;
            }
        }
    };

    /**
     * Fetches audio for one piece of text; the response body is JSON whose Code 0 means success
     * and whose Msg carries the audio as Base64.
     */
    private class GetTTSVoiceThread extends Thread {
        private Handler mHandler;
        private String text, lanu;
        private boolean isLongVoice;

        public GetTTSVoiceThread(Handler handler, boolean isLong, String text, String lan) {
            mHandler = handler;
            this.text = text;
            this.lanu = lan;
            this.isLongVoice = isLong;
        }

        @Override
        public void run() {
            GoogleVoiceControl.googleTtsControl(lanu, text, new OkHttpManager.HttpCallBack() {
                @Override
                public void onSuccess(Response response) {

                    FileOutputStream fos = null;
                    try {
                        String json = response.body().string();
                        //创建一个Json对象
                        JSONObject jsonObject = new JSONObject(json);
                        int result = jsonObject.optInt("Code");
                        if (result == 0) {
                            String msg = jsonObject.optString("Msg");
                            byte[] bytes = Base64.decode(msg);
                            // Long chunks are only collected in memory; a single short text
                            // overwrites play.mp3 directly.
                            if (isLongVoice) {
                                bytesList.add(bytes);
                            } else {
                                fos = new FileOutputStream(mp3FilePath);
                                fos.write(bytes);
                                fos.close();
                            }
                            mHandler.sendEmptyMessage(1);
                        } else {
                            Log.e(TAG, "onSuccess: 合成出错" + result);
                            mHandler.sendEmptyMessage(2);
                        }
                    } catch (JSONException | IOException e) {
                        Log.e(TAG, "onSuccess: 合成异常" + e.getLocalizedMessage());
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(2);
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "onFailure: 合成异常" + e.getLocalizedMessage());
                    mHandler.sendEmptyMessage(3);
                }
            });
        }
    }

}
