/*
 * Plays a saved recording, converts it to a 16 kHz WAV, transcribes and translates it, and can
 * speak the translation. onCreate derives the text paths from the recording bean and starts
 * asynchronous player preparation; initTranFile then reloads a saved transcript or starts
 * conversion, which a Timer reports to updateProHandler. After conversion, audio longer than
 * Constant._TIME seconds is cut into segments. startTranFile then either uploads the segments,
 * which yzsHandler puts back together by index, or feeds MyRecognizer one segment at a time
 * through mHandler. The shared flags isConvert, isConvertFinish and mConversion decide when
 * editing, language changes, retries and leaving are allowed.
 */
package com.caltadex.recordvtr8062.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.bean.DirRecordFileBean;
import com.caltadex.recordvtr8062.google.GoogleVoiceControl;
import com.caltadex.recordvtr8062.manager.OkHttpManager;
import com.caltadex.recordvtr8062.manager.YzsAsrThread;
import com.caltadex.recordvtr8062.speech.Logger;
import com.caltadex.recordvtr8062.speech.manager.MessageStatusRecogListener;
import com.caltadex.recordvtr8062.speech.manager.MyRecognizer;
import com.caltadex.tranlibrary.util.Base64;
import com.caltadex.recordvtr8062.tool.Constant;
import com.caltadex.recordvtr8062.tool.FileUtils;
import com.caltadex.recordvtr8062.tool.SharedPreferencesUtils;
import com.caltadex.recordvtr8062.tool.Tool;
import com.caltadex.recordvtr8062.view.ActionSheetDialog;
import com.caltadex.recordvtr8062.view.HornView;
import com.caltadex.recordvtr8062.view.LoadingDialog;
import com.caltadex.recordvtr8062.view.MessageDialog;
import com.caltadex.recordvtr8062.view.MyDialog;
import com.caltadex.recordvtr8062.view.ProLoadingDialog;
import com.caltadex.recordvtr8062.view.SetTranDialog;
import com.caltadex.recordvtr8062.view.SheetDialog;
import com.caltadex.tranlibrary.base.TBaseActivity;
import com.caltadex.tranlibrary.net.ApiException;
import com.caltadex.tranlibrary.presenter.TranPresenter;
import com.max.demo.MixManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 播放录音
 */
public class PlayRecordActivity extends TBaseActivity<TranPresenter> implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener {
    final String TAG = "PlayRecordActivity";

    @BindView(R.id.img_back)
    ImageView imgBack;  //返回
    @BindView(R.id.record_name)
    TextView recordName; //录音文件名
    @BindView(R.id.record_play)
    ImageView recordPlay;
    @BindView(R.id.record_pause)
    ImageView recordPause;
    @BindView(R.id.sb_program_play)
    SeekBar sbProgramPlay;
    @BindView(R.id.tv_time_play)
    TextView tvTimePlay; //播放进度时间
    @BindView(R.id.tv_time_total)
    TextView tvTimeTotal; //播放时长
    @BindView(R.id.img_setting)
    ImageView imgSetting; //设置
    @BindView(R.id.img_share)
    ImageView imgShare; //分享
    @BindView(R.id.img_edit)
    ImageView imgEdit; //编辑
    @BindView(R.id.img_save)
    ImageView imgSave; //保存
    @BindView(R.id.play_des_layout)
    LinearLayout playDesLayout;
    @BindView(R.id.result_log)
    TextView resultLog;
    @BindView(R.id.rec_text)
    EditText recText;
    @BindView(R.id.img_again)
    ImageView imgAgain;
    @BindView(R.id.pro_point)
    TextView proPoint;
    @BindView(R.id.pro_gress)
    ProgressBar proGress;
    @BindView(R.id.svoice_pro_layout)
    LinearLayout proLayout;
    @BindView(R.id.tran_text)
    EditText tranText;
    @BindView(R.id.tv_original)
    TextView tvOriginal;
    @BindView(R.id.tv_translation)
    TextView tvTranslation;
    @BindView(R.id.tran_layout)
    LinearLayout tranLayout;
    @BindView(R.id.img_tts)
    ImageView imgTts;
    @BindView(R.id.horn_tts)
    HornView hornTts;

    /**
     * Path of the recording taken from the intent bean; it is both the MediaPlayer data source and
     * the input to conversion, and initTranFile only processes it when it ends in .mp3 or .wav,
     * ignoring case.
     */
    private String filepath;
    private MediaPlayer mediaPlayer;
    /**
     * Byte length of the converted WAV; it becomes the maximum of proGress and the denominator of
     * the recognition percentage in mHandler case 1004.
     */
    private long fileLength;

    private LoadingDialog loadingDialog;
    private MyDialog myDialog;
    /**
     * Playback length in milliseconds from onPrepared; it stays zero until then, and
     * updateProHandler keeps retrying its conversion-finished step while it is zero and the player
     * is not yet prepared.
     */
    long duration;
    private AudioManager mAudioManager;
    private SheetDialog sheetDialog;
    private SetTranDialog tranDialog;
    /**
     * Holds only final recognizer sentences appended in mHandler case 1002; partial text in case
     * 1001 is shown after it but never stored, and startTranFile replaces it with an empty
     * builder.
     */
    private StringBuilder resultStr = new StringBuilder();
    /**
     * Translation text shown in tranText; onSuccess and mHandler case 12 append to it, so every
     * path that starts a fresh translation replaces it first or the new text would follow the old.
     */
    private StringBuilder tran_resultStr = new StringBuilder();
    private MessageDialog messageDialog;

    /**
     * Written by saveAllTxt as transcript, language line and translation, and read back by
     * initTranFile to restore a finished transcription.
     */
    private String textFilepath;//保存的文件地址
    private String recFilePath;//识别文件地址
    private String tranFilePath;//翻译文件地址

    private MyRecognizer myRecognizer;//百度识别

    private ProLoadingDialog proLoadingDialog;

    /**
     * Segment paths added in order by the cutFile thread while the main thread polls the size,
     * which is why the list is synchronized; both recognition paths index it by segment number.
     */
    private List<String> cutAudioArray = Collections.synchronizedList(new ArrayList<String>());//切割后的音频

    /**
     * recLangs and tranLangs are display names indexed by recItem and tranItem; tranLangValue
     * holds the matching codes sent to the presenter for translation and speech.
     */
    private String[] recLangs;
    private String[] tranLangValue;
    private String[] tranLangs;
    private Context mContext = this;

    int recItem;//识别语言
    int tranItem;//翻译语言

    private MixManager manager;//转格式
    /**
     * Source file size in bytes, used as the maximum of the conversion dialog; currSize is the
     * converted byte count MyTimer reads once a second.
     */
    private int totalSize = 0; //音频总长度
    private int currSize = 0;
    /**
     * Set to 16000 by startMp3ToWav just before conversion and passed to the converter as the
     * output rate.
     */
    private int sample_rate = -1;

    private Timer updateTimer;

    /**
     * Set by playHandler case 4 to abort sentence-by-sentence playback inside playFile, and
     * cleared by the speech button before a new request.
     */
    boolean stopTts;
    MediaPlayer player;
    private MediaPlayer ttsPlayer;
    /**
     * Sentences of the translation for sentence-by-sentence playback; count indexes it and names
     * the file play/<count>.mp3.
     */
    String[] lines;
    /**
     * Set once the player is prepared or reports an error, so updateProHandler can tell "not ready
     * yet" apart from "ready but with no usable duration".
     */
    boolean isPrepared;
    /**
     * Start time of recognition, read only by the timing log when a whole-file recognition ends.
     */
    long stime;

    private int cutPostion = 0;//当前切割到哪个片段了，
    private int converting = 0;//转换状态，进行闪烁
    private boolean saveConvert = false;//是否保存过文件
    private boolean mConversion = false;//显示转换状态
    private boolean isConvert = false;//是否是历史记录转换
    private boolean isConvertFinish = false;//是转换完成
    boolean stop_tran = false;//停止识别
    boolean start_tran = false;//重新转写
    boolean isSave = false;
    private String newPath;//转换格式之后的文件
    private String tmpPath;//转换格式输出的文件
    /**
     * Whether the translation panel is shown; read from preferences, changed by the settings
     * dialog, and required before the translation can be spoken.
     */
    boolean isTran = false;
    /**
     * Cleared when recognition restarts or editing begins, so finishActivity asks to save again
     * before leaving.
     */
    boolean saveSuccess = false;//是否保存
    /**
     * Index of the sentence being spoken; it is reset to zero when playback starts or ends.
     */
    int count = 0;
    /**
     * True while a sentence player has been prepared; stopTts uses it to choose between stopping
     * that player and pausing ttsPlayer.
     */
    boolean isSpeak = false;
    /**
     * Main-thread handler for speech: 0 is the 10-second timeout posted by the speech button, 1
     * arrives when a sentence file is written, 2 and 3 report synthesis failures, and 4 ends
     * playback and restores the text.
     */
    Handler playHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:  //合成超时
                    loadingDialog.dismiss();

                    break;
                case 1:  //开始TTS
                    // Each synthesis thread posts 1, but playback starts only while nothing is
                    // speaking and the stop flag is clear, and only once sentence zero's file
                    // exists, so later arrivals are ignored.
                    if (!isSpeak && !stopTts) {
                        Log.e(TAG, "handleMessage: 开启TTS");
                        mHandler.removeMessages(0);
                        File file = new File(Constant.mTmpPath + "play/" + "0.mp3");
                        if (file.exists()) {
                            loadingDialog.dismiss();
                            count = 0;
                            imgTts.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_horn_select));
                            playFile();
                        }

                    }
                    break;
                case 2://合成异常
                    Log.e(TAG, "handleMessage: 合成异常");
                    // isError makes only the first failure among several parallel synthesis
                    // threads close the dialog and show a toast; playFile also reads it to end
                    // playback instead of requesting files again.
                    if (!isError) {
                        loadingDialog.dismiss();
                        Tool.showToast(mContext, getString(R.string.tran_error));
                    }

                    isError = true;
                    break;
                case 3:
                    loadingDialog.dismiss();
                    Tool.showToast(mContext, getString(R.string.tran_error_2));
                    isError = true;
                    break;

                case 4: //停止TTS
                    count = 0;
                    isSpeak = false;
                    stopTts = true;
                    // Recolours the whole translation in the normal text colour, which removes the
                    // blue highlight playFile put on the spoken sentence, and then makes the field
                    // editable again.
                    SpannableString s = new SpannableString(tranText.getText().toString());
                    //和需要处理的字符串进行绑定，以便下一步处理
                    ForegroundColorSpan span = new ForegroundColorSpan(
                            ContextCompat.getColor(mContext, R.color.playTran_textColor));
                    s.setSpan(span, 0, tranText.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    tranText.setText(s);
                    imgTts.setImageDrawable(mContext.getResources().getDrawable(R.drawable.select_horn));
                    tranText.setFocusable(true);
                    tranText.setFocusableInTouchMode(true);
                    tranText.requestFocus();

                    Log.e(TAG, "handleMessage: 播放结束");
                    break;
            }
        }
    };

    /**
     * Subtracts one from which to index recLangs, so the sheet numbers its items from one; the
     * choice only updates the dialog until the user confirms.
     */
    ActionSheetDialog.OnSheetItemClickListener recListener = new ActionSheetDialog.OnSheetItemClickListener() {
        @Override
        public void onSheetItemClick(int which) {
            if (tranDialog != null) tranDialog.setRecText(recLangs[which - 1]);

        }
    };
    ActionSheetDialog.OnSheetItemClickListener tranListener = new ActionSheetDialog.OnSheetItemClickListener() {
        @Override
        public void onSheetItemClick(int which) {
            if (tranDialog != null) tranDialog.setTranText(tranLangs[which - 1]);

        }
    };

    /**
     * Order matters: views must be bound before initViews reads them, initViews sets filepath
     * before initPlayer opens it, and initTranFile needs the paths and language indices that
     * initViews sets.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_record);
        ButterKnife.bind(this);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        initViews();
        initPlayer();
        initTranFile();
    }

    /**
     * Creates the presenter and dialogs, derives the text paths from the recording bean, wires the
     * recognizer listener and restores the saved languages and translation toggle into the dialog
     * and labels.
     */
    private void initViews() {
        mPresenter = new TranPresenter(this);
        messageDialog = new MessageDialog(this);
        proLoadingDialog = new ProLoadingDialog(this);
        tranDialog = new SetTranDialog(this);
        sheetDialog = new SheetDialog(this);
        myDialog = new MyDialog(this);
        loadingDialog = new LoadingDialog(this);

        DirRecordFileBean bean = (DirRecordFileBean) getIntent().getSerializableExtra("recordingFile_bean");
        filepath = bean.get_path();
        textFilepath = bean.get_resultPath();

        recordName.setText(bean.get_title());

        // For an already transcribed recording the bean's result path is kept; otherwise the text
        // path is rebuilt from the recording's folders.
        isConvert = bean.isTransfer();
        if (isConvert) createFilePath();
        else {
            File file = new File(filepath);
            // Drops the extension, so the file name must contain a dot. If the folder three levels
            // up is VTR8062, only the parent folder is kept: /x/VTR8062/a/b/c.mp3 gives
            // mResultPath + b/c.txt. Otherwise /x/A/B/C/c.mp3 gives mResultPath + A/C/c.txt.
            String recName = file.getName().substring(0, file.getName().lastIndexOf("."));
            String day = file.getParentFile().getParentFile().getParentFile().getName();
            File f;
            if (day.equals("VTR8062")) {  //是否是根目录
                f = new File(Constant.mResultPath + file.getParentFile().getName() + "/" + recName + ".txt");
                Log.e(TAG, "initViews: 根目录====VTR8062");
            } else
                f = new File(Constant.mResultPath + day + "/" + file.getParentFile().getName() + "/" + recName + ".txt");

            textFilepath = f.getPath();
            Log.e(TAG, "initViews:==转写文本== " + textFilepath);
            createFilePath();
        }
        /** 设置识别回调 */
        MessageStatusRecogListener listener = new MessageStatusRecogListener(mHandler, false);
        // The listener is handed mHandler, so the recognizer's progress, results and errors are
        // handled by that handler's cases.
        myRecognizer = new MyRecognizer(this, listener);

        recLangs = mContext.getResources().getStringArray(R.array.rec_language);
        tranLangs = mContext.getResources().getStringArray(R.array.gen_language);
        tranLangValue = mContext.getResources().getStringArray(R.array.tran_lang_value);

        // The stored indices index recLangs and tranLangs directly, and are also used later as
        // indices into tranLangValue.
        recItem = SharedPreferencesUtils.getFromLan();
        tranItem = SharedPreferencesUtils.getRecToLan();
        isTran = SharedPreferencesUtils.getRecTran();
        if (isTran) {
            tranLayout.setVisibility(View.VISIBLE);
        } else {
            tranLayout.setVisibility(View.GONE);
        }
        tranDialog.setRecText(recLangs[recItem]);
        tranDialog.setTranText(tranLangs[tranItem]);
        tranDialog.setTranCheck(isTran);
        tvOriginal.setText(recLangs[recItem]);
        tvTranslation.setText(tranLangs[tranItem]);


    }

    /**
     * Derives sibling paths by prefixing the base name of textFilepath: /r/d/a.txt gives
     * /r/d/识别_a.txt for recognition text and /r/d/翻译_a.txt for translation text.
     */
    private void createFilePath() {
        File textFile = new File(textFilepath);
        recFilePath = textFile.getParent() + "/" + "识别_" + textFilepath.substring(textFilepath.lastIndexOf("/") + 1, textFilepath.lastIndexOf(".")) + ".txt";
        tranFilePath = textFile.getParent() + "/" + "翻译_" + textFilepath.substring(textFilepath.lastIndexOf("/") + 1, textFilepath.lastIndexOf(".")) + ".txt";

        Log.e(TAG, "creatFilePath: " + textFilepath + "\n" + recFilePath + "\n" + tranFilePath);
    }

    /**
     * Sets the audio route when connected, starts asynchronous preparation with error and
     * completion listeners, and wires seek-bar drags to the mHandler case 2 position poll.
     */
    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        // When connected, playback uses the voice-call stream with the speakerphone on in
        // communication mode; a call volume below 5 with a maximum above 3 is raised to three
        // steps below the maximum, so a maximum of 7 gives 4.
        if (Constant.isConnected) {
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);//更改音频流类型
            mAudioManager.setSpeakerphoneOn(true);//打开扬声器
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            Log.e(TAG, "initPlayer: 当前通话音量" + mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + "最大音量" + maxVolume);
            if (mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) < 5 && maxVolume > 3) {
                Log.e(TAG, "initPlayer: 重新设置通话音量");
                mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume - 3,
                        AudioManager.FLAG_PLAY_SOUND);
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL); //设置播放的音频类型
        }

        File file = new File(filepath);
        if (file.exists()) {
            try {
                // 设置数据的路径
                mediaPlayer.setDataSource(PlayRecordActivity.this, Uri.parse(filepath));
                //准备播放，异步
                mediaPlayer.setOnPreparedListener(this);
                // Returns at once; onPrepared later records the duration and starts playback.
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                Log.e(TAG, "initPlayer: 播放异常" + e.getLocalizedMessage());
                e.printStackTrace();
            }
            // A player error still sets isPrepared, so updateProHandler stops waiting for a
            // duration; returning true means MediaPlayer does not also call the completion
            // listener for this error.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    isPrepared = true;
                    Tool.showToast(PlayRecordActivity.this, getString(R.string.no_play));
                    recordPause.setVisibility(View.GONE);
                    recordPlay.setVisibility(View.VISIBLE);
                    return true;
                }
            });
            mediaPlayer.setOnCompletionListener(this);
        } else {
            // With no file the screen closes, though finish only takes effect after onCreate
            // returns, so initTranFile still runs.
            finish();
        }

        sbProgramPlay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvTimePlay.setText(Tool.toTime(progress));
            }


            // Removes the position poll while dragging, so the poll does not move the thumb under
            // the user's finger.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mHandler.removeMessages(2);

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(seekBar.getProgress());
                    tvTimePlay.setText(FileUtils.toTime(seekBar.getProgress()));
                    mHandler.removeMessages(2);
                    mHandler.sendEmptyMessage(2);
                }
            }
        });
    }

    /**
     * Fresh recordings go straight to conversion. For an already transcribed one, the saved text
     * is loaded and the languages are restored from the middle line, with a new translation
     * requested when it is missing; if no saved text exists, it converts anyway.
     */
    private void initTranFile() {
        FileUtils.CreateFile();
        if (filepath.toUpperCase().endsWith(".MP3") || filepath.toUpperCase().endsWith(".WAV")) {
            manager = new MixManager();
            if (!isConvert) {
                startMp3ToWav();
            } else {   //显示文本内容
                if (new File(textFilepath).exists()) {  //是否有转换文件//有
                    saveConvert = true;
                    proLayout.setVisibility(View.GONE);
                    resultLog.setVisibility(View.VISIBLE);

                    List<String> contentStr = FileUtils.readTxtFile(textFilepath);
                    Log.e(TAG, "initTranFile: " + contentStr.size());
                    if (contentStr.size() > 0) {
                        // A three-line read is taken as transcript, language line and translation.
                        // The language line as saveAllTxt writes it, 0=====译文=====3, splits on
                        // ===== into 0, 译文 and 3, which become recItem and tranItem and are saved
                        // back to preferences.
                        if (contentStr.size() == 3) {
                            recText.setText(contentStr.get(0).trim());
                            tranText.setText(contentStr.get(2).trim());
                            String str = contentStr.get(1);//识别语言和翻译语言
                            if (str.contains("=====")) {
                                String[] langs = str.split("=====");
                                if (langs.length == 3 && (!TextUtils.isEmpty(langs[0])) && (!TextUtils.isEmpty(langs[2]))) {
                                    Log.e(TAG, "initTranFile: 识别" + langs[0] + "==翻译" + langs[2]);
                                    recItem = Integer.parseInt(langs[0]);
                                    tranItem = Integer.parseInt(langs[2]);
                                    SharedPreferencesUtils.fromLan(recItem);
                                    SharedPreferencesUtils.recToLan(tranItem);
                                    tvOriginal.setText(recLangs[recItem]);
                                    tvTranslation.setText(tranLangs[tranItem]);
                                    tranDialog.setRecText(recLangs[recItem]);
                                    tranDialog.setTranText(tranLangs[tranItem]);
                                    if (!TextUtils.isEmpty(recText.getText().toString()) &&
                                            TextUtils.isEmpty(tranText.getText().toString())) {
                                        loadingDialog.showLoading(getString(R.string.loading));
                                        Log.e(TAG, "initTranFile: 没有翻译内容，重新翻译");
                                        mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem],
                                                recText.getText().toString());
                                    }
                                }
                            }
                            //如果没有翻译，则启动翻译
                        } else {
                            // Any other line count keeps only the first line as the transcript and
                            // requests a translation of it.
                            recText.setText(contentStr.get(0).trim());
                            loadingDialog.showLoading(getString(R.string.loading));
                            Log.e(TAG, "initTranFile: 未翻译内容，开始翻译");
                            mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem],
                                    recText.getText().toString());
                        }
                    }
                    // Both fields become editable; the last requestFocus wins, so the translation
                    // field ends up focused.
                    recText.setFocusable(true);
                    recText.setFocusableInTouchMode(true);
                    recText.requestFocus();
                    tranText.setFocusable(true);
                    tranText.setFocusableInTouchMode(true);
                    tranText.requestFocus();
                } else {
                    // Clears isConvert so the later steps take the fresh-recording paths.
                    startMp3ToWav();
                    isConvert = false;//如果没有识别的文本，则重新进行识别
                }
            }
        }

    }

    /**
     * Stops a running recognition: stops the recognizer unless recItem is 0, cancels the upload
     * timeout and give-up messages, removes pending result, idle, blink and end messages, and sets
     * isConvertFinish so editing and language changes are allowed.
     */
    private void stopTranFile() {

        if (recItem != 0 && myRecognizer != null) myRecognizer.stop();
        yzsHandler.removeMessages(1003); //取消识别延迟处理
        yzsHandler.removeMessages(1005);
        proLayout.setVisibility(View.GONE);
        mHandler.removeMessages(1001);
        mHandler.removeMessages(1002);
        mHandler.removeMessages(5);
        mHandler.removeMessages(3);
        mHandler.removeMessages(1);
        isConvertFinish = true;
    }

    /**
     * Several actions require isConvertFinish or isConvert, meaning a transcript exists and none
     * is being produced; otherwise they show the transferring toast.
     */
    @OnClick({R.id.img_back, R.id.record_play, R.id.record_pause, R.id.img_setting,
            R.id.img_share, R.id.img_edit, R.id.img_save, R.id.img_again, R.id.img_tts, R.id.horn_tts})
    public void onClick(View view) {
        switch (view.getId()) {
            // Saving needs both transcript and translation to be non-empty; otherwise the click
            // does nothing and shows no toast.
            case R.id.img_save:
                String recStr = recText.getText().toString().trim();
                String tranStr = tranText.getText().toString().trim();
                if (!TextUtils.isEmpty(recStr) && !TextUtils.isEmpty(tranStr)) {
                    if (saveAllTxt()) //是否保存成功
                        Tool.showToast(mContext, getString(R.string.save_success));
                    else
                        Tool.showToast(mContext, getString(R.string.save_error));
                }
                break;
            case R.id.img_back:
                finishActivity();
                break;
            case R.id.record_play:
                // Silences both speech paths first, so only the recording is heard.
                hornTts.stop();
                stopTts();
                playRecord();
                break;
            case R.id.record_pause:
                pauseRecord();
                break;
            case R.id.img_setting:
                // type 0 opens the recognition language sheet, and any other type opens the
                // translation language sheet.
                tranDialog.showDialog(getString(R.string.transfer_setting), false, new SetTranDialog.LangCallBack() {
                    @Override
                    public void onLangClick(int type) {
                        if (type == 0) {
                            // The recognition language can only be chosen when no recognition is
                            // running and the text was not loaded from a saved file.
                            if (isConvertFinish || isConvert) { //转换结束才可以切换语言
                                if (!saveConvert) {//如果没有转换过，不能手动切换语言
                                    sheetDialog.show(getString(R.string.rec_lang), recLangs, recListener);
                                }
                            } else {
                                Tool.showToast(mContext, getString(R.string.transferring));
                            }
                        } else {
                            sheetDialog.show(getString(R.string.translation_lang), tranLangs, tranListener);
                        }
                    }

                    @Override
                    public void onSureClick(String lowLang, String hightLang, boolean autoStart, boolean isClickTran) {
                        // Maps the chosen display names back to indices into recLangs and
                        // tranLangs.
                        int recLang = Tool.getLangValue(recLangs, lowLang); //当前识别语言
                        int tranLang = Tool.getLangValue(tranLangs, hightLang); //翻译语言
                        // With a finished or loaded transcript the text is kept and only
                        // translated again. During recognition, a new recognition language
                        // restarts recognition from the start.
                        if (isConvert || isConvertFinish) {
                            stopTts();
                            if (!saveConvert) {  //未转写过
                                if (recItem != recLang) {
                                    // Index 0 without isBdRec uses the upload engine with its
                                    // 60-second pieces. Posting updateProHandler 0 with tmpPath
                                    // set to the original file reruns the cutting decision on it.
                                    // The message is handled after recItem is updated below, so it
                                    // sees index 0.
                                    if (recLang == 0 && !Constant.isBdRec) {
                                        Log.e(TAG, "onSureClick: 重新切割文件");
                                        loadingDialog.showLoading(getString(R.string.loading_init));
                                        tmpPath = filepath;
                                        updateProHandler.sendEmptyMessage(0);
                                    }
                                }
                            }
                            recItem = recLang;
                            tranItem = tranLang;

                            // Replaced so the new translation does not follow the old one in
                            // tranText.
                            if (!TextUtils.isEmpty(recText.getText().toString())) {
                                tran_resultStr = new StringBuilder();
                                loadingDialog.showLoading(getString(R.string.loading));
                                mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem]
                                        , recText.getText().toString());//文本翻译
                            }
                        } else {
                            tranItem = tranLang;
                            if (recLang != recItem) { //识别语言改变，重新转写
                                recItem = recLang;
                                // Resets the retry counter so the new recognition gets its full
                                // number of retries.
                                error_count = 0;
                                stopTranFile();
                                startTranFile();
                            }
                        }
                        // The toggle and both languages are saved to preferences whichever branch
                        // ran.
                        isTran = isClickTran;
                        if (isTran) {
                            tranLayout.setVisibility(View.VISIBLE);
                        } else {
                            tranLayout.setVisibility(View.GONE);
                        }
                        tvOriginal.setText(lowLang);
                        tvTranslation.setText(hightLang);
                        Log.e(TAG, "onSureClick: ==============" + tranItem);
                        SharedPreferencesUtils.fromLan(recItem);
                        SharedPreferencesUtils.recToLan(tranItem);
                        SharedPreferencesUtils.saveRecTran(isTran);

                    }
                });
                break;
            case R.id.img_share:
                // Writes the combined file first so the shared file holds the current text;
                // shareFile then does nothing if the file is missing.
                if (TextUtils.isEmpty(recText.getText().toString().trim())) {
                    return;
                }
                saveAllTxt(); //保存为文件并分享
                shareFile(textFilepath);
                break;
            case R.id.img_edit:
                // Clearing saveSuccess makes leaving the screen ask to save the edits.
                if (!isConvertFinish && !isConvert) { //转写中不可编辑
                    Tool.showToast(mContext, getString(R.string.transferring));
                    return;
                }
                saveSuccess = false;
                recText.setFocusable(true);
                recText.setFocusableInTouchMode(true);
                recText.requestFocus();

                tranText.setFocusable(true);
                tranText.setFocusableInTouchMode(true);
                tranText.requestFocus();
                stopTts();
                break;
            case R.id.img_again:
                // For a loaded transcript, startTranFile clears isConvert and calls initTranFile,
                // which converts the recording again. Otherwise conversion must have finished, and
                // an existing transcript is only replaced after the user confirms in showMsgDialog
                // through start_tran.
                if (isConvert) {
                    startTranFile();
                } else {
                    if (!mConversion) { //是否已进行格式转换
                        Tool.showToast(this, getResources().getString(R.string.converting_file));
                        return;
                    }
                    if (TextUtils.isEmpty(recText.getText())) {
                        error_count = 0;
                        stopTranFile();
                        startTranFile();
                    } else {
                        start_tran = true;
                        showMsgDialog(getResources().getString(R.string.is_retranslate_file));
                    }
                }
                break;
            case R.id.img_tts:
                // Speaks the whole translation in one presenter request; tapping again while
                // speaking only stops it, because stopTts returns true. The 10-second playHandler
                // 0 timeout closes the dialog if onTts never arrives, and onTts removes it.
                String text = tranText.getText().toString().trim();
                if (isConvertFinish || isConvert) {
                    if (isTran) {
                        if (TextUtils.isEmpty(text)) {
                            Tool.showToast(mContext, getString(R.string.no_tran_content));
                            return;
                        }
                        if (stopTts()) return;
                        pauseRecord();
                        // Locks the translation field so it cannot be edited while it is spoken.
                        tranText.setFocusable(false);
                        tranText.setFocusableInTouchMode(false);
                        tranText.requestFocus();
                        stopTts = false;
                        isError = false;
                        loadingDialog.showLoading(getString(R.string.loading));
                        playHandler.sendEmptyMessageDelayed(0, 10000);
                        mPresenter.ttsTextStr(tranLangValue[tranItem], text);
                    } else {
                        Tool.showToast(mContext, getString(R.string.transferring));
                    }
                } else {
                    Tool.showToast(mContext, getString(R.string.transferring));
                }
                break;
            // Pauses the recording and hands the translation text and language index to hornTts,
            // which does its own playback.
            case R.id.horn_tts:
                String txt = tranText.getText().toString().trim();
                if (isConvertFinish || isConvert) {
                    if (TextUtils.isEmpty(txt)) {
                        return;
                    }
                    if (isTran) {
                        pauseRecord();
                        hornTts.setLang(tranItem);
                        hornTts.setTxt(txt);
                        hornTts.setHornClick();
                    }
                }
                break;
        }
    }

    /**
     * Returns true if something was speaking. A sentence player is stopped and case 4 resets the
     * text; otherwise ttsPlayer is paused. Callers use the result to make the speech button act as
     * a toggle.
     */
    private boolean stopTts() {
        if (isSpeak) {
            Logger.error(TAG, "stopTts: 停止TTS");
            stop();
            playHandler.sendEmptyMessage(4);

            return true;
        } else if (ttsPlayer != null && ttsPlayer.isPlaying()) {
            ttsPlayer.pause();
            return true;
        }
        return false;
    }

    /**
     * Pauses and releases the whole-text player; onTts calls this before creating a new one, and
     * onDestroy calls it at teardown.
     */
    private void releaseTts() {
        if (ttsPlayer != null) {
            if (ttsPlayer.isPlaying()) {
                ttsPlayer.pause();
            }
            ttsPlayer.release();
        }
    }

    /**
     * Highlights sentence count in blue and plays play/<count>.mp3, moving to the next sentence on
     * completion or error. If the file is missing, it requests synthesis for this and each later
     * sentence, and playHandler case 1 calls back in once file 0 exists.
     */
    private void playFile() {
        String text = tranText.getText().toString();
        SpannableString s = new SpannableString(text);
        //和需要处理的字符串进行绑定，以便下一步处理
        ForegroundColorSpan span = new ForegroundColorSpan(Color.BLUE);
        if (count >= lines.length) {
            //结束
            Log.e(TAG, "onClick: 结束");
            playHandler.sendEmptyMessage(4);
        } else {
            // length is the start of sentence count: the sum of earlier sentence lengths plus one
            // separator each. For lines ab and cde with count 1, length is 3 and the span 3 to 7
            // is clipped to 6 when the text is ab, a separator and cde.
            int length = 0;
            for (int j = 0; j < lines.length; j++) {
                // Stops building the highlight once playHandler case 4 has set stopTts.
                if (stopTts) {
                    return;
                }
                Log.e(TAG, "playFile：播放第 " + count);
                if (count == j) {
                    Log.e(TAG, "onClick: " + lines[count] + "\n");
                    //给当前播放的句子设置前景色
                    if (lines[count].length() + length + 1 <= text.length()) {
                        s.setSpan(span, length, lines[count].length() + length + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    } else {
                        s.setSpan(span, length, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                    break;
                } else {
                    length += lines[j].length() + 1;
                }
            }

            tranText.setText(s);
            // Places the cursor just past the sentence so the field scrolls to it, clipped to the
            // text end.
            if (text.length() >= lines[count].length() + length + 1) {
                tranText.setSelection(length + lines[count].length() + 1);
            } else {
                tranText.setSelection(text.length());
            }

            String path = Constant.mTmpPath + "play";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(path + "/" + count + ".mp3");
            if (file.exists()) {
                player = new MediaPlayer();
                //设置播放的音频类型
                try {
                    // Follows the current route: with the speakerphone on in communication mode,
                    // the sentence plays on the voice-call stream like the recording.
                    if (mAudioManager.isSpeakerphoneOn() && mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION)
                        player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    // 设置数据的路径
                    player.setDataSource(file.getPath());
                    //准备播放
                    player.prepare();
                    // Marks a sentence player as active, which stopTts checks.
                    isSpeak = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Log.e(TAG, "onCompletion: TTS播放完成");
                        // Releases each sentence player before the next is created, so only one
                        // exists at a time.
                        release();
                        count++;
                        if (count < lines.length) {
                            playFile();
                        } else {
                            //结束
                            playHandler.sendEmptyMessage(4);
                        }
                    }
                });
                //播放异常监听
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.e(TAG, "onError: TTS无法播放");
                        release();
                        count++;
                        if (count < lines.length) {
                            playFile();
                        } else {
                            //结束
                            playHandler.sendEmptyMessage(4);
                        }
                        return false;
                    }
                });
                player.start();
            } else {
                // When the file is missing, a seen synthesis error ends playback. Otherwise one
                // GetTTSVoiceThread per remaining sentence writes play/<i>.mp3; count 2 of 5
                // sentences starts threads for 2, 3 and 4.
                isSpeak = false;
                if (isError) {
                    playHandler.sendEmptyMessage(4);
                } else {
                    if (count < lines.length) {
                        for (int i = count; i < lines.length; i++) {
                            new GetTTSVoiceThread(playHandler, lines[i], tranLangValue[tranItem], i).start();
                        }
                    } else {
                        playHandler.sendEmptyMessage(4);
                        count = 0;
                    }
                }
            }
        }

    }

    /**
     * Stops a playing sentence player without releasing it; release does that.
     */
    private void stop() {
        if (player != null && player.isPlaying()) {
            player.stop();
            isSpeak = false;
        }
    }

    /**
     * Stops if needed, then releases the sentence player and clears the reference, so stop and
     * stopTts later see nothing to do.
     */
    private void release() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }

    /**
     * Shares the file through Tool only if it exists.
     */
    private void shareFile(String filepath) {
        File shareFile = new File(filepath);
        if (!shareFile.exists()) {
            return;
        }
        Tool.shareTxtFile(mContext, shareFile);
    }

    /**
     * Writes only the trimmed transcript to recFilePath; empty text returns false without writing.
     */
    private boolean saveRecTxt() {
        String text = recText.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            return FileUtils.writeText(recFilePath, text);
        }
        return false;
    }

    /**
     * Writes only the trimmed translation to tranFilePath; empty text returns false without
     * writing.
     */
    private boolean saveTranTxt() {
        String text = tranText.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            return FileUtils.writeText(tranFilePath, text);
        }
        return false;
    }

    /**
     * Writes the transcript and, if a translation exists, a blank line,
     * recItem=====译文=====tranItem, a blank line and the translation. For indices 0 and 3 the
     * middle line is 0=====译文=====3, which initTranFile splits back apart. The result is stored in
     * saveSuccess for finishActivity.
     */
    private boolean saveAllTxt() {
        String text = recText.getText().toString().trim();
        String txt = tranText.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(text);
            if (!TextUtils.isEmpty(txt)) {
                stringBuilder.append("\n\n" + recItem + "=====译文=====" + tranItem + "\n\n");
                stringBuilder.append(txt);
            }
            saveSuccess = FileUtils.writeText(textFilepath, stringBuilder.toString());
            return saveSuccess;
        } else {
            // Empty transcript: nothing is written, and saveSuccess keeps its previous value.
            Tool.showToast(mContext, getString(R.string.no_rec_result));
            return false;
        }

    }

    /**
     * Back is routed through finishActivity, which may refuse to leave during conversion or ask to
     * save first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finishActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With no transcript, leaving needs mConversion, meaning conversion finished. An unsaved
     * finished transcript sets isSave and asks through showMsgDialog. A loaded transcript leaves
     * at once, and during recognition leaving stops it first, again only after conversion.
     */
    private void finishActivity() {
        if (TextUtils.isEmpty(recText.getEditableText().toString())) {
            if (mConversion) {
                stopTranFile();
                finish();
            } else Tool.showToast(this, getString(R.string.converting_file));
        } else { //文本不为空
            if (isConvertFinish) { //转换完成
                isSave = true;
                if (!saveSuccess && !TextUtils.isEmpty(recText.getEditableText().toString())) {
                    showMsgDialog(getResources().getString(R.string.is_save_tranfile));
                } else {
                    finish();
                }

            } else {
                if (isConvert) {
                    finish();

                } else {
                    if (mConversion) { //已进行格式转换
                        Log.e(TAG, "finishActivity:关闭 ");
                        stopTranFile();  //停止转换文件
                        finish();
                    } else {
                        Tool.showToast(this, getString(R.string.converting_file));
                    }
                }

            }
        }

    }


    /**
     * Drives conversion and cutting on the main thread: 100 updates the progress dialog, 0 means
     * conversion finished and chooses whole-file or segmented recognition, and 1 polls until
     * cutFile has listed every segment.
     */
    Handler updateProHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) return;
            if (msg.what == 100) { //格式转换进度
                // The dialog is only advanced while below its maximum, which is the source size.
                if (currSize < totalSize) {
                    proLoadingDialog.setProgress(currSize);
                }
            } else if (msg.what == 0) { //格式转换完成
                // Stops the one-second progress timer as soon as conversion has finished.
                if (updateTimer != null) updateTimer.cancel();
                mConversion = true;
                Log.d(TAG, "转格式成功");
                // newPath becomes the WAV written by TransThread, or the original file when
                // onSureClick replays this message.
                newPath = tmpPath;
                fileLength = new File(newPath).length();
                proGress.setProgress(0);
                // Progress is tracked in bytes, so the bar's maximum is the WAV size cast to int.
                proGress.setMax((int) fileLength);
                if (mediaPlayer != null && duration != 0) {
                    // duration is in milliseconds, so playTime is whole seconds: 150500 ms gives
                    // 150.
                    long playTime = duration / 1000;
                    // The upload engine, index 0 without isBdRec, uses 60-second pieces and the
                    // recognizer uses 300-second ones; audio no longer than that is recognized as
                    // one file.
                    if (!Constant.isBdRec && recItem == 0) {  //如果是云知声开启长语音
                        Constant._TIME = 60;
                        Constant.CUT_TIME = 60;
                    } else {
                        Constant._TIME = 300;
                        Constant.CUT_TIME = 300;

                    }
                    if (playTime > Constant._TIME) {
                        Constant.isLongAudio = true;
                        cutAudioArray = Collections.synchronizedList(new ArrayList<String>());

                        // Split the audio into CUT_TIME-second segments. With playTime 150 and
                        // CUT_TIME 60, segments = 2 full segments and remainder = 30, so 3 segment
                        // files are expected.
                        long remainder = playTime % Constant.CUT_TIME;
                        int segments = (int) playTime / Constant.CUT_TIME;
                        //判断前缀路径是否存在
                        if (!new File(Constant.mTmpPath).exists()) {
                            new File(Constant.mTmpPath).mkdirs();
                        }
                        // Cutting runs on its own thread. cutFile receives the count of full
                        // segments and the total seconds, so it can cut the shorter last piece
                        // itself.
                        new cutFile(segments, (int) playTime, remainder).start();
                        if (remainder != 0) segments += 1;
                        Message message = new Message();
                        message.what = 1;
                        message.obj = segments;
                        // The first completeness check runs 200 ms later and repeats every 200 ms.
                        updateProHandler.sendMessageDelayed(message, 200); //判断文件是否切割完成
                    } else {
                        Constant.isLongAudio = false;
                        proLayout.setVisibility(View.GONE);
                        proLoadingDialog.dismiss();
                        startTranFile();
                        stime = System.currentTimeMillis();
                    }
                } else {
                    // The player has not prepared yet, so this conversion-finished message is
                    // retried every 200 ms until onPrepared, or the player's error, sets isPrepared.
                    if (!isPrepared) {
                        Log.e(TAG, "handleMessage: 还未准备播放");
                        updateProHandler.sendEmptyMessageDelayed(0, 200);
                    } else {//播放为空的处理：
                        proLoadingDialog.dismiss();
                        // Player ready but reporting no duration: nothing is transcribed and the
                        // user is told.
                        resultLog.setText(getString(R.string.no_tran_txt));
                        Tool.showToast(mContext, getString(R.string.no_tran_txt));
                    }
                }
            } else if (msg.what == 1) { //判断切割是否完成
                int size = (int) msg.obj;
                Log.e(TAG, "handleMessage: 判断切割文件" + cutAudioArray.size() + "===" + size);
                // cutFile adds each path to the list after cutting that file, so the size
                // reaches the target only once the last cut is written.
                if (cutAudioArray.size() == size) {
                    proLayout.setVisibility(View.GONE);
                    proLoadingDialog.dismiss();
                    startTranFile();
                    stime = System.currentTimeMillis();
                } else {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = size;
                    updateProHandler.sendMessageDelayed(message, 200); //判断文件是否切割完成
                }
            }
        }
    };


    /**
     * Starts the upload engine and the blinking status. Each segment, or the whole WAV with index
     * -1, goes to postTranFile. yzsHandler keys results into recMap, and a 60-second 1003 timeout
     * retries missing pieces. tranMap is replaced so an earlier run's translations do not mix in.
     */
    private void startYzsTran() {
        proLayout.setVisibility(View.GONE);
        mHandler.sendEmptyMessage(3);
        tranMap = new TreeMap<>(); //在识别的时候清空翻译的map
        if (!isConvert) {
            if (Constant.isLongAudio) {
                cutPostion = 0;
                // With no segments listed, the file is converted again instead of recognizing
                // nothing.
                if (cutAudioArray != null && cutAudioArray.size() > 0) {
                    recMap.clear();
                    yzsHandler.removeMessages(1003);
                    yzsHandler.sendEmptyMessageDelayed(1003, 60 * 1000);
                    for (int i = 0; i < cutAudioArray.size(); i++) {
                        postTranFile(new File(cutAudioArray.get(i)), i);
                    }
                } else {
                    startMp3ToWav();
                }
            } else {
                recMap.clear();
                // Index -1 marks the whole file, which yzsHandler 1001 treats as the complete
                // result.
                postTranFile(new File(newPath), -1);
            }
        } else {
            // A loaded transcript is converted again from the start through initTranFile.
            isConvert = false;
            initTranFile();
        }
    }

    /**
     * Clears both texts and saved state, stops speech, hides the keyboard and locks both fields.
     * Index 0 without Constant.isBdRec uses startYzsTran; any other choice feeds the recognizer
     * the first segment or whole WAV, and mHandler case 1 advances cutPostion.
     */
    private void startTranFile() { //开始进行识别
        saveSuccess = false;
        stopTts();
        resultStr = new StringBuilder();
        tran_resultStr = new StringBuilder(); //转写之前清空
        recText.setText("");
        tranText.setText("");
        closeSoftInput();
        recText.requestFocus();
        recText.setFocusable(false);
        recText.setFocusableInTouchMode(false);
        tranText.requestFocus();
        tranText.setFocusable(false);
        tranText.setFocusableInTouchMode(false);


        // Clears isConvertFinish so editing and language changes are blocked until the upload
        // results arrive.
        if (recItem == 0 && !Constant.isBdRec) {
            isConvertFinish = false;

            startYzsTran();
        } else {
            //开始识别
            proGress.setProgress(0);
            proGress.setMax((int) fileLength);
            // Resets the byte total so the percentage starts again from 0% for this run.
            recDataLen = 0;
            proPoint.setText("0%");
            if (!isConvert) {
                // Long audio starts with segment 0; mHandler case 1 moves on to the next segment
                // after each one ends.
                if (Constant.isLongAudio) { //长语音，开始第一个
                    cutPostion = 0;
                    if (cutAudioArray != null && cutAudioArray.size() > 0) {
                        myRecognizer.start(inFile(cutAudioArray.get(cutPostion)));
                    } else {
                        startMp3ToWav();
                    }
                } else {
                    myRecognizer.start(inFile(newPath));
                }
            } else {
                isConvert = false;
                initTranFile();
            }

        }
    }

    /**
     * Hides the keyboard from whichever view holds it, using the window's decor view token.
     */
    public void closeSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Returns the absolute path of recorder.wav under Constant.mTmpPath, deleted and recreated
     * empty, and also stores it in tmpPath for updateProHandler. If file creation throws, the
     * exception is swallowed and the path is still returned.
     */
    private String checkFile(String filepath, String sampleRate) {
        //获得临时的文件名
        tmpPath = Constant.mTmpPath + "recorder" + ".wav";
        File file = new File(tmpPath);
        try {
            //判断前缀路径是否存在
            if (!new File(Constant.mTmpPath).exists()) {
                new File(Constant.mTmpPath).mkdirs();
            }
            if (file.exists()) { //判断文件是否存在 ,有。删除文件，重新创建
                //删除文件
                file.delete();
                //创建一个个临时的文件
                file.createNewFile();
            } else { //没有，新建
                //创建一个个临时的文件
                file.createNewFile();
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return file.getAbsolutePath();
    }

    /**
     * Shows the progress dialog, sets the 16 kHz rate, sizes the progress from the source length,
     * starts MyTimer every second and runs TransThread. isConvert is cleared because a fresh
     * transcript will be produced.
     */
    private void startMp3ToWav() {
        isConvert = false;
        proLoadingDialog.showDialog(getString(R.string.converting_file));
        resultLog.setVisibility(View.GONE);
        Log.d("PlayRecordActivity", "开始转换mp3文件");
        sample_rate = 16000;
        getFileSize(filepath);

        if (updateTimer != null) updateTimer.cancel();
        updateTimer = new Timer();
        updateTimer.scheduleAtFixedRate(new MyTimer(), 0, 1000); //第一个 整数是timer调用线程所在要延迟时间，第二个在条整数是规定间隔次数
        new TransThread(filepath, String.valueOf(sample_rate)).start();
    }

    private void getFileSize(String filepath) {
        //文件实时进度处理方式
        File tmpFile = new File(filepath);
        totalSize = (int) tmpFile.length();
        proLoadingDialog.setProgress(0);
        proLoadingDialog.setProMax(totalSize);
    }

    /**
     * Runs MixManager.TransMp3ToWav off the main thread into the recreated temp WAV and posts
     * updateProHandler 0 only when it returns 0; any other result posts nothing.
     */
    class TransThread extends Thread {
        private String path, sampleRate;

        TransThread(String filepath, String sampleRate) {
            this.path = filepath;
            this.sampleRate = sampleRate;
        }

        @Override
        public void run() {
            String wavPath = checkFile(path, sampleRate);
            int result = manager.TransMp3ToWav(path, wavPath, sample_rate, 1, 255);
            if (result == 0) {
                updateProHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Runs on the Timer thread, reading the converted byte count from manager and posting 100 so
     * the dialog is updated on the main thread.
     */
    class MyTimer extends TimerTask {
        @Override
        public void run() {
            currSize = manager.getCurrSizeMp3();
            updateProHandler.sendEmptyMessage(100);
        }
    }

    /**
     * Cuts newPath into CUT_TIME-second files _0.wav, _1.wav and so on under Constant.mTmpPath,
     * plus a shorter last piece when remainder is non-zero. With 130 seconds and 60-second cuts
     * the pieces are 0-60, 60-120 and 120-130.
     */
    class cutFile extends Thread {
        private int longTime;//文件总时间
        private int size;//分割的片段数
        private long remainder;

        private String tmpPath;

        public cutFile(int size, int totalTime, long remainder) {
            this.size = size;
            this.longTime = totalTime;
            this.remainder = remainder;
        }

        @Override
        public void run() {
            super.run();
            for (int i = 0; i < size; i++) {
                tmpPath = Constant.mTmpPath + "_" + i + ".wav";
                // Start and end are in seconds (i times CUT_TIME), and the total duration in
                // milliseconds is passed alongside.
                boolean b = FileUtils.cutAudioFile(newPath, tmpPath, i * Constant.CUT_TIME, (i + 1) * Constant.CUT_TIME, duration);
                // Listed only once written, so the poll never sees a segment still being cut.
                cutAudioArray.add(tmpPath);

                Log.e(TAG, "切割文件==" + b);
            }
            if (remainder != 0) {
                tmpPath = Constant.mTmpPath + "_" + size + ".wav";
                Log.e(TAG, "run: 添加文件");
                FileUtils.cutAudioFile(newPath, tmpPath, size * Constant.CUT_TIME,
                        longTime, duration);
                cutAudioArray.add(tmpPath);
            }
        }
    }

    /**
     * 自动播放，播放完成回调，切换播放按钮
     *
     * @param mp
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Moves the seek bar to the final position, stops the position poll and shows the play
        // button again.
        if (mp != null) { //播放完成啊，下面的进度条是否有变化
            long play = mp.getCurrentPosition();
            sbProgramPlay.setProgress((int) play);
            tvTimePlay.setText(FileUtils.toTime(play));
        }
        mHandler.removeMessages(2);

        recordPause.setVisibility(View.GONE);
        recordPlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // getDuration is only valid after asynchronous preparation, so it is read here and not
        // after prepareAsync.
        duration = mp.getDuration(); //调用异步需这样，本地则使用msg通知播放进度
        isPrepared = true;
        Log.e(TAG, "onPrepared: 准备播放" + duration);
        // With a zero duration playback does not start, and updateProHandler's conversion-finished
        // step then reports that there is nothing to transcribe.
        if (duration != 0) {  //获取播放长度有时候为零
            sbProgramPlay.setMax((int) duration);
            tvTimeTotal.setText(FileUtils.toTime(duration));
            playRecord();
        }

    }

    /**
     * Starts only when not already playing, and starts the mHandler case 2 position loop, which
     * onCompletion and pauseRecord stop.
     */
    private void playRecord() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) { //本身播放成功
            Log.e(TAG, "playRecord: 开始播放");
            recordPause.setVisibility(View.VISIBLE);
            recordPlay.setVisibility(View.GONE);
            mediaPlayer.start();
            mHandler.removeMessages(2);
            mHandler.sendEmptyMessage(2);
        }
    }

    /**
     * The position poll is removed even when the player was not playing.
     */
    private void pauseRecord() {
        //暂停
        if (mediaPlayer != null) { //本身播放成功
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                recordPause.setVisibility(View.GONE);
                recordPlay.setVisibility(View.VISIBLE);
            }
            mHandler.removeMessages(2);
        }
    }

    /**
     * Retry counter for the upload timeout (yzsHandler 1003) and recognizer network errors
     * (mHandler case 4). Both retry three times and give up on the fourth failure: the counter
     * goes 0, 1, 2, 3, and then the limit check fires. Restarting recognition resets it.
     */
    int error_count = 0;
    /**
     * Main-thread handler for upload results, handed to each YzsAsrThread: 1001 carries text with
     * its segment index, 1003 is the 60-second timeout, 1004 resends a failed file, 1005 gives up,
     * and 4 reports no network.
     */
    private Handler yzsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
            switch (msg.what) {
                case 1001://转写结果
                    Bundle bundle = msg.getData();
                    int item = bundle.getInt("item"); //片段序号
                    String result = bundle.getString("msg");
                    // Segment results go into recMap, whose ascending key order rebuilds the
                    // transcript in segment order: results for 2 and then 0 still show segment 0's
                    // text first.
                    if (item != -1) {
                        Log.e(TAG, "item = " + item + "; result =" + result);
                        recMap.put(item, result);
                        StringBuilder stringBuilder = new StringBuilder();
                        Log.e(TAG, "===============开始排序================");
                        //遍历map中的键
                        for (Integer key : recMap.keySet()) {
                            String value = recMap.get(key);
                            Log.e(TAG, "key = " + key + "; value =" + value);
                            stringBuilder.append(value);
                        }
                        Log.e(TAG, "===============结束排序================");
                        recText.setText(stringBuilder.toString());
                        recText.setSelection(recText.getText().toString().length());

                        // Done when every segment has a result; the combined text is translated
                        // once, and setting isConvertFinish stops this block from running again.
                        if (recMap.size() == cutAudioArray.size() && !isConvertFinish) { //文本不为空才去存文本操作
                            Log.e("asrdebug", "==================转写结束=================");
                            mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem]
                                    , stringBuilder.toString());//文本翻译
                            mHandler.removeMessages(3);
                            yzsHandler.removeMessages(1003);
                            resultLog.setVisibility(View.VISIBLE);
                            proLayout.setVisibility(View.GONE);
                            isConvertFinish = true;
                            if (!TextUtils.isEmpty(recText.getEditableText().toString())) {
                                resultLog.setText(getString(R.string.transfer_finished));
                                convertEnd();
                            } else {
                                resultLog.setText(getString(R.string.no_rec_result));
                            }
                        }
                    } else {
                        // A whole-file result is the complete transcript, so it is translated and
                        // shown directly.
                        mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem]
                                , result);//文本翻译
                        recText.setText(result);
                        recText.setSelection(recText.getText().toString().length());
                        mHandler.removeMessages(3);
                        yzsHandler.removeMessages(1003);
                        resultLog.setVisibility(View.VISIBLE);
                        proLayout.setVisibility(View.GONE);
                        isConvertFinish = true;
                        if (!TextUtils.isEmpty(recText.getEditableText().toString())) {
                            resultLog.setText(getString(R.string.transfer_finished));
                            convertEnd();
                        } else {
                            resultLog.setText(getString(R.string.no_rec_result));
                        }
                    }
                    break;
                case 1003: //超时
                    // Gives up on the fourth timeout by posting 1005; earlier timeouts resend a
                    // missing piece and rearm the timer.
                    if (error_count > 2) {
                        error_count = 0;
                        Log.e(TAG, "handleMessage:超时处理");
                        yzsHandler.sendEmptyMessage(1005);
                        return;
                    }
                    error_count += 1;
                    Log.e(TAG, "handleMessage: 重新转写音频" + Constant.isLongAudio);
                    //如果为长语音则按照顺序进行转写，否则转写整个文件
                    if (Constant.isLongAudio) {//判断中是否有值，没有则请求，如果有则跳过请求
                        // Walk the sorted segment keys to find the first index with no result yet.
                        // Keys {0,1,3} give missing = 2, so only segment 2 is posted again.
                        int missing = 0;
                        for (Integer key : recMap.keySet()) {
                            if (key == missing) {//如果相等则不进行填充
                                Log.e(TAG, "handleMessage: 不需要重新请求");
                                missing++;
                            } else if (key > missing) {//重新转写
                                Log.e(TAG, "handleMessage: 重新转写" + key + "===" + missing);
                                break;
                            }
                        }
                        // Every index below the segment count already has a result, so nothing is
                        // resent and the timeout is not rearmed.
                        if (missing >= cutAudioArray.size())
                            return;
                        Log.e(TAG, "handleMessage: ");
                        postTranFile(new File(cutAudioArray.get(missing)), missing);
                    } else {
                        postTranFile(new File(newPath), -1);
                    }
                    yzsHandler.removeMessages(1003);
                    yzsHandler.sendEmptyMessageDelayed(1003, 60 * 1000); //延长时间60秒检测是否结束
                    break;
                // Resends the named file at once without counting against error_count or rearming
                // the timeout.
                case 1004:
                    Bundle retryData = msg.getData();
                    int retryItem = retryData.getInt("item"); //错误文件
                    String path = retryData.getString("path");
                    postTranFile(new File(path), retryItem);
                    Log.e("asrdebug", "出现异常，重新请求" + retryItem);
                    break;
                // Ends the upload run with the unstable-network message and allows editing; any
                // text already received stays in recText.
                case 1005: //多次超时还是没有结果
                    mHandler.removeMessages(3);
                    yzsHandler.removeMessages(1003);
                    resultLog.setVisibility(View.VISIBLE);
                    resultLog.setText(getString(R.string.network_instability2));
                    proLayout.setVisibility(View.GONE);
                    isConvertFinish = true;
                    break;
                case 4:
                    Tool.showToast(mContext,getString(R.string.no_network));
                    break;

            }
        }
    };


    /**
     * Upload results keyed by segment index (-1 is never stored); iteration in ascending key order
     * gives the transcript order.
     */
    TreeMap<Integer, String> recMap = new TreeMap<>();
    /**
     * Translations keyed by segment index for mHandler case 11, rebuilt into tranText in ascending
     * key order.
     */
    TreeMap<Integer, String> tranMap = new TreeMap<>();

    /**
     * Queues a YzsAsrThread on Tool's shared fixed thread pool with Constant.url, the file, its
     * index and yzsHandler to reply to.
     */
    private void postTranFile(File file, int item) {
        Log.e(TAG, "postFile: " + Constant.url + "\n" + file.getPath());
        Tool.fixedThreadPool.execute(new YzsAsrThread(Constant.url, file, item, yzsHandler));
    }

    /**
     * Offers to save once recognition has produced text; the confirm button writes the combined
     * file and the other does nothing. Nothing is shown while the activity is finishing.
     */
    private void convertEnd() {
        if (isFinishing()) {
            return;
        }
        messageDialog.show("", getString(R.string.to_save_txt), true, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //全部存到文件里
                if (saveAllTxt())
                    Tool.showToast(mContext, getString(R.string.save_success3));
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Bytes the recognizer has consumed, summed in case 1004 across segments: after 250000 bytes
     * of a 1000000-byte WAV the label shows 25%.
     */
    private long recDataLen = 0;
    //识别结果处理
    private Handler mHandler = new Handler() {
        /**
         * 子类必须重写此方法，接受数据
         */
        @Override
        public void handleMessage(Message msg) {
            // 此处可以更新UI
            if (isFinishing()) return;
            // Recognizer events and timers: 1004 progress, 1001 partial and 1002 final text, 1 end
            // of a segment or file, 4 an error code, 5 an idle end, 3 the blink, 2 the playback
            // poll, 0 closing the error dialog, and 11 to 14 translation replies.
            switch (msg.what) {
                case 0: //关闭错误提示框
                    if (messageDialog != null && messageDialog.isShowing()) {
                        messageDialog.dismiss();
                    }
                    break;
                case 1004: //识别音频进度
                    Bundle bundle = msg.getData();
                    recDataLen += bundle.getByteArray("data").length;
                    Log.i(TAG, "handleMessage: " + fileLength + "===" + recDataLen);
                    // Divides as float so integer division does not round each step down to 0.
                    int percent = (int) (recDataLen / (float) fileLength * 100);
                    proGress.setProgress((int) recDataLen);
                    proPoint.setText(percent + "%");
                    // Each chunk of audio pushes case 1 back by 3 seconds, so recognition counts
                    // as ended 3 seconds after audio stops flowing.
                    mHandler.removeMessages(1);
                    mHandler.sendEmptyMessageDelayed(1, 3000);

                    break;
                case 11:
                    Bundle segmentData = msg.getData();
                    String result = segmentData.getString("result");
                    int item = segmentData.getInt("item"); //片段序号
                    // Indexed translations are stored in tranMap and the whole text is rebuilt;
                    // index -1 simply appends.
                    if (item != -1) {
                        tran_resultStr = new StringBuilder();
                        tranMap.put(item, result);
                        Log.e(TAG, "===============翻译开始排序================");
                        //遍历map中的键
                        for (Integer key : tranMap.keySet()) {
                            String value = tranMap.get(key);
                            Log.e(TAG, "key = " + key + "; value =" + value);
                            tran_resultStr.append(value);
                        }
                        Log.e(TAG, "===============翻译结束排序================");
                        tranText.setText(tran_resultStr.toString());
                        tranText.setSelection(tranText.getText().toString().length());

                    } else {
                        tran_resultStr.append(result);
                        tranText.setText(tran_resultStr.toString());
                        tranText.setSelection(tranText.getText().toString().length());
                    }
                    break;
                case 12: //翻译文字返回
                    // Translation replies that arrive while a new recognition is running are
                    // dropped.
                    if (isConvert || isConvertFinish) {
                        mHandler.removeMessages(13);
                        loadingDialog.dismiss();
                        Bundle tranData = msg.getData();
                        String tran = tranData.getString("result");
                        tran_resultStr.append(tran); //不要直接显示
                        tranText.setText(tran_resultStr.toString());
                        tranText.setSelection(tranText.getText().toString().length());
                    } else {
                        Log.e(TAG, "handleMessage: 重新转写，不显示翻译结果");
                    }
                    break;
                case 13:
                    Log.e(TAG, "handleMessage: 翻译超时");
                    loadingDialog.dismiss();
                    break;
                case 14:
                    Log.e(TAG, "handleMessage: 翻译异常");
                    break;
                case 3: //转写中闪烁提示
                    resultLog.setText(getResources().getString(R.string.transferring));

                    // Toggles visibility every second, so the transferring status blinks until the
                    // message is removed.
                    if (converting == 0) {   //判断图标发生改变
                        resultLog.setVisibility(View.VISIBLE);
                        converting = 1;
                    } else {
                        resultLog.setVisibility(View.INVISIBLE);
                        converting = 0;
                    }
                    mHandler.removeMessages(3);
                    mHandler.sendEmptyMessageDelayed(3, 1000);
                    break;
                case 1001: //临时识别结果
                    String content = (String) msg.obj;
                    // Partial text is shown after the final sentences so far but not stored, so
                    // the next partial or final result replaces it.
                    String finResult = resultStr.toString() + content;
                    if (finResult != null && !finResult.equals("")) {
                        recText.setText(finResult);
                        recText.setSelection(recText.getText().toString().length());
                    }
                    break;
                case 1002: //最终识别结果
                    String text = (String) msg.obj;
                    // A lone comma or full stop is dropped rather than appended and translated.
                    if (text.equals(",") || text.equals(".") || text.equals("，") || text.equals("。"))
                        return;
                    resultStr.append(text);
                    recText.setText(resultStr.toString());
                    recText.setSelection(recText.getText().toString().length());
                    // Each final sentence is translated on its own, and onSuccess appends the
                    // results in arrival order.
                    mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem]
                            , text);//文本翻译
                    break;
                case 4:  //返回异常
                    Log.e(TAG, "错误码" + msg.obj + "失败次数" + error_count);
                    resultLog.setVisibility(View.VISIBLE);
                    proLayout.setVisibility(View.GONE);
                    // 2100 stops at once with the no-network message. Any other code whose digits
                    // contain 20, such as 2002 or 1201, retries the current segment or file up to
                    // three times. Every other code ends recognition with the identification
                    // error.
                    int code = (int) msg.obj;
                    if (code == 2100) {
                        isConvertFinish = true;
                        mHandler.removeMessages(3);
                        resultLog.setText(getResources().getString(R.string.no_network));
                        return;
                    }
                    if (String.valueOf(code).contains("20")) { //网络问题
                        error_count += 1;
                        // The fourth network error shows a dialog that offers to retry, and case 0
                        // closes it after 5 seconds.
                        if (error_count > 3) {
                            mHandler.removeMessages(3);
                            isConvertFinish = true;
                            error_count = 0;
                            resultLog.setText(getResources().getString(R.string.network_instability));
                            showErrorDialog(getString(R.string.tran_net_error));
                            mHandler.sendEmptyMessageDelayed(0, 5000);
                        } else {
                            //重新识别，第三次网络问题，自动停止
                            mHandler.removeMessages(3);
                            if (!isConvertFinish) {
                                Tool.showToast(PlayRecordActivity.this, getString(R.string.msg_error));
                                if (Constant.isLongAudio) {
                                    if (cutPostion < cutAudioArray.size())
                                        myRecognizer.start(inFile(cutAudioArray.get(cutPostion)));
                                } else {
                                    myRecognizer.start(inFile(newPath));
                                }
                            } else {
                                resultLog.setText(getResources().getString(R.string.network_instability));
                            }

                        }
                    } else {
                        isConvertFinish = true;
                        mHandler.removeMessages(3);
                        resultLog.setText(getResources().getString(R.string.identify_error));
                        recText.setFocusable(true);
                        recText.requestFocus();
                    }


                    break;
                case 5: //长时间没有收到识别结果，默认结束
                    Log.e(TAG, "延迟2分钟没有收到转换结果，默认结束");
                    // An empty transcript ends with no result; otherwise case 1 is posted after a
                    // second to finish normally.
                    if (TextUtils.isEmpty(recText.getText())) {
                        mHandler.removeMessages(3);
                        resultLog.setVisibility(View.VISIBLE);
                        proLayout.setVisibility(View.GONE);
                        resultLog.setText(R.string.no_rec_result);
                        isConvertFinish = true;
                    } else {
                        mHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                    break;
                case 2: //播放进度
                    // While playing, the message re-posts itself with no delay, so the seek bar
                    // tracks the position; pausing or completion removes it.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        long position = mediaPlayer.getCurrentPosition();
                        sbProgramPlay.setProgress((int) position);
                        tvTimePlay.setText(FileUtils.toTime(position));
                        mHandler.removeMessages(2);
                        mHandler.sendEmptyMessage(2);
                    }
                    break;
                case 1:  //识别结束
                    // For long audio, advances cutPostion and restarts the recognizer on the next
                    // segment. Past the last segment it finishes only once, guarded by
                    // isConvertFinish, and shows the accumulated final text.
                    if (Constant.isLongAudio) {//开始识别下一个
                        cutPostion++;
                        if (cutPostion >= cutAudioArray.size()) {    //超过了
                            if (isConvertFinish) return;
                            isConvertFinish = true;
                            mHandler.removeMessages(3);
                            resultLog.setVisibility(View.VISIBLE);
                            proLayout.setVisibility(View.GONE);
                            recText.setText(resultStr.toString());
                            recText.setSelection(recText.getText().toString().length());
                            if (!TextUtils.isEmpty(recText.getEditableText().toString())) {
                                resultLog.setText(getString(R.string.transfer_finished));
                                convertEnd();
                            }
                            else {
                                resultLog.setText(getString(R.string.no_rec_result));
                            }
                        } else {

                            myRecognizer.stop();
                            Log.e("SpeechManager", "postion " + cutPostion);
                            if (cutAudioArray != null && cutAudioArray.size() > 0) {
                                myRecognizer.start(inFile(cutAudioArray.get(cutPostion)));
                            } else {
                                startMp3ToWav();
                            }

                        }
                    } else {
                        Log.e("SpeechManager", "识别用时" + (System.currentTimeMillis() - stime));
                        // Whole-file recognition ends here and the accumulated final sentences
                        // replace any partial text left on screen.
                        isConvertFinish = true;
                        mHandler.removeMessages(3);
                        resultLog.setVisibility(View.VISIBLE);
                        proLayout.setVisibility(View.GONE);
                        recText.setText(resultStr.toString());
                        recText.setSelection(recText.getText().toString().length());

                        if (!TextUtils.isEmpty(recText.getEditableText().toString())) { //文本不为空才去存文本操作
                            resultLog.setText(getString(R.string.transfer_finished));
                            convertEnd();
                        }
                        else {
                            resultLog.setText(getString(R.string.no_rec_result));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    //网络异常提示，确定后重新识别
    private void showErrorDialog(String obj) {
        // Confirm restarts recognition on the current segment or the whole file; both buttons
        // remove the pending case 0 auto-close.
        messageDialog.show("", obj, false, false, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHandler.removeMessages(0);
                if (Constant.isLongAudio) {
                    if (cutPostion < cutAudioArray.size())
                        myRecognizer.start(inFile(cutAudioArray.get(cutPostion)));
                } else {
                    myRecognizer.start(inFile(newPath));
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHandler.removeMessages(0);
            }
        });
    }

    /**
     * One dialog serves three questions, told apart by flags set before it is shown: isSave,
     * start_tran and stop_tran. Confirm handles each set flag and clears it, and the screen stays
     * open if saving fails. Cancel clears the transcription flags and, for isSave, leaves without
     * saving.
     */
    private void showMsgDialog(String msg) {
        messageDialog.show("", msg, false, false, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isSave) {
                    isSave = false;
                    if (saveAllTxt()) { //保存到文件
                        Tool.showToast(PlayRecordActivity.this, getString(R.string.save_success));
                        finish();
                    }
                }
                if (start_tran) { //开始重新转写
                    error_count = 0;
                    start_tran = false;
                    stopTranFile();
                    startTranFile();
                }
                if (stop_tran) { //停止转写
                    stop_tran = false;
                    stopTranFile();
                    resultLog.setVisibility(View.VISIBLE);
                    resultLog.setText(getResources().getString(R.string.stop_writing));
                }

            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                start_tran = false;
                stop_tran = false;
                if (isSave) {
                    isSave = false; //直接退出页面
                    finish();
                }

            }
        });
    }

    /**
     * Builds recognizer parameters for one WAV path, with a pid chosen by recItem for indices 0, 1
     * and 2 and a shared value for the rest. It also clears isConvertFinish and starts the blink,
     * so every recognizer start marks recognition as running.
     */
    private Map<String, Object> inFile(String fileDir) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        isConvertFinish = false;
        params.put("accept-audio-volume", false);
        params.put("accept-audio-data", true);
        params.put("vad", "dnn");
        params.put("decoder", 0);
        if (recItem == 0)
            params.put("pid", 15372);
        else if (recItem == 1)
            params.put("pid", 17372);
        else if (recItem == 2)
            params.put("pid", 18372);
        else
            params.put("pid", 16372);

        params.put("vad.endpoint-timeout", 0);
        params.put("disable-punctuation", false);
        params.put("infile", fileDir);
        mHandler.sendEmptyMessage(3);


        return params;
    }

    //控制录音播放页面的音频播放方式
    public void changeToReceiver() {
        // Forces the speakerphone on: communication mode when Constant.isConnected and normal mode
        // otherwise.
        Log.e(TAG, "changeToReceiver: 手机放音" + mAudioManager.isMicrophoneMute() + "==" + mAudioManager.isSpeakerphoneOn() + "==" + mAudioManager.getMode());

        if (Constant.isConnected) {
            if (mAudioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        } else {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
        if (!mAudioManager.isSpeakerphoneOn()) {
            mAudioManager.setSpeakerphoneOn(true);
        }
        Log.e(TAG, "changeToReceiver: 手机放音" + mAudioManager.isMicrophoneMute() + "==" + mAudioManager.isSpeakerphoneOn() + "==" + mAudioManager.getMode());

    }

    //控制录音播放页面的音频播放方式
    public void changeToHeadset() {
        // Reverses initPlayer's route by setting normal mode with the speakerphone off; onDestroy
        // calls it when connected.
        Log.e(TAG, "切换到内放");
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);//更改音频流类型

        if (mAudioManager.getMode() != AudioManager.MODE_NORMAL) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
        mAudioManager.setSpeakerphoneOn(false);
    }


    /**
     * Leaving the foreground pauses the recording and stops both speech paths and the horn view.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pauseRecord();
        stopTts();
        hornTts.stop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        pauseRecord();
    }

    /**
     * Stops and releases the recognizer, both speech players and the recording player, and
     * restores the route and broadcasts STOP_VOICE when connected. It also removes pending
     * mHandler and updateProHandler messages and cancels the progress timer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy: 页面销毁了");
        if (myRecognizer != null) {
            myRecognizer.stop();
            myRecognizer.release();
            myRecognizer = null;
        }
        releaseTts();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mHandler.removeMessages(2);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (Constant.isConnected) {
            changeToHeadset();
            sendBroadcast(new Intent("com.caltadex.recordvtr8062.STOP_VOICE"));
        }
        release();
        mHandler.removeMessages(1);
        mHandler.removeMessages(3);
        mHandler.removeMessages(4);
        mHandler.removeMessages(5);
        mHandler.removeMessages(1001);
        mHandler.removeMessages(1002);
        mHandler.removeMessages(1004);
        updateProHandler.removeCallbacksAndMessages(null);
        if (updateTimer != null) updateTimer.cancel();
        // Passes the temp directory holding the converted WAV, the segments and the speech files
        // to FileUtils.deleteFile.
        FileUtils.deleteFile(Constant.mTmpPath);
    }

    /**
     * Requests speech for one sentence on its own thread and writes the audio to play/<index>.mp3
     * so playFile can find it by sentence number.
     */
    private class GetTTSVoiceThread extends Thread {
        private Handler handler;
        private String text;
        private String lang;
        int index;

        public GetTTSVoiceThread(Handler handler, String content, String lang, int index) {
            this.handler = handler;
            text = content;
            this.lang = lang;
            this.index = index;
        }

        @Override
        public void run() {
            GoogleVoiceControl.googleTtsControl(lang, text, new OkHttpManager.HttpCallBack() {
                @Override
                public void onSuccess(Response response) {
                    FileOutputStream fos = null;
                    try {
                        // Reads the whole reply body as text and parses it as JSON with Code and
                        // Msg fields.
                        String resp = response.body().string();

                        JSONObject json = new JSONObject(resp);
                        int errCode = json.optInt("Code");

                        // Code 0 means Msg holds Base64 audio, which is decoded, written and
                        // reported with 1. A non-zero Code posts 3, and a parse or write failure
                        // posts 2, as does a failed request.
                        if (errCode == 0) {
                            byte[] audio = Base64.decode(json.optString("Msg"));
                            String path = Constant.mTmpPath + "play";
                            File dir = new File(path);
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            fos = new FileOutputStream(dir.getPath() + "/" + index + ".mp3");
                            fos.write(audio);
                            fos.close();
                            handler.sendEmptyMessage(1);
                        } else {
                            Log.e(TAG, "onSuccess: 合成出错" + errCode);
                            handler.sendEmptyMessage(3);
                        }

                    } catch (JSONException | IOException e) {
                        Log.e(TAG, "onSuccess: 合成异常" + e.getLocalizedMessage());
                        e.printStackTrace();
                        handler.sendEmptyMessage(2);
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
                    handler.sendEmptyMessage(2);
                }
            });
        }
    }


    /**
     * Presenter translation callback: appends to tran_resultStr, so sentence-by-sentence
     * translations build up in arrival order.
     */
    @Override
    public void onSuccess(boolean sameLanguage, String data) {
        tran_resultStr = tran_resultStr.append(data);
        tranText.setText(tran_resultStr.toString());
        tranText.setSelection(tranText.getText().toString().length());
    }

    /**
     * Presenter error codes: 1002, 100 and 101 close the loading dialog with their own messages,
     * while 1001 and any other code change nothing.
     */
    @Override
    public void onError(ApiException e) {
        if (e.getCode() == 1001) {

        } else if (e.getCode() == 1002) {
            if (loadingDialog != null) loadingDialog.dismiss();
            Tool.showToast(mContext, getString(R.string.tran_error));
        } else if (e.getCode() == 100) {
            if (loadingDialog != null) loadingDialog.dismiss();
            Tool.showToast(mContext, getString(R.string.tran_error_2));
        } else if (e.getCode() == 101) {
            if (loadingDialog != null) loadingDialog.dismiss();
            Tool.showToast(mContext, getString(R.string.tran_timeout));
        }
    }

    /**
     * Set on synthesis failure and cleared by the speech button; playHandler case 2 uses it to
     * show the failure only once.
     */
    boolean isError;

    /**
     * Presenter callback with a local audio file for the whole translation. It cancels the
     * timeout, replaces ttsPlayer, prepares it synchronously and plays it, using the voice-call
     * stream when the speakerphone is on.
     */
    @Override
    public void onTts(String path) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        playHandler.removeMessages(0);
        releaseTts();
        Log.e(TAG, "onTts: =====" + path);
        ttsPlayer = new MediaPlayer();
        try {
            if (mAudioManager.isSpeakerphoneOn()) {
                ttsPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }
            ttsPlayer.setDataSource(path);
            ttsPlayer.prepare();
            ttsPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "onTts: 异常 " + e.getLocalizedMessage());
        }
    }

    /**
     * Closes the loading dialog when the presenter reports completion.
     */
    @Override
    public void onComplete() {
        loadingDialog.dismiss();
    }

    @Override
    public void onGoogleError() {

    }

    @Override
    public void onSubscribe() {

    }

    @Override
    public void onResponse(String model) {

    }
}
