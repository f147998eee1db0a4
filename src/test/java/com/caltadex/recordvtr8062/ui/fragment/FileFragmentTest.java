/*
 * Drives the Files tab of MainActivity under Robolectric and checks its three lists: recorder
 * folders, local recordings and transcripts. Tests write real audio and text files into the test
 * storage first, then start the activity and drive it through clicks, touch events and broadcasts.
 * The main looper is paused, so every step that posts work is followed by idle, later or loaded to
 * run it. waitForRows polls until the list is shown and laid out. The static Constant flags are
 * shared with the app, so setUp resets the ones these tests depend on.
 */
package com.caltadex.recordvtr8062.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.TestHost;
import com.caltadex.recordvtr8062.adapter.DirFileAdapter;
import com.caltadex.recordvtr8062.bean.DirRecordFileBean;
import com.caltadex.recordvtr8062.bean.RecordingFileBean;
import com.caltadex.recordvtr8062.tool.Constant;
import com.caltadex.recordvtr8062.tool.FileUtils;
import com.caltadex.recordvtr8062.ui.MainActivity;
import com.caltadex.recordvtr8062.ui.PlayRecord2Activity;
import com.caltadex.recordvtr8062.ui.PlayRecordActivity;
import com.caltadex.recordvtr8062.ui.PreviewTxtActivity;
import com.caltadex.recordvtr8062.view.MessageShowDialog;
import com.caltadex.recordvtr8062.view.OTGReadFailDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Files tab as MainActivity hosts it. Recorder storage is read from the phone's VTR8062 copy,
 * the folder FileFragment falls back to when no /storage volume holds VOICE.
 */
@RunWith(RobolectricTestRunner.class)
public class FileFragmentTest {
    /**
     * Prefix of the app's broadcast actions; sent(ACT + "STOP") counts the intents with action
     * com.caltadex.recordvtr8062.STOP.
     */
    private static final String ACT = "com.caltadex.recordvtr8062.";
    /**
     * The activity under test. Each test sets it through start, and the helpers below read views
     * and started intents from it.
     */
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        // Permissions and a fresh storage tree come first, so the activity built later finds no
        // files from an earlier test.
        TestHost.grantAll();
        TestHost.freshStorage();
        // These are static and outlive a test, so a value left by another test would change the
        // tab's behaviour.
        Constant.isOTGConnected = false;
        Constant.isRecord = false;
        Constant.isSpeech = false;
    }

    private void start(boolean filesTab) {
        // setup() takes the activity through create, start and resume, so its fragments exist once
        // this returns.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (filesTab) {
            // The click only posts the switch to the Files page, and idle() runs it.
            a.findViewById(R.id.main_recordFile).performClick();
            idle();
        }
    }

    private static void idle() {
        // Robolectric's paused looper runs posted work only when asked. idle() runs what is due
        // now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until every list task started so far has sent its result, then handles it on the main thread. */
    private static void loaded() throws InterruptedException {
        // the tasks run one after another on AsyncTask's serial executor, so this one runs after them
        CountDownLatch done = new CountDownLatch(1);
        // Runs after every task queued before it, so the count-down means their background work is
        // done. Their results still wait on the main looper for the idle() below.
        AsyncTask.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        idle();
    }

    private static void later(long ms) {
        // Moves the main clock forward and runs every delayed message that falls due, for example
        // the 3 s delay before the refresh broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A constant-bit-rate MP3 of silent frames (MPEG-1 layer III, 128 kbit/s, 44.1 kHz: 26 ms a frame). */
    static void mp3(String path, int frames) throws Exception {
        // Each frame is 417 bytes with only the header set and the rest zero. For example, 115
        // frames × 26 ms is 2990 ms, which the list is expected to show as 00:00:03.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        // Creates the folder chain under storage so that the FileOutputStream below can open the
        // path.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            for (int i = 0; i < frames; i++) {
                out.write(frame);
            }
        }
    }

    /** A silent 16 kHz mono 16-bit WAV, modified at the given minute of 2024-03-05 14:mm:09. */
    static void wav(String path, int ms, int minute) throws Exception {
        // 16000 samples/s × 2 bytes × 1 channel is 32000 bytes a second, or 32 a millisecond. So
        // ms = 2000 gives 64000 data bytes and a length shown as 00:00:02.
        int data = 32 * ms;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte RIFF header: the RIFF size counts everything after its own field (36 header
        // bytes plus data), then PCM format 1, mono, 16000 Hz, byte rate 32000, block align 2, 16
        // bits, and the data size.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(b.array());
        }
        Calendar cal = Calendar.getInstance();
        // Calendar.getInstance() keeps the current milliseconds, and set() leaves them.
        cal.set(2024, Calendar.MARCH, 5, 14, minute, 9);
        // Cutting to whole seconds makes the shown date exact. For example, minute 7 gives
        // "14:07:09" in the row, with no stray fraction.
        new File(path).setLastModified(cal.getTimeInMillis() / 1000 * 1000);
    }

    private View tab(int i) {
        // The tab strip's first child holds one view per page title, so i is the page index 0 to
        // 2.
        return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.pagerTab)).getChildAt(0)).getChildAt(i);
    }

    /** The list frame of one page (recordfileLayout, localfileLayout, txtfileLayout). */
    private View page(int layoutId) {
        // The search stays inside the pager, because each page has its own fileList and noFile
        // with the same ids.
        return a.findViewById(R.id.fileViewpager).findViewById(layoutId);
    }

    private ListView list(int layoutId) {
        return (ListView) page(layoutId).findViewById(R.id.fileList);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private ListView waitForRows(int layoutId, int count) {
        return waitForRows(layoutId, count, null);
    }

    /** Waits for count rows shown, the first one named first (when not null). */
    private ListView waitForRows(int layoutId, int count, String first) {
        ListView list = list(layoutId);
        // getCount alone would pass before layout. Requiring getChildCount to match means the rows
        // exist as views, so getChildAt can be read afterwards.
        assertTrue(TestHost.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getCount() == count
                && list.getChildCount() == count
                && (first == null || first.equals(text(list.getChildAt(0), R.id.file_name))), 5000));
        return list;
    }

    /** Opens search on the shown tab, looks for 开会 and gives the transcript of the first hit on a row made anew. */
    private String searchOnNewRow(int layoutId, int count) throws InterruptedException {
        click(a.findViewById(R.id.searchFile));
        loaded();
        ListView list = waitForRows(layoutId, count);
        ((TextView) a.findViewById(R.id.searchEdit)).setText("开会");
        idle();
        // Passing null as convertView makes the adapter inflate a fresh row, not reuse one that
        // has already been drawn.
        String shown = text(list.getAdapter().getView(0, null, list), R.id.file_content);
        click(a.findViewById(R.id.cancelSearch));
        return shown;
    }

    private static void click(View v) {
        v.performClick();
        idle();
    }

    private static void confirm() {
        // Works on the dialog shown most recently, so it must run right after the action that
        // opens a confirmation.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.tv_ok).performClick();
    }

    /** A real long press: finger down on the row, held past the long-press timeout, lifted. */
    private static void longPress(ListView list, int pos) {
        View row = list.getChildAt(pos);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The ListView posts a tap check and then a long-press check. Moving the clock past both
        // timeouts plus 100 ms lets the long-press fire before the finger is lifted.
        later(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
        // The up event ends the gesture, as a real finger would.
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The content URI of the SEND intent inside the chooser the app started, readable by the receiver. */
    private Uri sharedUri(String type) {
        // Each call takes the next started intent, so a test must not start another activity
        // between the share click and this check.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, send.getType());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.caltadex.recordvtr8062.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
        return uri;
    }

    /** How many broadcasts with this action the app has sent. */
    private long sent(String action) {
        // Counts every broadcast sent through the application since the test began, so the counts
        // only grow during a test.
        return shadowOf(a.getApplication()).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).count();
    }

    @Test
    public void threeTabsEachLoadTheirListOrEmptyText() {
        start(true);
        ViewPager pager = a.findViewById(R.id.fileViewpager);
        // Index 0 in pages and empty is only a placeholder: the loop below starts at 1, because
        // the recorder page is empty with no recorder attached.
        int[] titles = {R.string.voicePen_files, R.string.local_files, R.string.tran_txtFiles};
        int[] pages = {0, R.id.localfileLayout, R.id.txtfileLayout};
        int[] empty = {0, R.string.no_local_file, R.string.no_tran_txtFile};
        for (int i = 0; i < 3; i++) {
            assertEquals(a.getString(titles[i]), ((TextView) tab(i)).getText().toString());
        }
        for (int i = 1; i < 3; i++) {
            // Clicking a title switches the pager and starts that page's list load. The wait below
            // lets the empty result arrive.
            click(tab(i));
            assertEquals(i, pager.getCurrentItem());
            TextView none = page(pages[i]).findViewById(R.id.noFile);
            String want = a.getString(empty[i]);
            assertTrue(TestHost.waitFor(() -> want.equals(none.getText().toString())
                    && none.getVisibility() == View.VISIBLE, 5000));
        }
        // the loading dialog went away with the result
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void recorderStorageListsFoldersAndFilesAfterOtgRefresh() throws Exception {
        // A VOICE folder under the phone's copy, so it becomes the root once no /storage volume
        // holds one.
        String voice = Constant.LOCAL_OTG_PATH + "/VOICE/A/";
        // 115 frames come to about 2.99 s, and 40 frames to about 1.04 s.
        mp3(voice + "会议记录.mp3", 115);
        mp3(voice + "123.mp3", 40);
        // a file jaudiotagger cannot read: the length comes from MediaPlayer
        assertTrue(new File(voice + "空.mp3").createNewFile());
        // The empty file has no frames, so the only length on record is the 7000 ms registered
        // here, shown as 00:00:07.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice + "空.mp3"), new ShadowMediaPlayer.MediaInfo(7000, 0));
        // The transcript sits under mResultPath with the same folder A and base name as the
        // recording, which is how it appears in that row.
        FileUtils.writeText(Constant.mResultPath + "A/会议记录.txt", "今天开会");
        // The manufacturer decides which file-manager package the dialog's cancel button opens, as
        // the assertion below checks.
        ShadowBuild.setManufacturer("Xiaomi");
        start(true);

        a.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        idle();
        // The refresh broadcast follows the attach by 3 s, as the last test measures. The extra 2
        // s lets what it starts come due.
        later(3000);
        later(2000);
        // no volume under /storage: the read-failure dialog, and the phone's VTR8062 copy as the root
        Dialog otg = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof OTGReadFailDialog).findFirst().get();
        assertTrue(otg.isShowing());
        ListView list = waitForRows(R.id.recordfileLayout, 1);
        // At the root the list shows a single entry named after the device, and tv_root is hidden.
        assertEquals(Constant.DEVICE_NAME, text(list.getChildAt(0), R.id.file_name));
        assertEquals(View.GONE, a.findViewById(R.id.tv_root).getVisibility());
        otg.findViewById(R.id.button_cancel).performClick();
        assertEquals("com.android.fileexplorer", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());

        // Each item click on a folder goes one level down. The waits check the new level by its
        // count and its first name.
        shadowOf(list).performItemClick(0);
        list = waitForRows(R.id.recordfileLayout, 1, "A");
        shadowOf(list).performItemClick(0);
        list = waitForRows(R.id.recordfileLayout, 3);
        // pinyin initials order, digits last; duration, date and transcript
        View row = list.getChildAt(0);
        assertEquals("会议记录.mp3", text(row, R.id.file_name));
        assertEquals("00:00:03", text(row, R.id.file_time));
        assertEquals("今天开会", text(row, R.id.file_content));
        assertTrue(text(row, R.id.file_date).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("空.mp3", text(list.getChildAt(1), R.id.file_name));
        assertEquals("00:00:07", text(list.getChildAt(1), R.id.file_time));
        assertEquals("123.mp3", text(list.getChildAt(2), R.id.file_name));
        // the checks of this list give its selected items
        DirFileAdapter.getIsSelected().put(2, true);
        List<DirRecordFileBean> selected = ((DirFileAdapter) list.getAdapter()).getSelectList();
        assertEquals(1, selected.size());
        assertEquals("123.mp3", selected.get(0).get_title());

        // A click on a file row, unlike on a folder, starts the player with the row's bean.
        shadowOf(list).performItemClick(0);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayRecordActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(voice + "会议记录.mp3",
                ((DirRecordFileBean) play.getSerializableExtra("recordingFile_bean")).get_path());

        // tv_root leads back to the level that holds folder A.
        click(a.findViewById(R.id.tv_root));
        waitForRows(R.id.recordfileLayout, 1, "A");

        // removed: the dialog goes and the list is back at /storage, which holds no recorder
        a.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // The removal is handled 500 ms after the detach broadcast, as the last test also checks.
        later(500);
        assertFalse(otg.isShowing());
        TextView noFile = page(R.id.recordfileLayout).findViewById(R.id.noFile);
        assertTrue(TestHost.waitFor(() -> noFile.getVisibility() == View.VISIBLE, 5000));
    }

    @Test
    public void localRecordingsOpenRenameShareAndDelete() throws Exception {
        // Minutes 7 and 3 set the modification times, and 周会.wav, the newer file, is expected as
        // the first row.
        wav(Constant.mLocalPath + "周会.wav", 2000, 7);
        wav(Constant.mLocalPath + "test1.wav", 1000, 3);
        FileUtils.writeText(Constant.mResultPath + "Record/周会.txt", "周会内容");
        // info.txt holds one line per recording, "file name,place", and rename and delete keep it
        // in step with the files.
        FileUtils.writeText(Constant.LOCAL_OTG_PATH + "/info.txt", "周会.wav,北京\ntest1.wav,上海\n");
        start(true);
        click(tab(1));
        ListView list = waitForRows(R.id.localfileLayout, 2);
        View row = list.getChildAt(0);
        assertEquals("周会.wav", text(row, R.id.file_name));
        assertEquals("2024/03/05 14:07:09", text(row, R.id.file_date));
        assertEquals("00:00:02", text(row, R.id.file_time));
        assertEquals("周会内容", text(row, R.id.file_content));
        assertEquals("test1.wav", text(list.getChildAt(1), R.id.file_name));

        // Local recordings open PlayRecord2Activity, whereas recorder files open
        // PlayRecordActivity.
        shadowOf(list).performItemClick(0);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayRecord2Activity.class.getName(), play.getComponent().getClassName());
        assertEquals("周会.wav", ((RecordingFileBean) play.getSerializableExtra("recordingFile_bean")).get_title());

        // rename: the recording, its transcript and its line in info.txt
        longPress(list, 0);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((TextView) rename.findViewById(R.id.et_input)).setText("例会.wav");
        confirm();
        list = waitForRows(R.id.localfileLayout, 2, "例会.wav");
        assertFalse(new File(Constant.mLocalPath + "周会.wav").exists());
        assertTrue(new File(Constant.mLocalPath + "例会.wav").exists());
        assertEquals("周会内容", FileUtils.readTxtContent(Constant.mResultPath + "Record/例会.txt"));
        assertEquals("例会.wav,北京\ntest1.wav,上海\n", FileUtils.readTxtContent(Constant.LOCAL_OTG_PATH + "/info.txt"));

        list.getChildAt(0).findViewById(R.id.file_share).performClick();
        // The provider path ends with the recording's real folder and name, so the receiver gets
        // the renamed file.
        assertTrue(sharedUri("audio/x-wav").getPath().endsWith("/VTR8062/Record/例会.wav"));

        list.getChildAt(0).findViewById(R.id.file_delete).performClick();
        // The message names the file without its extension.
        assertEquals(a.getString(R.string.dialog_delete_info, "例会"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg)).getText().toString());
        confirm();
        list = waitForRows(R.id.localfileLayout, 1);
        assertEquals("test1.wav", text(list.getChildAt(0), R.id.file_name));
        assertFalse(new File(Constant.mLocalPath + "例会.wav").exists());
        assertFalse(new File(Constant.mResultPath + "Record/例会.txt").exists());
        // Deletion removes the recording, its transcript and its line in info.txt.
        assertEquals("test1.wav,上海\n", FileUtils.readTxtContent(Constant.LOCAL_OTG_PATH + "/info.txt"));
        assertEquals(a.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameDialogTakesTheActionKeyAndRefusesShortNamesWithoutCrashing() throws Exception {
        wav(Constant.mLocalPath + "周会.wav", 1000, 7);
        start(true);
        click(tab(1));
        ListView list = waitForRows(R.id.localfileLayout, 1);
        longPress(list, 0);
        Dialog rename = ShadowDialog.getLatestDialog();
        TextView input = rename.findViewById(R.id.et_input);
        input.setText("例会.wav");
        // the keyboard's action key confirms as OK does: renamed, and the dialog goes
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertFalse(rename.isShowing());
        waitForRows(R.id.localfileLayout, 1, "例会.wav");
        assertTrue(new File(Constant.mLocalPath + "例会.wav").exists());

        // a file named with under four characters: the new name is refused as the wrong format
        MessageShowDialog dialog = new MessageShowDialog(a);
        dialog.showFileNameDialog(a.getString(R.string.dialog_rename), "ab", new MessageShowDialog.EditCallBack() {
            @Override
            public void doSure(String msg) {
                // doSure must not run for a refused name, so reaching it fails the test with the
                // name.
                fail(msg);
            }

            @Override
            public void doCancel() {
            }
        });
        input = dialog.findViewById(R.id.et_input);
        input.setText("abcd");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(a.getString(R.string.file_format_error), ShadowToast.getTextOfLatestToast());
        // Clearing the toast proves that the OK click below shows its own toast, not the one left
        // by the action key.
        ShadowToast.reset();
        dialog.findViewById(R.id.tv_ok).performClick();
        assertEquals(a.getString(R.string.file_format_error), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void tapWhileRecordingStopsTheRecorderBeforePlaying() throws Exception {
        wav(Constant.mLocalPath + "周会.wav", 1000, 7);
        start(true);
        click(tab(1));
        ListView list = waitForRows(R.id.localfileLayout, 1);
        // Drops any activity started by earlier steps, so the null check below sees only what this
        // tap starts.
        shadowOf(a).clearNextStartedActivities();
        // With the flag set, the tap asks first whether to stop recording.
        Constant.isRecord = true;
        shadowOf(list).performItemClick(0);
        assertEquals(a.getString(R.string.record_to_stop),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg)).getText().toString());
        confirm();
        later(1000);
        // Confirming sends one STOP broadcast within the second.
        assertEquals(1, sent(ACT + "STOP"));
        // still recording: nothing opens yet; once the recorder has stopped, the player opens
        assertNull(shadowOf(a).getNextStartedActivity());
        Constant.isRecord = false;
        // Clearing the flag stands for the recorder reporting that it has stopped. The player
        // opens within 200 ms of that.
        later(200);
        assertEquals(PlayRecord2Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void transcriptsPreviewShareAndDelete() throws Exception {
        // The text before the 0=====译文=====1 separator is the original, and the text after it is
        // the translation. The preview splits them into two views.
        FileUtils.writeText(Constant.mResultPath + "A/会议记录.txt", "今天开会\n\n0=====译文=====1\n\nmeeting today");
        // A transcript two folders deep under USB1 is listed too, so the tab collects .txt files
        // from nested folders.
        FileUtils.writeText(Constant.mResultPath + "USB1/B/访谈.txt", "访谈内容");
        start(true);
        click(tab(2));
        ListView list = waitForRows(R.id.txtfileLayout, 2);
        // The order of the two rows is not fixed here, so the meeting row's index is found by
        // name.
        int meeting = text(list.getChildAt(0), R.id.file_name).equals("会议记录.txt") ? 0 : 1;
        assertEquals("访谈.txt", text(list.getChildAt(1 - meeting), R.id.file_name));

        shadowOf(list).performItemClick(meeting);
        Intent preview = shadowOf(a).getNextStartedActivity();
        assertEquals(PreviewTxtActivity.class.getName(), preview.getComponent().getClassName());
        // The captured intent is fed to a new PreviewTxtActivity to check what it shows from the
        // file.
        PreviewTxtActivity p = Robolectric.buildActivity(PreviewTxtActivity.class, preview).setup().get();
        assertEquals("会议记录.txt", ((TextView) p.findViewById(R.id.preview_title)).getText().toString());
        assertEquals("今天开会", ((TextView) p.findViewById(R.id.preview_original)).getText().toString());
        assertEquals("meeting today", ((TextView) p.findViewById(R.id.preview_translation)).getText().toString());

        list.getChildAt(meeting).findViewById(R.id.file_share).performClick();
        // The shared path keeps the folder A under Text.
        assertTrue(sharedUri("text/plain").getPath().endsWith("/VTR8062/Text/A/会议记录.txt"));

        list.getChildAt(meeting).findViewById(R.id.file_delete).performClick();
        confirm();
        list = waitForRows(R.id.txtfileLayout, 1);
        assertEquals("访谈.txt", text(list.getChildAt(0), R.id.file_name));
        assertFalse(new File(Constant.mResultPath + "A/会议记录.txt").exists());
    }

    @Test
    public void editModeSelectsAndDeletesTheBatch() throws Exception {
        // Minutes 9, 8 and 7 give the row order a1, a2, a3, so positions 0 and 2 are a1 and a3 and
        // leave a2.
        wav(Constant.mLocalPath + "a1.wav", 500, 9);
        wav(Constant.mLocalPath + "a2.wav", 500, 8);
        wav(Constant.mLocalPath + "a3.wav", 500, 7);
        FileUtils.writeText(Constant.LOCAL_OTG_PATH + "/info.txt", "a1.wav,x\na2.wav,y\na3.wav,z\n");
        start(true);
        click(tab(1));
        ListView list = waitForRows(R.id.localfileLayout, 3);
        // Edit mode shows a check box on each row and a bottom bar shown as a dialog.
        click(a.findViewById(R.id.edit_file));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.selected).getVisibility());
        TextView all = a.findViewById(R.id.tv_all);
        // tv_all toggles: the first click selects every row and changes its label, and the second
        // clears them.
        click(all);
        assertEquals(a.getString(R.string.tv_none), all.getText().toString());
        click(all);
        assertEquals(a.getString(R.string.tv_all), all.getText().toString());

        Dialog bar = ShadowDialog.getLatestDialog();
        // With nothing selected, delete only warns and leaves the bar up.
        bar.findViewById(R.id.bottom_delete).performClick();
        assertEquals(a.getString(R.string.please_select_file), ShadowToast.getTextOfLatestToast());
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(2);
        // Item clicks in edit mode toggle checks instead of opening the player, and idle() redraws
        // the rows.
        idle();
        assertTrue(((CheckBox) list.getChildAt(2).findViewById(R.id.selected)).isChecked());
        bar.findViewById(R.id.bottom_delete).performClick();
        // Delete closes the bar and then asks for confirmation.
        assertFalse(bar.isShowing());
        confirm();
        list = waitForRows(R.id.localfileLayout, 1);
        assertEquals("a2.wav", text(list.getChildAt(0), R.id.file_name));
        // Only a2.wav is left on disk.
        assertEquals("[a2.wav]", java.util.Arrays.toString(new File(Constant.mLocalPath).list()));
        assertEquals("a2.wav,y\n", FileUtils.readTxtContent(Constant.LOCAL_OTG_PATH + "/info.txt"));
    }

    @Test
    public void searchMatchesPinyinAndSaysWhenNothingMatches() throws Exception {
        FileUtils.writeText(Constant.mResultPath + "A/会议记录.txt", "今天开会");
        FileUtils.writeText(Constant.mResultPath + "A/访谈.txt", "访谈内容");
        start(true);
        click(tab(2));
        waitForRows(R.id.txtfileLayout, 2);
        click(a.findViewById(R.id.searchFile));
        assertEquals(View.VISIBLE, a.findViewById(R.id.searchLayout).getVisibility());
        ListView list = waitForRows(R.id.txtfileLayout, 2);
        TextView search = a.findViewById(R.id.searchEdit);
        TextView noFile = page(R.id.txtfileLayout).findViewById(R.id.noFile);
        // The same file is found by its pinyin initials, its full pinyin and its transcript text.
        String[] hits = {"hyjl", "huiyijilu", "开会"};
        for (String s : hits) {
            // from the whole list each time, brought by the clearing's reload (and the search bar's before
            // it), so the one row shown is this search's and no reload lands after it
            search.setText("");
            loaded();
            waitForRows(R.id.txtfileLayout, 2);
            search.setText(s);
            list = waitForRows(R.id.txtfileLayout, 1, "会议记录.txt");
        }
        // Index 2 is the end drawable, the clear icon the bar shows while it holds text.
        assertTrue(search.getCompoundDrawables()[2] != null);
        search.setText("xyz");
        idle();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, noFile.getVisibility());
        assertEquals(a.getString(R.string.no_search_file), noFile.getText().toString());
        // a tap on the clear icon empties the bar and brings the whole list back
        float x = search.getWidth() - search.getPaddingRight() - 2;
        long t = SystemClock.uptimeMillis();
        search.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        search.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 5, 0));
        assertEquals("", search.getText().toString());
        waitForRows(R.id.txtfileLayout, 2);
        click(a.findViewById(R.id.cancelSearch));
        assertEquals(View.GONE, a.findViewById(R.id.searchLayout).getVisibility());
    }

    /** A hit's row the list has not drawn yet shows a transcript that fits whole, as a drawn one does. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void searchShowsAFittingTranscriptWholeOnANewRow() throws Exception {
        String said = "今天上午九点在三楼会议室开会讨论下季度的预算";
        mp3(Constant.LOCAL_OTG_PATH + "/VOICE/A/会议记录.mp3", 40);
        FileUtils.writeText(Constant.mResultPath + "A/会议记录.txt", said);
        wav(Constant.mLocalPath + "周会.wav", 1000, 7);
        FileUtils.writeText(Constant.mResultPath + "Record/周会.txt", said);
        start(true);
        // The same attach route as the recorder test: the clock is moved past the refresh, then
        // the list goes down through the device entry and folder A to the file.
        a.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        idle();
        later(3000);
        later(2000);
        shadowOf(waitForRows(R.id.recordfileLayout, 1)).performItemClick(0);
        shadowOf(waitForRows(R.id.recordfileLayout, 1, "A")).performItemClick(0);
        waitForRows(R.id.recordfileLayout, 1, "会议记录.mp3");
        // Each tab is searched in turn, so all three adapters build their rows through
        // searchOnNewRow.
        assertEquals(said, searchOnNewRow(R.id.recordfileLayout, 1));
        click(tab(1));
        waitForRows(R.id.localfileLayout, 1);
        assertEquals(said, searchOnNewRow(R.id.localfileLayout, 1));
        click(tab(2));
        waitForRows(R.id.txtfileLayout, 2);
        assertEquals(said, searchOnNewRow(R.id.txtfileLayout, 2));
    }

    @Test
    public void otgAttachAndDetachSetTheFlagAndSendTheListBroadcasts() {
        // The Files tab is not opened first, so the switch to it checked below comes from the
        // attach.
        start(false);
        a.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        idle();
        assertTrue(Constant.isOTGConnected);
        assertEquals(a.getString(R.string.otg_conn), ShadowToast.getTextOfLatestToast());
        // At 2.9 s no refresh has gone out, and by 3.0 s one has, which pins the delay at 3 s.
        later(2900);
        assertEquals(0, sent(ACT + "REFRESH_FILE_LIST"));
        later(100);
        assertEquals(1, sent(ACT + "REFRESH_FILE_LIST"));
        // MainActivity, resumed, switches to the Files tab
        View files = a.findViewById(R.id.fileViewpager);
        assertTrue(files != null && files.isShown());

        a.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        idle();
        assertFalse(Constant.isOTGConnected);
        assertEquals(a.getString(R.string.otg_dis_conn), ShadowToast.getTextOfLatestToast());
        later(500);
        assertEquals(1, sent(ACT + "REMOVE_FILE_LIST"));
    }
}
