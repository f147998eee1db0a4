/*
 * Stand-in for Tencent Bugly's upgrade service (com.tencent.bugly.beta.Beta), which no registry
 * serves here. The settings fields are kept as the app sets them; checkUpgrade() has no update
 * server to ask, so it tells the user that the installed version is the newest.
 */
package com.tencent.bugly.beta;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.tencent.bugly.Bugly;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Beta {
    public static boolean autoInit = true;
    public static boolean autoCheckUpgrade = true;
    public static boolean showInterruptedStrategy = true;
    public static long initDelay = 3000;
    public static File storageDir;
    /** Activities on which an upgrade dialog may show. */
    public static List<Class<? extends Activity>> canShowUpgradeActs = new ArrayList<>();

    private static final String LATEST = "你已经是最新版了";

    /** Manual check: the installed version is current (shown as a toast). */
    public static void checkUpgrade() {
        final Context context = Bugly.getContext();
        if (context == null) {
            return;
        }
        String text = LATEST;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (pi.versionName != null) {
                text = LATEST + "（" + pi.versionName + "）";
            }
        } catch (Exception e) {
            // no version to show
        }
        final String message = text;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
