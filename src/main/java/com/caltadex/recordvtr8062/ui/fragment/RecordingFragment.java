/*
 * Runs the recording screen for a Bluetooth voice recorder. Button taps and START/STOP broadcasts
 * become hex commands sent over the SPP link. The device's replies come back as EventBus events,
 * which recordStatus parses into numbered messages for mHandler. The handler updates the shared
 * Constant flags (isRecord, isPause, isContinue), the one-second timer, the ten-second heartbeat,
 * the three-second reply timeout, the ring animation and the buttons, and it starts, pauses or
 * stops the local AudioRecordFunc capture. updateBtStatus keeps Constant.isConnected current, and
 * every send checks it; onCreateView registers the listeners that onDestroyView removes.
 */
package com.caltadex.recordvtr8062.ui.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.bean.Event;
import com.caltadex.recordvtr8062.service.bt.BtSppConnect;
import com.caltadex.recordvtr8062.tool.Constant;
import com.caltadex.recordvtr8062.tool.FileUtils;
import com.caltadex.recordvtr8062.tool.SharedPreferencesUtils;
import com.caltadex.recordvtr8062.tool.Tool;
import com.caltadex.recordvtr8062.tool.audio.AudioRecordFunc;
import com.caltadex.recordvtr8062.ui.ScanBtActivity2;
import com.caltadex.recordvtr8062.ui.SettingActivity;
import com.caltadex.recordvtr8062.view.LoadingDialog;
import com.caltadex.recordvtr8062.view.MessageShowDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecordingFragment extends Fragment {

    private final String TAG = "RecordingFragment";

    @BindView(R.id.device_tv)
    TextView deviceTv;

    @BindView(R.id.img_record_pause)
    ImageView imgRecordPause;

    @BindView(R.id.img_record_start)
    ImageView imgRecordStart;

    @BindView(R.id.img_record_stop)
    ImageView imgRecordStop;

    @BindView(R.id.recording_ring)
    ImageView recordingRing;

    @BindView(R.id.record_left)
    TextView recordLeft;

    @BindView(R.id.setting_tv)
    TextView settingTv;

    @BindView(R.id.time_tv)
    TextView timeTv;

    @BindView(R.id.device_status)
    TextView deviceStatus;

    @BindView(R.id.record_right)
    TextView recordRight;

    @BindView(R.id.layout_recording)
    LinearLayout layoutRecording;

    @BindView(R.id.test)
    TextView test;



    /**
     * Spins recordingRing while recording; built in initRing, and the handler starts, pauses,
     * resumes or ends it to match the recording state.
     */
    private ObjectAnimator mCircleAnimator;

    /**
     * Elapsed recording time in seconds. Message 0 adds one each second, messages 1 and 3 reset it
     * to zero, and status replies overwrite it with the device's own hours, minutes and seconds.
     */
    private long time = 0L;

    private LoadingDialog loadingDialog;
    private MessageShowDialog messageShowDialog;
    private MyReceiver mReceiver;

    /**
     * Message codes: 0 timer tick, 1 start confirmed, 2 pause/continue toggle, 3 stop, 4 device
     * reports paused, 5 device reports recording, 6 heartbeat, 10 reply timeout, 11 reply
     * received, 12 send start after time sync.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Reschedules itself, so the tick chain runs until something removes message
                    // 0; toTime gets milliseconds, so 90 seconds is passed as 90000.
                    time++;
                    timeTv.setText(FileUtils.toTime(time * 1000));
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                    break;
                case 1:     //启动成功
                    Constant.isRecord = true;
                    Constant.isPause = false;
                    Constant.isContinue = false;
                    time = 0;
                    loadingDialog.dismiss();
                    // Cancels the pending timeout so no error toast follows a success, and drops
                    // queued 1s and 0s so only one tick chain runs; two chains would count two
                    // seconds per real second.
                    mHandler.removeMessages(10);
                    mHandler.removeMessages(1);
                    mHandler.removeMessages(0);
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                    //每隔10秒发送判断录音状态的指令
                    mHandler.sendEmptyMessageDelayed(6, 10 * 1000);
                    recordLeft.setText(R.string.tv_pause_record);
                    imgRecordStart.setBackground(getResources().getDrawable(R.drawable.select_record));
                    if (!mCircleAnimator.isRunning()) {
                        mCircleAnimator.start();
                    }
                    // Local capture starts only outside speech mode and phone calls, and not when
                    // the start came from the START broadcast (toStart), which announces
                    // START_RECORD instead.
                    if (!Constant.isSpeech && !Constant.isPhone && !toStart) {
                        AudioRecordFunc.getInstance().initFile();
                        AudioRecordFunc.getInstance().startRecord();
                    }
                    if (toStart) {
                        // Cleared here so START_RECORD goes out once per confirmed start.
                        toStart = false;
                        //抛出开启录音事件
                        getActivity().sendBroadcast(new Intent("com.caltadex.recordvtr8062.START_RECORD"));
                    }
                    break;
                case 2:   //暂停、继续录音
                    // The same message both pauses and continues, chosen by isRecord, so each "03"
                    // reply from the device flips the state once.
                    if (Constant.isRecord) {        //暂停录音
                        Constant.isRecord = false;
                        Constant.isPause = true;
                        Constant.isContinue = false;
                        // Removing 0 freezes the timer at its current value and removing 6 stops
                        // the heartbeat while paused.
                        mHandler.removeMessages(0);
                        recordLeft.setText(R.string.tv_continue_record);
                        mHandler.removeMessages(6);
                        imgRecordStart.setBackground(getResources().getDrawable(R.drawable.select_record_pause));
                        if (mCircleAnimator.isRunning()) {
                            mCircleAnimator.pause();
                        }
                        if (!Constant.isSpeech){
                            AudioRecordFunc.getInstance().pauseRecord();
                        }
                    } else {
                        Constant.isRecord = true;
                        Constant.isContinue = true;
                        Constant.isPause = false;
                        // Time is not reset, so counting continues from the paused value; message
                        // 6 is removed before rescheduling so only one heartbeat chain exists.
                        timeTv.setText(FileUtils.toTime(time * 1000));
                        mHandler.sendEmptyMessageDelayed(0, 1000);
                        mHandler.removeMessages(6);
                        //每隔10秒发送判断录音状态的指令
                        mHandler.sendEmptyMessageDelayed(6, 10 * 1000);
                        recordLeft.setText(R.string.tv_pause_record);
                        imgRecordStart.setBackground(getResources().getDrawable(R.drawable.select_record));
                        // A paused animator resumes at its current angle; if it never ran, for
                        // example when the pause came from a status reply, it starts from zero.
                        if (mCircleAnimator.isPaused()) {
                            mCircleAnimator.resume();
                        } else {
                            mCircleAnimator.start();
                        }

                        if (!Constant.isSpeech && !Constant.isPhone)
                            AudioRecordFunc.getInstance().startRecord();
                    }
                    break;
                case 3:   //停止录音
                    // Stop resets all three flags, closes the loading dialog and cancels the
                    // timeout, tick and heartbeat chains; end() moves the ring to its final value.
                    Constant.isRecord = false;
                    Constant.isPause = false;
                    Constant.isContinue = false;
                    loadingDialog.dismiss();
                    mHandler.removeMessages(10);
                    mHandler.removeMessages(0);
                    mHandler.removeMessages(6);
                    time = 0;
                    timeTv.setText("00:00:00");
                    recordLeft.setText(R.string.tv_start_record);
                    imgRecordStart.setBackground(getResources().getDrawable(R.drawable.select_record_start));
                    mCircleAnimator.end();
                    if (!Constant.isSpeech)
                        AudioRecordFunc.getInstance().stopRecord();
                    //抛出停止录音事件
                    if (toStop) {
                        // toStop is set by the stop button, the STOP broadcast and the "02" or
                        // "09/02" replies, and it is cleared here so STOP_RECORD is broadcast
                        // once.
                        toStop = false;
                        getActivity().sendBroadcast(new Intent("com.caltadex.recordvtr8062.STOP_RECORD"));
                    }
                    break;
                case 4:   //查询到录音暂停
                    // recordStatus has already loaded time from the device reply, so the display
                    // shows the device's paused position rather than the local count.
                    Constant.isRecord = false;
                    Constant.isContinue = false;
                    Constant.isPause = true;
                    //先停止计时
                    mHandler.removeMessages(0);
                    timeTv.setText(FileUtils.toTime(time * 1000));
                    recordLeft.setText(R.string.tv_continue_record);
                    imgRecordStart.setBackground(getResources().getDrawable(R.drawable.select_record_pause));
                    if (mCircleAnimator.isRunning()) {
                        mCircleAnimator.pause();
                    }
                    AudioRecordFunc.getInstance().initFile();
                    break;
                case 5:   //查询到录音中
                    // Sent for each "recording" status reply, so the UI is refreshed on every
                    // heartbeat answer.
                    recordLeft.setText(R.string.tv_pause_record);
                    imgRecordStart.setBackground(getResources().getDrawable(R.drawable.select_record));
                    if (!mCircleAnimator.isRunning()) {
                        mCircleAnimator.start();
                    }
                    // A reply handled after the link dropped starts no copy.
                    if (!Constant.isRecord && !Constant.isPhone && Constant.isConnected) {
                        AudioRecordFunc.getInstance().initFile();
                        AudioRecordFunc.getInstance().startRecord();
                        //每隔10秒发送判断录音状态的指令
                        mHandler.sendEmptyMessageDelayed(6, 10 * 1000);
                    }
                    // Set after the check, so only the first "recording" reply starts capture and
                    // the heartbeat; later ones just refresh the UI.
                    Constant.isRecord = true;
                    break;
                case 6:     //设置心跳包  10秒钟发送一次
                    // Sends the heartbeat and reschedules it every 10 seconds until message 2,
                    // message 3 or onDestroyView removes it; the replies are handled in
                    // recordStatus.
                    sendBtMsg("AE 08 04 00 00 0C 00 BF");
                    mHandler.sendEmptyMessageDelayed(6, 10 * 1000);
                    break;
                case 10:
                    //停止和开始录音超过3s未返回状态  弹出提醒
                    toStop = false;
                    toStart = false;
                    Tool.showToast(getActivity(), getString(R.string.send_error));
                    loadingDialog.dismiss();
                    break;
                case 11:    //指令回复正常的情况下  取消提示
                    // A reply arrived, so the timeout is cancelled and the dialog closed without
                    // changing the recording state.
                    toStop = false;
                    toStart = false;
                    mHandler.removeMessages(10);
                    loadingDialog.dismiss();
                    break;
                case 12:    //时间同步成功后下发开始录音指令
                    // Queued 300 ms after a successful time sync; the device's answer to this
                    // start command then goes through reply "01".
                    sendBtMsg("AE 08 01 00 00 09 00 BF");
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_record_fragment, null);
        // Binding has to come before initRing, because the animator targets recordingRing;
        // EventBus registration here is undone in onDestroyView.
        ButterKnife.bind(this, view);
        EventBus.getDefault().register(this);
        loadingDialog = new LoadingDialog(getActivity());
        messageShowDialog = new MessageShowDialog(getActivity());
        initRing();
        initReceiver();
        return view;
    }

    /**
     * 注册广播接收器
     **/
    private void initReceiver() {
        mReceiver = new MyReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.caltadex.recordvtr8062.START");
        mFilter.addAction("com.caltadex.recordvtr8062.STOP");
        // With a broadcast permission set, only senders holding RECORD_CONTROL reach the receiver;
        // a null scheduler means onReceive runs on the main thread.
        getActivity().registerReceiver(mReceiver, mFilter, "com.caltadex.recordvtr8062.permission.RECORD_CONTROL", null);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void initRing() {
        // One full turn every 5 seconds at constant speed, restarting from 0 forever until ended
        // or cancelled.
        mCircleAnimator = ObjectAnimator.ofFloat(recordingRing, "rotation", 0, 360f);
        mCircleAnimator.setDuration(5 * 1000);
        mCircleAnimator.setInterpolator(new LinearInterpolator());
        mCircleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mCircleAnimator.setRepeatMode(ValueAnimator.RESTART);
    }

    @OnClick({R.id.device_tv, R.id.setting_tv, R.id.img_record_stop, R.id.img_record_pause, R.id.img_record_start})
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.device_tv:
                //抛出事件，初始化蓝牙设备的数据集
                getActivity().sendBroadcast(new Intent("init_spp_devices"));
                startActivity(new Intent(getActivity(), ScanBtActivity2.class));
                break;
            case R.id.setting_tv:
                //跳转设置界面
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
            case R.id.img_record_pause:         //暂停录音
                // Refused during a phone call; this sends the pause/continue command, and the UI
                // changes only when reply "03" arrives.
                if (Constant.isPhone) {
                    Tool.showToast(getActivity(), getString(R.string.wait_phone));
                    return;
                }
                sendBtMsg("AE 08 03 00 00 0B 00 BF");
                break;
            case R.id.img_record_start:
                //开始录音
                if (Constant.isConnected) {
                    if (!Constant.isRecord) {
                        if (Constant.isPhone) {
                            Tool.showToast(getActivity(), getString(R.string.wait_phone));
                            return;
                        }
                        if (Constant.isPause) {
                            sendBtMsg("AE 08 03 00 00 0B 00 BF");
                        } else {
                            //sd卡已满
                            if (Tool.isSDCardFull()) {
                                getActivity().sendBroadcast(new Intent("com.caltadex.recordvtr8062.START_VOICE_ERROR"));
                                return;
                            }
                            //首次开启录音前需先同步时间
                            if (!SharedPreferencesUtils.getFirstRec()) {
                                //需要同步时间 才可以录音
                                startRecordLoading(getString(R.string.wait_start_record));
                                sendBtMsg(Tool.syncRecordTime());
                            } else {
                                sendBtMsg("AE 08 01 00 00 09 00 BF");
                                startRecordLoading(getString(R.string.wait_start_record));
                            }
                        }
                    } else {
                        sendBtMsg("AE 08 03 00 00 0B 00 BF");
                    }
                } else {
                    Tool.showToast(getActivity(), getString(R.string.tv_not_connected));
                }
                break;
            case R.id.img_record_stop:              //停止录音
                if (Constant.isPhone) {
                    Tool.showToast(getActivity(), getString(R.string.wait_phone));
                    return;
                }
                // Stop is refused when none of the three state flags is set, so stopping twice
                // gives a toast instead of a second command.
                if (!Constant.isRecord && !Constant.isContinue && !Constant.isPause) {
                    Tool.showToast(getActivity(), getString(R.string.tv_no_record));
                    return;
                }
                // Set before sending so the confirmed stop in message 3 broadcasts STOP_RECORD.
                toStop = true;
                sendBtMsg("AE 08 02 00 00 0A 00 BF");
                startRecordLoading(getString(R.string.wait_stop_record));
                break;
        }
    }

    /**
     * Incremented for each command actually sent, and reset to 0 by any recording reply in
     * recordStatus.
     */
    int unansweredCount = 0;

    /**
     * 发送指令
     **/
    public void sendBtMsg(String msg) {
        // Converts the hex text to bytes; when not connected, nothing is sent and no feedback is
        // given.
        byte[] send = Tool.HexCommandtoByte(msg);
        if (Constant.isConnected) {
            Log.e(TAG, "sendBtMsg: " + msg);
            // With noAudio set, the device is not contacted; the TO_OPEN_AUDIO broadcast asks for
            // audio to be opened instead.
            if (!Constant.noAudio) {
                unansweredCount++;
                // A failed send sends the user back to the scan screen after resetting the device
                // list.
                if (!BtSppConnect.getInstance().sendBtMsg(send)) {
                    getActivity().sendBroadcast(new Intent("init_spp_devices"));
                    startActivity(new Intent(getActivity(), ScanBtActivity2.class));
                }
            } else {
                //通知打开录音
                getActivity().sendBroadcast(new Intent("com.caltadex.recordvtr8062.TO_OPEN_AUDIO"));
            }

        }
    }

    /**
     * Pending-announcement flags: toStop makes message 3 broadcast STOP_RECORD, and toStart makes
     * message 1 broadcast START_RECORD instead of starting local capture.
     */
    private boolean toStop = false;
    private boolean toStart = false;

    private void startRecordLoading(String msg) {
        // No dialog or timeout when noAudio is set, matching sendBtMsg, which sends nothing in
        // that case.
        if (!Constant.noAudio) {
            mHandler.sendEmptyMessageDelayed(10, 3000);
            loadingDialog.showLoading(msg);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateBtStatus(Event.EventConnectBt eventConnectBt) {
        switch (eventConnectBt.status) {
            case 1:     //连接中
                Log.e(TAG, "updateBtStatus: 蓝牙连接中");
                break;
            case 2:     //连接断开
                Log.e(TAG, "updateBtStatus: 蓝牙已断开");
                // On disconnect, local capture is stopped and isConnected cleared at once; the UI
                // reset through message 3 follows on the next loop turn.
                AudioRecordFunc.getInstance().stopRecord();
                Constant.isConnected = false;
                deviceStatus.setText(R.string.device_dis_conn);
                Tool.showToast(getActivity(), getString(R.string.device_dis_conn));
                //抛出停止录音事件
                mHandler.sendEmptyMessage(3);
                deviceTv.setVisibility(View.VISIBLE);
                // The stored MAC is cleared, and the dialog's callbacks do nothing, so it only
                // informs.
                Constant.BT_DEVICE_MAC = "";
                messageShowDialog.showDialog(getString(R.string.device_dis_conn), false, new MessageShowDialog.ClickCallBack() {
                    @Override
                    public void doSure() {

                    }

                    @Override
                    public void doCancel() {

                    }
                });
                break;
            case 3:     //连接失败
                Log.e(TAG, "updateBtStatus: 蓝牙连接失败");
                break;
            case 4:     //连接配对
                if (eventConnectBt.deviceEntry != null) {
                    // Only an entry whose state equals 11 marks the link connected and saves the
                    // device name and MAC.
                    if (eventConnectBt.deviceEntry.state == 11) {
                        Constant.isConnected = true;
                        //将连接成功的蓝牙设备保存在sp中
                        SharedPreferencesUtils.setDeviceName(eventConnectBt.deviceEntry.device.getName());
                        SharedPreferencesUtils.setFirst(false);
                        Constant.BT_DEVICE_MAC = eventConnectBt.deviceEntry.device.getAddress();
                        deviceStatus.setText(R.string.device_conn);
                        messageShowDialog.dismiss();
                        deviceTv.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void recordStatus(Event.EventSendMsg eventSendMsg) {
        // Only type 1 events carry recording replies; all others are ignored here.
        if (eventSendMsg.type != 1) {        //非录音指令直接跳过
            return;
        }
        String status = eventSendMsg.msg;
        // The reply is space-separated hex byte text: index 1 is matched against "20", index 2
        // selects the command and index 3 carries its status.
        String[] arr = status.split(" ");
        // Reset before the length check, so even a too-short reply counts as an answer.
        unansweredCount = 0;
        if (arr.length > 3) {
            //20:返回录音指令的状态
            if (!Constant.isSetting) {       //设备信息界面发的指令，设备信息自已处理  其他界面只处理开始和结束录音返回的错误信息   心跳包正常返回不处理
                // Outside the settings screen, status "31" shows a success toast and "32" an error
                // toast and ends handling; "07" replies are excluded because their case handles
                // 31/32 itself.
                if (!arr[2].equals("07")) {
                    if (arr[3].equals("31")) {
                        Tool.showToast(getString(R.string.send_success));
                    } else if (arr[3].equals("32")) {
                        Tool.showToast(getString(R.string.send_error));
                        return;
                    }
                }
            }

            if (arr[1].equals("20")) {
                switch (arr[2]) {
                    case "01":     //成功开始录音
                        // Removing any queued 1 first means repeated confirmations restart the
                        // 2-second wait instead of stacking starts.
                        mHandler.removeMessages(1);
                        //抛出事件开启录音
                        getActivity().sendBroadcast(new Intent("com.caltadex.recordvtr8062.START_VOICE"));
                        mHandler.sendEmptyMessageDelayed(1, 2000);
                        break;
                    case "02":
                        //结束录音  抛出事件
                        toStop = true;
                        mHandler.removeMessages(1);
                        mHandler.sendEmptyMessage(3);
                        break;
                    case "03":      //录音暂停
                        mHandler.sendEmptyMessage(2);
                        break;
                    case "04":      //查询录音状态
                        // The full status reply needs at least eight tokens, because indices 3
                        // through 7 are read.
                        if (arr.length > 7) {
                            // EF 00 20 40 不在录音和录音未暂停   00  00  00 BF
                            if (arr[3].equals("03")) {
                                Log.e(TAG, "recordStatus: 未录音");
                                mHandler.sendEmptyMessage(3);
                            } else if (arr[3].equals("01") && !arr[7].equals("BF")) {
                                //录音中的情况   正常录音也会10秒钟返回一次，所以在这里开启界面的录音状态
                                time = (Integer.valueOf(arr[4], 16) * 60 * 60 + Integer.valueOf(arr[5], 16) * 60 + Integer.valueOf(arr[6], 16));
                                // Restarts the tick right away; since message 0 adds one before
                                // showing, a reported 3730 displays as 3731.
                                mHandler.removeMessages(0);
                                mHandler.sendEmptyMessage(5);
                                mHandler.sendEmptyMessage(0);
                            } else if (arr[3].equals("02") && !arr[7].equals("BF")) {
                                time = (Integer.valueOf(arr[4], 16) * 60 * 60 + Integer.valueOf(arr[5], 16) * 60 + Integer.valueOf(arr[6], 16));
                                mHandler.sendEmptyMessage(4);
                            } else {
                                Log.e(TAG, "updateBtStatus: 指令返回有误");
                            }
                        } else {
                            Log.e(TAG, "updateBtStatus: 错误指令");
                        }
                        break;
                    case "07":      //同步时间返回
                        if (arr[3].equals("31")) {
                            Log.e(TAG, "recordStatus: 时间同步成功，开始录音");
                            SharedPreferencesUtils.setFirstRec(true);
                            // The start command follows 300 ms later through message 12.
                            mHandler.sendEmptyMessageDelayed(12, 300);
                        } else if (arr[3].equals("32")) {
                            mHandler.sendEmptyMessage(11);
                            Tool.showToast(getString(R.string.send_error));
                        }
                        break;
                    case "08":      //文件名冲突
                        mHandler.removeMessages(1);
                        // Handled like "01", but the loading dialog is shown again while the
                        // 2-second confirmation runs.
                        loadingDialog.showLoading(getString(R.string.wait_start_record));
                        getActivity().sendBroadcast(new Intent("com.caltadex.recordvtr8062.START_VOICE"));
                        mHandler.sendEmptyMessageDelayed(1, 2000);
                        break;
                    case "09":     //已录音
                        // Statuses "00" and "01" only close the dialog with a toast; "02" stops
                        // locally and announces STOP_RECORD.
                        if (arr[3].equals("00")) {
                            mHandler.sendEmptyMessage(11);
                            Tool.showToast(getActivity(), getString(R.string.voicePen_record_open));
                        } else if (arr[3].equals("01")) {
                            mHandler.sendEmptyMessage(11);
                            Tool.showToast(getActivity(), getString(R.string.voicePen_isRecord));
                        } else if (arr[3].equals("02")) {   //已录音停止播放，控制停止录音
                            toStop = true;
                            mHandler.sendEmptyMessage(3);
                        }
                        break;
                    case "11":
                        Log.e(TAG, "recordStatus: " + getString(R.string.voicePen_disk_full));
                        // Cancels any queued start confirmation; status "35" selects the disk-full
                        // message and any other status the folder-full message.
                        mHandler.removeMessages(1);
                        mHandler.sendEmptyMessage(11);
                        if (arr[3].equals("35")) {
                            Tool.showToast(getString(R.string.voicePen_disk_full));
                        } else {
                            Tool.showToast(getString(R.string.voicePen_dir_full));
                        }
                        break;
                    case "12":  //设备已升级
                        // toStart stays set through the stop, so the next confirmed start
                        // broadcasts START_RECORD, unless the timeout clears it first.
                        toStart = true;
                        mHandler.sendEmptyMessage(3);
                        break;
                    case "13":  //电量过低
                        // Treated as a start confirmation after 2 seconds, with no START_VOICE
                        // broadcast.
                        loadingDialog.showLoading(getString(R.string.wait_start_record));
                        mHandler.removeMessages(1);
                        mHandler.sendEmptyMessageDelayed(1, 2000);
                        break;
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e(TAG, "onDestroyView: 销毁录音界面");
        // Listeners are removed first, and then the audio is released according to its state:
        // speech mode and idle close, recording or paused stop.
        EventBus.getDefault().unregister(this);
        if (messageShowDialog != null && messageShowDialog.isShow()) {
            messageShowDialog.dismiss();
        }
        if (Constant.isSpeech)
            AudioRecordFunc.getInstance().close();
        else if (Constant.isRecord || Constant.isPause) {
            AudioRecordFunc.getInstance().stopRecord();
        } else {
            AudioRecordFunc.getInstance().close();
        }
        // Shared flags are cleared so a recreated view starts idle, and pending ticks,
        // confirmations, heartbeats and timeouts are dropped so none runs against a destroyed
        // view.
        Constant.isRecord = false;
        Constant.isContinue = false;
        Constant.isPause = false;
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        mHandler.removeMessages(6);
        mHandler.removeMessages(10);
        mCircleAnimator.cancel();
        // Matches the registration in initReceiver.
        getActivity().unregisterReceiver(mReceiver);
    }


    /**
     * Lets other components holding RECORD_CONTROL start, continue or stop recording through the
     * same commands the buttons use.
     */
    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.caltadex.recordvtr8062.START")) {
                if (Constant.isPause) {             //继续录音
                    Log.e(TAG, "onReceive: 继续录音");
                    sendBtMsg("AE 08 03 00 00 0B 00 BF");
                } else {
                    Log.e(TAG, "onReceive: 开启录音");
                    // Marks the start as external so message 1 broadcasts START_RECORD rather than
                    // starting local capture.
                    toStart = true;
                    sendBtMsg("AE 08 01 00 00 09 00 BF");
                    startRecordLoading(getString(R.string.wait_start_record));
                }
            } else if (action.equals("com.caltadex.recordvtr8062.STOP")) {
                Log.e(TAG, "onReceive: 完成录音");
                // Sent whatever the current flags are, unlike the stop button, which checks them
                // first.
                toStop = true;
                sendBtMsg("AE 08 02 00 00 0A 00 BF");
                startRecordLoading(getString(R.string.wait_stop_record));
            }
        }
    }


}
