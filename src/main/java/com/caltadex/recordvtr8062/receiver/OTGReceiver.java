/*
 * Reacts to USB device attach and detach broadcasts by updating the shared Constant.isOTGConnected
 * flag and showing a toast. On attach it also wakes the screen through Tool. Each event cancels
 * any file-list broadcast still pending in this receiver's handler and schedules its own, so
 * within one receiver instance only the last event of a quick burst reaches the app.
 */
package com.caltadex.recordvtr8062.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.caltadex.recordvtr8062.MyApplication;
import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.tool.Constant;
import com.caltadex.recordvtr8062.tool.Tool;

public class OTGReceiver extends BroadcastReceiver {
    String TAG = "OTGReceiver";
    private Context mContext;
    /**
     * Built with the default Handler constructor, so it runs on the looper of the thread that
     * creates the receiver. Code 1 broadcasts a file-list refresh and code 2 a file-list removal,
     * both through the application context.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    MyApplication.getAppContext().sendBroadcast(new Intent("com.caltadex.recordvtr8062.REFRESH_FILE_LIST"));
                    break;
                }
                case 2: {
                    MyApplication.getAppContext().sendBroadcast(new Intent("com.caltadex.recordvtr8062.REMOVE_FILE_LIST"));
                    break;
                }
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        String actionStr = intent.getAction();
        Log.e(TAG, "onReceive: OTG广播" + actionStr);
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(actionStr)) {
            Constant.isOTGConnected = true;
            Toast.makeText(context, context.getResources().getString(R.string.otg_conn), Toast.LENGTH_SHORT).show();
            Tool.wakeUpAndUnlock();
            // Example: an attach queues code 1 for 3000 ms. A detach 1 s later removes it and
            // queues code 2 for 500 ms, so only the removal broadcast is sent.
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler.sendEmptyMessageDelayed(1, 3000);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(actionStr)) {
            Constant.isOTGConnected = false;
            Toast.makeText(context, context.getResources().getString(R.string.otg_dis_conn), Toast.LENGTH_SHORT).show();
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler.sendEmptyMessageDelayed(2, 500);
        }
    }
}
