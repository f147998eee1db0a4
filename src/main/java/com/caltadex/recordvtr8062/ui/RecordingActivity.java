/*
 * Sends hex command strings to a Bluetooth recording device and mirrors the device's recording
 * state and elapsed time on screen. Button clicks reach OnClick, which passes a command to
 * sendBtMsg. sendBtMsg converts the command to bytes and hands it to either the SPP connection or
 * BtService, depending on Constant.IS_SPP. Replies arrive as EventBus events on the main thread in
 * updateBtStatus, which splits them into space-separated fields and mostly reacts by posting
 * numbered messages to mHandler. mHandler, isRecord and time form the shared state, and message 0
 * is a one-second tick that re-posts itself until removed.
 */
package com.caltadex.recordvtr8062.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.bean.Event;
import com.caltadex.recordvtr8062.service.BtService;
import com.caltadex.recordvtr8062.service.bt.BtSppConnect;
import com.caltadex.recordvtr8062.tool.Constant;
import com.caltadex.recordvtr8062.tool.FileUtils;
import com.caltadex.recordvtr8062.tool.Tool;
import com.caltadex.recordvtr8062.tool.audio.AudioRecordFunc;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 录音
 */
public class RecordingActivity extends Activity {
    Button syncTime;
    Button selectRecord;
    Button startRecord;
    Button pauseRecord;
    Button stopRecord;
    Button bt1;
    Button bt2;
    Button bt3;
    Button bt4;
    EditText editSend;
    Button sendBt;
    TextView sendMsg;
    TextView getMsg;
    TextView recordTime;
    TextView recordState;
    TextView settingTv;
    Button phoneRecord;
    Button stop;
    Button speech;

    private final String TAG = "RecordingFragment";
    /**
     * Elapsed recording time in whole seconds; it is multiplied by 1000 before FileUtils.toTime,
     * so 75 seconds is passed as 75000.
     */
    long time = 0;

    Button recordToPlay;

    /**
     * 正在录音
     */
    private boolean isRecord = false;
    /**
     * Drives the on-screen clock and state labels; messages 0 to 4 are the tick, start,
     * pause/resume toggle, stop and paused-from-status cases.
     */
    private Handler mHandler;

    {
        // The no-argument Handler binds to the Looper of the thread that constructs the activity,
        // so handleMessage runs there and may touch views.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        // Each tick adds one second and schedules the next, so one pending message
                        // 0 keeps the clock running; two pending ones would make it count twice
                        // per second.
                        time++;
                        recordTime.setText(FileUtils.toTime(time * 1000));
                        mHandler.sendEmptyMessageDelayed(0, 1000);
                        break;
                    case 1:
                        //开始录音或重新开始
                        isRecord = true;
                        time = 0;
                        // Clearing pending starts and ticks before posting a single tick stops a
                        // repeated start from leaving two tick chains alive, and the clock
                        // restarts from 0.
                        mHandler.removeMessages(1);
                        mHandler.removeMessages(0);
                        mHandler.sendEmptyMessageDelayed(0, 1000);
                        recordState.setText("正在录音");
                        break;
                    case 2:
                        // 录音暂停/继续
                        if (isRecord) {
                            isRecord = false;
                            mHandler.removeMessages(0);
                            recordState.setText("暂停录音");
                            pauseRecord.setText("继续");
                        } else {
                            isRecord = true;
                            // Resuming keeps the accumulated time and only redraws it before
                            // restarting the tick.
                            recordTime.setText(FileUtils.toTime(time * 1000));
                            mHandler.sendEmptyMessageDelayed(0, 1000);
                            recordState.setText("正在录音");
                            pauseRecord.setText("暂停");

                        }
                        break;
                    case 3:
                        //停止录音
                        isRecord = false;
                        // The tick is removed before time is zeroed so a pending tick cannot write
                        // 00:00:01 after the reset.
                        mHandler.removeMessages(0);
                        time = 0;
                        recordTime.setText("00:00:00");
                        recordState.setText("未录音");
                        pauseRecord.setText("暂停");
                        break;
                    case 4:
                        //录音时断
                        isRecord = false;
                        mHandler.removeMessages(0);

                        recordTime.setText(FileUtils.toTime(time * 1000));
                        recordState.setText("暂停录音");
                        pauseRecord.setText("继续");
                        break;
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording);
        // Fills the view fields through RecordingActivity_ViewBinding; this must run before any
        // event or handler message touches them.
        ButterKnife.bind(this);
        // Registered after binding so an event delivered at once finds the views set; matched by
        // unregister in onDestroy.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Drops pending ticks and delayed starts so neither runs after the activity is destroyed.
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
    }

    /**
     * Receives clicks forwarded by the view binding and dispatches on the view id; most cases send
     * a fixed command string through sendBtMsg.
     */
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.syncTime:
                //同步时间
                sendBtMsg(Tool.syncRecordTime());
                break;
            case R.id.selectRecord:
                //记录仪工作状态
                sendBtMsg("AE 08 04 00 00 0C 00 BF");
                break;
            case R.id.startRecord:
                //一键录音
                if (!isRecord) {
                    sendBtMsg("AE 08 01 00 00 09 00 BF");
                }
                break;
            case R.id.pauseRecord:
                //开始暂停录音
                sendBtMsg("AE 08 03 00 00 0B 00 BF");

                break;
            case R.id.stopRecord:
                // 停止录音
                sendBtMsg("AE 08 02 00 00 0A 00 BF");
                break;
            case R.id.bt1:
                sendBtMsg("AE 08 05 00 00 0D 00 BF");
                break;
            case R.id.bt2:
                sendBtMsg("AE 08 05 01 00 0C 00 BF");
                break;
            case R.id.bt3:
                sendBtMsg("AE 08 05 02 00 0F 00 BF");
                break;
            case R.id.bt4:
                sendBtMsg("AE 08 05 03 00 0E 00 BF");
                break;
            case R.id.send_bt:
                // Sends the typed text unchanged as a hex command; an empty field sends nothing.
                if (!TextUtils.isEmpty(editSend.getText().toString())) {
                    sendBtMsg(editSend.getText().toString());
                }
                break;
            case R.id.setting_tv:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.phoneRecord:
                // Records through the phone's own audio via AudioRecordFunc, independent of the
                // Bluetooth device and of isRecord.
                AudioRecordFunc.getInstance().startRecord();
                break;
            case R.id.stop:
                AudioRecordFunc.getInstance().stopRecord();
                break;
        }
    }

    /**
     * 发送蓝牙命令
     *
     * @param hex 命令
     */
    public void sendBtMsg(String hex) {
        // The command is echoed before the connection check, so it appears even when nothing is
        // sent.
        sendMsg.setText(hex);
        byte[] bytes = Tool.HexCommandtoByte(hex);
        if (Constant.isConnected) {
            if (Constant.IS_SPP) {
                BtSppConnect.getInstance().sendBtMsg(bytes);
            } else {
                BtService.getInstance().sendBtMsg(bytes);
            }
           
        } else {
            // Without a connection the converted bytes are dropped and only a toast is shown.
            Tool.showToast(this, "设备未连接");
        }
    }

    /**
     * 蓝牙返回结果
     *
     * @param msgEvent 回复内容
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateBtStatus(Event.EventSendMsg msgEvent) {
        if (msgEvent.type == 1) {
            getMsg.setText(msgEvent.msg);
            // The reply is split on single spaces; field 3 is checked for a result code, field 1
            // must be "20", and field 2 picks the case.
            String[] returnMsg = msgEvent.msg.split(" ");
            // With fewer than four fields nothing is handled, which guards the reads of fields 1
            // to 3.
            if (returnMsg.length > 3) {
                if (returnMsg[3].equals("31")) {
                    Tool.showToast("发送成功");
                } else if (returnMsg[3].equals("32")) {
                    Tool.showToast("失败");
                    // A "32" result ends handling here, while "31" shows its toast and falls
                    // through to the dispatch below.
                    return;
                }
                if (returnMsg[1].equals("20")) {
                    switch (returnMsg[2]) {
                        case "01":
                            // The start waits one second before message 1 resets and starts the
                            // clock.
                            mHandler.sendEmptyMessageDelayed(1, 1000);
                            break;
                        case "02":
                            mHandler.sendEmptyMessage(3);
                            break;
                        case "03":
                            mHandler.sendEmptyMessage(2);
                            break;
                        case "04":
                            // The status reply must carry the hours, minutes and seconds fields
                            // and the field after them before any of them is read.
                            if (returnMsg.length>7){
                                if (returnMsg[3].equals("03")) {
                                    Tool.showToast("未录音");
                                    mHandler.sendEmptyMessage(3);
                                } else if (returnMsg[3].equals("01") && !returnMsg[7].equals("BF")) {
                                    // 正在录音
                                    isRecord = true;
                                    // Example: fields 4 to 6 of "01", "1E" and "0A" parse as hex
                                    // to 1, 30 and 10, giving 1*3600 + 30*60 + 10 = 5410 seconds.
                                    // A field that is not hex throws NumberFormatException.
                                    time = Integer.valueOf(returnMsg[4],16) * 3600 + Integer.valueOf(returnMsg[5],16) * 60
                                             + Integer.valueOf(returnMsg[6],16);
                                    // The tick is restarted directly rather than through message
                                    // 1, because message 1 would reset time to 0.
                                    mHandler.removeMessages(0);
                                    mHandler.sendEmptyMessageDelayed(0, 1000);
                                } else if (returnMsg[3].equals("02") && !returnMsg[7].equals("BF")) {
                                    // 录音暂停
                                    time =Integer.valueOf(returnMsg[4],16) * 3600 + Integer.valueOf(returnMsg[5],16) * 60
                                            + Integer.valueOf(returnMsg[6],16);
                                    // time is set before message 4 is posted, so the handler shows
                                    // the device's paused time.
                                    mHandler.sendEmptyMessage(4);
                                } else {
                                    Tool.showToast("指令返回有误");
                                }
                            }else{
                                Log.e(TAG, "updateBtStatus: 错误指令");
                            }
                            break;
                        case "08":
                            mHandler.sendEmptyMessageDelayed(1, 1000);
                            break;
                        case "11":
                            // Field 3 "35" selects the disk-full message; any other value shows
                            // the directory-full one.
                            if (returnMsg[3].equals("35")){
                                Tool.showToast("打开录音失败，磁盘满");
                            }else{
                                Tool.showToast("打开录音失败，目录满");
                            }
                            break;
                        case "09":
                            // 一键录音
                            if (returnMsg[3].equals("00")) {
                                Tool.showToast("一键录音键开关打开");
                            } else if (returnMsg[3].equals("01")) {
                                Tool.showToast("正在一键录音，请用机器停止录音");
                            } else if (returnMsg[3].equals("02")) {
                                // Only field 3 "02" resets the screen to not recording; "00" and
                                // "01" just show a toast.
                                mHandler.sendEmptyMessage(3);
                            }
                            break;

                    }
                }
            }

        }

    }

}
