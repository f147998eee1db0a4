/*
 * Plays one recorded audio file, turns its speech into text, optionally translates that text, and
 * can speak the translation sentence by sentence. onCreate reads the recording from the intent,
 * then starts an asynchronous player prepare whose duration gates the rest. initTranFile either
 * reloads a saved transcript or posts message 0 to updateProHandler. That handler cuts audio
 * longer than Constant._TIME seconds into segment files on a worker thread, then calls
 * startTranFile. startTranFile uses MyRecognizer, with results arriving in mHandler, unless
 * recItem is 0 and Constant.isBdRec is false; in that case YzsAsrThread requests report to
 * yzsHandler. The flags isConvert, isConvertFinish and mConversion, plus the static Constant
 * fields isLongAudio, _TIME and CUT_TIME, carry the run's state between these handlers.
 */
package com.caltadex.recordvtr8062.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.caltadex.recordvtr8062.bean.RecordingFileBean;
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
 * 播放录音，并识别转写结果
 */
public class PlayRecord2Activity extends TBaseActivity<TranPresenter> implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    final String TAG = "PlayRecordActivity";
    //播放器
    private MediaPlayer mediaPlayer;
    //文件路径
    private String filepath;
    //语音识别
    private MyRecognizer myRecognizer;
    //识别结果
    private StringBuilder resultStr = new StringBuilder();
    /**
     * Translation text built so far. onSuccess and mHandler 12 append to it, and mHandler 11
     * rebuilds it from tranMap; startTranFile and onSureClick replace it with an empty builder so
     * a new run never appends to old text.
     */
    private StringBuilder tran_resultStr = new StringBuilder();
    private Context mContext = this;
    private MixManager manager;
    /**
     * Byte length of the source file, set by getFileSize; it is the maximum of proLoadingDialog
     * and the upper bound for progress updates in updateProHandler message 100.
     */
    private int totalSize = 0;  //文件大小
    /**
     * Conversion position, written once a second by MyTimer on the Timer thread from
     * manager.getCurrSizeMp3() and read on the main thread in updateProHandler.
     */
    private int currSize = 0;   //文件读取位置
    /**
     * Byte length of the file at tmpPath when updateProHandler message 0 runs; it is the progress
     * bar maximum and the divisor of the percentage in mHandler 1004.
     */
    private long fileLength;
    /**
     * Path the recognizers actually read, copied from tmpPath in updateProHandler message 0: the
     * original file, or recorder.wav after an MP3 conversion.
     */
    private String newPath;
    /**
     * Stays -1 until startMp3ToWav sets 16000 before starting TransThread, which passes it to the
     * converter.
     */
    private int sample_rate = -1;
    /**
     * Index into cutAudioArray of the segment MyRecognizer is working on; mHandler 1 advances it,
     * and retries in mHandler 4 and showErrorDialog restart that same index.
     */
    private int cutPostion = 0;
    /**
     * Blink phase for the "transferring" label; mHandler 3 flips it between 0 and 1 every second.
     */
    private int converting = 0;
    /**
     * Segment results keyed by segment index, so iterating the TreeMap always yields audio order
     * however the parallel requests finish; yzsHandler 1003 also scans its keys to find the first
     * missing segment.
     */
    private TreeMap<Integer, String> recMap = new TreeMap<>();
    /**
     * True when an existing transcript file was loaded; while set, the settings dialog does not
     * open the recognition-language list and onSureClick does not re-cut the audio.
     */
    private boolean saveConvert = false;       //是否已经保存了
    //语言转文字失败的次数
    int error_count = 0;
    /**
     * Translation sentences for spoken playback; playFile indexes them with count and assumes one
     * separator character between consecutive sentences in tranText.
     */
    String[] lines;
    /**
     * Set by playHandler 4 and cleared by img_tts; while true, playFile returns before
     * highlighting and playHandler 1 does not start playback.
     */
    boolean stopTts;
    /**
     * Sibling files derived in createFilePath: 识别_ for the original text, used by saveRecTxt, and
     * 翻译_ for the translation, used by saveTranTxt.
     */
    private String recFilePath;
    private String tranFilePath;
    /**
     * Per-segment translations keyed by item, merged in key order in mHandler 11; startYzsTran
     * replaces it with an empty map.
     */
    private TreeMap<Integer, String> tranMap = new TreeMap<>();
    //是否已经转换完格式
    private boolean mConversion = false;
    /**
     * True only after player has prepared a sentence clip; stopTts reads it to decide whether
     * sentence playback must be stopped.
     */
    boolean isSpeak = false;
    /**
     * Starts from the bean's transfer flag and means the text shown came from a saved file; any
     * path that re-runs recognition sets it false first.
     */
    private boolean isConvert = false;
    /**
     * True once recognition has ended with a result, an error or a stop; img_edit, img_tts,
     * horn_tts and the settings dialog all require it or isConvert.
     */
    private boolean isConvertFinish = false;
    /**
     * Player for the single audio file delivered by onTts, separate from the per-sentence player.
     */
    private MediaPlayer ttsPlayer;
    private String[] recLangs;    //原文语言
    private String[] tranLangs;   //翻译语言
    /**
     * Language codes in the same order as tranLangs; tranItem indexes both, and the codes go to
     * the presenter and to GetTTSVoiceThread.
     */
    private String[] tranLangValue;
    /**
     * Index into recLangs; besides naming the language, 0 chooses the YzsAsrThread path and
     * 60-second segments unless Constant.isBdRec is set, and it picks the pid in inFile.
     */
    private int recItem;
    private int tranItem;
    /**
     * Whether the translation pane is shown; img_tts and horn_tts do nothing useful while it is
     * false.
     */
    boolean isTran = false;
    /**
     * Audio being prepared: filepath before conversion, or the recorder.wav path that checkFile
     * assigns from the TransThread thread.
     */
    private String tmpPath;
    private AudioManager mAudioManager;
    /**
     * Index of the sentence currently spoken by playFile; playHandler 1 and 4 reset it to 0.
     */
    int count = 0;
    /**
     * Pending-action flags read by the confirm button of showMsgDialog, because the same dialog
     * asks about stopping, re-transcribing and saving before exit.
     */
    boolean stop_tran = false;
    boolean start_tran = false;
    boolean isSave = false;
    private LoadingDialog loadingDialog;
    private SheetDialog sheetDialog;
    /**
     * Result of the last saveAllTxt write, cleared when editing or a new transcription starts;
     * when true, finishActivity closes without asking to save.
     */
    boolean saveSuccess = false;
    /**
     * Segment file paths appended in order by the cutFile thread, each once it is written;
     * updateProHandler message 1 polls its size until every expected segment is listed.
     */
    private List<String> cutAudioArray = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Playback length in milliseconds from onPrepared; 0 until the player is prepared, which makes
     * updateProHandler message 0 wait.
     */
    long duration;
    private MessageDialog messageDialog;
    private ProLoadingDialog proLoadingDialog;
    private SetTranDialog tranDialog;  //设置转写
    private String textFilepath;   //保存转写的文本路径
    /**
     * Player for one sentence clip; release() stops it and sets it to null so later stop() and
     * release() calls do nothing.
     */
    MediaPlayer player;
    /**
     * Set when a synthesis request fails, so playHandler 2 shows its toast only once and playFile
     * stops requesting clips.
     */
    boolean isError;
    /**
     * Lets updateProHandler message 0 tell "not prepared yet", which it retries, apart from
     * "prepared with zero duration", which it reports.
     */
    boolean isPrepared;

    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.img_setting)
    ImageView imgSetting;
    @BindView(R.id.img_share)
    ImageView imgShare;
    @BindView(R.id.img_save)
    ImageView imgSave;
    @BindView(R.id.img_again)
    ImageView imgAgain;
    @BindView(R.id.img_edit)
    ImageView imgEdit;
    //播放
    @BindView(R.id.tv_time_total)
    TextView tvTimeTotal;
    @BindView(R.id.sb_program_play)
    SeekBar sbProgramPlay;
    @BindView(R.id.tv_time_play)
    TextView tvTimePlay;
    @BindView(R.id.record_play)
    ImageView recordPlay;
    @BindView(R.id.record_pause)
    ImageView recordPause;
    @BindView(R.id.img_tts)
    ImageView imgTts;
    //文字转写
    @BindView(R.id.record_name)
    TextView recordName;
    @BindView(R.id.pro_layout)
    LinearLayout proLayout;
    @BindView(R.id.rec_text)
    EditText recText;
    @BindView(R.id.tran_layout)
    LinearLayout tranLayout;
    @BindView(R.id.tv_original)
    TextView tvOriginal;
    @BindView(R.id.tv_translation)
    TextView tvTranslation;
    @BindView(R.id.tran_text)
    EditText tranText;
    @BindView(R.id.pro_gress)
    ProgressBar proGress;
    @BindView(R.id.pro_point)
    TextView proPoint;
    @BindView(R.id.play_des_layout)
    LinearLayout playDesLayout;
    @BindView(R.id.result_log)
    TextView resultLog;
    @BindView(R.id.horn_tts)
    HornView hornTts;

    /**
     * The order matters: views must be bound before any init method touches them, mAudioManager
     * must exist before initPlayer routes audio, and initViews must set filepath and the dialogs
     * that initPlayer and initTranFile use.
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
        initReceiver();
    }

    /**
     * The receiver closes the screen on FINISH_PLAY; onDestroy unregisters it.
     */
    private void initReceiver() {
        mReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.caltadex.recordvtr8062.FINISH_PLAY");
        registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Presenter callback with one translated piece; it is appended to tran_resultStr and the
     * cursor moves to the end. The isEnglish flag is not used.
     */
    @Override
    public void onSuccess(boolean sameLanguage, String result) {
        tran_resultStr.append(result);
        tranText.setText(tran_resultStr.toString());
        tranText.setSelection(tranText.getText().toString().length());
    }

    /**
     * Presenter callback carrying the synthesized audio source. It cancels the 10-second fallback
     * dismiss posted by img_tts, releases any earlier clip and prepares the new one synchronously
     * before starting it.
     */
    @Override
    public void onTts(String result) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        playHandler.removeMessages(0);
        releaseTts();
        Log.e(TAG, "onTts: =====" + result);
        ttsPlayer = new MediaPlayer();
        try {
            // The voice-call stream is used when the speakerphone is on, matching the routing
            // initPlayer sets up when Constant.isConnected is true.
            if (mAudioManager.isSpeakerphoneOn()) {
                ttsPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }
            ttsPlayer.setDataSource(result);
            ttsPlayer.prepare();
            ttsPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "onTts: 异常 " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onGoogleError() {

    }

    /**
     * Only codes 1002, 100 and 101 dismiss the loading dialog and show a message; any other code
     * leaves the dialog for onComplete or the playHandler 0 timeout to close.
     */
    @Override
    public void onError(ApiException e) {
        if (e.getCode() == 1002) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            Tool.showToast(mContext, getString(R.string.tran_error));
        } else if (e.getCode() == 100) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            Tool.showToast(mContext, getString(R.string.tran_error_2));
        } else if (e.getCode() == 101) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            Tool.showToast(mContext, getString(R.string.tran_timeout));
        }
    }

    @Override
    public void onComplete() {
        loadingDialog.dismiss();
    }

    @Override
    public void onSubscribe() {

    }

    @Override
    public void onResponse(String result) {

    }

    /**
     * Returns true when something was actually stopped, which lets a second tap on img_tts act as
     * a stop. Sentence playback is stopped and finished through playHandler 4 so the text colour
     * and icon are restored; a single onTts clip is only paused.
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
     * Does not set ttsPlayer to null; onTts replaces the reference right after calling this.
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
     * Main-thread events for translation playback: 0 is the loading timeout, 1 means a clip was
     * saved, 2 is a synthesis exception, 3 is a service error code, and 4 means playback ended or
     * was stopped.
     */
    Handler playHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    loadingDialog.dismiss();
                    break;
                // Every GetTTSVoiceThread sends 1, but playback starts only when idle, not
                // stopped, and once play/0.mp3 exists; it always restarts at sentence 0, and later
                // clips are reached through the completion chain in playFile.
                case 1:
                    if (!isSpeak && !stopTts) {
                        Log.e(TAG, "handleMessage: 开启TTS");
                        // Cancels any pending auto-close of messageDialog (mHandler 0).
                        mHandler.removeMessages(0);
                        if (new File(Constant.mTmpPath + "play/0.mp3").exists()) {
                            loadingDialog.dismiss();
                            count = 0;
                            imgTts.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_horn_select));
                            playFile();
                        }
                    }
                    break;
                // Several sentence threads can fail; the isError check keeps the toast to the
                // first failure.
                case 2:
                    Log.e(TAG, "handleMessage: 合成异常");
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
                // Resets the playback state and repaints the whole translation in one colour,
                // which removes the blue sentence highlight, then makes the text editable again.
                case 4:
                    count = 0;
                    isSpeak = false;
                    stopTts = true;
                    SpannableString sb = new SpannableString(tranText.getText().toString());
                    //设置颜色
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.playTran_textColor));
                    //将此属性赋值给sb
                    sb.setSpan(colorSpan, 0, tranText.getText().toString().length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    tranText.setText(sb);
                    imgTts.setImageDrawable(mContext.getResources().getDrawable(R.drawable.select_horn));
                    tranText.setFocusable(true);
                    tranText.setFocusableInTouchMode(true);
                    tranText.requestFocus();
                    Log.e(TAG, "handleMessage: 播放结束");
            }
        }
    };

    /**
     * Builds the dialogs and presenter, reads the RecordingFileBean extra, and loads language
     * indices from preferences. Without a previous transcript the text path is
     * Constant.mResultPath + parent folder name + "/" + base name + ".txt"; for example
     * ".../rec/a.mp3" gives mResultPath + "rec/a.txt".
     */
    private void initViews() {
        mPresenter = new TranPresenter(this);
        messageDialog = new MessageDialog(this);
        proLoadingDialog = new ProLoadingDialog(this);
        loadingDialog = new LoadingDialog(this);
        tranDialog = new SetTranDialog(this);
        sheetDialog = new SheetDialog(this);
        myDialog = new MyDialog(this);
        RecordingFileBean bean = (RecordingFileBean) getIntent().getSerializableExtra("recordingFile_bean");
        filepath = bean.get_path();
        textFilepath = bean.get_resultPath();

        recordName.setText(bean.get_title());   //设置标题
        isConvert = bean.isTransfer();
        if (isConvert) { //已经转写了
            createFilePath();
        } else {
            File file = new File(filepath);
            // Requires the file name to contain a dot; with no extension lastIndexOf returns -1
            // and substring throws.
            String name = file.getName().substring(0, file.getName().lastIndexOf("."));
            textFilepath = new File(Constant.mResultPath + file.getParentFile().getName() + "/" + name + ".txt").getPath();
            createFilePath();
        }

        // The listener forwards recognizer events into mHandler, which is why the codes 1, 4,
        // 1001, 1002 and 1004 arrive there.
        MessageStatusRecogListener messageStatusRecogListener = new MessageStatusRecogListener(mHandler, false);
        myRecognizer = new MyRecognizer(this, messageStatusRecogListener);
        recLangs = mContext.getResources().getStringArray(R.array.rec_language);
        tranLangs = mContext.getResources().getStringArray(R.array.gen_language);
        tranLangValue = mContext.getResources().getStringArray(R.array.tran_lang_value);

        // Stored indices are used directly as array indices here and in the dialogs, so they must
        // stay within the language arrays.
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
     * Derives sibling paths by prefixing the text file's base name; for example ".../rec/a.txt"
     * yields ".../rec/识别_a.txt" and ".../rec/翻译_a.txt".
     */
    private void createFilePath() {
        File file = new File(textFilepath);
        recFilePath = file.getParent() + "/识别_" + textFilepath.substring(textFilepath.lastIndexOf("/") + 1, textFilepath.lastIndexOf(".")) + ".txt";

        tranFilePath = file.getParent() + "/翻译_" + textFilepath.substring(textFilepath.lastIndexOf("/") + 1, textFilepath.lastIndexOf(".")) + ".txt";

        Log.e(TAG, "creatFilePath: " + textFilepath + "\n" + recFilePath + "\n" + tranFilePath);
    }

    /**
     * Creates the player, starts an asynchronous prepare and wires the seek bar. Preparation
     * completes in onPrepared, which sets the duration that updateProHandler waits for.
     */
    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        // When Constant.isConnected is true, playback goes through the voice-call stream with
        // speakerphone and communication mode; if the call volume is below 5 and the maximum
        // exceeds 3, it is raised to maximum minus 3, so a maximum of 7 with current volume 2
        // becomes 4.
        if (Constant.isConnected) {
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            mAudioManager.setSpeakerphoneOn(true);
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            Log.e(TAG, "initPlayer: 当前通话音量" + mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + "最大音量" + maxVolume);
            if (mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) < 5 && maxVolume > 3) {
                Log.e(TAG, "initPlayer: 重新设置通话音量");
                mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume - 3, AudioManager.FLAG_PLAY_SOUND);
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        }
        // finish() does not return from this method, so the seek bar listener is still attached
        // when the file is missing.
        if (!new File(filepath).exists()) {
            finish();
        } else {
            try {
                mediaPlayer.setDataSource(this, Uri.parse(filepath));
                // Because of this listener, onPrepared fires after the asynchronous prepare and
                // sets duration and isPrepared.
                mediaPlayer.setOnPreparedListener(this);
                //准备（异步）
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                Log.e(TAG, "initPlayer: 播放异常" + e.getLocalizedMessage());
                e.printStackTrace();
            }
            // Playback errors go through finishActivity, which may ask to save existing text
            // instead of closing right away.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Tool.showToast(PlayRecord2Activity.this, getString(R.string.no_play));
                    recordPause.setVisibility(View.GONE);
                    recordPlay.setVisibility(View.VISIBLE);
                    finishActivity();
                    return true;
                }
            });
            //播放结束的监听
            mediaPlayer.setOnCompletionListener(this);
        }

        //设置拖动播放进度条
        sbProgramPlay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvTimePlay.setText(Tool.toTime(progress));
            }

            // Stops the progress loop (mHandler 2) while the user drags, so loop updates do not
            // move the thumb under the finger.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mHandler.removeMessages(2);
            }

            // Seeks to the released position, then restarts the progress loop; the loop stops on
            // its own if the player is not playing.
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
     * Only files ending in .mp3 or .wav, in any letter case, go further. There are three cases: a
     * new recording shows loading and posts updateProHandler 0; a finished recording whose text
     * file is gone restarts the same way; otherwise the saved text is shown.
     */
    private void initTranFile() {
        FileUtils.CreateFile();
        if (!filepath.toUpperCase().endsWith(".MP3") && !filepath.toUpperCase().endsWith(".WAV")) {
            return;
        }
        manager = new MixManager();
        if (!isConvert) {
            loadingDialog.showLoading(getString(R.string.loading_init));
            tmpPath = filepath;
            updateProHandler.sendEmptyMessage(0);
        } else {    //已经转写过
            //如果之前转写的文件被删除了
            if (!new File(textFilepath).exists()) {
                // Falls back to a fresh transcription; the loading dialog is not shown on this
                // path.
                tmpPath = filepath;
                updateProHandler.sendEmptyMessage(0);
                isConvert = false;
                return;
            }
            // Marks the text as loaded from file, which locks the recognition-language choice in
            // settings.
            saveConvert = true;
            proLayout.setVisibility(View.GONE);
            resultLog.setVisibility(View.VISIBLE);
            // Three entries are read as original, marker, translation; the marker has the form
            // saveAllTxt writes, recItem + "=====译文=====" + tranItem, so splitting on "====="
            // gives three parts with the indices at both ends. For example "1=====译文=====3" sets
            // recItem 1 and tranItem 3.
            List<String> list = FileUtils.readTxtFile(textFilepath);
            Log.e(TAG, "initTranFile: " + list.size());
            if (list.size() > 0) {
                if (list.size() == 3) {
                    recText.setText(list.get(0).trim());
                    tranText.setText(list.get(2).trim());
                    String str = list.get(1);
                    // A saved marker means the file was stored with a translation, so translation
                    // is switched on and the preferences are overwritten with the saved indices.
                    if (str.contains("=====")) {
                        String[] split = str.split("=====");
                        if (split.length == 3 && !TextUtils.isEmpty(split[0]) && !TextUtils.isEmpty(split[2])) {
                            Log.e(TAG, "initTranFile: 识别" + split[0] + "==翻译" + split[2]);
                            recItem = Integer.parseInt(split[0]);
                            tranItem = Integer.parseInt(split[2]);
                            isTran = true;
                            SharedPreferencesUtils.fromLan(recItem);
                            SharedPreferencesUtils.recToLan(tranItem);
                            SharedPreferencesUtils.saveRecTran(isTran);
                            tranDialog.setRecText(recLangs[recItem]);
                            tranDialog.setTranText(tranLangs[tranItem]);
                            tranDialog.setTranCheck(isTran);
                            tvOriginal.setText(recLangs[recItem]);
                            tvTranslation.setText(tranLangs[tranItem]);
                            // Requests the translation again when the original is present but the
                            // translation part is empty.
                            if (!TextUtils.isEmpty(recText.getText().toString()) && TextUtils.isEmpty(tranText.getText().toString())) {
                                loadingDialog.showLoading(getString(R.string.loading));
                                Log.e(TAG, "initTranFile: 没有翻译内容，重新翻译");
                                mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem], recText.getText().toString());
                            }
                        }
                    }
                } else {
                    // Any count other than three treats only the first entry as the original and
                    // requests a translation for it with the current language indices.
                    recText.setText(list.get(0).trim());
                    loadingDialog.showLoading(getString(R.string.loading));
                    Log.e(TAG, "initTranFile: 未翻译内容，开始翻译");
                    mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem], recText.getText().toString());
                }
            }

            // The transcript is editable right away; tranText is focused last, so it keeps the
            // focus.
            recText.setFocusable(true);
            recText.setFocusableInTouchMode(true);
            recText.requestFocus();
            tranText.setFocusable(true);
            tranText.setFocusableInTouchMode(true);
            tranText.requestFocus();
        }
    }

    /**
     * Single click handler for all toolbar and playback buttons; most actions first stop the
     * recording or the spoken translation so only one audio source plays.
     */
    @OnClick({R.id.horn_tts, R.id.img_again, R.id.img_back, R.id.img_edit, R.id.img_save, R.id.img_setting,
            R.id.img_share, R.id.img_tts, R.id.record_pause, R.id.record_play})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.horn_tts: {
                String tranStr = tranText.getText().toString().trim();
                // Speaks through HornView only after transcription has finished or was loaded,
                // when a translation exists and translation is enabled; the recording is paused
                // first.
                if ((isConvertFinish || isConvert) && !TextUtils.isEmpty(tranStr) && isTran) {
                    pauseRecord();
                    hornTts.setLang(tranItem);
                    hornTts.setTxt(tranStr);
                    hornTts.setHornClick();
                }
            }
            break;
            case R.id.img_back://返回
                finishActivity();
                break;
            case R.id.img_setting://设置语言
                // The recognition-language list opens only after transcription, and not for a
                // loaded transcript; the translation-language list can always open.
                tranDialog.showDialog(getString(R.string.transfer_setting), false, new SetTranDialog.LangCallBack() {
                    @Override
                    public void onLangClick(int type) {
                        if (type == 0) {
                            if (isConvertFinish || isConvert) {
                                if (!saveConvert) {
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
                    public void onSureClick(String rec, String tran, boolean isOn, boolean isCheck) {
                        int rec_lang = Tool.getLangValue(recLangs, rec);
                        int tran_lang = Tool.getLangValue(tranLangs, tran);
                        if (isConvert || isConvertFinish) {
                            stopTts();
                            if (!saveConvert) {
                                if (recItem != rec_lang && rec_lang == 0 && !Constant.isBdRec) {
                                    Log.e(TAG, "onSureClick: 重新切割文件");
                                    loadingDialog.showLoading(getString(R.string.loading_init));
                                    tmpPath = filepath;
                                    updateProHandler.sendEmptyMessage(0);
                                }
                            }
                            recItem = rec_lang;
                            tranItem = tran_lang;
                            //如果原文不为空，则进行翻译
                            if (!TextUtils.isEmpty(recText.getText().toString())) {
                                // A fresh builder makes the new translation replace the old one
                                // rather than append to it.
                                tran_resultStr = new StringBuilder();
                                loadingDialog.showLoading(getString(R.string.loading));
                                mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem], recText.getText().toString());
                            }
                        } else {
                            tranItem = tran_lang;
                            if (rec_lang != recItem) {
                                recItem = rec_lang;
                                error_count = 0;
                                stopTranFile();
                                startTranFile();
                            }
                        }

                        // The translation switch and both indices are saved, so initViews restores
                        // them next time.
                        isTran = isCheck;
                        if (isTran) {
                            tranLayout.setVisibility(View.VISIBLE);
                        } else {
                            tranLayout.setVisibility(View.GONE);
                        }
                        tvOriginal.setText(rec);
                        tvTranslation.setText(tran);
                        Log.e(TAG, "onSureClick: ==============" + tranItem);
                        SharedPreferencesUtils.fromLan(recItem);
                        SharedPreferencesUtils.recToLan(tranItem);
                        SharedPreferencesUtils.saveRecTran(isTran);
                    }
                });
                break;
            // Saves first so the shared file holds the current edits; with no original text
            // nothing happens.
            case R.id.img_share: {//点击分享
                String recStr = recText.getText().toString().trim();
                if (TextUtils.isEmpty(recStr)) {
                    return;
                }
                saveAllTxt();
                shareFile(textFilepath);
            }
            break;
            // Saving needs only the original text; the translation is added when present.
            case R.id.img_save: {//点击保存
                String recStr = recText.getText().toString().trim();
                String tranStr = tranText.getText().toString().trim();
                if (TextUtils.isEmpty(recStr)) {
                    return;
                } else {
                    if (saveAllTxt()) {
                        Tool.showToast(mContext, getString(R.string.save_success));
                    } else {
                        Tool.showToast(mContext, getString(R.string.save_error));
                    }
                }
            }
            break;
            // A loaded transcript restarts at once, since startTranFile then reloads through
            // initTranFile. Otherwise the conversion must have finished, and existing text needs
            // confirmation through showMsgDialog with start_tran set.
            case R.id.img_again://重新转写

                if (isConvert) {
                    startTranFile();
                } else {
                    if (!mConversion) {
                        Tool.showToast(this, getResources().getString(R.string.converting_file));
                        return;
                    }
                    if (!TextUtils.isEmpty(recText.getText())) {
                        start_tran = true;    //等待确认
                        showMsgDialog(getResources().getString(R.string.is_retranslate_file));
                    } else {
                        error_count = 0;
                        stopTranFile();
                        startTranFile();
                    }
                }
                break;
            // A second tap stops playback through stopTts. Otherwise recording playback pauses,
            // editing is disabled while speaking, and playHandler 0 is scheduled after 10 seconds
            // to dismiss the loading dialog if no audio arrives.
            case R.id.img_tts: {//文字转语音
                String transStr = tranText.getText().toString().trim();
                // Parsed as (!isConvertFinish && !isConvert) || !isTran, so both an unfinished
                // transcription and disabled translation show the "transferring" toast.
                if (!isConvertFinish && !isConvert || !isTran) {
                    Tool.showToast(mContext, getString(R.string.transferring));
                    break;
                }
                if (TextUtils.isEmpty(transStr)) {
                    Tool.showToast(mContext, getString(R.string.no_tran_content));
                    return;
                }
                if (stopTts()) {
                    return;
                }
                pauseRecord();
                tranText.setFocusable(false);
                tranText.setFocusableInTouchMode(false);
                tranText.requestFocus();
                stopTts = false;
                isError = false;
                loadingDialog.showLoading(getString(R.string.loading));
                playHandler.sendEmptyMessageDelayed(0, 10000);
                mPresenter.ttsTextStr(tranLangValue[tranItem], transStr);
            }
            break;
            case R.id.img_edit://编辑转写的结果
                if (isConvertFinish || isConvert) {
                    saveSuccess = false;
                    recText.setFocusable(true);
                    recText.setFocusableInTouchMode(true);
                    recText.requestFocus();
                    tranText.setFocusable(true);
                    tranText.setFocusableInTouchMode(true);
                    tranText.requestFocus();
                    stopTts();
                } else {
                    Tool.showToast(mContext, getString(R.string.transferring));
                }
                break;
            // HornView and translation playback are stopped before the recording starts, so the
            // two never overlap.
            case R.id.record_play://播放录音
                hornTts.stop();
                stopTts();
                playRecord();
                break;
            case R.id.record_pause://暂停录音
                pauseRecord();
                break;
        }
    }

    /**
     * Highlights sentence count in blue and plays its cached clip play/<count>.mp3. The start
     * offset is the sum of earlier sentence lengths plus one separator each: with lines
     * {"ab","cde"} in "ab\ncde" and count 1, the offset is 3; 3+3+1 = 7 exceeds the length 6, so
     * characters 3 to 6 are coloured.
     */
    private void playFile() {
        String text = tranText.getText().toString();
        SpannableString sb = new SpannableString(text);

        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.BLUE);

        // Past the last sentence, playback ends through playHandler 4.
        if (count >= lines.length) {
            Log.e(TAG, "onClick: 结束");
            playHandler.sendEmptyMessage(4);
            return;
        }
        int offset = 0;
        for (int i = 0; i < lines.length; i++) {
            if (stopTts) {
                return;
            }
            Log.e(TAG, "playFile" + "：播放第 " + count);
            if (count == i) {
                Log.e(TAG, "onClick: " + lines[count] + "\n");
                if ((offset + lines[count].length() + 1) <= text.length()) {
                    sb.setSpan(colorSpan, offset, offset + lines[count].length() + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                } else {
                    sb.setSpan(colorSpan, offset, text.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                break;
            }
            offset = offset + lines[i].length() + 1;
        }
        tranText.setText(sb);
        if (text.length() >= (offset + lines[count].length() + 1)) {
            tranText.setSelection(offset + lines[count].length() + 1);
        } else {
            tranText.setSelection(text.length());
        }

        String playDir = Constant.mTmpPath + "play";
        File dir = new File(playDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Clips are named by sentence index, matching the index GetTTSVoiceThread writes.
        File file = new File(playDir + "/" + count + ".mp3");
        // With no clip yet, synthesis is requested for every sentence from count onward, one
        // thread each; playHandler 1 later resets count to 0 and calls this again once 0.mp3
        // exists. After a synthesis error playback ends instead.
        if (!file.exists()) {
            isSpeak = false;
            if (isError) {
                playHandler.sendEmptyMessage(4);
                return;
            }
            if (count < lines.length) {
                for (int i = count; i < lines.length; i++) {
                    new GetTTSVoiceThread(playHandler, lines[i], tranLangValue[tranItem], i).start();
                }
            } else {
                playHandler.sendEmptyMessage(4);
                count = 0;
            }
            return;
        }
        // The clip is prepared synchronously, and isSpeak becomes true only if prepare succeeded.
        player = new MediaPlayer();
        try {
            if (mAudioManager.isSpeakerphoneOn() && mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }
            player.setDataSource(file.getPath());
            player.prepare();
            isSpeak = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Each finished clip is released before the next sentence is played; after the last
        // sentence playHandler 4 resets the state.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.e(TAG, "onCompletion: TTS播放完成");
                release();
                count++;
                if (count < lines.length) {
                    playFile();
                } else {
                    playHandler.sendEmptyMessage(4);
                }
            }
        });
        // An unplayable clip is handled like a finished one, so one bad sentence is skipped
        // instead of stopping the sequence.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "onError: TTS无法播放");
                release();
                count++;
                if (count < lines.length) {
                    playFile();
                } else {
                    playHandler.sendEmptyMessage(4);
                }
                return false;
            }
        });
        player.start();
    }

    /**
     * Stops without releasing; release() or the next playFile frees the player.
     */
    private void stop() {
        if (player != null && player.isPlaying()) {
            player.stop();
            isSpeak = false;
        }
    }

    /**
     * Setting player to null makes repeated calls from playFile's listeners and onDestroy do
     * nothing.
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
     * The sheet reports positions one higher than the array index, so which - 1 picks the language
     * name; only the dialog label changes until onSureClick.
     */
    ActionSheetDialog.OnSheetItemClickListener recListener = new ActionSheetDialog.OnSheetItemClickListener() {
        @Override
        public void onSheetItemClick(int which) {
            if (tranDialog != null) {
                tranDialog.setRecText(recLangs[which - 1]);
            }
        }
    };

    /**
     * Same mapping as recListener, for the translation language list.
     */
    ActionSheetDialog.OnSheetItemClickListener tranListener = new ActionSheetDialog.OnSheetItemClickListener() {
        @Override
        public void onSheetItemClick(int which) {
            if (tranDialog != null) {
                tranDialog.setTranText(tranLangs[which - 1]);
            }
        }
    };

    //分享文件
    private void shareFile(String path) {
        // Does nothing when the file is missing, for example when the preceding saveAllTxt could
        // not write it.
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        Tool.shareTxtFile(mContext, file);
    }

    //保存识别的结果
    private boolean saveRecTxt() {
        // Writes the trimmed original text to recFilePath; empty text returns false without
        // writing.
        String recStr = this.recText.getText().toString().trim();
        if (!TextUtils.isEmpty(recStr)) {
            return FileUtils.writeText(recFilePath, recStr);
        } else {
            return false;
        }
    }

    //保存翻译的结果
    private boolean saveTranTxt() {
        // Same as saveRecTxt for the translation and tranFilePath.
        String tranStr = this.tranText.getText().toString().trim();
        if (!TextUtils.isEmpty(tranStr)) {
            return FileUtils.writeText(tranFilePath, tranStr);
        } else {
            return false;
        }
    }

    /**
     * Writes original, a blank line, the marker line with both language indices, a blank line and
     * the translation; "hi" and "你好" with indices 1 and 3 give "hi\n\n1=====译文=====3\n\n你好", the
     * layout initTranFile parses. Without a translation only the original is written; an empty
     * original leaves saveSuccess unchanged.
     */
    private boolean saveAllTxt() {
        String recStr = this.recText.getText().toString().trim();
        String tranStr = this.tranText.getText().toString().trim();
        if (!TextUtils.isEmpty(recStr)) {
            StringBuilder builder = new StringBuilder();
            builder.append(recStr);
            if (!TextUtils.isEmpty(tranStr)) {
                builder.append("\n\n" + recItem + "=====译文=====" + tranItem + "\n\n");
                builder.append(tranStr);
            }
            saveSuccess = FileUtils.writeText(textFilepath, builder.toString());
            return saveSuccess;
        } else {
            Tool.showToast(mContext, getString(R.string.no_rec_result));
            return false;
        }
    }

    /**
     * Drives preparation: 100 updates conversion progress, 0 decides whether the audio is long and
     * starts cutting or recognition, and 1 polls until every segment has been cut.
     */
    Handler updateProHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            if (msg.what == 100) {
                if (currSize < totalSize) {
                    proLoadingDialog.setProgress(currSize);
                }
            } else if (msg.what == 0) {
                // Stops MyTimer polling, since conversion has finished or was never started.
                if (updateTimer != null) {
                    updateTimer.cancel();
                }
                mConversion = true;
                Log.d(TAG, "转格式成功");
                newPath = tmpPath;
                fileLength = new File(tmpPath).length();
                proGress.setProgress(0);
                proGress.setMax((int) fileLength);
                // Needs the duration from onPrepared. Until the player is prepared, message 0 is
                // re-posted every 200 ms; a prepared file with zero duration is reported as having
                // no text.
                if (mediaPlayer != null && duration != 0) {
                    long playTime = duration / 1000;
                    // Segment length is 60 seconds on the YzsAsrThread path (recItem 0 without
                    // Constant.isBdRec) and 300 seconds otherwise; the values are static, so they
                    // affect other code that reads Constant.
                    if (!Constant.isBdRec && recItem == 0) {
                        Constant._TIME = 60;
                        Constant.CUT_TIME = 60;
                    } else {
                        Constant._TIME = 300;
                        Constant.CUT_TIME = 300;
                    }

                    // Example: duration 150000 ms gives playTime = 150; with 60-second segments
                    // 150 > 60, remainder = 30 and segments = 2, so cutFile cuts 0–60, 60–120 and
                    // 120–150, and segments becomes 3 for the poll.
                    if (playTime > Constant._TIME) {
                        Constant.isLongAudio = true;
                        cutAudioArray = Collections.synchronizedList(new ArrayList<String>());
                        long remainder = playTime % Constant.CUT_TIME;
                        int segments = (int) playTime / Constant.CUT_TIME;
                        if (!new File(Constant.mTmpPath).exists()) {
                            new File(Constant.mTmpPath).mkdirs();
                        }
                        // The cut runs on its own thread and appends paths to cutAudioArray, so
                        // the main thread polls with message 1 every 200 ms until the list holds
                        // the expected number.
                        new cutFile(segments, (int) playTime, remainder).start();
                        if (remainder != 0) {
                            Log.e(TAG, "handleMessage: 切割最后一段");
                            segments++;
                        }
                        Message message = new Message();
                        message.what = 1;
                        message.obj = segments;
                        updateProHandler.sendMessageDelayed(message, 200);
                    } else {
                        Constant.isLongAudio = false;
                        proLayout.setVisibility(View.GONE);
                        loadingDialog.dismiss();
                        startTranFile();
                        stime = System.currentTimeMillis();
                    }
                } else {
                    if (!isPrepared) {
                        Log.e(TAG, "handleMessage: 还未准备播放");
                        updateProHandler.sendEmptyMessageDelayed(0, 200);
                    } else {//文件时长为0，无法识别
                        resultLog.setText(getString(R.string.no_tran_txt));
                        Tool.showToast(mContext, getString(R.string.no_tran_txt));
                    }
                }
            } else if (msg.what == 1) {
                // obj carries the expected segment count from message 0; the poll repeats until
                // cutAudioArray reaches exactly that size.
                int size = (int) msg.obj;
                Log.e(TAG, "handleMessage: 判断切割文件" + cutAudioArray.size() + "===" + size);
                if (cutAudioArray.size() == size) {
                    proLayout.setVisibility(View.GONE);
                    loadingDialog.dismiss();
                    startTranFile();
                    stime = System.currentTimeMillis();
                } else {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = size;
                    updateProHandler.sendMessageDelayed(message, 200);
                }
            }
        }
    };

    /**
     * Converts the MP3 into the fresh recorder.wav that checkFile creates, passing sample_rate.
     * Only a return value of 0 posts updateProHandler 0, which re-reads tmpPath (now recorder.wav)
     * and cuts or recognises the converted file; any other value posts nothing.
     */
    class TransThread extends Thread {
        private String path;
        private String sampleRate;

        TransThread(String path, String sampleRate) {
            this.path = path;
            this.sampleRate = sampleRate;
        }

        @Override
        public void run() {
            //path是原始的完整mp3地址，sampleRate是采样率
            String wavPath = checkFile(path, sampleRate);

            int ret = manager.TransMp3ToWav(path, wavPath, sample_rate, 1, 255);
            //TransMp3ToWav转换结果：0是成功
            if (ret == 0) {
                //转格式成功
                updateProHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Runs on the Timer thread once a second and passes the converter's position to the main
     * thread as updateProHandler message 100.
     */
    class MyTimer extends TimerTask {
        @Override
        public void run() {
            currSize = manager.getCurrSizeMp3();
            updateProHandler.sendEmptyMessage(100);
        }
    }

    private MyDialog myDialog;
    /**
     * Start time of recognition, used only for the elapsed-time log in mHandler 1.
     */
    long stime;
    /**
     * Created by startMp3ToWav and cancelled by updateProHandler message 0 or onDestroy.
     */
    private Timer updateTimer;
    private MyReceiver mReceiver;

    //语音识别、播放进度和翻译结果的回调
    private Handler mHandler = new Handler() {
        // Main-thread hub for recognizer events, the playback progress loop, the blinking status
        // and translation results; once the activity is finishing, every message is dropped.
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                //如果页面销毁了，就不执行接下来操作
                return;
            }

            switch (msg.what) {
                // Used as a delayed auto-close, for example 5 seconds after the network-error
                // dialog appears.
                case 0://关闭提示框
                    if (messageDialog.isShowing() && messageDialog != null) {
                        messageDialog.dismiss();
                    }
                    break;
                // End of one recognition pass. For long audio the index advances, and the next
                // segment starts after the recognizer is stopped; after the last segment the run
                // finishes once, guarded by isConvertFinish, because message 1 can come from the
                // recognizer and from the 3-second timer set in 1004.
                case 1://识别结束
                    if (Constant.isLongAudio) {
                        cutPostion++;
                        if (cutPostion >= cutAudioArray.size()) {
                            if (isConvertFinish) {
                                return;
                            }
                            isConvertFinish = true;
                            mHandler.removeMessages(3);
                            resultLog.setVisibility(View.VISIBLE);
                            proLayout.setVisibility(View.GONE);
                            recText.setText(resultStr.toString());
                            recText.setSelection(recText.getText().toString().length());
                            if (!TextUtils.isEmpty(recText.getEditableText().toString())) {
                                resultLog.setText(getString(R.string.transfer_finished));
                                convertEnd();
                            } else {
                                resultLog.setText(getString(R.string.no_rec_result));
                            }
                        } else {
                            myRecognizer.stop();    //开始下一次之前必须先停止
                            Log.e("SpeechManager", "postion " + cutPostion);
                            if (cutAudioArray != null && cutAudioArray.size() > 0) {
                                myRecognizer.start(inFile(cutAudioArray.get(cutPostion)));
                            } else {
                                // No segment list exists, so the MP3 conversion is restarted.
                                startMp3ToWav();
                            }
                        }
                    } else {
                        Log.e("SpeechManager", "识别用时" + (System.currentTimeMillis() - stime));
                        isConvertFinish = true;
                        mHandler.removeMessages(3);
                        resultLog.setVisibility(View.VISIBLE);
                        proLayout.setVisibility(View.GONE);
                        recText.setText(resultStr.toString());
                        recText.setSelection(recText.getText().toString().length());
                        if (!TextUtils.isEmpty(recText.getText().toString())) {
                            resultLog.setText(getString(R.string.transfer_finished));
                            convertEnd();
                        } else {
                            resultLog.setText(getString(R.string.no_rec_result));
                        }
                    }
                    break;
                // Playback progress loop: while playing, it updates the seek bar and time and
                // immediately re-posts itself; it stops when the player is no longer playing.
                case 2://更新播放进度
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        long currentPosition = mediaPlayer.getCurrentPosition();
                        sbProgramPlay.setProgress((int) currentPosition);
                        tvTimePlay.setText(FileUtils.toTime(currentPosition));
                        mHandler.removeMessages(2);
                        mHandler.sendEmptyMessage(2);
                    }
                    break;
                // Blinks the status once per second by toggling visibility; the finishing paths
                // remove message 3 to stop it.
                case 3://转写中的闪烁提示
                    resultLog.setText(getResources().getString(R.string.transferring));
                    if (converting == 0) {
                        resultLog.setVisibility(View.VISIBLE);
                        converting = 1;
                    } else {
                        resultLog.setVisibility(View.INVISIBLE);
                        converting = 0;
                    }
                    mHandler.removeMessages(3);
                    mHandler.sendEmptyMessageDelayed(3, 1000);
                    break;
                // Recognizer error. Code 2100 means no network and ends the run; codes whose
                // decimal text contains "20" (2005 yes, 3001 no) are retried on the current
                // segment or whole file up to three times, and the fourth failure shows a dialog
                // that closes after 5 seconds. Anything else ends with an identification error.
                case 4: {//语音转文字失败
                    Log.e(TAG, "错误码" + msg.obj + "失败次数" + error_count);
                    resultLog.setVisibility(View.VISIBLE);
                    proLayout.setVisibility(View.GONE);
                    // obj must be an Integer; the cast throws otherwise.
                    int code = (int) msg.obj;
                    if (code == 2100) {
                        isConvertFinish = true;
                        mHandler.removeMessages(3);
                        resultLog.setText(getResources().getString(R.string.no_network));
                    } else if (String.valueOf(code).contains("20")) {   //网络错误，尝试重新转写
                        error_count++;
                        if (error_count > 3) {
                            mHandler.removeMessages(3);
                            isConvertFinish = true;
                            error_count = 0;
                            resultLog.setText(getResources().getString(R.string.network_instability));
                            showErrorDialog(getString(R.string.tran_net_error));
                            //5秒后关闭提示框
                            mHandler.sendEmptyMessageDelayed(0, 5000);
                        } else {   //3次以内进行重试
                            mHandler.removeMessages(3);
                            if (!isConvertFinish) {
                                Tool.showToast(PlayRecord2Activity.this, getString(R.string.msg_error));
                                if (Constant.isLongAudio) {
                                    if (cutPostion < cutAudioArray.size()) {
                                        myRecognizer.start(inFile(cutAudioArray.get(cutPostion)));
                                    }
                                } else {
                                    myRecognizer.start(inFile(newPath));
                                }
                            } else {
                                resultLog.setText(getResources().getString(R.string.network_instability));
                            }
                        }
                    } else {    //其他错误不尝试重试
                        isConvertFinish = true;
                        mHandler.removeMessages(3);
                        resultLog.setText(getResources().getString(R.string.identify_error));
                    }
                }
                break;
                // Ends the run with "no result" if nothing was recognised, otherwise posts message
                // 1 a second later to finish normally.
                case 5:
                    Log.e(TAG, "延迟2分钟没有收到转换结果，默认结束");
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
                // Segment translations with an item index are merged in key order from tranMap; an
                // item of -1 is appended directly to tran_resultStr.
                case 11: {//分段的翻译结果
                    Bundle data = msg.getData();
                    String result = data.getString("result");
                    int item = data.getInt("item");
                    if (item != -1) {
                        tran_resultStr = new StringBuilder();
                        tranMap.put(item, result);
                        Log.e(TAG, "===============翻译开始排序================");
                        for (int key : tranMap.keySet()) {
                            String value = tranMap.get(key);
                            Log.e(TAG, "key = " + key + "; value =" + value);
                            tran_resultStr.append(value);
                        }
                        Log.e(TAG, "===============翻译结束排序================");
                        tranText.setText(tran_resultStr.toString());
                        tranText.setSelection(tranText.getText().toString().length());
                        break;
                    }
                    tran_resultStr.append(result);
                    tranText.setText(tran_resultStr.toString());
                    tranText.setSelection(tranText.getText().toString().length());
                }
                break;
                // Translations arriving while a re-transcription is running are dropped, so old
                // results do not mix with the new text; a shown result cancels the timeout in
                // message 13.
                case 12: {//翻译结果
                    if (!isConvert && !isConvertFinish) {
                        Log.e(TAG, "handleMessage: 重新转写，不显示翻译结果");
                        break;
                    }
                    mHandler.removeMessages(13);
                    loadingDialog.dismiss();
                    String result = msg.getData().getString("result");
                    tran_resultStr.append(result);
                    tranText.setText(tran_resultStr.toString());
                    tranText.setSelection(tranText.getText().toString().length());
                }
                break;
                // Translation timeout; only the loading dialog is closed.
                case 13:
                    Log.e(TAG, "handleMessage: 翻译超时");
                    loadingDialog.dismiss();
                    break;
                // Interim text is shown as the confirmed text plus the partial, but not stored, so
                // the next partial replaces it.
                case 1001: {//临时识别结果
                    String result = (String) msg.obj;
                    String msgStr = resultStr.toString() + result;
                    if (msgStr != null && !msgStr.equals("")) {
                        recText.setText(msgStr);
                        recText.setSelection(recText.getText().toString().length());
                    }
                }
                break;
                // A final result consisting of a single comma or full stop (ASCII or full-width)
                // is ignored. Each accepted sentence is stored and translated on its own, and its
                // translation is appended through onSuccess.
                case 1002: {//最终识别结果
                    String result = (String) msg.obj;
                    if (result.equals(",") || result.equals(".") || result.equals("，") || result.equals("。")) {
                        return;
                    }
                    resultStr.append(result);
                    recText.setText(resultStr.toString());
                    recText.setSelection(recText.getText().toString().length());
                    mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem], result);
                }
                break;
                // Counts bytes the recognizer has read; the percentage is recDataLen / fileLength
                // × 100, so 320000 of 1280000 bytes shows 25%. Re-arming message 1 three seconds
                // ahead ends the pass if no more data arrives.
                case 1004: {//识别进度
                    Bundle data = msg.getData();
                    recDataLen = recDataLen + data.getByteArray("data").length;
                    Log.i(TAG, "handleMessage: " + fileLength + "===" + recDataLen);
                    int percent = (int) ((recDataLen / (float) fileLength) * 100);
                    proGress.setProgress((int) recDataLen);
                    proPoint.setText(percent + "%");
                    mHandler.removeMessages(1);
                    mHandler.sendEmptyMessageDelayed(1, 3000);
                }
                break;
            }
        }
    };

    /**
     * Path for recognition language 0 without Constant.isBdRec. Long audio posts every segment at
     * once, each tagged with its index, and arms a 60-second watchdog (1003); short audio posts
     * the whole file with item -1. A loaded transcript is reloaded through initTranFile instead.
     */
    private void startYzsTran() {
        proLayout.setVisibility(View.GONE);
        mHandler.sendEmptyMessage(3);
        tranMap = new TreeMap<>();
        if (!isConvert) {
            //如果是长音频
            if (Constant.isLongAudio) {
                cutPostion = 0;//统计切割文件的识别
                if (cutAudioArray != null && cutAudioArray.size() > 0) {
                    recMap.clear();
                    yzsHandler.removeMessages(1003);
                    yzsHandler.sendEmptyMessageDelayed(1003, 60000);
                    for (int i = 0; i < cutAudioArray.size(); i++) {
                        postTranFile(new File(cutAudioArray.get(i)), i);
                    }
                } else {
                    startMp3ToWav();
                }
            } else {    //短音频
                recMap.clear();
                postTranFile(new File(newPath), -1);
            }
        } else {
            isConvert = false;
            initTranFile();
        }
    }

    /**
     * Runs one YzsAsrThread on Tool.fixedThreadPool; it reports to yzsHandler with the same item,
     * so results and retries can be matched to their segment.
     */
    private void postTranFile(File file, int item) {
        Log.e(TAG, "postFile: " + Constant.url + "\n" + file.getPath());
        Tool.fixedThreadPool.execute(new YzsAsrThread(Constant.url, file, item, yzsHandler));
    }

    /**
     * Handles YzsAsrThread replies: 1001 is a result, 1003 the watchdog, 1004 a request error to
     * resend, and 1005 the final give-up; messages are dropped once the activity is finishing.
     */
    private Handler yzsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                //如果页面销毁了，就不执行接下来操作
                return;
            }
            switch (msg.what) {
                // Every 60 seconds without completion one request is resent; error_count goes
                // 0→1→2→3 over three resends, and the next timeout gives up through 1005.
                case 1003://超时，重新请求
                    if (error_count > 2) {
                        error_count = 0;
                        Log.e(TAG, "handleMessage:超时处理");
                        yzsHandler.sendEmptyMessage(1005);
                    } else {
                        error_count++;
                        Log.e(TAG, "handleMessage: 重新转写音频" + Constant.isLongAudio);
                        // Finds the first missing segment by walking the sorted keys from 0; with
                        // keys {0,1,3} and four segments, missing is 2, so only segment 2 is
                        // resent this round.
                        if (Constant.isLongAudio) {
                            int missing = 0;
                            for (Integer key : recMap.keySet()) {
                                if (key == missing) {
                                    Log.e(TAG, "handleMessage: 不需要重新请求");
                                    missing++;
                                } else if (key > missing) {
                                    Log.e(TAG, "handleMessage: 重新转写" + key + "===" + missing);
                                    break;
                                }
                            }
                            // All segments are present, so the method returns without re-arming
                            // the watchdog.
                            if (missing >= cutAudioArray.size()) {
                                //已经转写完成
                                return;
                            }
                            Log.e(TAG, "handleMessage: ");
                            postTranFile(new File(cutAudioArray.get(missing)), missing);
                        } else {
                            postTranFile(new File(newPath), -1);
                        }
                        yzsHandler.removeMessages(1003);
                        yzsHandler.sendEmptyMessageDelayed(1003, 60000);
                    }
                    break;
                // Gives up: stops the blink and the watchdog and marks the run finished with a
                // network message.
                case 1005://网络不稳定，结束转写
                    mHandler.removeMessages(3);
                    yzsHandler.removeMessages(1003);
                    resultLog.setVisibility(View.VISIBLE);
                    resultLog.setText(getString(R.string.network_instability2));
                    proLayout.setVisibility(View.GONE);
                    isConvertFinish = true;
                    break;
                // The failing thread's bundle carries item and path, so exactly that request is
                // resent at once; this path keeps no retry counter.
                case 1004: {//请求异常，重新请求
                    Bundle bundle = msg.getData();
                    int item = bundle.getInt("item");
                    String path = bundle.getString("path");
                    postTranFile(new File(path), item);
                    Log.e("duanll", "出现异常，重新请求" + item);
                }
                break;
                // For long audio the full text is rebuilt from recMap on every result, so partial
                // text appears in audio order. When every segment has a result, the whole text is
                // translated once and the run finishes; isConvertFinish stops a second completion.
                case 1001: {//返回识别的结果
                    Bundle data = msg.getData();
                    int item = data.getInt("item");
                    String result = data.getString("msg");
                    if (item != -1) { //长音频
                        Log.e(TAG, "item = " + item + "; result =" + result);
                        recMap.put(item, result);
                        StringBuilder builder = new StringBuilder();
                        Log.e(TAG, "===============开始排序================");
                        //指定遍历的map是treeMap，输出就是有序的
                        for (int i : recMap.keySet()) {
                            String value = recMap.get(i);
                            Log.e(TAG, "key = " + i + "; value =" + value);
                            builder.append(value);
                        }
                        Log.e(TAG, "===============结束排序================");
                        recText.setText(builder.toString());
                        recText.setSelection(recText.getText().toString().length());
                        if (recMap.size() == cutAudioArray.size()) {
                            if (!isConvertFinish) {
                                Log.e("duanll", "==================转写结束=================");
                                mHandler.removeMessages(3);
                                yzsHandler.removeMessages(1003);
                                resultLog.setVisibility(View.VISIBLE);
                                proLayout.setVisibility(View.GONE);
                                isConvertFinish = true;
                                mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem], builder.toString());
                                if (!TextUtils.isEmpty(recText.getText().toString())) {
                                    resultLog.setText(getString(R.string.transfer_finished));
                                    convertEnd();
                                } else {
                                    resultLog.setText(getString(R.string.no_rec_result));
                                }
                            }
                        }
                    } else {   //短音频
                        mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem], result);
                        recText.setText(result);
                        recText.setSelection(recText.getText().toString().length());
                        mHandler.removeMessages(3);
                        yzsHandler.removeMessages(1003);
                        resultLog.setVisibility(View.VISIBLE);
                        proLayout.setVisibility(View.GONE);
                        isConvertFinish = true;
                        if (!TextUtils.isEmpty(recText.getText().toString())) {
                            resultLog.setText(getString(R.string.transfer_finished));
                            convertEnd();
                        } else {
                            resultLog.setText(getString(R.string.no_rec_result));
                        }
                    }
                }
                break;
            }
        }
    };

    //开始识别
    private void startTranFile() {
        saveSuccess = false;
        // Clears the text, buffers and keyboard, and disables editing during the run. When recItem
        // is not 0 or Constant.isBdRec is set, MyRecognizer streams the file or the first segment
        // (inFile also clears isConvertFinish); otherwise isConvertFinish is cleared and
        // startYzsTran posts the files.
        stopTts();
        recText.setText("");
        tranText.setText("");
        closeSoftInput();
        recText.requestFocus();
        recText.setFocusable(false);
        recText.setFocusableInTouchMode(false);
        tranText.requestFocus();
        tranText.setFocusable(false);
        tranText.setFocusableInTouchMode(false);
        resultStr = new StringBuilder();
        tran_resultStr = new StringBuilder();
        // MyRecognizer progress is measured against fileLength, so the bar and recDataLen are
        // reset before the first chunk arrives.
        if (recItem != 0 || Constant.isBdRec) {
            proGress.setProgress(0);
            proGress.setMax((int) fileLength);
            recDataLen = 0l;
            proPoint.setText("0%");
            if (!isConvert) {
                //如果是长音频
                if (Constant.isLongAudio) {
                    cutPostion = 0;//统计切割文件的识别
                    if (cutAudioArray != null && cutAudioArray.size() > 0) {
                        //开启百度语音的识别
                        myRecognizer.start(inFile(cutAudioArray.get(cutPostion)));
                    } else {
                        startMp3ToWav();
                    }
                } else {
                    //开启百度语音的识别
                    myRecognizer.start(inFile(newPath));
                }
            } else {
                // A loaded transcript cannot be recognised directly; clearing isConvert sends
                // initTranFile through conversion and cutting first.
                isConvert = false;
                initTranFile();
            }
            return;
        }
        isConvertFinish = false;
        startYzsTran();
    }

    /**
     * Stops the recognizer and cancels pending watchdogs, blinks and queued results for both
     * paths, then marks the run finished so edit, TTS and settings become available.
     */
    private void stopTranFile() {
        //停止语音的识别
        if (myRecognizer != null) {
            myRecognizer.stop();
        }
        proLayout.setVisibility(View.GONE);
        yzsHandler.removeMessages(1003);
        yzsHandler.removeMessages(1005);
        mHandler.removeMessages(1001);
        mHandler.removeMessages(1002);
        mHandler.removeMessages(5);
        mHandler.removeMessages(3);
        mHandler.removeMessages(1);
        isConvertFinish = true;
    }

    /**
     * Hides the keyboard from the window token before editing is disabled in startTranFile.
     */
    public void closeSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    //切割音频文件
    class cutFile extends Thread {
        /**
         * Cuts the converted file into CUT_TIME-second pieces named Constant.mTmpPath + "_" + i +
         * ".wav"; piece i covers i×CUT_TIME to (i+1)×CUT_TIME seconds, and a nonzero remainder
         * adds one more piece from count×CUT_TIME to totalTime, the total seconds.
         */
        String tmpPath;
        int count = 0;
        int totalTime = 0;
        long remainder = 0;

        public cutFile(int count, int totalTime, long remainder) {
            super();
            this.count = count;
            this.totalTime = totalTime;
            this.remainder = remainder;
        }

        @Override
        public void run() {
            super.run();
            for (int i = 0; i < count; i++) {
                tmpPath = Constant.mTmpPath + "_" + i + ".wav";
                Log.e(TAG, "切割文件==" + FileUtils.cutAudioFile(newPath, tmpPath, i * Constant.CUT_TIME, Constant.CUT_TIME * (i + 1), duration));
                // The path is added after its cut call, so the poll sees only written segments
                // and cutAudioArray order matches segment order.
                cutAudioArray.add(tmpPath);
            }
            if (remainder != 0) {
                tmpPath = Constant.mTmpPath + "_" + count + ".wav";
                Log.e(TAG, "run: 添加文件");
                FileUtils.cutAudioFile(newPath, tmpPath, count * Constant.CUT_TIME, totalTime, duration);
                cutAudioArray.add(tmpPath);
            }
        }
    }

    /**
     * Converts at a fixed 16000 sample rate, sets the progress maximum to the file size, polls
     * progress every second with MyTimer, and starts TransThread, which re-enters updateProHandler
     * 0 when done.
     */
    private void startMp3ToWav() {
        proLoadingDialog.showDialog(getString(R.string.converting_file));
        resultLog.setVisibility(View.GONE);
        Log.d(TAG, "开始转换mp3文件");
        sample_rate = 16000;
        getFileSize(filepath);     //统计文件大小
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        updateTimer = new Timer();
        updateTimer.scheduleAtFixedRate(new MyTimer(), 0, 1000);
        //开启转换线程
        new TransThread(filepath, "16000").start();
    }

    //停止状态
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Shows the final position, stops the progress loop, and brings back the play button.
        if (mp != null) {
            long currentPosition = mp.getCurrentPosition();
            sbProgramPlay.setProgress((int) currentPosition);
            tvTimePlay.setText(FileUtils.toTime(currentPosition));
        }
        mHandler.removeMessages(2);
        recordPause.setVisibility(View.GONE);
        recordPlay.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing while already playing; otherwise it swaps the buttons, starts playback and
     * starts the progress loop.
     */
    private void playRecord() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            Log.e(TAG, "playRecord: 开始播放");
            recordPause.setVisibility(View.VISIBLE);
            recordPlay.setVisibility(View.GONE);
            mediaPlayer.start();
            mHandler.removeMessages(2);
            mHandler.sendEmptyMessage(2);
        }
    }

    private void pauseRecord() {
        // The progress loop is removed even when the player was not playing.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();

                recordPause.setVisibility(View.GONE);
                recordPlay.setVisibility(View.VISIBLE);
            }
            mHandler.removeMessages(2);
        }
    }

    //准备完成，开始播放
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Stores the duration and the prepared flag that updateProHandler 0 waits on; a nonzero
        // duration also sizes the seek bar and starts playback at once.
        duration = mp.getDuration();
        isPrepared = true;
        Log.e(TAG, "onPrepared: 准备播放" + duration);
        if (duration != 0) {
            sbProgramPlay.setMax((int) duration);
            tvTimeTotal.setText(FileUtils.toTime(duration));
            playRecord();
        }
    }

    //创建临时的wav文件
    private String checkFile(String oldPath, String sample_rate) {
        // Always deletes and recreates an empty recorder.wav under Constant.mTmpPath, creating the
        // folder if needed, and points tmpPath at it so updateProHandler 0 later reads the
        // converted file.
        tmpPath = Constant.mTmpPath + "recorder.wav";
        File file = new File(tmpPath);
        try {
            if (!new File(Constant.mTmpPath).exists()) {
                new File(Constant.mTmpPath).mkdirs();
            }
            if (file.exists()) {
                file.delete();
                file.createNewFile();
            } else {
                file.createNewFile();
            }
        } catch (Exception err) {
            err.fillInStackTrace();
        }
        return file.getAbsolutePath();
    }

    //获取播放文件的长度
    private void getFileSize(String path) {
        // The file length is cast to int for the progress dialog, which is why totalSize and
        // currSize are ints.
        File file = new File(path);
        totalSize = (int) file.length();
        proLoadingDialog.setProgress(0L);
        proLoadingDialog.setProMax(totalSize);
    }

    //识别参数
    private Map<String, Object> inFile(String path) {
        // Builds the MyRecognizer parameters in insertion order: the input file, audio-data
        // callbacks (these feed mHandler 1004), no volume callbacks, and a pid chosen by recItem
        // 0, 1 or 2, with every other index sharing one value. It also starts the blink and clears
        // isConvertFinish, so each call marks a run in progress.
        Map<String, Object> params = new LinkedHashMap<String, Object>();   //有序的map
        params.put("accept-audio-volume", false);
        params.put("accept-audio-data", true);
        params.put("vad", "dnn");
        params.put("decoder", 0);
        if (recItem == 0) {
            params.put("pid", 15372);
        } else if (recItem == 1) {
            params.put("pid", 17372);
        } else if (recItem == 2) {
            params.put("pid", 18372);
        } else {
            params.put("pid", 16372);
        }
        params.put("vad.endpoint-timeout", 0);
        params.put("disable-punctuation", false);
        params.put("infile", path);
        mHandler.sendEmptyMessage(3);
        isConvertFinish = false;
        return params;
    }

    /**
     * Offers to save once transcription finishes; confirming writes the combined file, and
     * declining does nothing, which leaves saveSuccess false so leaving later asks again.
     */
    private void convertEnd() {
        if (isFinishing()) {
            return;
        }
        messageDialog.show("", getString(R.string.to_save_txt), true, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveAllTxt()) {
                    Tool.showToast(mContext, getString(R.string.save_success3));
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * After repeated network errors, confirming restarts recognition at the current segment or the
     * whole file; both buttons cancel the 5-second auto-close.
     */
    private void showErrorDialog(String msg) {
        messageDialog.show("", msg, false, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.removeMessages(0);
                if (Constant.isLongAudio) {
                    if (cutPostion < cutAudioArray.size()) {
                        myRecognizer.start(inFile(cutAudioArray.get(cutPostion)));
                    }
                } else {
                    myRecognizer.start(inFile(newPath));
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.removeMessages(0);
            }
        });
    }

    /**
     * The one confirm button performs whichever pending action is flagged: save and exit, restart
     * transcription, or stop it. Cancel clears the flags and, when leaving was pending, closes
     * without saving.
     */
    private void showMsgDialog(String msg) {
        messageDialog.show("", msg, false, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSave) {
                    isSave = false;
                    if (saveAllTxt()) {
                        Tool.showToast(PlayRecord2Activity.this, getString(R.string.save_success));
                        finish();
                    }
                }
                if (start_tran) {
                    error_count = 0;
                    start_tran = false;
                    stopTranFile();
                    startTranFile();
                }
                if (stop_tran) {
                    stop_tran = false;
                    stopTranFile();
                    resultLog.setVisibility(View.VISIBLE);
                    resultLog.setText(getResources().getString(R.string.stop_writing));
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start_tran = false;
                stop_tran = false;
                if (isSave) {
                    isSave = false;
                    finish();
                }
            }
        });
    }

    /**
     * Back goes through finishActivity so an unsaved transcript or a running conversion is handled
     * first.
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
     * Empty text closes only after conversion has started (stopping recognition), otherwise it
     * shows a toast. With text, a finished run asks to save unless already saved, a loaded
     * transcript closes, a run in progress is stopped and closed, and before conversion a toast is
     * shown.
     */
    private void finishActivity() {
        if (TextUtils.isEmpty(recText.getEditableText().toString())) {
            if (mConversion) {
                stopTranFile();
                finish();
            } else {
                Tool.showToast(this, getString(R.string.converting_file));
            }
        } else {
            if (isConvertFinish) {
                isSave = true;
                if (!saveSuccess && !TextUtils.isEmpty(recText.getEditableText().toString())) {
                    showMsgDialog(getResources().getString(R.string.is_save_tranfile));
                } else {
                    finish();
                }
            } else if (isConvert) {
                finish();
            } else if (mConversion) {
                stopTranFile();
                finish();
            } else {
                Tool.showToast(this, getString(R.string.converting_file));
            }
        }
    }

    /**
     * Running total of audio bytes reported by MyRecognizer; startTranFile resets it.
     */
    private long recDataLen = 0l;

    /**
     * Leaving the screen pauses the recording and stops both kinds of translation playback.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pauseRecord();
        stop();
        stopTts();
    }

    /**
     * Keeps speakerphone on, in communication mode when Constant.isConnected is true and normal
     * mode otherwise; the mode is logged before and after.
     */
    public void changeToReceiver() {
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

    /**
     * Returns to normal mode with the speakerphone off, undoing the routing initPlayer applies
     * when Constant.isConnected is true.
     */
    public void changeToHeadset() {
        Log.e(TAG, "切换到内放");
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        if (mAudioManager.getMode() != AudioManager.MODE_NORMAL) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
        mAudioManager.setSpeakerphoneOn(false);
    }

    /**
     * Only pauses the recording; translation playback is already stopped in onPause.
     */
    @Override
    protected void onStop() {
        super.onStop();
        pauseRecord();
    }

    /**
     * Set by MyReceiver, so onDestroy does not send STOP_VOICE when the close was triggered by
     * FINISH_PLAY.
     */
    private boolean isFinish = false;

    /**
     * Stops every player, recognizer and pending message, then deletes Constant.mTmpPath, which
     * holds recorder.wav, the segments and the sentence clips. The receiver is unregistered last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy: 页面销毁了");
        YzsAsrThread.setStop();
        releaseTts();
        if (Constant.isConnected) {
            changeToHeadset();
            if (!isFinish) {
                sendBroadcast(new Intent("com.caltadex.recordvtr8062.STOP_VOICE"));
            }
        }
        if (myRecognizer != null) {
            myRecognizer.stop();
            myRecognizer.release();
            myRecognizer = null;
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mHandler.removeMessages(2);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        release();
        //去除所有的请求
        yzsHandler.removeMessages(1001);
        yzsHandler.removeMessages(1003);
        yzsHandler.removeMessages(1004);
        yzsHandler.removeMessages(1005);
        mHandler.removeMessages(1);
        mHandler.removeMessages(3);
        mHandler.removeMessages(4);
        mHandler.removeMessages(5);
        mHandler.removeMessages(1001);
        mHandler.removeMessages(1002);
        mHandler.removeMessages(1004);
        updateProHandler.removeCallbacksAndMessages(null);
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        //删除临时文件
        FileUtils.deleteFile(Constant.mTmpPath);
        unregisterReceiver(mReceiver);
    }

    //获取一句译文的合成语音并保存到临时目录
    private class GetTTSVoiceThread extends Thread {
        /**
         * One synthesis request per sentence. A JSON reply with Code 0 has Base64 audio in Msg,
         * which is written to play/<index>.mp3; the handler passed in (playHandler) gets 1 on
         * success, 3 for a nonzero Code, and 2 for a parse, write or request failure.
         */
        private Handler handler;
        private String text;
        private String lang;
        int index;

        public GetTTSVoiceThread(Handler handler, String text, String lang, int index) {
            this.handler = handler;
            this.text = text;
            this.lang = lang;
            this.index = index;
        }

        @Override
        public void run() {
            GoogleVoiceControl.googleTtsControl(lang, text, new OkHttpManager.HttpCallBack() {
                @Override
                public void onSuccess(Response response) {
                    FileOutputStream stream = null;
                    try {
                        String body = response.body().string();
                        JSONObject jsonObject = new JSONObject(body);
                        int code = jsonObject.optInt("Code");
                        if (code != 0) {
                            Log.e(TAG, "onSuccess: 合成出错" + code);
                            handler.sendEmptyMessage(3);
                            return;
                        }
                        byte[] bytes = Base64.decode(jsonObject.optString("Msg"));
                        String playDir = Constant.mTmpPath + "play";
                        File file = new File(playDir);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        stream = new FileOutputStream(file.getPath() + "/" + index + ".mp3");
                        stream.write(bytes);
                        stream.close();
                        handler.sendEmptyMessage(1);
                    } catch (JSONException | IOException e) {
                        Log.e(TAG, "onSuccess: 合成异常" + e.getLocalizedMessage());
                        e.printStackTrace();
                        handler.sendEmptyMessage(2);
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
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

    //查询使用的识别引擎
    private class getTranRest implements Runnable {
        /**
         * Queries Constant.recurl to choose the recognition engine: Code "0" with Msg "1" clears
         * Constant.isBdRec, and any other Msg sets it; failures send message 4 to yzsHandler.
         */
        @Override
        public void run() {
            OkHttpManager.get(Constant.recurl, new OkHttpManager.ResultCallback() {
                @Override
                public void onSuccess(Response response) {
                    try {
                        String body = response.body().string();
                        Log.e("===", "onSuccess: " + body);
                        JSONObject jsonObject = new JSONObject(body);
                        String code = jsonObject.getString("Code");
                        Log.e("======Code=======", "onSuccess: " + code);
                        if (code.equals("0")) {
                            String msg = jsonObject.getString("Msg");
                            Log.e("======选择识别引擎=======", "onSuccess: " + msg);
                            if (msg.equals("1")) {
                                Constant.isBdRec = false;
                            } else {
                                Constant.isBdRec = true;
                            }
                        } else {
                            yzsHandler.sendEmptyMessage(4);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        yzsHandler.sendEmptyMessage(4);
                        Log.e(TAG, "onSuccess: 异常JSONException" + e.getLocalizedMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                        yzsHandler.sendEmptyMessage(4);
                        Log.e(TAG, "onSuccess: 异常IOException" + e.getLocalizedMessage());
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "onFailure: " + e.getLocalizedMessage());
                    yzsHandler.sendEmptyMessage(4);
                }
            });
        }
    }

    /**
     * On FINISH_PLAY, records that the close came from outside and runs finishActivity, which may
     * still show the save prompt.
     */
    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.caltadex.recordvtr8062.FINISH_PLAY")) {
                Log.e(TAG, "onReceive: 麦克风切到蓝牙，关闭界面");
                //当前页面销毁了
                isFinish = true;
                finishActivity();
            }
        }
    }
}
