/*
 * Stand-in for Tencent Bugly's entry point (com.tencent.bugly.Bugly), which no registry serves
 * here. The real SDK reports crashes and runs the Beta upgrade service; the stand-in only keeps the
 * application context for Beta (there is no update server: the installed version is always the
 * newest, so an automatic check on start finds nothing and says nothing, as Bugly does).
 */
package com.tencent.bugly;

import android.content.Context;
import android.util.Log;

public class Bugly {
    private static Context appContext;

    public static synchronized void init(Context context, String appId, boolean isDebug) {
        appContext = context == null ? null : context.getApplicationContext();
        if (isDebug) {
            Log.d("Bugly", "init " + appId);
        }
    }

    /** The context given to init, or null before init. */
    public static synchronized Context getContext() {
        return appContext;
    }
}
