/*
 * Sets up process-wide services when the app process starts and exposes them through static
 * members. onCreate stores the instance, opens a private preferences file and gets the
 * AudioManager. It then initializes the speech utility, copies the screen size into Constant,
 * registers activity callbacks that keep Constant.isForeground current, configures the Bugly
 * upgrade module and initializes SpeakManager. saveData, getData and the Bluetooth SCO helpers use
 * the static fields filled in onCreate, so they work only after it has run.
 */
package com.caltadex.recordvtr8062;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;

import com.iflytek.cloud.SpeechUtility;
import com.caltadex.recordvtr8062.google.SpeakManager;
import com.caltadex.recordvtr8062.tool.Constant;
import com.caltadex.recordvtr8062.ui.MainActivity;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;

public class MyApplication extends Application {
    static final String TAG = "MyApplication";
    static MyApplication instance;
    /**
     * The preferences file is named after this class's simple name, so every saveData and getData
     * call reads and writes the same single private file.
     */
    final String PREFERENCES = MyApplication.class.getSimpleName();
    /**
     * Counts activities that have been started but not yet stopped; only the lifecycle callbacks
     * below change it.
     */
    private int activityCount=0;
    public static MyApplication getInstance() {
        return instance;
    }
    private static SharedPreferences mSharedPreferences;
    private static AudioManager mAudioManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance and getAppContext return null until this assignment runs.
        instance = this;
        mSharedPreferences = getSharedPreferences(PREFERENCES,
                MODE_PRIVATE);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        SpeechUtility.createUtility(MyApplication.this, "appid=" + "YOUR_IFLYTEK_APP_ID");
        WindowManager wm = (WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        // Screen size is read once at process start; a later rotation does not update
        // Constant.height or Constant.width.
        @SuppressWarnings("deprecation")
        int width = wm.getDefaultDisplay().getWidth();
        @SuppressWarnings("deprecation")
        int height = wm.getDefaultDisplay().getHeight();
        Constant.height = height;
        Constant.width = width;

        // Registered during onCreate, so the first activity's start is already counted.
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

        //腾讯升级更新的管理
        initTencentBugly();
        SpeakManager.getInstance().init(this);
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * Does nothing but log when SCO is already on. Otherwise it turns SCO on, starts it, and
     * copies the on state it reads back right after into Constant.isBtSco.
     */
    public void setVoiceByBt() {

        if (mAudioManager.isBluetoothScoOn()) {
            Log.e(TAG, "setVoiceByBt: Sco已经打开" + Constant.isBtSco);
        } else {
            mAudioManager.setBluetoothScoOn(true);  //打开SCO
            mAudioManager.startBluetoothSco();
            Constant.isBtSco = mAudioManager.isBluetoothScoOn();
            Log.e(TAG, "setVoiceByBt: 打开Sco成功" + Constant.isBtSco);
        }

    }

    /**
     * Reads the live AudioManager state, which can differ from the cached Constant.isBtSco.
     */
    public boolean getSco(){
        return mAudioManager.isBluetoothScoOn();
    }

    /**
     * Acts only while SCO is on: it stops SCO, clears the flag, puts the audio mode back to
     * MODE_NORMAL and refreshes Constant.isBtSco. The log text reuses the setVoiceByBt label.
     */
    public void setcloseByBt() {
        if (mAudioManager.isBluetoothScoOn()) {
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.setMode(AudioManager.MODE_NORMAL );
            Constant.isBtSco = mAudioManager.isBluetoothScoOn();
            Log.e(TAG, "setVoiceByBt: 关闭Sco成功"+Constant.isBtSco);
        }
    }




    /**
     * Picks the typed put from the value's runtime class, so saveData("count", 5) stores an int.
     * Values of any other type, including null, add nothing, yet commit still runs. commit writes
     * synchronously on the calling thread.
     */
    @SuppressLint("CommitPrefEdits")
    public static void saveData(String key, Object data) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();

        if (data instanceof Integer) {
            editor.putInt(key, (Integer) data);
        } else if (data instanceof Boolean) {
            editor.putBoolean(key, (Boolean) data);
        } else if (data instanceof String) {
            editor.putString(key, (String) data);
        } else if (data instanceof Float) {
            editor.putFloat(key, (Float) data);
        } else if (data instanceof Long) {
            editor.putLong(key, (Long) data);
        }
        editor.commit();
    }

    /**
     * The default's class picks both the getter and the boxed return type, so getData("count", 0)
     * returns an Integer that the caller must cast. A default of any other type, or null, returns
     * null without reading the file.
     */
    public static Object getData(String key, Object defValue) {
        if (defValue instanceof String) {
            return mSharedPreferences.getString(key, (String) defValue);
        } else if (defValue instanceof Integer) {
            return mSharedPreferences.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Boolean) {
            return mSharedPreferences.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Float) {
            return mSharedPreferences.getFloat(key, (Float) defValue);
        } else if (defValue instanceof Long) {
            return mSharedPreferences.getLong(key, (Long) defValue);
        }
        return null;
    }

    /**
     * Only onActivityStarted and onActivityStopped change state; the other callbacks only log.
     */
    private ActivityLifecycleCallbacks activityLifecycleCallbacks=new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.d("dbg", "onActivityCreated: ");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            activityCount++;
            // Any start marks the app as foreground.
            if(activityCount>0){
                Constant.isForeground=true;
                Log.d("dbg", "onActivityStarted: 前台");
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.d("dbg", "onActivityResumed: ");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.d("dbg", "onActivityPaused: ");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            activityCount--;
            // The foreground flag clears only when the last started activity stops. A rotation
            // stops and restarts an activity, so the count can touch zero briefly during it.
            if (activityCount==0){
                Constant.isForeground=false;
                Log.d("dbg", "onActivityStopped: 后台");
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.d("dbg", "onActivitySaveInstanceState: ");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.d("dbg", "onActivityDestroyed: ");
        }
    };

    /**
     * Sets the Beta upgrade options before Bugly.init, so that the init call picks them up. The
     * upgrade check runs automatically one second after init, downloads go to the public Downloads
     * directory, and the upgrade dialog may appear only on MainActivity.
     */
    private void initTencentBugly(){
        /**
         * true表示app启动自动初始化升级模块；
         * false不会自动初始化
         */
        Beta.autoInit = true;
        /**
         * true表示初始化时自动检查升级
         * false表示不会自动检查升级，需要手动调用Beta.checkUpgrade()方法
         */
        Beta.autoCheckUpgrade = true;
        /**
         * 延迟1秒初始化升级模块
         */
        Beta.initDelay = 1 * 1000;
        /**
         * 设置APK的存放目录为外部存储的Download目录
         */
        Beta.storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        Beta.showInterruptedStrategy = true;

        /**
         * 只允许在MainActivity上显示更新弹窗
         */
        Beta.canShowUpgradeActs.add(MainActivity.class);

        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

}
