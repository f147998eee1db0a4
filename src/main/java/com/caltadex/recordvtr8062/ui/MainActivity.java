/*
 * Hosts three tabs (recording, live transcription, file list) in one container and ties the
 * phone's Bluetooth headset profile to a paired recorder so its voice channel can be opened for
 * recording. System and app broadcasts reach UsbReceiver, and call-state changes reach
 * MyPhoneStateListener; both mostly schedule numbered messages on handler. Those messages call
 * initBt, whose proxy arrives later in mProfileListener and leads on to startBtVoice. State is
 * shared through static Constant flags and the fields state, isSuccess and init, and message
 * delays and retries order the steps: connect, get the proxy and set isSuccess, then open the
 * channel. Startup also requests permissions, takes one location fix and fetches the recognition
 * engine setting whenever a network comes up, while onDestroy resets the flags and releases the
 * receiver, listener, proxy, SPP link and location client.
 */
package com.caltadex.recordvtr8062.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.caltadex.recordvtr8062.MyApplication;
import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.bean.DeviceEntry;
import com.caltadex.recordvtr8062.bean.Event;
import com.caltadex.recordvtr8062.impl.Config;
import com.caltadex.recordvtr8062.manager.OkHttpManager;
import com.caltadex.recordvtr8062.service.bt.BtSppConnect;
import com.caltadex.recordvtr8062.speech.Logger;
import com.caltadex.recordvtr8062.tool.Constant;
import com.caltadex.recordvtr8062.tool.FileUtils;
import com.caltadex.recordvtr8062.tool.HttpUtile;
import com.caltadex.recordvtr8062.tool.SharedPreferencesUtils;
import com.caltadex.recordvtr8062.tool.Tool;
import com.caltadex.recordvtr8062.tool.audio.AudioFileFunc;
import com.caltadex.recordvtr8062.tool.audio.AudioRecordFunc;
import com.caltadex.recordvtr8062.ui.fragment.FileFragment;
import com.caltadex.recordvtr8062.ui.fragment.RealTranFragment;
import com.caltadex.recordvtr8062.ui.fragment.RecordingFragment;
import com.caltadex.recordvtr8062.view.LoadingDialog;
import com.caltadex.recordvtr8062.view.MessageDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
    final String TAG = "MainActivity";
    @BindView(R.id.recording)
    TextView recording;
    @BindView(R.id.tranFile)
    TextView tranFile;
    @BindView(R.id.recordFile)
    TextView recordFile;
    @BindView(R.id.img_recording)
    ImageView imgRecording;
    @BindView(R.id.img_tranFile)
    ImageView imgTranFile;
    @BindView(R.id.img_recordFile)
    ImageView imgRecordFile;
    @BindView(R.id.main_content)
    FrameLayout mainContent;
    @BindView(R.id.main_recording)
    LinearLayout mainRecording;
    @BindView(R.id.main_tranFile)
    LinearLayout mainTranFile;
    @BindView(R.id.main_recordFile)
    LinearLayout mainRecordFile;

    /**
     * The three tab fragments are created once in initView and reused; switching tabs only shows
     * and hides them.
     */
    private RecordingFragment recordingFragment;
    private FileFragment fileFragment;
    private RealTranFragment realTranFragment;
    private MessageDialog messageDialog;
    private LoadingDialog loadingDialog;
    private TelephonyManager mTelephonyManager;
    private BluetoothHeadset mBluetoothHeadset;
    private AudioManager mAudioManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mBluetoothDevice;
    /**
     * Last HEADSET connection state seen. onServiceConnected writes the saved device's state here,
     * and the connection-state broadcast writes the adapter-wide state; TO_OPEN_AUDIO shows the
     * settings prompt only while it is not STATE_CONNECTED. It starts as 0, which equals
     * STATE_DISCONNECTED.
     */
    int state;
    /**
     * Set once the proxy reports the saved device connected, so the connected branch in
     * onServiceConnected runs one time per link, and message 100 keeps retrying initBt until it is
     * true. It is cleared when the saved device's ACL link drops or when the adapter turns off.
     */
    boolean isSuccess;
    private MyPhoneStateListener myPhoneStateListener;
    private UsbReceiver mUsbReceiver;
    private LocationManager locationManager;
    /**
     * Receives the HEADSET proxy requested by initBt. The saved device's state then decides the
     * outcome: connected clears noAudio and, the first time, restarts voice recognition;
     * disconnecting sends the user to Bluetooth settings; any other state marks phone audio as
     * missing.
     */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.e(TAG, "onServiceConnected: ==========" + profile);
            // Other profiles are ignored; initBt only ever requests HEADSET.
            if (profile == BluetoothHeadset.HEADSET) {
                // Each initBt asks for a new proxy, so the one it replaces is closed; the last one
                // is closed in onDestroy.
                if (mBluetoothHeadset != null && mBluetoothHeadset != proxy) {
                    mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
                }
                mBluetoothHeadset = (BluetoothHeadset) proxy;
                // Without a saved MAC there is no device to query, so the proxy is kept and
                // nothing else happens.
                if (!TextUtils.isEmpty(Constant.BT_DEVICE_MAC)) {
                    mBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Constant.BT_DEVICE_MAC);
                    // Queried for the saved device only, and stored in the field that the
                    // TO_OPEN_AUDIO branch reads later.
                    state = mBluetoothHeadset.getConnectionState(mBluetoothDevice);
                    Log.e(TAG, "onServiceConnected: " + state);
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        Log.e(TAG, "bluetooth headset connected");
                        Log.e(TAG, "onServiceConnected: 蓝牙录音是否打开" + mBluetoothHeadset.isAudioConnected(mBluetoothDevice) + "===" + MyApplication.getInstance().getSco());
                        Constant.noAudio = false;
                        // Cancels the pending timeout message that would otherwise dismiss the
                        // loading dialog later.
                        handler.removeMessages(3);
                        // Runs once until a disconnect clears isSuccess, so repeated proxies from
                        // the message 100 loop neither resend the command nor restart recognition.
                        if (!isSuccess) {
                            isSuccess = true;
                            try {
                                // These sleeps block the thread running this callback: 500 ms
                                // before recognition is stopped, and 200 ms more before it is
                                // started again.
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Stops any recognition left running on the device before the optional
                            // restart below.
                            mBluetoothHeadset.stopVoiceRecognition(mBluetoothDevice);

                            // Recognition is restarted only when a speech or recording session is
                            // already active; otherwise the channel stays closed until a
                            // START_VOICE broadcast asks for it.
                            if (Constant.isSpeech || Constant.isRecord) {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                startBtVoice();
                            }
                            // A fixed byte command is sent over the SPP link after every first
                            // successful headset setup, whether or not a session is active.
                            BtSppConnect.getInstance().sendBtMsg(Tool.HexCommandtoByte("AE 08 04 00 00 0C 00 BF"));
                        }
                        Log.e(TAG, "onServiceConnected: ==========");
                        // A connected headset ends any settings prompt or loading state, so both
                        // dialogs close.
                        messageDialog.dismiss();
                        loadingDialog.dismiss();
                    } else if (state == BluetoothProfile.STATE_DISCONNECTING) {
                        if (Constant.isConnected) {
                            Constant.noAudio = true;
                            toBtSetting();
                        }
                    } else {
                        // Disconnected or still connecting: noAudio blocks the START_VOICE path
                        // that would schedule message 100.
                        Log.e(TAG, "onServiceConnected: 未打开蓝牙手机音频");
                        Constant.noAudio = true;
                    }
                } else {
                    Log.e(TAG, "onServiceConnected: 设备未连接");
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            // With the proxy cleared, startBtVoice and stopBtVoice return at their null check
            // until initBt obtains a new one.
            if (profile == BluetoothHeadset.HEADSET) {
                Log.e(TAG, "onServiceDisconnected: 蓝牙耳机断开");
                mBluetoothHeadset = null;
            }
        }
    };

    /**
     * Builds a new client on every call, configured for one high-accuracy fix delivered to
     * mLocationListener. On API 23+ without coarse location permission it returns before starting,
     * so the client is built but idle. The network broadcast and the return from location settings
     * later call startLocation on that client while Constant.city is still empty.
     */
    private void initLocation() {
        //初始化client
        mLocationClient = new AMapLocationClient(this);
        //设置定位监听
        mLocationClient.setLocationListener(mLocationListener);
        //设置定位参数
        mLocationOption = new AMapLocationClientOption();
        // 设置只定位一次
        mLocationOption.setOnceLocation(true);
        //设置定位模式为高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setOnceLocationLatest(true);
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);

        if (Build.VERSION.SDK_INT >= 23) {
            if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "startRecord: 没定位权限");
                return;
            }
        }
        //启动定位
        mLocationClient.startLocation();
    }

    /**
     * 判断定位是否打开
     */
    private void openLocation() {
        // Only the GPS provider is checked. The dialog button opens location settings with request
        // code 0, and onActivityResult then restarts location if GPS is on, the city is still
        // empty and a network is connected.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            messageDialog.show(getString(R.string.open_location_info), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 0);
                }
            });
        }
    }

    /**
     * The order matters. Views are bound before initView touches them, and initView builds the
     * dialogs that the receiver, the listeners and handler use, so it runs before initReceiver and
     * initLocation. The scan screen is opened on top whenever the recorder is not marked
     * connected.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the window show over the lock screen, turn the screen on and keep it on.
        getWindow().getDecorView().setFitsSystemWindows(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);//加锁屏上
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//常亮
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        initPermission();
        // Called even before storage permission is granted; the storage-granted result calls it
        // again.
        FileUtils.CreateFile();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // handler is a field initialised while the activity object is constructed, so it already
        // exists here and the SPP layer can post messages to it.
        BtSppConnect.getInstance().initSppConnect(this, handler);

        initView();
        initReceiver();
        // Assigned before initLocation, because a GPS error in the location callback reaches
        // openLocation, which reads this field.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        initLocation();
        if (!Constant.isConnected) {
            startActivity(new Intent(this, ScanBtActivity2.class));
        }
    }

    /**
     * True only between onResume and onPause. The REFRESH_FILE_LIST branch switches tabs only
     * while it is true, because a fragment commit after the instance state has been saved throws
     * IllegalStateException.
     */
    public static boolean isResume;

    @Override
    protected void onResume() {
        super.onResume();
        isResume = true;
        // Recomputed on every resume, since a USB drive may have been attached or removed in the
        // meantime; isOTGConnect can also set the flag itself, and this assignment repeats that.
        Constant.isOTGConnected = isOTGConnect();
        Log.e(TAG, "onResume: OTG是否连接" + Constant.isOTGConnected);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.e(TAG, "onSaveInstanceState: ");
    }

    /**
     * Each call requests a fresh HEADSET proxy, and mProfileListener closes the proxy it replaces.
     * Callers are message 1, the message 100 retry loop, the return from Bluetooth settings and
     * the headset-disconnecting broadcast.
     */
    private void initBt() {
        Log.e(TAG, "initBt: 初始化蓝牙录音");
        //此过程会异步调用onServiceConnected/onServiceDisconnected
        mBluetoothAdapter.getProfileProxy(MyApplication.getAppContext(),
                mProfileListener, BluetoothProfile.HEADSET);
    }

    /**
     * One receiver handles the app's own actions as well as the system Bluetooth, SCO and
     * connectivity broadcasts; onDestroy unregisters it.
     */
    private void initReceiver() {
        mUsbReceiver = new UsbReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.caltadex.recordvtr8062.REFRESH_FILE_LIST");
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction("com.caltadex.recordvtr8062.START_VOICE");
        intentFilter.addAction("com.caltadex.recordvtr8062.START_VOICE_ERROR");
        intentFilter.addAction("com.caltadex.recordvtr8062.STOP_VOICE");
        intentFilter.addAction("com.caltadex.recordvtr8062.TO_OPEN_AUDIO");
        intentFilter.addAction("com.caltadex.recordvtr8062.WRITE_FILE_START");
        intentFilter.addAction("com.caltadex.recordvtr8062.WRITE_FILE_END");
        intentFilter.addAction("init_spp_devices");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The overload with flags exists from API 33. RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering the custom actions, while system broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mUsbReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mUsbReceiver, intentFilter);
        }
        // The listener reference is kept so that onDestroy can clear it with LISTEN_NONE.
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        myPhoneStateListener = new MyPhoneStateListener();
        //添加监听事件
        mTelephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Creates all three fragments but adds only the recording one; addTranFragment and
     * addFileFragment add the others on first use. White text on main_bg_color3 marks the selected
     * tab, and no_selected_textColor on main_bg_color1 marks the rest.
     */
    private void initView() {
        recordingFragment = new RecordingFragment();
        realTranFragment = new RealTranFragment();
        fileFragment = new FileFragment();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.main_content, recordingFragment);
        transaction.show(recordingFragment);
        transaction.commit();

        recording.setTextColor(ContextCompat.getColor(this, R.color.white));
        tranFile.setTextColor(ContextCompat.getColor(this, R.color.no_selected_textColor));
        recordFile.setTextColor(ContextCompat.getColor(this, R.color.no_selected_textColor));

        mainRecording.setBackground(ContextCompat.getDrawable(this, R.color.main_bg_color3));
        mainTranFile.setBackground(ContextCompat.getDrawable(this, R.color.main_bg_color1));
        mainRecordFile.setBackground(ContextCompat.getDrawable(this, R.color.main_bg_color1));
        // Both dialogs are created once, here. Every later show or dismiss in this class relies on
        // them existing, so nothing that touches the dialogs may run before initView.
        messageDialog = new MessageDialog(this);
        loadingDialog = new LoadingDialog(this);
    }

    /**
     * The click target for each tab is its whole LinearLayout row, not just the text or the icon.
     */
    @OnClick({R.id.main_recording, R.id.main_tranFile, R.id.main_recordFile})
    public void OnClick(View v) {
        switch (v.getId()) {
            case R.id.main_recording:
                addRecordFragment();
                break;
            case R.id.main_tranFile: //实时转录界面
                addTranFragment();
                break;
            case R.id.main_recordFile:
                addFileFragment();
                break;
            default:
        }

    }

    /**
     * Posts an EventConnectBt of this type to EventBus subscribers. Here type 2 follows a
     * disconnect of the saved device or the adapter turning off, and type 4 follows a message 103
     * that carries no entry.
     */
    private void sendEventMsg(int type) {
        EventBus.getDefault().post(new Event.EventConnectBt(type));
    }

    /**
     * 发送开启蓝牙录音通道
     */
    public void startBtVoice() {
        // Opens the headset voice channel by starting voice recognition on the saved device. It
        // returns early when the phone lacks off-call SCO support or when no proxy is held. It
        // acts only when the device name contains DEVICE_NAME and the channel is not yet marked
        // open; on success it shows loading and posts message 100 after 3 s, which either
        // dismisses loading or keeps calling initBt.
        if (mAudioManager != null && !mAudioManager.isBluetoothScoAvailableOffCall()) {
            Log.e(TAG, "系统不支持蓝牙录音");
            return;
        }
        if (mBluetoothHeadset == null) {
            Log.e(TAG, "startBtVoice: 蓝牙耳机对象null");
            return;
        }
        if (mBluetoothDevice != null && mBluetoothDevice.getName().contains(Constant.DEVICE_NAME) && !Constant.isHfp) {
            // isHfp takes the call's return value, so a refused request leaves it false and a
            // later call can try again. Separately, the audio-state broadcast sets it true when
            // audio connects and false on any other audio state.
            Constant.isHfp = mBluetoothHeadset.startVoiceRecognition(mBluetoothDevice);
            Log.e(TAG, "startBtVoice: 开启蓝牙通道" + Constant.isHfp);
            if (Constant.isHfp) {
                loadingDialog.showLoading(getString(R.string.loading_init));
                handler.sendEmptyMessageDelayed(100, 3000);
            }
        }
    }

    /**
     * 关闭蓝牙耳机录音
     */
    public void stopBtVoice() {
        // Mirrors startBtVoice. It acts only when the channel is marked open, stops recognition
        // and clears isHfp at once instead of waiting for the audio-state broadcast.
        if (mAudioManager != null && !mAudioManager.isBluetoothScoAvailableOffCall()) {
            Log.e(TAG, "系统不支持蓝牙录音");
            return;
        }
        if (mBluetoothHeadset == null) {
            Log.e(TAG, "蓝牙耳机对象null");
            return;
        }
        if (mBluetoothDevice != null && mBluetoothDevice.getName().contains(Constant.DEVICE_NAME) && Constant.isHfp) {
            mBluetoothHeadset.stopVoiceRecognition(mBluetoothDevice);
            Constant.isHfp = false;
            Log.e(TAG, "startBtVoice: 关闭蓝牙通道");
        }
    }

    /**
     * 添加录音fragment
     */

    private void addRecordFragment() {
        // The fragment is added on first use and afterwards only shown or hidden, so each tab
        // keeps its state across switches. The colours below repeat initView's scheme for the
        // selected tab.
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (!recordingFragment.isAdded()) {
            transaction.add(R.id.main_content, recordingFragment);
        }
        transaction.show(recordingFragment);
        transaction.hide(realTranFragment);
        transaction.hide(fileFragment);
        transaction.commit();

        recording.setTextColor(ContextCompat.getColor(this, R.color.white));
        tranFile.setTextColor(ContextCompat.getColor(this, R.color.no_selected_textColor));
        recordFile.setTextColor(ContextCompat.getColor(this, R.color.no_selected_textColor));

        mainRecording.setBackground(ContextCompat.getDrawable(this, R.color.main_bg_color3));
        mainTranFile.setBackground(ContextCompat.getDrawable(this, R.color.main_bg_color1));
        mainRecordFile.setBackground(ContextCompat.getDrawable(this, R.color.main_bg_color1));
    }

    /**
     * 添加实时转录fragment
     */
    public void addTranFragment() {
        // Public, unlike the other two tab switches, so code holding this activity can open the
        // live-transcription tab. It adds the fragment on first use and hides the other two.
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (!realTranFragment.isAdded()) {
            transaction.add(R.id.main_content, realTranFragment);
        }
        transaction.hide(recordingFragment);
        transaction.show(realTranFragment);
        transaction.hide(fileFragment);
        transaction.commit();

        recording.setTextColor(ContextCompat.getColor(this, R.color.no_selected_textColor));
        tranFile.setTextColor(ContextCompat.getColor(this, R.color.white));
        recordFile.setTextColor(ContextCompat.getColor(this, R.color.no_selected_textColor));

        mainRecording.setBackground(ContextCompat.getDrawable(this, R.color.main_bg_color1));
        mainTranFile.setBackground(ContextCompat.getDrawable(this, R.color.main_bg_color3));
        mainRecordFile.setBackground(ContextCompat.getDrawable(this, R.color.main_bg_color1));
    }

    /**
     * 添加录音文件fragment
     */
    private void addFileFragment() {
        // Also called from the REFRESH_FILE_LIST broadcast while the activity is resumed, so a new
        // file brings this tab to the front.
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (!fileFragment.isAdded()) {
            transaction.add(R.id.main_content, fileFragment);
        }
        transaction.hide(recordingFragment);
        transaction.hide(realTranFragment);
        transaction.show(fileFragment);
        transaction.commit();

        recording.setTextColor(ContextCompat.getColor(this, R.color.no_selected_textColor));
        tranFile.setTextColor(ContextCompat.getColor(this, R.color.no_selected_textColor));
        recordFile.setTextColor(ContextCompat.getColor(this, R.color.white));

        mainRecording.setBackground(ContextCompat.getDrawable(this, R.color.main_bg_color1));
        mainTranFile.setBackground(ContextCompat.getDrawable(this, R.color.main_bg_color1));
        mainRecordFile.setBackground(ContextCompat.getDrawable(this, R.color.main_bg_color3));
    }

    /**
     * Does nothing when a fragment with this tag is already present, so repeated calls with the
     * same tag add only one copy. Otherwise replace removes whatever main_content holds, adds this
     * fragment and records the transaction on the back stack under the tag.
     */
    public void showFragment(Fragment fragment, String tag) {
        //显示不带参数的Fragment
        //获取Fragment事务管理器
        FragmentManager manager = getSupportFragmentManager();
        if (manager.findFragmentByTag(tag) == null) {
            //Fragment的事务管理器,用于其添加和移除
            FragmentTransaction transaction = manager.beginTransaction();
            //用addToBackStack()将每次事务保存在回退栈中，当我们点击返回按钮时，用户看到的是之前的Fragment，而不是退出app。
            transaction.replace(R.id.main_content, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
        }
    }

    /**
     * Dismissing first clears any message already shown, so the settings prompt takes its place.
     * The confirm button opens Bluetooth settings with request code 1, and on return
     * onActivityResult calls initBt if noAudio is still true. Both buttons close the dialog.
     */
    private void toBtSetting() {
        messageDialog.dismiss();
        messageDialog.show("", getString(R.string.to_open_a2dp), false, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivityForResult(intent, 1);
                messageDialog.dismiss();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });
    }


    /**
     * 从蓝牙设置或定位设置返回的回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 comes from toBtSetting and request 0 from openLocation. The result code is not
        // used for either; the real Bluetooth or GPS state is checked instead.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            Log.e(TAG, "onActivityResult: 返回app==" + requestCode + "===" + Constant.noAudio);
            if (Constant.noAudio) {
                initBt();
            }
        } else if (requestCode == 0) {
            Log.e(TAG, "onActivityResult: 定位==" + resultCode);
            // Only the GPS provider decides; if it is still off, nothing is retried until the next
            // error or network change.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Log.e(TAG, "onActivityResult: 打开了定位");

                // Relocation is skipped once a city is known or when there is no network. An
                // existing client is restarted; otherwise a new one is built.
                if (TextUtils.isEmpty(Constant.city) && Tool.isNetworkConnected(MainActivity.this)) {
                    Log.e(TAG, "onReceive: 重新定位");
                    if (mLocationClient != null) {
                        mLocationClient.startLocation();
                    } else {
                        initLocation();
                    }
                }

            }
        }

    }

    /**
     * otg连接检查
     */
    private boolean isOTGConnect() {
        // Looks for a USB mass-storage device among the attached devices. The answer comes from
        // the first device whose class is 0, meaning its class is set per interface, and depends
        // on that device's interface 0: mass storage gives true, and anything else defers to the
        // folder scan in initData. Having no such device also defers to initData.
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        //获取各个Usb设备
        HashMap<String, UsbDevice> deviceHashMap = usbManager.getDeviceList();
        for (UsbDevice usb : deviceHashMap.values()) {
            if (usb.getDeviceClass() == 0) { // USB Device
                if (usb.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) { // OTG设备
                    Constant.isOTGConnected = true;
                    return true;
                } else {
                    return initData();
                }
            }
        }
        return initData();
    }

    /**
     * Detects a mounted drive by looking for a VOICE folder. Under /storage it skips plain files,
     * "self", "emulated" and any name containing "sdcard", then checks each remaining volume and
     * its direct subfolders: /storage/usbdisk/VOICE or /storage/usbdisk/part1/VOICE returns true,
     * while /storage/emulated/0/VOICE never does. It then checks the direct subfolders of
     * /data/system/scsi, one level deep, and returns false if nothing matched.
     */
    private boolean initData() {
        File sdcardpath = new File("/storage");
        if (sdcardpath.exists() && sdcardpath.isDirectory()) {
            File[] fs = sdcardpath.listFiles();
            if (fs != null) {
                for (int idx = 0; idx < fs.length; idx++) {
                    if (!fs[idx].isDirectory())
                        continue;
                    if (fs[idx].getName().equals("self"))
                        continue;
                    if (fs[idx].getName().equals("emulated"))
                        continue;
                    if (fs[idx].getName().contains("sdcard"))
                        continue;
                    if (new File("/storage/" + fs[idx].getName() + "/VOICE").exists()) {
                        return true;
                    } else {
                        File[] fs2 = fs[idx].listFiles();
                        // listFiles returns null when a folder cannot be read, and this check
                        // treats that case as empty.
                        if (fs2 != null && fs2.length > 0) {
                            for (File f : fs2) {
                                if (new File(f.getPath() + "/VOICE").exists()) {
                                    return true;
                                } else {
                                    continue;
                                }
                            }
                        }
                        continue;
                    }
                }
            }
        }
        File sdcardpath2 = new File("/data/system/scsi");
        if (sdcardpath2.exists() && sdcardpath2.isDirectory()) {
            File[] fs = sdcardpath2.listFiles();
            if (fs != null) {
                for (int idx = 0; idx < fs.length; idx++) {
                    if (!fs[idx].isDirectory())
                        continue;
                    if (new File(fs[idx].getPath() + "/VOICE").exists()) {
                        return true;
                    } else {
                        continue;
                    }
                }
            }
        }
        return false;
    }


    //连续按返回键退出
    long exitTime;

    /**
     * Back is always consumed. A press more than 2000 ms after the last recorded press shows a
     * toast and records the time, while a press within 2000 ms shows the exit dialog, whose
     * confirm finishes the activity. Because exitTime starts at 0, the first press always gets the
     * toast. Presses at t=0 and t=1500 ms open the dialog; presses at t=0 and t=2500 ms show the
     * toast twice. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e("物理按键", "onKeyDown: " + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                exitTime = System.currentTimeMillis();
                Toast.makeText(this, R.string.tv_exit_app, Toast.LENGTH_SHORT).show();
                return true;
            } else {
                messageDialog.show(getString(R.string.dialog_exit_info), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Requests, with code 1, only the permissions in this list that are not yet granted, and
     * requests nothing when all are granted. onRequestPermissionsResult calls it again after a
     * storage or audio denial.
     */
    private void initPermission() {
        String permissions[] = {Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE};

        ArrayList<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        // The array only gives toArray its element type and size; it goes unused when the list is
        // empty.
        String[] missingPermissions = new String[permissionList.size()];
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionList.toArray(missingPermissions), 1);
            // Issued straight after the combined request, so coarse location is asked for again in
            // a second request with the same code 1.
            if (Build.VERSION.SDK_INT >= 23) {
                if (MainActivity.this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                }
            }
        }
    }

    /**
     * Counts storage and audio denials across all results. The first three denials each trigger
     * initPermission again; from the fourth on they are only logged. One result that denies both
     * storage and audio adds 2.
     */
    private int permissionCount = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only code 1 is handled, which covers both requests made by initPermission. Each
        // permission in the result is checked on its own, so one result can create folders, resume
        // recording and count denials together.
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.e(TAG, "读写权限打开");
                        // Folder creation needs storage access, so it runs again here once access
                        // is granted.
                        FileUtils.CreateFile();
                    } else {
                        Log.e(TAG, "读写权限未打开");
                        permissionCount++;
                        if (permissionCount < 4) {
                            initPermission();
                        } else {
                            Log.e(TAG, "onRequestPermissionsResult: 读写权限被拒绝");
                        }
                    }
                } else if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.e(TAG, "录音权限打开");
                        // Resumes a recording that was waiting for the microphone: this requires
                        // record mode without speech mode, and AudioFileFunc.isStatus equal to 0.
                        if (Constant.isRecord && !Constant.isSpeech && AudioFileFunc.isStatus == 0) {
                            Log.e(TAG, "onRequestPermissionsResult: 权限打开开始录音");
                            AudioRecordFunc.getInstance().startRecord();
                        }
                    } else {
                        Log.e(TAG, "读写权限未打开");
                        permissionCount++;
                        if (permissionCount < 4) {
                            initPermission();
                        } else {
                            Log.e(TAG, "onRequestPermissionsResult: 读写权限被拒绝");
                        }
                    }
                } else if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Granting location closes whatever message dialog is showing; location itself
                    // is not restarted here.
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.e(TAG, "onRequestPermissionsResult: 定位权限");
                        messageDialog.dismiss();
                    }
                }
            }
        }
    }

    /**
     * 网络、蓝牙、录音等广播接收
     */
    public class UsbReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the action string. Several branches defer their work to handler so it runs
         * after a delay and can be cancelled by later events.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(TAG, "onReceive: 广播" + action);
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
                // Runs on every connectivity change that leaves an active, available network, so
                // the engine config is fetched again each time on a new thread.
                if (activeNetwork != null && activeNetwork.isAvailable()) {
                    // An empty city means no fix has succeeded yet, so a network coming up retries
                    // location.
                    if (TextUtils.isEmpty(Constant.city)) {
                        Log.e(TAG, "onReceive: 网络打开重新定位");
                        if (mLocationClient != null) {
                            mLocationClient.startLocation();
                        } else {
                            initLocation();
                        }
                    }
                    Thread thread = new Thread(new getTranRest());
                    thread.start();
                }
            } else if ("com.caltadex.recordvtr8062.START_VOICE".equals(action)) {
                Log.e(TAG, "onReceive: 打开蓝牙录音" + isSuccess);
                // Once the proxy has reported the device connected, the channel is opened right
                // away. If the channel is not marked open yet, loading is shown, and message 100
                // after 2 s dismisses it.
                if (isSuccess) {
                    if (!Constant.isHfp) {
                        loadingDialog.showLoading(getString(R.string.loading_init));
                        // Removing first keeps a single pending message 100, so repeated
                        // broadcasts do not start parallel retry loops.
                        handler.removeMessages(100);
                        handler.sendEmptyMessageDelayed(100, 2000);
                    }
                    startBtVoice();
                } else {
                    Log.e(TAG, "onReceive: " + Constant.noAudio);

                    // Before the proxy is ready, message 100 after 200 ms starts the initBt retry
                    // loop. This happens only while the recorder is connected and audio is not
                    // marked missing; otherwise nothing is done.
                    if (Constant.isConnected && !Constant.noAudio) {
                        loadingDialog.showLoading(getString(R.string.loading_init));
                        handler.removeMessages(100);
                        handler.sendEmptyMessageDelayed(100, 200);
                        Log.e(TAG, "onReceive: 正在初始化audio");
                    }
                }
            } else if ("com.caltadex.recordvtr8062.START_VOICE_ERROR".equals(action)) {
                Tool.showToast(MainActivity.this, getString(R.string.sd_card_full));
            } else if ("com.caltadex.recordvtr8062.STOP_VOICE".equals(action)) {
                Log.e(TAG, "onReceive: 关闭蓝牙录音");
                stopBtVoice();
            } else if ("com.caltadex.recordvtr8062.TO_OPEN_AUDIO".equals(action)) {
                Log.e(TAG, "onReceive: 手机音频没打开");
                // Shows the Bluetooth settings prompt only when the recorder is connected and the
                // last seen headset state is not connected.
                if (Constant.isConnected) {
                    if (state != BluetoothProfile.STATE_CONNECTED) {
                        toBtSetting();
                    }
                }
            } else if ("init_spp_devices".equals(action)) {
                Log.e(TAG, "onReceive: =====蓝牙初始化====");
                // An existing connector is released before initSppConnect is called again with
                // this activity and handler.
                if (BtSppConnect.getInstance().getmBluzConnector() != null) {
                    Log.e(TAG, "onReceive: 销毁 spp数据");
                    BtSppConnect.getInstance().release();
                }
                BtSppConnect.getInstance().initSppConnect(MainActivity.this, handler);
            } else if ("com.caltadex.recordvtr8062.REFRESH_FILE_LIST".equals(action)) {
                // If the app is not in front, it is brought to the top and the screen is woken and
                // unlocked before the tab switch.
                if (!Constant.isForeground) {
                    Log.e(TAG, "onReceive: 锁屏");
                    Tool.setTopApp(MainActivity.this);
                    Tool.wakeUpAndUnlock();
                }
                if (isResume) {
                    addFileFragment();
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                //蓝牙SPP断开
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String address = device.getAddress();
                Log.e(TAG, "收到蓝牙断开广播:" + address + "==" + Constant.BT_DEVICE_MAC);
                // Only a disconnect of the saved recorder address resets the session; disconnects
                // of other devices are just logged. The reset clears isSuccess and the SPP and
                // channel flags, releases the SPP link and posts event 2.
                if (!TextUtils.isEmpty(Constant.BT_DEVICE_MAC) && address.equals(Constant.BT_DEVICE_MAC)) {
                    Log.e(TAG, "蓝牙断开");
                    messageDialog.dismiss();
                    loadingDialog.dismiss();
                    isSuccess = false;
                    Constant.sppConn = false;
                    Constant.isHfp = false;
                    BtSppConnect.getInstance().release();
                    sendEventMsg(2);
                    if (!Constant.isForeground) {
                        Log.e(TAG, "onReceive: 锁屏");
                        Tool.setTopApp(MainActivity.this);
                        Tool.wakeUpAndUnlock();
                    }
                } else {
                    Log.e(TAG, "断开其他蓝牙，不处理...");
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                //SPP连接成功
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String mac = device.getAddress();
                String deviceName = device.getName();
                // The stored SPP address decides whether this ACL link belongs to the recorder;
                // both it and the link address must be non-empty.
                String deviceMac = SharedPreferencesUtils.getSppMac();
                Log.e(TAG, "onReceive: 蓝牙连接成功" + deviceName + "===" + mac + "==" + deviceMac);
                if (!TextUtils.isEmpty(deviceMac) && !TextUtils.isEmpty(mac)) {
                    //检查设备
                    if (!Constant.isConnected && deviceMac.equals(mac)) {
                        // Reached only while the app does not yet consider the recorder connected.
                        // Unless a scan is running, the SPP layer is rebuilt and the scan screen
                        // is opened.
                        Constant.sppConn = true;
                        if (!Constant.isForeground) {
                            Log.e(TAG, "onReceive: 锁屏");
                            Tool.setTopApp(MainActivity.this);
                            Tool.wakeUpAndUnlock();
                        }

                        if (!Constant.isScan) {
                            Log.e(TAG, "onReceive: 断开回连");

                            BtSppConnect.getInstance().initSppConnect(MainActivity.this, handler);
                            startActivity(new Intent(MainActivity.this, ScanBtActivity2.class));
                        }
                    }
                }
            } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                // This local state shadows the field, so SCO updates are only logged and never
                // change MainActivity.state.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0);
                switch (state) {
                    case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                        Log.e(TAG, "sco打开成功" + MyApplication.getInstance().getSco());
                        break;
                    case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                        Log.e(TAG, "sco state:SCO_AUDIO_STATE_CONNECTING");
                        break;
                    case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                        Log.e(TAG, "关闭SCO" + MyApplication.getInstance().getSco());
                        break;

                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // This is also a local variable that shadows the field.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.e(TAG, "STATE_OFF 手机蓝牙关闭");
                        // Turning the adapter off clears isHfp, sppConn and isSuccess and marks
                        // audio as missing. The SPP release and event 2 happen only if the
                        // recorder was marked connected.
                        Constant.isHfp = false;
                        Constant.noAudio = true;
                        Constant.sppConn = false;
                        isSuccess = false;
                        loadingDialog.dismiss();
                        if (Constant.isConnected) {
                            BtSppConnect.getInstance().release();
                            sendEventMsg(2);
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "STATE_TURNING_OFF 手机蓝牙正在关闭");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.e(TAG, "STATE_ON 手机蓝牙开启");
                        boolean isPair = false;
                        // Reconnecting only starts if a bonded device's upper-cased name contains
                        // DEVICE_NAME; a device whose name is not known yet does not count.
                        for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
                            if (device.getName() != null && device.getName().toUpperCase().contains(Constant.DEVICE_NAME)) {
                                isPair = true;
                                break;
                            }
                        }
                        if (!isPair) {
                            Log.e(TAG, "onReceive: 没有SVR268配对");
                            return;
                        }
                        // With a matching bonded device, the SPP layer is rebuilt, the app is
                        // brought forward if needed, and the scan screen is opened unless a scan
                        // is already running.
                        BtSppConnect.getInstance().initSppConnect(MainActivity.this, handler);
                        if (!Constant.isForeground) {
                            Log.e(TAG, "onReceive: APP在后台回连 置位前台");
                            Tool.setTopApp(MainActivity.this);
                            Tool.wakeUpAndUnlock();
                        }
                        if (!Constant.isScan) {
                            Log.e(TAG, "onReceive: 重新初始化");
                            startActivity(new Intent(MainActivity.this, ScanBtActivity2.class));
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "STATE_TURNING_ON 手机蓝牙正在开启");
                        break;
                }
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // Reacts to headset profile changes for a device whose upper-cased name contains
                // DEVICE_NAME, but only while the recorder is connected and init is false. init is
                // true during the startup sequence begun by message 103, and that sequence calls
                // initBt itself.
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();
                // This is the adapter's overall HEADSET state, not the state of the device in the
                // intent, so another connected headset also counts as connected.
                int state = adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                Log.e(TAG, "onReceive: ==================" + state + "==" + deviceName);
                if (deviceName != null && deviceName.toUpperCase().contains(Constant.DEVICE_NAME)) {
                    if (Constant.isConnected && !init) {
                        Log.e(TAG, "onReceive: ==" + state + "==" + deviceName);
                        // Stored in the field, which the TO_OPEN_AUDIO check reads later.
                        MainActivity.this.state = state;
                        // Any pending message 2, which would dismiss loading and broadcast
                        // TO_OPEN_AUDIO, is dropped because a fresh state has arrived.
                        handler.removeMessages(2);
                        // Connected means audio is available, and initBt runs 1.5 s later through
                        // message 1. Removing message 1 first means a burst of these broadcasts
                        // yields a single initBt.
                        if (state == BluetoothProfile.STATE_CONNECTED) {
                            Log.e(TAG, "onReceive: hfp========");
                            messageDialog.dismiss();
                            loadingDialog.dismiss();
                            Constant.noAudio = false;
                            handler.removeMessages(1);
                            handler.sendEmptyMessageDelayed(1, 1500);
                        } else if (state == BluetoothProfile.STATE_DISCONNECTING) {
                            Log.e(TAG, "onReceive: hfp没打开");
                            if (Constant.isConnected) {
                                // On disconnecting, an active speech session is stopped by
                                // broadcast and an active recording gets a fixed SPP command. Then
                                // audio is marked missing, the settings prompt is shown and a new
                                // proxy is requested.
                                if (Constant.isSpeech) {
                                    MainActivity.this.sendBroadcast(new Intent("com.caltadex.recordvtr8062.STOP_REC2"));
                                }
                                if (Constant.isRecord) {
                                    BtSppConnect.getInstance().sendBtMsg(Tool.HexCommandtoByte("AE 08 02 00 00 0A 00 BF"));
                                }
                                Constant.noAudio = true;
                                toBtSetting();
                                initBt();
                            }
                        } else if (state == BluetoothProfile.STATE_CONNECTING) {
                            // On connecting, audio stays marked missing, loading is shown and
                            // message 1 is scheduled after 1.5 s to fetch a proxy. A later
                            // connected broadcast replaces that pending message.
                            if (Constant.isConnected) {
                                Constant.noAudio = true;
                                loadingDialog.showLoading(getString(R.string.loading_init));
                                handler.removeMessages(1);
                                handler.sendEmptyMessageDelayed(1, 1500);
                            }
                        }
                    }
                }
            } else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                //音频状态 已打开
                if (intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1) == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    // Audio connected means the voice channel is open: loading closes, pending
                    // retries 100 and 101 are cancelled, isHfp becomes true and FINISH_PLAY is
                    // broadcast. Any other audio state marks the channel closed.
                    Log.e("==============", "开始蓝牙语音识别");
                    loadingDialog.dismiss();
                    handler.removeMessages(100);
                    handler.removeMessages(101);
                    Constant.isHfp = true;
                    MainActivity.this.sendBroadcast(new Intent("com.caltadex.recordvtr8062.FINISH_PLAY"));
                } else {
                    Constant.isHfp = false;
                    Log.e("==============", "未打开蓝牙语音识别");
                }
            } else if (action.equals("com.caltadex.recordvtr8062.WRITE_FILE_START")) {
                // Loading is shown while a file is written. Message 3 clears it after 8 s if
                // WRITE_FILE_END does not arrive first.
                loadingDialog.showLoading(getString(R.string.save_audio_file));
                handler.sendEmptyMessageDelayed(3, 8000);
            } else if (action.equals("com.caltadex.recordvtr8062.WRITE_FILE_END")) {
                handler.removeMessages(3);
                loadingDialog.dismiss();

            }

        }
    }

    /**
     * 获取识别引擎配置
     */
    class getTranRest implements Runnable {
        /**
         * Fetches the recognition engine setting from Constant.recurl. A reply whose Code is "0"
         * sets isBdRec true for any Msg except "1", and copies appKey and secret into Config only
         * when both are present. For {"Code":"0","Msg":"1"}, isBdRec becomes false and the keys
         * stay as they were; any other Code changes nothing.
         */
        @Override
        public void run() {
            OkHttpManager.get(Constant.recurl, new OkHttpManager.ResultCallback() {
                @Override
                public void onSuccess(Response response) {

                    try {
                        String result = response.body().string();
                        Logger.error(TAG, "onSuccess: " + result.length());
                        JSONObject object = new JSONObject(result);
                        // getString throws JSONException when a key is missing. A reply without
                        // Code, or with Code "0" but no Msg, therefore changes nothing and is only
                        // logged.
                        String code = object.getString("Code");
                        Log.e("======Code=======", "onSuccess: " + code);
                        if (code.equals("0")) {
                            String data = object.getString("Msg");
                            Log.e("======选择识别引擎=======", "onSuccess: " + data);
                            Constant.isBdRec = !data.equals("1");
                            if (object.has("appKey") && object.has("secret")) {
                                Config.appKey = object.getString("appKey");
                                Config.secret = object.getString("secret");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "onSuccess: 异常JSONException" + e.getLocalizedMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(TAG, "onSuccess: 异常IOException" + e.getLocalizedMessage());
                    }

                }

                // Failures are only logged; the next connectivity change that leaves a network
                // available fetches again.
                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "onFailure: " + e.getLocalizedMessage());

                }
            });
        }
    }

    /**
     * 蓝牙连接、录音通道等消息处理
     */
    private Handler handler = new Handler() {
        // Created while the activity object is constructed on the main thread, so messages run on
        // that thread's looper. The Bluetooth steps that need a delay or retry go through these
        // codes, and removeMessages on a code cancels the pending step.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Code 0 follows a finished call and is posted 1 s after the idle state. It
                // reopens the channel, restarts speech by broadcast, or resumes a paused recording
                // when AudioFileFunc.isStatus is 2.
                case 0:
                    if (Constant.isConnected) {
                        Log.e(TAG, "handleMessage: 挂断电话正在录音");
                        startBtVoice();
                        if (Constant.isSpeech) {
                            sendBroadcast(new Intent("com.caltadex.recordvtr8062.START_REC"));
                        } else if (Constant.isRecord) {
                            if (AudioFileFunc.isStatus == 2) {
                                Log.e(TAG, "handleMessage: 挂掉电话继续录音");
                                AudioRecordFunc.getInstance().startRecord();
                            }
                        }
                    }
                    break;
                // Code 1 ends the startup guard set by code 103 and requests the proxy.
                case 1:
                    init = false;
                    Log.e(TAG, "handleMessage: 连接成功去初始化蓝牙录音");
                    initBt();
                    break;
                // Code 100 is a retry loop: while isSuccess is false, it calls initBt and reposts
                // itself every 200 ms, and once isSuccess is set the next run dismisses loading
                // and stops. For example, a START_VOICE broadcast before connection posts it at
                // 200 ms, and initBt then runs at 200, 400, 600 ms and so on until the proxy
                // reports the device connected. The audio-connected broadcast and onDestroy also
                // cancel it.
                case 100:
                    if (!isSuccess) {
                        initBt();
                        handler.sendEmptyMessageDelayed(100, 200);
                    } else {
                        loadingDialog.dismiss();
                    }
                    break;
                // Code 2 hands over to the TO_OPEN_AUDIO branch, which shows the settings prompt
                // only while the headset state is not connected.
                case 2:
                    loadingDialog.dismiss();
                    sendBroadcast(new Intent("com.caltadex.recordvtr8062.TO_OPEN_AUDIO"));
                    break;
                // Code 3 is a timeout that only clears loading; WRITE_FILE_END and
                // onServiceConnected cancel it.
                case 3:
                    Log.e(TAG, "handleMessage: 超时");
                    loadingDialog.dismiss();
                    break;
                // Code 5 forwards its DeviceEntry as event type 5, and a message without an entry
                // is ignored.
                case 5:
                    if (msg.obj != null) {
                        EventBus.getDefault().post(new Event.EventConnectBt(5, (DeviceEntry) msg.obj));
                    }
                    break;
                // Code 101 reopens the channel only while the channel is not marked open; the
                // audio-connected broadcast cancels a pending one.
                case 101:
                    if (!Constant.isHfp) {

                        Log.e(TAG, "handleMessage: 101");
                        startBtVoice();
                    }
                    break;
                // Code 103 forwards its entry as event type 4 whenever one is attached.
                case 103://蓝牙配对监听信息
                    if (msg.obj != null) {
                        EventBus.getDefault().post(new Event.EventConnectBt(4, (DeviceEntry) msg.obj));
                        // An entry state of 11 starts the startup sequence once. init blocks the
                        // headset-state branch, loading is shown and any pending code 0 is
                        // dropped; initBt runs after 3 s through code 1, and code 3 clears loading
                        // after 5 s unless the proxy connects first.
                        if (((DeviceEntry) msg.obj).state == 11 && !init) {
                            init = true;
                            loadingDialog.showLoading(getString(R.string.app_init));
                            handler.removeMessages(0);
                            handler.sendEmptyMessageDelayed(1, 3000);
                            handler.sendEmptyMessageDelayed(3, 5000);
                        }
                    } else {
                        // Without an entry, the message only reports a connection as event type 4.
                        Log.e(TAG, "handleMessage: BLE连接成功");
                        sendEventMsg(4);
                    }
                    break;
            }
        }
    };

    /**
     * Pauses work during a call and resumes it afterwards. Off-hook sets isPhone and either stops
     * a speech session by broadcast or pauses a recording with a toast. Idle after such a call
     * clears isPhone and posts code 0 one second later, while ringing is only logged.
     */
    class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: // 无任何状态时
                    Log.e(TAG, "未打电话或挂断电话");
                    // isPhone is false until an off-hook report, so an idle report without a prior
                    // call does nothing.
                    if (Constant.isPhone) {
                        Constant.isPhone = false;
                        handler.sendEmptyMessageDelayed(0, 1000);
                    }

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK: // 接听（拨打）电话时
                    Log.e(TAG, "接听");
                    Constant.isPhone = true;
                    if (Constant.isSpeech) {
                        sendBroadcast(new Intent("com.caltadex.recordvtr8062.STOP_REC"));
                    } else if (Constant.isRecord) {
                        Tool.showToast(MainActivity.this, getString(R.string.phone_app_stop));
                        AudioRecordFunc.getInstance().pauseRecord();
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING: //响铃时
                    Log.e(TAG, "响铃:" + incomingNumber);
                    break;
            }

        }

    }

    /**
     * True from an entry state of 11 in code 103 until code 1 runs. While it is true, headset
     * connection-state broadcasts are ignored and a second entry state of 11 does not restart the
     * sequence.
     */
    boolean init;

    /**
     * Clearing isResume here keeps the REFRESH_FILE_LIST branch from committing a fragment
     * transaction while the activity is not resumed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isResume = false;
    }

    @Override
    protected void onDestroy() {
        // The Constant flags are static and outlive this activity, so they are reset here to keep
        // a later instance from starting with a stale session.
        super.onDestroy();
        Constant.isConnected = false;
        Constant.isSpeech = false;
        Constant.isConnected = false;
        Constant.sppConn = false;
        Constant.isScan = false;
        Constant.isHfp = false;
        Constant.noAudio = false;
        Constant.isRecord = false;
        Constant.isContinue = false;
        Constant.isPause = false;
        Log.e(TAG, "onDestroy: 销毁");
        handler.removeMessages(0);
        handler.removeMessages(1);
        loadingDialog.dismiss();
        handler.removeMessages(100);
        if (mTelephonyManager != null && myPhoneStateListener != null) {
            //取消监听
            mTelephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        // mLocationClient is assigned in onCreate through initLocation, so it exists here even if
        // location never started.
        mLocationClient.onDestroy();
        // Closes the last proxy; earlier ones were closed in onServiceConnected when they were
        // replaced.
        if (mBluetoothHeadset != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
        }
        BtSppConnect.getInstance().release();
        unregisterReceiver(mUsbReceiver);
    }

    //声明AMapLocationClient类对象
    public AMapLocationClient mLocationClient = null;
    //声明定位回调监听器
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        // Called by the AMap client with the single fix. A successful fix stores the address in
        // Constant.city and reports the coordinates, while a failure is logged and handled
        // according to its error code.
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation != null) {
                if (amapLocation.getErrorCode() == 0) {
                    //解析定位结果
                    String provinceStr = amapLocation.getProvince();
                    String cityStr = amapLocation.getCity();
                    String districtStr = amapLocation.getDistrict();
                    String streetStr = amapLocation.getStreet();
                    String streetNumStr = amapLocation.getStreetNum();
                    Log.e(TAG, "onLocationChanged: 定位成功" + provinceStr + cityStr + districtStr + streetStr + streetNumStr);
                    // The province is left out: for city "A", district "B", street "C" and number
                    // "5", the stored value is "ABC5". A non-empty city stops the network
                    // broadcast and the return from location settings from relocating.
                    Constant.city = cityStr + districtStr + streetStr + streetNumStr;
                    double longitude = amapLocation.getLongitude();
                    double latitude = amapLocation.getLatitude();
                    // The location is reported only once a device name has been saved, with the
                    // app name and "android" as the platform.
                    String deviceName = SharedPreferencesUtils.getDeviceName();
                    if (!TextUtils.isEmpty(deviceName)) {
                        HttpUtile.reportLocation(getString(R.string.app_name), deviceName, "android", longitude, latitude);
                    }
                } else {
                    //定位失败的时候，可以通过ErrCode（错误码）信息来确定失败的原因
                    Log.e(TAG, "location Error, ErrCode:" + "定位错误" +
                            amapLocation.getErrorCode() + ", errInfo:" + amapLocation.getErrorInfo());
                    // Code 12 leads to the prompt to enable GPS. Code 4 replaces the client with a
                    // fresh one only while a network is up. Other errors are only logged.
                    if (amapLocation.getErrorCode() == 12) {
                        openLocation();
                    } else if (amapLocation.getErrorCode() == 4 && Tool.isNetworkConnected(MainActivity.this)) {
                        mLocationClient.onDestroy();
                        initLocation();
                    }
                }
            }
        }
    };
    //声明AMapLocationClientOption对象
    public AMapLocationClientOption mLocationOption = null;


}
