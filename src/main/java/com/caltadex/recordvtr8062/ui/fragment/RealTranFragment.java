/*
 * Runs a live speech recognition and translation screen. Recognized text is shown in edResult and
 * sent to TranPresenter, and the translations build up in tranResult. Control passes mostly
 * through mHandler messages, through broadcast actions from the recording side and the network,
 * and through Bluetooth EventBus events. The static flag Constant.isSpeech marks an active
 * session, and the start paths call createFilePath, then initOutputSteam, then startRec in that
 * order. The full stop paths call close, saveAllTxt and AudioRecordFunc.pcmToWav. There are two
 * recognizers: MyRecognizer, whose listener is handed mHandler, and a SpeechUnderstander, which is
 * restarted only on paths where from is 0 and whose results are punctuated in asrResultOperate.
 */
package com.caltadex.recordvtr8062.ui.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.bean.Event;
import com.caltadex.recordvtr8062.impl.AudioSourceImpl;
import com.caltadex.recordvtr8062.impl.Config;
import com.caltadex.recordvtr8062.speech.Logger;
import com.caltadex.recordvtr8062.speech.manager.MessageStatusRecogListener;
import com.caltadex.recordvtr8062.speech.manager.MyRecognizer;
import com.caltadex.recordvtr8062.tool.Constant;
import com.caltadex.recordvtr8062.tool.FileUtils;
import com.caltadex.recordvtr8062.tool.SharedPreferencesUtils;
import com.caltadex.recordvtr8062.tool.Tool;
import com.caltadex.recordvtr8062.tool.audio.AudioFileFunc;
import com.caltadex.recordvtr8062.tool.audio.AudioRecordFunc;
import com.caltadex.recordvtr8062.view.ActionSheetDialog;
import com.caltadex.recordvtr8062.view.LanguageDialog;
import com.caltadex.recordvtr8062.view.LoadingDialog;
import com.caltadex.recordvtr8062.view.MessageShowDialog;
import com.caltadex.recordvtr8062.view.MyDialog;
import com.caltadex.recordvtr8062.view.SheetDialog;
import com.caltadex.recordvtr8062.view.TranDialog;
import com.caltadex.recordvtr8062.view.TranslationLanguageDialog;
import com.caltadex.tranlibrary.base.TBaseFragment;
import com.caltadex.tranlibrary.net.ApiException;
import com.caltadex.tranlibrary.presenter.TranPresenter;
import com.unisound.client.SpeechUnderstander;
import com.unisound.client.SpeechUnderstanderListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built on TBaseFragment with a TranPresenter, so the presenter's results come back through
 * onSuccess, onError and onComplete lower down, and the other callbacks here are left empty.
 */
public class RealTranFragment extends TBaseFragment<TranPresenter> {
    private final String TAG = "RealTranFragment";
    @BindView(R.id.tran_setting)
    TextView tranSetting;
    @BindView(R.id.tran_img)
    ImageView tranImg;
    @BindView(R.id.tv_save)
    TextView tvSave;
    @BindView(R.id.tv_log)
    TextView tvLog;
    @BindView(R.id.tv_share)
    TextView tvShare;
    @BindView(R.id.tv_edit)
    TextView tvEdit;
    @BindView(R.id.tv_from)
    TextView tvFrom;
    @BindView(R.id.tv_to)
    TextView tvTo;
    @BindView(R.id.rec_lang)
    TextView recLang;
    @BindView(R.id.tran_lang)
    TextView tranLang;
    @BindView(R.id.tran_layout)
    LinearLayout tranLayout;
    @BindView(R.id.ed_result)
    EditText edResult;
    @BindView(R.id.tran_result)
    EditText tranResult;
    private MyReceiver mReceiver;
    private SheetDialog mSheetDialog;
    /**
     * recLangs and tranLangs hold display names, and tranLangValue holds the codes sent to the
     * presenter. from indexes recLangs, while to indexes both tranLangs and tranLangValue, so
     * those two arrays must keep the same order.
     */
    private String[] recLangs, tranLangs, tranLangValue;
    private LanguageDialog languageDialog;
    private LoadingDialog loadingDialog;
    private TranslationLanguageDialog translationLanguageDialog;
    private MyDialog myDialog;
    private MessageShowDialog messageShowDialog;
    private TranDialog tranDialog;

    /**
     * resultStr collects the recognized sentences committed by message 1002, and tranResultStr
     * collects the translations. startRec replaces both with new builders, and refreshTran
     * replaces tranResultStr again.
     */
    private StringBuilder resultStr = new StringBuilder();
    private StringBuilder tranResultStr = new StringBuilder();

    /**
     * Both indexes are loaded from SharedPreferences in init and written back in onSureClick. from
     * also picks the pid in inFile, and every SpeechUnderstander restart path runs only when it is
     * 0.
     */
    private int from = 0, to = 0;
    /**
     * Stays empty until createFilePath runs and is emptied again on Bluetooth connect. While it is
     * empty, saveAllTxt writes nothing and returns false.
     */
    private String allFilePath = "";
    private String recFilePath = "";
    private String tranFilePath = "";
    /**
     * Counts recognizer errors handled in message 4. The fourth one stops the session and resets
     * the count to 0. startRec, START_REC and a recognition language switch during a session also
     * reset it.
     */
    private int error_count = 0;
    /**
     * Blink phase of tvLog used by message 0: 0 means the next tick shows the label and 1 means it
     * hides it.
     */
    private int logBlink = 0;
    private SpeechUnderstander mUnderstander;
    /**
     * Holds the result of the last saveAllTxt write; start resets it to false.
     */
    boolean isSuccess = false;
    /**
     * Audio source passed to SpeechUnderstander before each start. START_REC swaps in a new
     * instance and onDestroy closes it.
     */
    private AudioSourceImpl audioSource;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ButterKnife must bind before init because init writes straight into the bound views.
        View view = inflater.inflate(R.layout.activity_real_tran_fragment, null);
        ButterKnife.bind(this, view);
        // Registered here and unregistered in onDestroy, not in onDestroyView.
        EventBus.getDefault().register(this);
        // The permission request does not block, so init, the receiver and the recognizer are set
        // up before the user answers.
        initPermission();
        init();
        initReceiver();
        initRecognizer();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.error(TAG, "onHiddenChanged: " + hidden);
        // When the screen becomes visible with an empty result box and no active session, the idle
        // hint is put back.
        if (!hidden) {
            if (TextUtils.isEmpty(edResult.getText().toString()) && !Constant.isSpeech) {
                edResult.setHint(getString(R.string.open_tran_hint));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.error(TAG, "onResume: ");

    }

    /*
     * 初始化
     * */
    private void init() {
        // The presenter gets this fragment as its view, which is how onSuccess, onError and
        // onComplete are reached.
        mPresenter = new TranPresenter(this);
        messageShowDialog = new MessageShowDialog(getActivity());
        mSheetDialog = new SheetDialog(getActivity());
        languageDialog = new LanguageDialog(getActivity());
        loadingDialog = new LoadingDialog(getActivity());
        translationLanguageDialog = new TranslationLanguageDialog(getActivity());
        myDialog = new MyDialog(getActivity());
        tranDialog = new TranDialog(getActivity());
        // The recognition listener is given mHandler. Messages 1001, 1002, 4 and 1004 are handled
        // below but are not posted anywhere in this class.
        MessageStatusRecogListener listener = new MessageStatusRecogListener(mHandler, true);
        myRecognizer = new MyRecognizer(getActivity(), listener);
        audioSource = new AudioSourceImpl();
        tranLangValue = getActivity().getResources().getStringArray(R.array.tran_lang_value);
        recLangs = getActivity().getResources().getStringArray(R.array.rec_language);
        tranLangs = getActivity().getResources().getStringArray(R.array.gen_language);
        // The saved indexes are used directly as array indexes on the next lines, so they must
        // stay within recLangs and tranLangs.
        from = SharedPreferencesUtils.getFromLan();
        to = SharedPreferencesUtils.getToLan();
        recLang.setText(recLangs[from]);
        tranLang.setText(tranLangs[to]);
        tvFrom.setText(recLangs[from]);
        tvTo.setText(tranLangs[to]);
        tranDialog.setRecText(recLangs[from]);
        tranDialog.setTranText(tranLangs[to]);
        // The watcher only changes the hint when the box becomes empty, so clearing the text also
        // resets the placeholder.
        edResult.addTextChangedListener(watcher);
    }

    /**
     * Registered on the activity, so it must be unregistered from that same activity, which
     * onDestroy does last.
     */
    private void initReceiver() {
        mReceiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.caltadex.recordvtr8062.START_RECORD");
        filter.addAction("com.caltadex.recordvtr8062.STOP_RECORD");
        filter.addAction("com.caltadex.recordvtr8062.START_REC");
        filter.addAction("com.caltadex.recordvtr8062.STOP_REC");
        filter.addAction("com.caltadex.recordvtr8062.STOP_REC2");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(mReceiver, filter);
    }

    /**
     * @Description 初始化语音识别设置
     */
    private void initRecognizer() {
        // The numeric option keys and their values are library settings. They are applied before
        // setListener and init("") and are passed exactly as written.
        this.mUnderstander = new SpeechUnderstander(getActivity(), Config.appKey, Config.secret);
        this.mUnderstander.setOption(1076, true);
        this.mUnderstander.setOption(1003, true);
        this.mUnderstander.setOption(1044, 16000);
        this.mUnderstander.setOption(1008, "general");
        this.mUnderstander.setOption(1004, "cn");
        this.mUnderstander.setOption(0, "5000");
        this.mUnderstander.setOption(1, "3000");

        this.mUnderstander.setListener(new SpeechUnderstanderListener() {
            @Override
            public void onResult(int statusCode, String result) {

                // Only status 1201 is handled. A result containing both net_asr and net_nlu is
                // parsed and logged only. Every other 1201 result goes to asrResultOperate, which
                // updates the text and requests translation.
                if (statusCode == 1201) {
                    Logger.info(TAG, "onResult: ==1==" + result);
                        if(result.contains("net_asr")==true&&result.contains("net_nlu")==true){
                            try {
                                JSONObject jsonObject=new JSONObject(result);
                                JSONArray jsonArray=jsonObject.getJSONArray("net_asr");
                                JSONObject asrItem=jsonArray.getJSONObject(0);
                                String result_type = asrItem.getString("result_type");
                                Logger.info(TAG, "onResult: ==2==" + asrItem.toString());
                                if (result_type.equals("full")==true){
                                    String recognition_result=(String) asrItem.get("recognition_result");
                                    Logger.error(TAG, "onResult: ==full==" + recognition_result);
                                }
                            } catch (Exception  e) {
                                e.printStackTrace();
                            }

                    }else{

                     asrResultOperate(result);
                        }


                 }
            }

            @Override
            public void onEvent(int eventCode, int delayTime) {
                // Each event code only adjusts the pending handler messages 3 and 1000 or restarts
                // or stops the understander. The Chinese log line in each case names the event.
                switch (eventCode) {
                    case 1101:
                        Logger.error(TAG, "onEvent: 开始识别");
                        // The recognizer has started, so a pending forced restart (1000) and a
                        // pending timeout toast (3) are both dropped.
                        mHandler.removeMessages(1000);
                        mHandler.removeMessages(3);
                        break;
                    case 1104:
                        Logger.error(TAG, "onEvent: 检查到说话");
                        mHandler.removeMessages(3);
                        break;
                    case 1119:
                        Logger.error(TAG, "onEvent: 检测到说话结束==" + (System.currentTimeMillis() - recTime));
                        mHandler.removeMessages(3);
                        // Skipped while Constant.isPhone is set. If less than 2000 ms have passed
                        // since recTime and the session is live and not stopped, message 1000 is
                        // scheduled for the 3000 ms mark; for example, 1200 ms elapsed posts it
                        // after 1800 ms. Otherwise, if the understander was already stopped
                        // (mStop) with source 0, it is restarted immediately.
                        if (!Constant.isPhone) {
                            if (System.currentTimeMillis() - recTime < 2000 && !mStop && Constant.isSpeech) {
                                Logger.error(TAG, "onEvent: 未检测到超时");
                                mHandler.sendEmptyMessageDelayed(1000, 3000 - (System.currentTimeMillis() - recTime));
                            } else {
                                //该时间段停止麦克风已经停止监听，需要重新启动，未到2秒时，不关闭监听

                                if (Constant.isSpeech && from == 0 && mStop) {
                                    mStop = false;
                                    mUnderstander.setAudioSource(audioSource);
                                    mUnderstander.start();
                                    recTime = System.currentTimeMillis();
                                } else {
                                    Logger.error(TAG, "onEvent: 识别结束");
                                }
                            }
                        }
                        break;
                    case 1102:
                        Logger.error(TAG, "onEvent: 停止识别，请等待识别结果回调");
                        // Arms message 3, which only shows an error toast, for 3000 ms later.
                        // Events 1101, 1104 and 1119 cancel it if they arrive first.
                        mHandler.sendEmptyMessageDelayed(3, 3000);
                        break;
                    case 1103:
                        Logger.error(TAG, "onEvent: 说话结束，停止识别");
                        // mStop tells the 1119 branch that the understander has stopped and must
                        // be started again rather than waited on.
                        mStop = true;
                        mUnderstander.stop();
                        mHandler.removeMessages(1000);
                        break;
                    case 1131:
                        break;
                    case 1122:
                        int value = (Integer) mUnderstander.getOption(1045);
                        break;
                }
            }

            @Override
            public void onError(int errorcode, String errorMsg) {
                Logger.error(TAG, "onError: 识别错误信息" + errorMsg);
                // The error text is parsed as JSON with an errorCode field, and two codes add a
                // long toast. With source 0 and no phone call, the understander is restarted after
                // every parsed error so recognition continues. Malformed JSON is only printed.
                if (errorMsg != null && Constant.isSpeech) {
                    try {
                        JSONObject json = new JSONObject(errorMsg);
                        int sub = json.getInt("errorCode");
                        if (sub == -91008 || sub == -91009) {
                            Toast.makeText(getActivity(), getString(R.string.msg_error), Toast.LENGTH_LONG).show();
                        }
                        if (Constant.isSpeech && from == 0 && !Constant.isPhone) {
                            Logger.error(TAG, "onError: 异常现象");
                            mUnderstander.setAudioSource(audioSource);
                            mUnderstander.start();
                        } else {
                            Logger.error(TAG, "onEvent: 识别结束");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        this.mUnderstander.init("");
    }


    /**
     * Seconds elapsed in the current session, advanced by message 100 once per second.
     */
    long mTime;
    boolean mStop = false;
    /**
     * Handler() with no argument uses the Looper of the thread that builds the fragment, normally
     * the main thread, which is why every case can touch views. The codes work as an internal
     * protocol: 100 clock, 0 blink, 1001/1002 text, 10 to 15 translation, 3 and 1000 understander
     * timers, 4 errors, 1004 audio, 1005 reminder, 1006 punctuation.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Reposts itself every 1000 ms. Once mTime passes 3600 ticks, the session is ended
                // and saved, and a new set of files is started unless the storage check reports
                // the SD card full.
                case 100:
                    mTime++;
                    Logger.info(TAG, "handleMessage: 实时翻译计时" + mTime);
                    //1小时新建文件
                    if (mTime > 3600) {
                        Constant.isSpeech = false;
                        mHandler.removeMessages(1005);
                        myRecognizer.stop();
                        close();
                        saveAllTxt();
                        AudioRecordFunc.getInstance().pcmToWav();
                        Logger.error(TAG, "handleMessage: 录音一小时，重新录音");
                        // Resetting time makes the button reject clicks for 2000 ms after the
                        // rollover.
                        time = System.currentTimeMillis();

                        // Blocks the handler thread for 200 ms between converting the finished
                        // recording and checking storage for the next one.
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (Tool.isSDCardFull()) {
                            stopRec(getString(R.string.tv_stop_rec));
                            getActivity().sendBroadcast(new Intent("com.caltadex.recordvtr8062.START_VOICE_ERROR"));
                            return;
                        }
                        // Same order as a fresh start: create the paths, open the append stream on
                        // the new raw file, then reset the counters and buffers in startRec.
                        createFilePath();
                        initOutputSteam();
                        startRec();
                        return;
                    }
                    mHandler.sendEmptyMessageDelayed(100, 1000);
                    break;
                // start posts the first tick. stopRec and STOP_REC remove the message after making
                // tvLog visible, so the label stays shown.
                case 0:
                    if (logBlink == 0) {
                        logBlink = 1;
                        tvLog.setVisibility(View.VISIBLE);
                    } else {
                        logBlink = 0;
                        tvLog.setVisibility(View.INVISIBLE);
                    }
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                    break;
                // Shows committed text plus an uncommitted fragment without storing it. For
                // example, resultStr "Hello." with obj "wor" displays "Hello.wor". A null obj
                // redisplays only the committed text.
                case 1001:
                    String text = (String) msg.obj;
                    if (text != null) {
                        String sText = resultStr.toString() + text;
                        if (!TextUtils.isEmpty(sText)) {
                            edResult.setText(sText);
                            edResult.setSelection(edResult.getText().toString().length());
                        }
                    } else {
                        edResult.setText(resultStr.toString());
                        edResult.setSelection(edResult.getText().toString().length());
                    }
                    break;
                // Commits a final sentence to resultStr and sends only that sentence for
                // translation, so translations arrive one sentence at a time. A lone full-width
                // comma or an ASCII period is dropped.
                case 1002:
                    String result = (String) msg.obj;
                    if (!TextUtils.isEmpty(result)) {
                        if (result.equals("，") || result.equals(".")) {
                            return;
                        }
                        resultStr.append(result);
                        edResult.setText(resultStr.toString());
                        edResult.setSelection(edResult.getText().toString().length());
                        mPresenter.tranText(Tool.getTranValue(from), tranLangValue[to], result);
                    }
                    break;
                // The translation comes in a Bundle under "result". When no session is active and
                // no language switch is pending (stopTran false), the file is rewritten so the
                // saved copy includes it.
                case 11:
                    Bundle data = msg.getData();
                    String translation = data.getString("result");
                    tranResultStr.append(translation);
                    tranResult.setText(tranResultStr.toString());
                    tranResult.setSelection(tranResult.getText().toString().length());
                    mHandler.removeMessages(15);
                    loadingDialog.dismiss();
                    //当前翻译成功,重新保存
                    if (!Constant.isSpeech && !stopTran) {
                        Logger.error(TAG, "handleMessage: 实时翻译结束，重新保存文件");
                        saveAllTxt();
                    }
                    break;
                case 10:
                    String etext = (String) msg.obj;
                    if (etext != null) {

                        String sText = tranResultStr.toString() + etext;
                        Logger.error(TAG, "handleMessage: " + sText);
                        if (!TextUtils.isEmpty(sText)) {
                            edResult.setText(sText);
                        }
                    } else {
                        edResult.setText(tranResultStr.toString());
                    }
                    break;
                case 12:
                    String errorMsg = (String) msg.obj;
                    edResult.setText(errorMsg);
                    break;
                // A null obj means a timeout, so the timeout text is shown; any other obj is shown
                // as the message itself.
                case 13:
                    String exception = (String) msg.obj;
                    if (exception == null) {
                        Tool.showToast(getActivity(), getString(R.string.tran_timeout));
                    } else {
                        Tool.showToast(getActivity(), exception);
                    }
                    break;
                case 14:
                    //翻译异常，之后同样按超时收尾
                    loadingDialog.dismiss();
                    Tool.showToast(getActivity(), getString(R.string.tran_error));
                case 15:
                    //实时翻译超时
                    Logger.error(TAG, "handleMessage: 翻译超时");
                    loadingDialog.dismiss();
                    break;
                case 3:
                    Logger.error(TAG, "handleMessage: 云知声超时，停止识别");
                    Toast.makeText(getActivity(), getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
                    break;
                // Forced restart that runs only for an active source-0 session: stop, mark mStop,
                // reset recTime, then start again on the same audioSource.
                case 1000:
                    if (Constant.isSpeech && from == 0) {
                        Logger.error(TAG, "handleMessage:异常重新识别");
                        mUnderstander.stop();
                        mStop = true;
                        recTime = System.currentTimeMillis();
                        mUnderstander.setAudioSource(audioSource);
                        mUnderstander.start();
                    } else {
                        Logger.error(TAG, "onEvent: ====识别结束");
                    }

                    break;
                //根据识别错误码重新启动识别
                case 4:
                    Logger.error(TAG, "错误码" + msg.obj);
                    final int errorCode = (int) msg.obj;
                    if (errorCode == 2100) {
                        Tool.showToast(getActivity(), getString(R.string.no_network));
                        mHandler.removeMessages(0);
                        mHandler.removeMessages(1005);
                        stopRec(getString(R.string.no_network));
                    } else if (String.valueOf(errorCode).contains("20")) {
                        error_count++;
                        if (error_count > 3) {
                            error_count = 0;
                            Tool.showLengthToast(getActivity(), getString(R.string.network_translation));
                            stopRec(getString(R.string.network_translation));
                        } else {
                            Tool.showLengthToast(getActivity(), getString(R.string.msg_error) + errorCode);
                            mHandler.removeMessages(1005);
                            myRecognizer.stop();
                            myRecognizer.start(inFile());
                        }

                    } else {
                        error_count++;
                        if (error_count > 3) {
                            error_count = 0;
                            Tool.showLengthToast(getActivity(), getString(R.string.identify_error) + errorCode);
                            mHandler.removeMessages(0);
                            Constant.isSpeech = false;
                            mHandler.removeMessages(1005);
                            stopRec(getString(R.string.identify_error));
                        } else {
                            mHandler.removeMessages(1005);
                            Tool.showLengthToast(getActivity(), getString(R.string.identify_error) + errorCode);
                            myRecognizer.stop();
                            myRecognizer.start(inFile());
                        }

                    }
                    break;
                //写入录音数据
                case 1004:
                    // Raw audio bytes under the key "data" are appended to the stream opened by
                    // initOutputSteam. writeData ignores them while fos is null.
                    byte[] audioData = msg.getData().getByteArray("data");
                    writeData(audioData);
                    break;
                //5s没有说话提示
                case 1005:
                    Tool.showToast(getActivity(), getString(R.string.no_speak));

                    mHandler.sendEmptyMessageDelayed(1005, 5000);
                    break;
                case 1006:
                    // Posted 200 ms after a partial result ending in punctuation. The mark is
                    // stored only if no newer result has arrived meanwhile, which is checked by
                    // lastContentReturn still equalling the JSON saved in punctuationReturn. arg1
                    // is the index of that last character.
                    if (punctuationReturn.equals(lastContentReturn)) {
                        Logger.error(TAG, "200毫秒后内容无变化，进行添加");
                        int refreshIndex = msg.arg1;
                        String refreshPun = msg.obj.toString();
                        //刷新标点
                        Logger.error(TAG, "添加标点：" + refreshIndex + " > " + refreshPun);
                        punctuationMap.put(refreshIndex, refreshPun);
                    } else {
                        Logger.error(TAG, "800毫秒后内容变化，无需添加");
                    }

                    break;
            }
        }
    };

    /**
     * Time of the last understander start; event 1119 measures the elapsed time against it.
     */
    long recTime = 0;
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Logger.info(TAG, "beforeTextChanged: ");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Logger.info(TAG, "onTextChanged: ");
        }

        @Override
        public void afterTextChanged(Editable s) {
            Logger.info(TAG, "afterTextChanged: ");
            if (TextUtils.isEmpty(s.toString())) {
                if (Constant.isSpeech) {
                    edResult.setHint(R.string.speak_hint);
                } else {
                    edResult.setHint(R.string.open_tran_hint);
                }
            }

        }
    };
    //自定义点击事件
    @OnClick({R.id.tran_setting, R.id.tran_img, R.id.tv_save, R.id.tv_share, R.id.tv_edit})
    public void OnClick(View v) {
        switch (v.getId()) {
            // The checks run in order: device connected, no phone call, audio available, network.
            // With a live session, a click sends STOP to the recorder. Without one, a click asks
            // the recorder to START, and its START_RECORD reply begins translation; if the
            // recorder is already recording or paused, the session starts here directly.
            case R.id.tran_img:
                if (!Constant.isConnected) {
                    Tool.showToast(getActivity(), getString(R.string.tv_not_connected));
                    return;
                }
                if (Constant.isPhone) {
                    Tool.showToast(getActivity(), getString(R.string.wait_phone));
                    return;
                }
                if (Constant.noAudio) {
                    getActivity().sendBroadcast(new Intent("com.caltadex.recordvtr8062.TO_OPEN_AUDIO"));
                    return;
                }
                if (Tool.isNetworkConnected(getActivity())) {
                    if (Constant.isSpeech) {
                        // time throttles the toggle: a click within 2000 ms of the last start or
                        // stop only shows a wait toast.
                        if (System.currentTimeMillis() - time > 2000) {
                            Logger.error(TAG, "OnClick: ======停止识别");
                            if (Constant.isRecord || Constant.isPause) {
                                getActivity().sendBroadcast(new Intent("com.caltadex.recordvtr8062.STOP"));
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.click_wait, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        //sd满
                        if (Tool.isSDCardFull()) {
                            getActivity().sendBroadcast(new Intent("com.caltadex.recordvtr8062.START_VOICE_ERROR"));
                            return;
                        }
                        if (System.currentTimeMillis() - time > 2000) {
                            Logger.error(TAG, "OnClick: ======开始识别");
                            time = System.currentTimeMillis();
                            // Any non-zero AudioFileFunc.isStatus stops the AudioRecordFunc
                            // recording and waits 200 ms before the new session.
                            if (AudioFileFunc.isStatus != 0) {
                                Logger.error(TAG, "OnClick: 正在录音，停止录音");
                                AudioRecordFunc.getInstance().stopRecord();
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (!Constant.isRecord && !Constant.isPause) {
                                getActivity().sendBroadcast(new Intent("com.caltadex.recordvtr8062.START"));
                                Logger.error(TAG, "OnClick: 去开启录音笔录音");
                            } else {
                                Logger.error(TAG, "OnClick: 开启实时翻译，录音笔在录音或者暂停状态");
                                createFilePath();
                                initOutputSteam();
                                startRec();
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.click_wait, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // Without network, an active session is ended and its text and audio are saved
                    // locally; otherwise only a toast appears.
                    if (Constant.isSpeech) {
                        Logger.error(TAG, "OnClick: 无网络保存本地音频");
                        Constant.isSpeech = false;
                        stopRec(getString(R.string.tv_stop_rec));
                        close();
                        saveAllTxt();
                        AudioRecordFunc.getInstance().pcmToWav();
                    } else {
                        Tool.showToast(getActivity(), getString(R.string.no_network));
                    }
                }
                break;
            case R.id.tran_setting:
                tranDialog.showDialog(getString(R.string.tran_setting), new TranDialog.LangCallBack() {
                    @Override
                    public void onLangClick(int i) {
                        // Choice 0 edits the recognition language, which is locked during a
                        // session. Any other choice edits the target language.
                        if (i == 0) {
                            if (!Constant.isSpeech) {
                                mSheetDialog.show(getString(R.string.rec_lang), recLangs, recListener);
                            } else {
                                Tool.showToast(getActivity(), getString(R.string.translation_close_again));
                            }
                        } else {
                            mSheetDialog.show(getString(R.string.translation_lang), tranLangs, tranListener);
                        }
                    }

                    @Override
                    public void onSureClick(String rec, String tran) {
                        // Maps the chosen display names back to array indexes through
                        // Tool.getLangValue.
                        int reclng = Tool.getLangValue(recLangs, rec);
                        int tranlng = Tool.getLangValue(tranLangs, tran);
                        if (Constant.isSpeech) {
                            //正在进行录音，切换语言
                            if (reclng != from) {
                                error_count = 0;
                                // from must be updated before inFile runs, because inFile picks
                                // the pid from it. A mid-session switch therefore restarts
                                // MyRecognizer in the new language.
                                from = reclng;
                                Logger.error(TAG, "onSureClick:识别过程中切换识别 ");
                                myRecognizer.stop();
                                myRecognizer.start(inFile());
                            }
                        } else {
                            //更换语言
                            if (from != reclng) {
                                // While idle, a recognition change only sets stopTran, which
                                // blocks the auto-save in message 11 until the next inFile call
                                // clears it.
                                stopTran = true;
                            }
                            if (to != tranlng) {
                                // to is assigned before refreshTran because refreshTran reads it
                                // to choose the target code.
                                to = tranlng;
                                refreshTran();
                            }
                        }
                        // Set in both branches, so during a session the target index and labels
                        // also change, though nothing is retranslated. Both indexes are then saved
                        // for the next init.
                        from = reclng;
                        to = tranlng;
                        tvFrom.setText(rec);
                        tvTo.setText(tran);
                        SharedPreferencesUtils.fromLan(from);
                        SharedPreferencesUtils.toLan(to);

                    }
                });

                break;
            case R.id.tv_share:
                String shareTxt = edResult.getText().toString().trim();
                if (TextUtils.isEmpty(shareTxt)) {
                    return;
                }
                // Saves first so the shared file holds the current box contents. shareFile does
                // nothing if no file exists at allFilePath.
                saveAllTxt();
                shareFile(allFilePath);
                break;
            case R.id.tv_edit:
                if (!Constant.isConnected) {
                    return;
                }
                if (Constant.isSpeech) {
                    Tool.showToast(getActivity(), getString(R.string.recognition));
                    return;
                }
                // After a session, makes both boxes editable. start turns this off again.
                // tranResult requests focus last, so it ends up with the focus.
                if (!TextUtils.isEmpty(edResult.getText().toString())) {
                    edResult.setFocusable(true);
                    edResult.setFocusableInTouchMode(true);
                    edResult.requestFocus();

                    tranResult.setFocusable(true);
                    tranResult.setFocusableInTouchMode(true);
                    tranResult.requestFocus();
                }
                break;
            case R.id.tv_save:
                String saveTxt = edResult.getText().toString().trim();
                String saveTran = tranResult.getText().toString().trim();
                if (TextUtils.isEmpty(saveTxt)) {

                    return;
                }
                // The success toast appears only when saveAllTxt reports a completed write.
                if (saveAllTxt()) {
                    Tool.showToast(getActivity(), getString(R.string.save_success));
                }
                break;
        }
    }


    ActionSheetDialog.OnSheetItemClickListener recListener = new ActionSheetDialog.OnSheetItemClickListener() {
        @Override
        public void onSheetItemClick(int position) {
            if (tranDialog != null) {
                // Subtracts one from the sheet position to index recLangs, so position 1 maps to
                // recLangs[0].
                tranDialog.setRecText(recLangs[position - 1]);
            }
        }
    };
    ActionSheetDialog.OnSheetItemClickListener tranListener = new ActionSheetDialog.OnSheetItemClickListener() {
        @Override
        public void onSheetItemClick(int position) {
            if (tranDialog != null) {
                // Same offset as recListener, applied to tranLangs.
                tranDialog.setTranText(tranLangs[position - 1]);
            }
        }
    };


    /*
     * 创建文件路径和文件保存的时候，存在文件夹下，并且依据录音笔生成文件名称
     * */
    private void createFilePath() {
        // AudioRecordFunc.initFile must run first, because AUIO_NAME supplies the base name. For
        // example, a base name rec01 gives allFilePath ending in rec01.txt. The text between the
        // last slash and the last dot (rec01) then names the 识别_ and 翻译_ files in the same folder.
        AudioRecordFunc.getInstance().initFile();
        allFilePath = Constant.mResultLocalPath + AudioFileFunc.AUIO_NAME + ".txt";
        recFilePath = Constant.mResultLocalPath + "识别_"
                + allFilePath.substring(allFilePath.lastIndexOf("/") + 1, allFilePath.lastIndexOf(".")) + ".txt";
        tranFilePath = Constant.mResultLocalPath + "翻译_"
                + allFilePath.substring(allFilePath.lastIndexOf("/") + 1, allFilePath.lastIndexOf(".")) + ".txt";
        Logger.error(TAG, "creatFilePath: " + allFilePath + "\n" + recFilePath + "\n" + tranFilePath);
    }

    /*
     * 调用系统的分享功能分享到各个平台
     * */
    private void shareFile(String path) {
        // Hands the file to Tool.shareTxtFile only when it exists on disk.
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        Tool.shareTxtFile(getActivity(), file);
    }

    /*
     * 保存到本地，从edittext 取值
     * */
    private boolean saveAllTxt() {
        // Reads from the edit boxes rather than the StringBuilders, so text edited by the user is
        // what gets saved.
        String recText = edResult.getText().toString().trim();
        String tranText = tranResult.getText().toString().trim();
        if (!TextUtils.isEmpty(recText) && !TextUtils.isEmpty(allFilePath)) {
            Logger.error(TAG, "saveAllTxt: 保存到" + allFilePath);
            StringBuilder allTxt = new StringBuilder();
            allTxt.append(recText);
            if (!TextUtils.isEmpty(tranText)) {
                allTxt.append("\n\n" + from + "=====译文=====" + to + "\n\n");
                allTxt.append(tranText);
            }
            // Returns whatever FileUtils.writeText reports. An empty recognized box or an unset
            // path returns false without writing.
            isSuccess = FileUtils.writeText(allFilePath, allTxt.toString());
            return isSuccess;
        }
        return false;
    }

    /*
     * 重新翻译
     * */
    private void refreshTran() {
        // Drops the old translation and sends the whole recognized text in one request. The
        // loading dialog is closed by message 11, 14 or 15, by onComplete, or by onError with code
        // 1002.
        if (!TextUtils.isEmpty(edResult.getText().toString())) {
            tranResultStr = new StringBuilder();
            loadingDialog.showLoading(getString(R.string.loading));
            mPresenter.tranText(Tool.getTranValue(from), tranLangValue[to], edResult.getText().toString());
        }
    }

    /*
     * 关闭语音识别
     * */
    private void stopRec(String msg) {
        // Turns off the UI side and MyRecognizer, but does not close the audio stream or save.
        // Callers that end a session call close, saveAllTxt and pcmToWav themselves.
        mHandler.removeMessages(100);
        mHandler.removeMessages(1000);
        mHandler.removeMessages(0);
        tranImg.setBackground(getResources().getDrawable(R.mipmap.ic_off));
        tvLog.setVisibility(View.VISIBLE);
        tvLog.setText(msg);
        Constant.isSpeech = false;
        myRecognizer.stop();
        mHandler.removeMessages(1005);
        if (TextUtils.isEmpty(edResult.getText().toString())) {
            edResult.setHint(getString(R.string.open_tran_hint));
        }
    }

    /*
     * 开启语音识别
     * */
    private void startRec() {
        // Resets the clock, the text buffers, the understander buffer and the error count before
        // MyRecognizer starts with the current language parameters.
        mTime = 0;
        mHandler.removeMessages(100);
        mHandler.sendEmptyMessageDelayed(100, 1000);
        resultStr = new StringBuilder();
        tranResultStr = new StringBuilder();
        mAsrResultBuffer = new StringBuffer();
        error_count = 0;
        myRecognizer.start(inFile());

        // The boxes are cleared while isSpeech may still be false, so the watcher briefly sets the
        // idle hint; start then replaces it with the speaking hint.
        edResult.setText("");
        tranResult.setText("");
        start();
    }

    /*
     * 启动语音监听
     * */
    private void start() {
        // UI switch-on shared by startRec and the call-resume path. It locks both boxes against
        // editing and starts the blink from phase 0.
        tranImg.setBackground(getResources().getDrawable(R.mipmap.ic_on));
        isSuccess = false;
        edResult.setFocusable(false);
        edResult.setFocusableInTouchMode(false);
        edResult.requestFocus();

        tranResult.setFocusable(false);
        tranResult.setFocusableInTouchMode(false);
        tranResult.requestFocus();

        tvLog.setVisibility(View.VISIBLE);
        tvLog.setText(R.string.recognition);
        //变色显示logo
        logBlink = 0;
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessage(0);
        edResult.setHint(getString(R.string.speak_hint));
        Constant.isSpeech = true;
    }

    long time = 0;
    FileOutputStream fos = null;

    private void initOutputSteam() {
        // Opens the raw PCM file in append mode, so bytes from message 1004 are added to whatever
        // the file already holds. If opening fails, fos keeps its previous value.
        File file = new File(AudioFileFunc.getRawFilePath());
        try {
            // 打开一个写文件器，构造函数中的第二个参数true表示以追加形式写文件
            fos = new FileOutputStream(file, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /*
     * 写入文件
     * */
    private void writeData(byte[] data) {
        // Write failures are only printed, so audio already received is not retried.
        if (fos != null) {
            // 将指定的字节写入此文件输出流
            try {
                fos.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void close() {
        // 关闭文件输出流，释放系统资源
        if (fos != null) {
            // Exceptions from closing are only printed.
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread like mHandler and can
     * change fields and views directly.
     */
    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Resumes a session paused by STOP_REC, which leaves isSpeech true. For source 0, the
            // understander restarts on a fresh audio source, and mAsrResultBuffer is seeded with
            // the displayed text so new results append after it. Other languages restart
            // MyRecognizer.
            if (action.equals("com.caltadex.recordvtr8062.START_REC")) {
                //开启实时翻译
                if (Constant.isSpeech) {
                    Logger.error(TAG, "onReceive: 挂断电话恢复，实时翻译");
                    mHandler.sendEmptyMessage(100);
                    error_count = 0;
                    if (from == 0) {
                        mAsrResultBuffer = new StringBuffer(edResult.getText().toString());
                        audioSource = new AudioSourceImpl();
                        mUnderstander.setAudioSource(audioSource);
                        mUnderstander.start();
                        recTime = System.currentTimeMillis();
                    } else {
                        myRecognizer.start(inFile());
                    }
                    start();
                }
            } else if ("com.caltadex.recordvtr8062.STOP_REC".equals(action)) {
                if (Constant.isSpeech) {
                    Logger.error(TAG, "onReceive: 打电话停止翻译");
                    mHandler.removeMessages(100);
                    mHandler.removeMessages(1005);
                    mHandler.removeMessages(1000);
                    mHandler.removeMessages(0);
                    tranImg.setBackground(getResources().getDrawable(R.mipmap.ic_off));
                    tvLog.setVisibility(View.VISIBLE);
                    Tool.showToast(getActivity(), getString(R.string.phone_pause));
                    tvLog.setText(R.string.phone_pause);
                    myRecognizer.stop();
                }
            } else if ("com.caltadex.recordvtr8062.STOP_REC2".equals(action)) {
                // Ends and saves an active session, and asks the recorder to STOP if it is
                // recording or paused. When idle, it only stops a running AudioRecordFunc
                // recording and sends STOP, and only if Constant.isRecord is set.
                if (Constant.isSpeech) {
                    Logger.error(TAG, "onReceive:手机音频关闭");
                    Constant.isSpeech = false;
                    stopRec(getString(R.string.tv_stop_rec));
                    Tool.showToast(getActivity(), getString(R.string.tv_stop_rec));
                    close();
                    saveAllTxt();
                    AudioRecordFunc.getInstance().pcmToWav();
                    if (Constant.isRecord || Constant.isPause) {
                        getActivity().sendBroadcast(new Intent("com.caltadex.recordvtr8062.STOP"));
                    }
                } else {
                    if (Constant.isRecord) {
                        AudioRecordFunc.getInstance().stopRecord();
                        getActivity().sendBroadcast(new Intent("com.caltadex.recordvtr8062.STOP"));
                    }
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                // Losing an available network ends and saves an active session the same way
                // STOP_REC2 does.
                if (activeNetInfo != null && activeNetInfo.isAvailable()) {
                    Logger.error(TAG, "检查到网络");
                } else {
                    Logger.error(TAG, "无网络");
                    if (Constant.isSpeech) {
                        Constant.isSpeech = false;
                        stopRec(getString(R.string.no_network));
                        close();
                        saveAllTxt();
                        AudioRecordFunc.getInstance().pcmToWav();
                        if (Constant.isRecord || Constant.isPause) {
                            getActivity().sendBroadcast(new Intent("com.caltadex.recordvtr8062.STOP"));
                        }
                    }

                }
            }
            else if ("com.caltadex.recordvtr8062.START_RECORD".equals(action)) {
                Logger.error(TAG, "onReceive: 录音笔返回成功，开启实时翻译");
                // The recorder confirmed the START broadcast sent from the click handler, so a
                // session starts with new files.
                createFilePath();
                initOutputSteam();
                startRec();
            } else if ("com.caltadex.recordvtr8062.STOP_RECORD".equals(action)) {
                if (Constant.isSpeech) {
                    Logger.error(TAG, "onReceive: 录音笔结束录音，停止翻译");
                    // Setting time makes the button ignore clicks for 2000 ms after this stop.
                    time = System.currentTimeMillis();
                    Constant.isSpeech = false;
                    stopRec(getString(R.string.tv_stop_rec));
                    Tool.showToast(getActivity(), getString(R.string.tv_stop_rec));
                    close();
                    saveAllTxt();
                    AudioRecordFunc.getInstance().pcmToWav();
                } else {
                    Logger.error(TAG, "onReceive: 已经停止了实时翻译");
                }
            }
        }
    }


    @Override
    public void onSuccess(boolean sameLanguage, String result) {
        // Each translation is appended, as in message 11, but the loader is not dismissed and no
        // auto-save happens.
        tranResultStr.append(result);
        tranResult.setText(tranResultStr.toString());
        tranResult.setSelection(tranResult.getText().toString().length());
    }

    @Override
    public void onError(ApiException e) {
        // Code 1001 is ignored, and only code 1002 closes the loader and shows a translation
        // error. Any other code does nothing.
        if (e.getCode() != 1001) {
            if (e.getCode() == 1002) {
                loadingDialog.dismiss();
                Tool.showToast(getActivity(), getString(R.string.tran_error));
            }

        }
    }

    @Override
    public void onComplete() {
        loadingDialog.dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void initPermission() {
        // Only permissions not yet granted are requested, under request code 123. The result
        // callback below is empty, so nothing reacts to the user's answer.
        String[] permissions = {
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.READ_PHONE_STATE
        };

        ArrayList<String> permissionList = new ArrayList<>();
        for (String perm : permissions) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(getActivity(), perm)) {
                permissionList.add(perm);
                // 进入到这里代表没有权限.

            }
        }
        String[] strings = new String[permissionList.size()];
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(getActivity(), permissionList.toArray(strings), 123);
        }
    }

    /**
     * 系统请求权限回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the language dialog so it is not left showing while the fragment is paused.
        if (tranDialog != null) {
            tranDialog.dismissDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.error(TAG, "onDestroy: 销毁实时翻译");
        // Pairs with the registration in onCreateView.
        EventBus.getDefault().unregister(this);
        // 及时清理识别资源
        if (myRecognizer != null) {
            myRecognizer.stop();
            myRecognizer.release();
            myRecognizer = null;
        }
        // The understander is stopped and its audio source closed only when a source-0 session is
        // active.
        if (from == 0&&Constant.isSpeech) {
            mUnderstander.stop();
            audioSource.close();
            Logger.error(TAG, "onDestroy: 销毁云知声");
        }
        // An active session is saved and its recording converted before the stream is closed
        // below. The receiver is unregistered last, from the same activity used in initReceiver.
        if (Constant.isSpeech) {
            Constant.isSpeech = false;
            saveAllTxt();
            AudioRecordFunc.getInstance().pcmToWav();
        }
        close();
        mHandler.removeMessages(1);
        mHandler.removeMessages(0);
        mHandler.removeMessages(1001);
        mHandler.removeMessages(1002);
        mHandler.removeMessages(1005);
        getActivity().unregisterReceiver(mReceiver);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateBtStatus(Event.EventConnectBt bt) {
        // Status 2 ends and saves an active session, or just shows a disconnected label when idle.
        // Status 1 is only logged. Status 4 with device state 11 marks the device connected and
        // resets the screen; clearing allFilePath means saving does nothing until a new session
        // creates paths.
        switch (bt.status) {
            case 2:
                Logger.error(TAG, "updateBtStatus: 蓝牙已断开");
                Constant.isConnected = false;
                if (Constant.isSpeech) {
                    Constant.isSpeech = false;
                    close();
                    saveAllTxt();
                    stopRec(getString(R.string.device_disconn_2));
                    AudioRecordFunc.getInstance().pcmToWav();
                } else {
                    tvLog.setVisibility(View.VISIBLE);
                    tvLog.setText(getString(R.string.device_dis_conn));
                }
                break;
            case 1:
                Logger.error(TAG, "updateBtStatus: 蓝牙连接中");
                break;
            case 4:
                if (bt.deviceEntry != null) {
                    if (bt.deviceEntry.state == 11) {
                        Constant.isConnected = true;
                        tvLog.setVisibility(View.GONE);
                        allFilePath = "";
                        edResult.setText("");
                        tranResult.setText("");
                        edResult.setHint(getString(R.string.open_tran_hint));
                    }
                }
                break;
        }
    }


    @Override
    public void onGoogleError() {

    }

    @Override
    public void onTts(String s) {

    }

    @Override
    public void onResponse(String s) {

    }

    @Override
    public void onSubscribe() {

    }

    /**
     * Handles SpeechUnderstander JSON whose net_asr[0] carries result_type and recognition_result.
     * A "change" result is a partial, shown after the committed text with the stored punctuation
     * inserted. Any other type is treated as final: it is punctuated, committed to
     * mAsrResultBuffer, and displayed and translated when it is long enough.
     */
    private void asrResultOperate(String jsonResult) {
        Logger.error(TAG, "jsonResult>" + jsonResult);

        try {
            //数据没有发送变化
            if (jsonResult.equals(lastContentReturn)) {
                lastContentReturn = jsonResult;
                return;
            }
            // Stored before parsing, so even a result that fails to parse will be ignored if the
            // same JSON arrives again.
            lastContentReturn = jsonResult;
            JSONObject jObj = new JSONObject(jsonResult);
            JSONArray jArray = jObj.getJSONArray("net_asr");
            JSONObject asrItem = jArray.getJSONObject(0);
            String asrStatus = asrItem.getString("result_type");
            // The display buffer is rebuilt from scratch on every call.
            mTmpResultBuffer.delete(0, mTmpResultBuffer.length());
            if (!asrStatus.equals("change")) {
                String asrResultReturn = asrItem.getString("recognition_result");
                if (asrResultReturn.equals(" ") || asrResultReturn.equals("")) {
                    Logger.error(TAG, "asrResultOperate: 无识别内容");
                } else {
                    // Any "{}" sequences are removed from the final text before punctuation is
                    // added.
                    if (asrResultReturn.contains("{}")) {
                        asrResultReturn = asrResultReturn.replace("{}", "");
                    }
                    Logger.error(TAG, "没有加标点结果：" + asrResultReturn);
                    StringBuffer resultBuffer = new StringBuffer(asrResultReturn);
                    // removeKeys collects the punctuation positions used by this final result, so
                    // only the others are carried over below.
                    Set<Integer> keySet = punctuationMap.keySet();
                    List<Integer> removeKeys = new ArrayList<Integer>();
                    Iterator<Integer> it = keySet.iterator();
                    //控制在加标点的时候位置偏移
                    int punOffset = 0;
                    // TreeMap yields keys in ascending order, and each insert shifts later text by
                    // one, which punOffset makes up for. For example, keys 3 and 7 in a
                    // 12-character text insert at 3 and then at 8. punOffset grows for each
                    // handled key even when the mark is filtered out.
                    while (it.hasNext()) {
                        Integer key = it.next();
                        String value = punctuationMap.get(key);
                        Logger.error(TAG, "标点位置" + key + "====" + value);
                        int refreshIndex = key + punOffset;
                        // A mark is inserted where at least two characters follow, unless those
                        // two already contain ， or 。. At the exact end, it is inserted unless the
                        // last character is one. Index 0 or a position past the end stops the loop
                        // and leaves the remaining keys.
                        if (refreshIndex > 0 && resultBuffer.length() >= refreshIndex + 2) {
                            String subSequence = resultBuffer.substring(refreshIndex, refreshIndex + 2);
                            if (subSequence.contains("，") || subSequence.contains("。")) {
                                Logger.error(TAG, "过滤重复标点");
                            } else {
                                resultBuffer.insert(refreshIndex, value);
                            }
                            removeKeys.add(key);
                        } else if (refreshIndex > 0 && resultBuffer.length() == refreshIndex) {
                            Logger.error(TAG, "结尾加标点");
                            String subSequence = resultBuffer.substring(refreshIndex - 1, refreshIndex);
                            if (subSequence.contains("，") || subSequence.contains("。")) {
                                Logger.error(TAG, "过滤重复标点");
                            } else {
                                resultBuffer.insert(refreshIndex, value);
                            }
                            removeKeys.add(key);
                        } else {
                            break;
                        }


                        punOffset++;
                    }
                    Logger.error(TAG, "加标点结果：" + resultBuffer.toString());
                    //识别结果为实时识别过程中的返回结果，最终结果只能比中间识别结果多，如果当前识别结果小于上一次结果，证明已有标点和当前识别结果有冲突
                    if (asrResultReturn.length() >= changeStr.length() - 3) {
                        //清空标点数据
                        punctuationMap.clear();
                    } else {
                        // Reached when the final text is more than 3 characters shorter than the
                        // last partial. Used keys are dropped, and the rest are treated as
                        // belonging to text after this segment.
                        for (int k = 0; k < removeKeys.size(); k++) {
                            Integer key = removeKeys.get(k);
                            punctuationMap.remove(key);
                        }
                        Logger.error(TAG, "===最终结果太少情况继续处理===");
                        List<Map<String, Object>> tList = new ArrayList<Map<String, Object>>();
                        for (Integer key : punctuationMap.keySet()) {
                            String value = punctuationMap.get(key);
                            Logger.error(TAG, "标点位置" + key + "====" + value);
                            Map<String, Object> tMap = new HashMap<String, Object>();
                            tMap.put("index", key);
                            tMap.put("value", value);
                            tList.add(tMap);
                        }
                        punctuationMap.clear();
                        for (Map<String, Object> tMap : tList) {
                            Integer key = (Integer) tMap.get("index");
                            String value = (String) tMap.get("value");
                            // Keys are shifted left by the final length, plus one if the final
                            // ends in ， or 。, and keys that do not end up positive are dropped.
                            // For example, key 25 after a 20-character final ending in ， becomes
                            // 6, and becomes 5 without the mark.
                            if (key - asrResultReturn.length() > 0) {
                                if (asrResultReturn.endsWith("，") || asrResultReturn.endsWith("。")) {
                                    Logger.error(TAG, "1重新添加标点位置" + (key - asrResultReturn.length() + 1) + "====" + value);
                                    punctuationMap.put(key - asrResultReturn.length() + 1, value);
                                } else {
                                    Logger.error(TAG, "2重新添加标点位置" + (key - asrResultReturn.length()) + "====" + value);
                                    punctuationMap.put(key - asrResultReturn.length(), value);
                                }

                            }
                        }
                    }
                    // The punctuated segment is committed here even when the check below skips
                    // displaying and translating it.
                    mAsrResultBuffer.append(resultBuffer.toString());
                    mTmpResultBuffer.append(mAsrResultBuffer.toString());

                    // Uses the same threshold as above. For example, with a 20-character
                    // changeStr, a final of 17 or more is shown and only that segment is
                    // translated. A 16-character final is committed silently and appears with the
                    // next partial.
                    if (asrResultReturn.length() >= changeStr.length() - 3) {
                        resultArs = mTmpResultBuffer.toString();
                        edResult.setText(resultArs);
                        //设置光标位置
                        edResult.setSelection(edResult.getText().toString().length());
                        mPresenter.tranText(Tool.getTranValue(from), tranLangValue[to], resultBuffer.toString());
                    }


                }


            } else {
                String reStr = asrItem.getString("recognition_result");
                Logger.error(TAG, "改变的结果: " + reStr);
                // Kept so the next final result can be compared against the length of the latest
                // partial.
                changeStr = reStr;
                // Schedules message 1006 with the index of the trailing mark. For example, a
                // 3-character partial ending in ， records index 2 if nothing newer arrives within
                // 200 ms.
                if (reStr.endsWith("，")) {
                    Logger.error(TAG, "改变的结果: ===");
                    punctuationReturn = jsonResult;
                    int index = reStr.length() - 1;
                    Message message = new Message();
                    message.what = 1006;
                    message.arg1 = index;
                    message.obj = "，";
                    mHandler.sendMessageDelayed(message, 200);
                }
                if (reStr.endsWith("。")) {
                    Logger.error(TAG, "改变的结果: ===");
                    punctuationReturn = jsonResult;
                    int index = reStr.length() - 1;
                    Message message = new Message();
                    message.what = 1006;
                    message.arg1 = index;
                    message.obj = "。";
                    mHandler.sendMessageDelayed(message, 200);
                }
                Logger.error(TAG, "没有加标点结果：" + reStr);
                StringBuffer resultBuffer = new StringBuffer(reStr);
                Set<Integer> keySet = punctuationMap.keySet();
                Iterator<Integer> it = keySet.iterator();
                //控制在加标点的时候位置偏移
                int punOffset = 0;
                // Same insertion rule as for finals, except that no key is consumed and no break
                // happens: keys that do not fit are skipped while punOffset still grows.
                while (it.hasNext()) {
                    Integer key = it.next();
                    String value = punctuationMap.get(key);
                    Logger.error(TAG, "标点位置" + key + "====" + value);
                    int refreshIndex = key + punOffset;
                    if (refreshIndex > 0 && resultBuffer.length() >= refreshIndex + 2) {
                        String subSequence = resultBuffer.substring(refreshIndex, refreshIndex + 2);
                        if (subSequence.contains("，") || subSequence.contains("。")) {
                            Logger.error(TAG, "过滤重复标点");
                        } else {
                            resultBuffer.insert(refreshIndex, value);
                        }
                    }
                    punOffset++;
                }
                Logger.error(TAG, "加标点结果：" + resultBuffer.toString());
                // The displayed text is the committed finals plus the current partial. Partials
                // are never committed or translated.
                mTmpResultBuffer.append(mAsrResultBuffer.toString());
                mTmpResultBuffer.append(resultBuffer.toString());
                resultArs = mTmpResultBuffer.toString();
                edResult.setText(resultArs);
                //设置光标位置
                edResult.setSelection(edResult.getText().toString().length());
            }


        } catch (JSONException e) {
            // Malformed JSON or a missing field is only logged. lastContentReturn has already been
            // updated at this point.
            Logger.error(TAG, "no result");
            e.printStackTrace();
        }
    }
    //===识别===
    private MyRecognizer myRecognizer;
    /**
     * Maps a character index in the partial text to the punctuation mark to insert there. Message
     * 1006 fills it, final results use it up, and the tree order keeps the inserts in ascending
     * position.
     */
    private TreeMap<Integer, String> punctuationMap = new TreeMap<>();
    private StringBuilder mTmpResultBuffer = new StringBuilder();
    /**
     * Committed final text from the understander path. startRec empties it and START_REC seeds it
     * from the screen.
     */
    private StringBuffer mAsrResultBuffer = new StringBuffer();
    /**
     * JSON of the most recent result. It is used to skip repeats and by message 1006 to detect
     * newer results.
     */
    private String lastContentReturn = "";
    /**
     * JSON of the partial that scheduled the pending message 1006.
     */
    private String punctuationReturn = "";
    /**
     * Text of the latest partial, used by the length-minus-3 threshold for final results.
     */
    private String changeStr = "";
    private String resultArs = "";

    /**
     * Blocks the auto-save in message 11 while a recognition language change is pending.
     */
    boolean stopTran = false;

    private Map<String, Object> inFile() {
        // Builds MyRecognizer start parameters in insertion order. Only pid depends on from:
        // indexes 0, 1 and 2 each get their own value, and any other index falls through to the
        // last one.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("accept-audio-volume", false);
        params.put("accept-audio-data", true);
        params.put("vad", "dnn");
        params.put("decoder", 0);
        params.put("vad.endpoint-timeout", 0);
        params.put("disable-punctuation", false);
        if (from == 0) {
            params.put("pid", 15372);
        } else if (from == 1) {
            params.put("pid", 17372);
        } else if (from == 2) {
            Logger.error(TAG, "inRec: 四川");
            params.put("pid", 1837);
        } else {
            Logger.error(TAG, "inRec: 粤语");
            params.put("pid", 1637);
        }
        // Every recognizer start passes through here, so starting again re-enables the auto-save
        // that a language change disabled.
        stopTran = false;
        return params;
    }



}
