/*
 * Opens SettingActivity by tapping setting_tv on a MainActivity linked to the standin recorder,
 * then checks that values held by the recorder are shown and that choices made on action sheets
 * reach both the recorder and SharedPreferencesUtils. open() and pick() each wait 300 ms of live
 * time, so the recorder's reply lands before any assertion. Other tests cover the loading dialog
 * ending when no reply comes, forgetting the recorder on disconnect, and the version, guide, about
 * and update screens. setUp and tearDown run RecorderApp.host() and closeAll(), so each test
 * starts with a fresh link.
 */
package com.caltadex.recordvtr8062.ui;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.TestHost;
import com.caltadex.recordvtr8062.tool.Constant;
import com.caltadex.recordvtr8062.tool.SharedPreferencesUtils;
import com.caltadex.recordvtr8062.tool.Tool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Vtr8062Recorder;

import static com.caltadex.recordvtr8062.ui.RecorderApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the recorder's settings and the app's own, on SettingActivity opened from the recording tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Vtr8062Recorder recorder = Vtr8062Recorder.get();
    private MainActivity main;
    private SettingActivity settings;

    @Before
    public void setUp() throws Exception {
        RecorderApp.host();
        main = RecorderApp.linked();
    }

    @After
    public void tearDown() {
        RecorderApp.closeAll();
    }

    private void open() {
        tap(main.findViewById(R.id.setting_tv));
        // next() asserts SettingActivity was the last screen started and registers its controller
        // so closeAll destroys it.
        settings = RecorderApp.next(SettingActivity.class).get();
        TestHost.waitLive(() -> false, 300);
    }

    /** Taps a row of the action sheet on screen, then lets the reply come. */
    private void pick(String item) {
        // Searches only the latest dialog, so the sheet must be the last one shown; rows that are
        // not TextViews are passed over.
        ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.sheet_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            if (row instanceof TextView && item.equals(((TextView) row).getText().toString())) {
                row.performClick();
                TestHost.waitLive(() -> false, 300);
                return;
            }
        }
        // Reached only when no row matched; the item text becomes the failure message.
        fail(item);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void showsTheRecorderValuesAndChangesThem() {
        // A type frame with 04 in its fourth byte, set before the screen opens, so the shown text
        // must come from reading the recorder back.
        recorder.answer(Tool.HexCommandtoByte("AE 08 05 04 00 09 00 BF"));
        open();
        assertEquals("超长时间", text(settings.recordType));

        tap(settings.layoutSwitch);
        TestHost.waitLive(() -> false, 300);
        assertEquals(View.VISIBLE, settings.imgOn.getVisibility());
        // Switching on shows 15分钟 before any choice is made.
        assertEquals("15分钟", text(settings.shutdownTime));
        tap(settings.layoutShutdown);
        pick("30分钟");
        // 0x1E is 30, the minutes picked on the sheet.
        assertEquals(0x1E, recorder.getShutdownMinutes());
        assertEquals("30分钟", text(settings.shutdownTime));
        assertEquals(settings.getString(R.string.setting_success), ShadowToast.getTextOfLatestToast());
        tap(settings.layoutSwitch);
        TestHost.waitLive(() -> false, 300);
        // Switching off sends 0 minutes to the recorder, hides imgOn and clears the stored flag.
        assertEquals(0, recorder.getShutdownMinutes());
        assertEquals(View.GONE, settings.imgOn.getVisibility());
        assertFalse(SharedPreferencesUtils.getShutdown());

        tap(settings.layoutBackLight);
        pick("60分钟");
        // 0x3C is 60, matching the row picked.
        assertEquals(0x3C, recorder.getBacklight());
        assertEquals("60分钟", text(settings.lightTime));
        // The preference holds 2, not the 60 minutes sent to the recorder.
        assertEquals(2, SharedPreferencesUtils.getMinuteItem());

        tap(settings.layoutRecordType);
        pick("长时间");
        // The recorder and the preference number the same choice differently: 3 on the recorder, 2
        // stored.
        assertEquals(3, recorder.getRecordType());
        assertEquals("长时间", text(settings.recordType));
        assertEquals(2, SharedPreferencesUtils.getRecordType());

        // recognition language is the phone's own
        tap(settings.layoutRecLang);
        // Nothing is sent to the recorder here; only the shown text and the stored value 3 change.
        pick("粤语");
        assertEquals("粤语", text(settings.recLang));
        assertEquals(3, SharedPreferencesUtils.getFromLan());
    }

    @Test
    public void switchingOnEndsItsWaitWhenNoReplyComes() {
        open();
        // performClick without the tap's wait, so the loading dialog is still up when read;
        // dropLink then ensures no reply can come.
        settings.layoutSwitch.performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        recorder.dropLink();
        assertTrue(TestHost.waitLive(() -> !loading.isShowing(), 5000));
    }

    @Test
    public void disconnectForgetsTheRecorder() {
        open();
        // linked() left the recorder's address stored; disconnect must empty both stored
        // addresses.
        assertEquals(Vtr8062Recorder.ADDRESS, SharedPreferencesUtils.getSppMac());
        tap(settings.disDevices);
        assertTrue(TestHost.waitLive(() -> !Constant.isConnected, 2000));
        assertFalse(recorder.isLinkUp());
        assertEquals("", SharedPreferencesUtils.getSppMac());
        assertEquals("", SharedPreferencesUtils.getBleMac());
        // MainActivity's status line must switch to the disconnected string.
        assertEquals(main.getString(R.string.device_dis_conn), text(main.findViewById(R.id.device_status)));
    }

    @Test
    public void versionGuideAboutAndUpdateCheck() throws Exception {
        open();
        PackageInfo info = settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0);
        assertEquals(info.versionName, text(settings.versionName));

        tap(settings.layoutAppGuide);
        SettingGuideActivity guide = RecorderApp.next(SettingGuideActivity.class).get();
        ViewPager pager = guide.findViewById(R.id.viewPager);
        LinearLayout dots = guide.findViewById(R.id.guide_ll_point);
        // Five guide pages with one dot each; after moving to page 3 only dot 3 uses full_holo,
        // every other dot empty_holo.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, dots.getChildCount());
        pager.setCurrentItem(3);
        for (int i = 0; i < 5; i++) {
            int art = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
            assertEquals(i == 3 ? R.mipmap.full_holo : R.mipmap.empty_holo, art);
        }
        tap(guide.findViewById(R.id.img_back));
        assertTrue(guide.isFinishing());

        tap(settings.layoutAbout);
        AboutActivity about = RecorderApp.next(AboutActivity.class).get();
        // The about screen formats the package's versionName into device_version.
        assertEquals(about.getString(R.string.device_version, info.versionName), text(about.findViewById(R.id.about_version)));
        assertTrue(shadowOf(about.getWindow().getDecorView()).innerText().contains(about.getString(R.string.app_name)));

        tap(settings.layoutAppUpdate);
        // The update check answers with a toast that contains the current versionName.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(info.versionName));
    }
}
