/*
 * Shows and changes recorder settings over a Bluetooth serial link: recognition language,
 * recording quality, backlight time, and an auto-shutdown switch with its time, plus links to a
 * guide, an about screen and an update check. Each choice the user makes sends a fixed hex command
 * string through sendBtMsg and shows a loading dialog. Device replies arrive as EventBus events in
 * updateBtStatus, which updates the views, the saved preferences and the pending handler messages.
 * mHandler repeats queries once per second and hides the loading dialog on timeout. Pending
 * selections wait in the int fields until a success reply commits them.
 */
package com.caltadex.recordvtr8062.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.actions.ibluz.factory.IBluzDevice;
import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.bean.Event;
import com.caltadex.recordvtr8062.service.bt.BtSppConnect;
import com.caltadex.recordvtr8062.tool.Constant;
import com.caltadex.recordvtr8062.tool.SharedPreferencesUtils;
import com.caltadex.recordvtr8062.tool.Tool;
import com.caltadex.recordvtr8062.view.ActionSheetDialog;
import com.caltadex.recordvtr8062.view.LoadingDialog;
import com.caltadex.recordvtr8062.view.SheetDialog;
import com.tencent.bugly.beta.Beta;

import me.leefeng.promptlibrary.PromptDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingActivity extends Activity {
    final String TAG = "SettingActivity";
    TextView tv;
    ImageView imgBack;
    LinearLayout layoutSwitch;
    TextView recLang;
    TextView recordType;
    TextView lightTime;
    Button disDevices;
    ImageView imgOff;
    ImageView imgOn;
    RelativeLayout layoutAppGuide;
    RelativeLayout layoutAbout;
    TextView versionName;
    RelativeLayout layoutAppUpdate;
    TextView shutdownTime;
    RelativeLayout layoutBackLight;
    RelativeLayout layoutRecordType;
    RelativeLayout layoutShutdown;
    RelativeLayout layoutRecLang;
    /**
     * Option label arrays are loaded from resources in initData, and the sheet handlers index into
     * them with the 1-based choice minus 1.
     */
    private String[] recArray;
    private String[] rTypeArray;
    private String[] lTypeArray;
    private String[] dTypeArray;
    private PromptDialog promptDialog;
    private LoadingDialog loadingDialog;
    private SheetDialog mSheetDialog;
    private IBluzDevice mBluzConnector;
    /**
     * True while a switch-off command waits for its reply, so the "02" reply can tell a switch-off
     * apart from a shutdown time change; that reply or message 3 clears it.
     */
    private boolean isOpen;
    /**
     * Mirrors the switch state on screen and is set only by switchTurnOn and switchTurnOff.
     */
    private boolean isSwitch = false;
    /**
     * Messages 0 to 2 repeat one query each second until a matching reply removes them. Message 3
     * ends a pending switch-off wait. Message 4 hides the loading dialog, ends the switch-on query
     * of message 1 and acts as a timeout.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    sendBtMsg("AE 08 05 05 00 08 00 BF");
                    // Removing the message before posting it again keeps only one pending copy of
                    // each repeating query.
                    mHandler.removeMessages(0);
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                    break;
                case 1:
                    sendBtMsg("AE 10 01 00 00 11 00 BF");
                    mHandler.removeMessages(1);
                    mHandler.sendEmptyMessageDelayed(1, 1000);
                    break;
                case 2:
                    sendBtMsg("AE 10 03 00 00 13 00 BF");
                    mHandler.removeMessages(2);
                    mHandler.sendEmptyMessageDelayed(2, 1000);
                    break;

                case 3:
                    // Only stops the wait; the switch icon stays as it was, because only a reply
                    // calls switchTurnOff.
                    loadingDialog.dismiss();
                    isOpen = false;
                    break;

                case 4:
                    mHandler.removeMessages(1);
                    loadingDialog.dismiss();
                    break;
            }
        }
    };
    /**
     * These hold 1-based choices that match the sheet positions, while the arrays and saved
     * preferences use the value minus 1. _rType holds a quality that was picked but not yet
     * confirmed, and rType takes that value only after a "20 05" success reply.
     */
    int rType = 1;
    int _rType = 1;
    int lType = 1;
    int dType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Views are bound and EventBus is registered before initData, which reads bound views and
        // starts queries whose replies come back through updateBtStatus; the dialogs must also
        // exist first, because initData shows one.
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);
        mSheetDialog = new SheetDialog(this);
        loadingDialog = new LoadingDialog(this);
        promptDialog = new PromptDialog(this);
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A shared flag that onDestroy clears again.
        Constant.isSetting = true;
    }

    private void initData() {
        versionName.setText(getVersionName(this));
        // When connected, starts the once-per-second query of message 0 with a 4 second timeout.
        // The timeout only hides the dialog; polling goes on until a "05" or "03" reply, the
        // disconnect button or onDestroy removes message 0.
        if (Constant.isConnected) {
            loadingDialog.showLoading(getString(R.string.loading_init));
            mHandler.sendEmptyMessage(0);
            mHandler.sendEmptyMessageDelayed(4, 4000);
        }
        // The saved items are 0-based indices used directly into the arrays, while rType and lType
        // are kept 1-based; for example, a saved item of 2 gives rType 3.
        int selectType = SharedPreferencesUtils.getFromLan();
        recArray = getResources().getStringArray(R.array.rec_language);
        recLang.setText(recArray[selectType]);

        rTypeArray = getResources().getStringArray(R.array.record_type);
        int recordTypeItem = SharedPreferencesUtils.getRecordType();
        rType = recordTypeItem + 1;
        recordType.setText(rTypeArray[recordTypeItem]);

        lTypeArray = getResources().getStringArray(R.array.light_type);
        int minuteItem = SharedPreferencesUtils.getMinuteItem();
        lType = minuteItem + 1;
        lightTime.setText(lTypeArray[minuteItem]);

        dTypeArray = getResources().getStringArray(R.array.shutdown_type);
        // The shutdown label starts at the first option, and a "01" reply replaces it with the
        // device's value.
        shutdownTime.setText(dTypeArray[0]);

        mBluzConnector = BtSppConnect.getInstance().getmBluzConnector();
        // The switch is restored from the saved flag without asking the device, and switchTurnOn
        // and switchTurnOff then save that flag again.
        boolean isShutdown = SharedPreferencesUtils.getShutdown();
        if (isShutdown) {
            switchTurnOn();
        } else {
            switchTurnOff();
        }
    }

    /**
     * One click handler for the whole screen, dispatched by view id. Device settings act only
     * while connected: each sends a command and waits for a reply in updateBtStatus instead of
     * changing the view at once.
     */
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.dis_devices:
                // Stops every query and timeout first, so no repeating query keeps running after
                // the disconnect command.
                mHandler.removeMessages(0);
                mHandler.removeMessages(1);
                mHandler.removeMessages(2);
                mHandler.removeMessages(4);
                if (Constant.isConnected) {
                    sendBtMsg("AE 10 08 00 00 18 00 BF");
                    // Overwrites both saved MAC addresses with an empty string.
                    SharedPreferencesUtils.setBleMac("");
                    SharedPreferencesUtils.setSppMac("");
                }
                break;
            case R.id.layout_switch:
                if (Constant.isConnected) {
                    // isSwitch being true means the switch is on, so this branch turns it off.
                    if (isSwitch) {
                        SharedPreferencesUtils.saveShutdown(false);
                        // Sets the switch-off wait before the command is sent, so even a fast
                        // reply sees isOpen set.
                        isOpen = true;
                        sendBtMsg("AE 10 02 00 00 12 00 BF");
                        loadingDialog.showLoading(getString(R.string.loading_send));
                        // Message 3 ends the wait after 1 second if no reply arrives.
                        mHandler.sendEmptyMessageDelayed(3, 1000);
                    } else {
                        SharedPreferencesUtils.saveShutdown(true);
                        loadingDialog.showLoading(getString(R.string.loading_send));
                        // Switching on sends no set command directly. Polling with message 1 asks
                        // for the current shutdown time, and the "01" reply turns the switch on.
                        // Message 4 ends the wait after 4 seconds if no reply comes.
                        mHandler.sendEmptyMessage(1);
                        mHandler.sendEmptyMessageDelayed(4, 4000);
                    }
                }
                break;
            case R.id.layout_rec_lang:
                // The language is stored only on the phone, with no Bluetooth command, and cannot
                // be changed while Constant.isSpeech is set.
                if (!Constant.isSpeech) {
                    mSheetDialog.show(getString(R.string.dialog_set_rec_lang), recArray, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onSheetItemClick(int position) {
                            // Sheet positions start at 1 here, so position 1 becomes array index
                            // 0.
                            position = position - 1;
                            SharedPreferencesUtils.fromLan(position);
                            recLang.setText(recArray[position]);
                        }
                    });
                }
                break;
            case R.id.layout_record_type:
                if (Constant.isConnected) {
                    mSheetDialog.show(getString(R.string.dialog_set_record_quality), new String[]{rTypeArray[0], rTypeArray[1], rTypeArray[2], rTypeArray[3]}, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onSheetItemClick(int position) {
                            switch (position) {
                                case 1:
                                    // Only the pending _rType changes here; rType, the saved value
                                    // and the label change after a "20 05 31" reply.
                                    _rType = 1;
                                    sendBtMsg("AE 08 05 00 00 0D 00 BF");
                                    showLoading();
                                    break;
                                case 2:
                                    _rType = 2;
                                    sendBtMsg("AE 08 05 02 00 0F 00 BF");
                                    showLoading();
                                    break;
                                case 3:
                                    _rType = 3;
                                    sendBtMsg("AE 08 05 03 00 0E 00 BF");
                                    showLoading();
                                    break;
                                case 4:
                                    _rType = 4;
                                    sendBtMsg("AE 08 05 04 00 09 00 BF");
                                    showLoading();
                                    break;
                            }
                        }
                    });
                }
                break;
            case R.id.layout_back_light:
                if (Constant.isConnected) {
                    mSheetDialog.show(getString(R.string.dialog_set_backlight), new String[]{lTypeArray[0], lTypeArray[1], lTypeArray[2], lTypeArray[3]}, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onSheetItemClick(int position) {
                            switch (position) {
                                case 1:
                                    // lType is set before any reply arrives, and a "04 31" reply
                                    // then shows it and saves it.
                                    lType = 1;
                                    sendBtMsg("AE 10 04 0F 00 1B 00 BF");
                                    showLoading();
                                    break;
                                case 2:
                                    lType = 2;
                                    sendBtMsg("AE 10 04 1E 00 0A 00 BF");
                                    showLoading();
                                    break;
                                case 3:
                                    lType = 3;
                                    sendBtMsg("AE 10 04 3C 00 28 00 BF");
                                    showLoading();
                                    break;
                                case 4:
                                    lType = 4;
                                    sendBtMsg("AE 10 04 00 00 14 00 BF");
                                    showLoading();
                                    break;
                            }
                        }
                    });
                }
                break;
            case R.id.layout_app_guide:
                startActivity(new Intent(SettingActivity.this, SettingGuideActivity.class));
                break;
            case R.id.layout_about:
                startActivity(new Intent(SettingActivity.this, AboutActivity.class));
                break;
            case R.id.layout_app_update:
                Beta.checkUpgrade();
                break;
            case R.id.layout_shutdown:
                // A shutdown time can be picked only while the switch is on and the device is
                // connected.
                if (isSwitch && Constant.isConnected) {
                    mSheetDialog.show(getString(R.string.dialog_set_shutdown), new String[]{dTypeArray[0], dTypeArray[1], dTypeArray[2], dTypeArray[3]}, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onSheetItemClick(int position) {
                            switch (position) {
                                case 1:
                                    // A "02 31" reply shows the label for dType and then calls
                                    // switchTurnOn.
                                    dType = 1;
                                    sendBtMsg("AE 10 02 05 00 17 00 BF");
                                    showLoading();
                                    break;
                                case 2:
                                    dType = 2;
                                    sendBtMsg("AE 10 02 0F 00 1D 00 BF");
                                    showLoading();
                                    break;
                                case 3:
                                    dType = 3;
                                    sendBtMsg("AE 10 02 1E 00 0C 00 BF");
                                    showLoading();
                                    break;
                                case 4:
                                    dType = 4;
                                    sendBtMsg("AE 10 02 3C 00 2E 00 BF");
                                    showLoading();
                                    break;
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * Shows the loading dialog with a 1 second timeout through message 4 after each set command.
     */
    private void showLoading() {
        loadingDialog.showLoading(getString(R.string.loading_send));
        mHandler.sendEmptyMessageDelayed(4, 1000);
    }

    /**
     * Converts the hex text to bytes even when disconnected, but sends only while
     * Constant.isConnected is true; each call is logged at error level.
     */
    public void sendBtMsg(String cmd) {
        Log.e(TAG, "sendBtMsg: " + cmd);
        byte[] bytes = Tool.HexCommandtoByte(cmd);
        if (Constant.isConnected) {
            BtSppConnect.getInstance().sendBtMsg(bytes);
        }
    }

    /**
     * Turns the switch on both in the view and in the saved preferences, shows the shutdown time
     * and gives its row the list background.
     */
    private void switchTurnOn() {
        isSwitch = true;
        SharedPreferencesUtils.saveShutdown(true);
        imgOn.setVisibility(View.VISIBLE);
        imgOff.setVisibility(View.GONE);
        shutdownTime.setVisibility(View.VISIBLE);
        layoutShutdown.setFocusable(true);
        layoutShutdown.setBackground(getResources().getDrawable(R.drawable.files_list_bg));
    }

    /**
     * The reverse of switchTurnOn: hides the shutdown time and gives its row a plain white
     * background.
     */
    private void switchTurnOff() {
        isSwitch = false;
        SharedPreferencesUtils.saveShutdown(false);
        imgOn.setVisibility(View.GONE);
        imgOff.setVisibility(View.VISIBLE);
        shutdownTime.setVisibility(View.INVISIBLE);
        layoutShutdown.setBackground(getResources().getDrawable(R.color.white));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateBtStatus(Event.EventSendMsg mes) {
        if (mes.type == 1) {
            String[] rev = mes.msg.split(" ");
            if (rev.length > 5 && rev[1].equals("21")) {
                if (rev[3].equals("31")) {
                    // A success status shows a toast and then goes on to the per-setting switch;
                    // an error status shows a toast and returns, so no setting handler below runs.
                    Tool.showToast(this, getString(R.string.setting_success));
                } else {
                    if (rev[3].equals("32")) {
                        Tool.showToast(this, getString(R.string.setting_error));
                        return;
                    }
                }
                switch (rev[2]) {
                    case "01":
                        // This answers the switch-on query of message 1, so that polling and its
                        // timeout stop before the value is read.
                        mHandler.removeMessages(1);
                        mHandler.removeMessages(4);
                        loadingDialog.dismiss();
                        // The value is hex minutes: "0F" parses to 15, which selects dType 2 and
                        // the second label. Any value other than 5, 15, 30 or 60 turns the switch
                        // off.
                        int shutdownMinutes = Integer.valueOf(rev[3], 16);
                        if (shutdownMinutes == 5) {
                            dType = 1;
                            shutdownTime.setText(dTypeArray[dType - 1]);
                            switchTurnOn();
                        } else if (shutdownMinutes == 15) {
                            dType = 2;
                            shutdownTime.setText(dTypeArray[dType - 1]);
                            switchTurnOn();
                        } else if (shutdownMinutes == 30) {
                            dType = 3;
                            shutdownTime.setText(dTypeArray[dType - 1]);
                            switchTurnOn();
                        } else if (shutdownMinutes == 60) {
                            dType = 4;
                            shutdownTime.setText(dTypeArray[dType - 1]);
                            switchTurnOn();
                        } else {
                            switchTurnOff();
                        }
                        break;
                    case "02":
                        if (rev[3].equals("31")) {
                            loadingDialog.dismiss();
                            // A success while isOpen is set confirms the switch-off; otherwise it
                            // confirms a shutdown time choice, which is shown from dType.
                            if (isOpen) {
                                isOpen = false;
                                mHandler.removeMessages(3);
                                switchTurnOff();
                            } else {
                                shutdownTime.setText(dTypeArray[dType - 1]);
                                switchTurnOn();
                            }
                        } else {
                            if (rev[3].equals("32")) {
                                if (isOpen) {
                                    isOpen = false;
                                    mHandler.removeMessages(3);
                                }
                            }
                        }
                        break;
                    case "03":
                        // Removes every query and timeout, including the message 0 polling started
                        // in initData.
                        mHandler.removeMessages(0);
                        mHandler.removeMessages(1);
                        mHandler.removeMessages(2);
                        mHandler.removeMessages(4);
                        loadingDialog.dismiss();
                        // Also hex minutes: "3C" is 60 and gives lType 3, and any value not
                        // matched, including 0, falls through to lType 4.
                        int lightMinutes = Integer.valueOf(rev[3], 16);
                        if (lightMinutes == 15) {
                            lType = 1;
                        } else if (lightMinutes == 30) {
                            lType = 2;
                        } else if (lightMinutes == 60) {
                            lType = 3;
                        } else {
                            lType = 4;
                        }
                        // The saved preference is 0-based, matching what initData reads back.
                        SharedPreferencesUtils.saveMinuteItem(lType - 1);
                        lightTime.setText(lTypeArray[lType - 1]);
                        break;
                    case "04":
                        // Confirms a backlight choice: the label and the saved item follow lType,
                        // which was set when the option was picked.
                        if (rev[3].equals("31")) {
                            loadingDialog.dismiss();
                            lightTime.setText(lTypeArray[lType - 1]);
                            SharedPreferencesUtils.saveMinuteItem(lType - 1);
                        } else if (rev[3].equals("32")) {
                            loadingDialog.dismiss();
                        }
                        break;
                    case "05":
                        // This answers the message 0 query, so that polling and its timeout stop.
                        // "00" maps to the first quality and "02" to "04" map to 2 to 4; "01"
                        // shows a separate label and returns without saving, and any other value
                        // keeps the current _rType.
                        mHandler.removeMessages(0);
                        mHandler.removeMessages(4);
                        loadingDialog.dismiss();
                        if (rev[3].equals("00")) {
                            _rType = 1;
                            Log.e(TAG, "updateBtStatus: 成功");
                        } else {
                            if (rev[3].equals("01")) {
                                recordType.setText(R.string.type_nr);
                                return;
                            }
                            if (rev[3].equals("02")) {
                                _rType = 2;
                            } else if (rev[3].equals("03")) {
                                _rType = 3;
                            } else if (rev[3].equals("04")) {
                                _rType = 4;
                            }
                        }
                        SharedPreferencesUtils.saveRecordType(_rType - 1);
                        recordType.setText(rTypeArray[_rType - 1]);
                        break;
                }
            } else if (rev.length > 3 && rev[1].equals("20")) {
                if (rev[3].equals("31")) {
                    Tool.showToast(this, getString(R.string.setting_success));
                } else if (rev[3].equals("32")) {
                    Tool.showToast(this, getString(R.string.setting_error));
                    return;
                }
                if (rev[2].equals("05")) {
                    if (rev[3].equals("31")) {
                        mHandler.removeMessages(4);
                        loadingDialog.dismiss();
                        // Commits the pending choice: for example, picking the third option set
                        // _rType to 3, which is saved as item 2 and shown as rTypeArray[2].
                        rType = _rType;
                        SharedPreferencesUtils.saveRecordType(rType - 1);
                        recordType.setText(rTypeArray[rType - 1]);
                    } else if (rev[3].equals("32")) {
                        mHandler.removeMessages(4);
                        loadingDialog.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Returns the version name of this app's package, which initData shows in the settings list.
     */
    public String getVersionName(Context ctx) {
        return getPackageInfo(ctx).versionName;
    }

    /**
     * 获取整个PackageInfo对象。
     */
    private PackageInfo getPackageInfo(Context ctx) {
        // Stays null if the package lookup throws, since the exception is only printed.
        PackageInfo pi = null;

        try {
            PackageManager pm = ctx.getPackageManager();
            pi = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);

            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    @Override
    public void onBackPressed() {
        // Leaves the screen only when the prompt dialog's own back handling returns true.
        if (promptDialog.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears every pending handler message so no query or timeout runs after the screen is
        // gone, and unregisters from EventBus so replies stop reaching this activity.
        Constant.isSetting = false;
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        mHandler.removeMessages(2);
        mHandler.removeMessages(3);
        mHandler.removeMessages(4);
        EventBus.getDefault().unregister(this);
    }
}
