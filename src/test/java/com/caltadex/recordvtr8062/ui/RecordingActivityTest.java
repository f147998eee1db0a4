/*
 * Drives RecordingActivity, opened by explicit intent over a MainActivity that
 * RecorderApp.linked() has already joined to the standin recorder, and checks each button's frame
 * in sendMsg and the reply in getMsg. Each test starts from RecorderApp.host(), so no link or flag
 * from an earlier test remains, and tearDown destroys every screen RecorderApp opened, newest
 * first, then drops the link. The second test also checks that a cut status reply reaches no error
 * subscriber and that a destroyed console stops updating its timer.
 */
package com.caltadex.recordvtr8062.ui;

import android.content.Intent;
import android.widget.TextView;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.TestHost;
import com.caltadex.recordvtr8062.bean.Event;
import com.caltadex.recordvtr8062.tool.audio.AudioFileFunc;
import com.caltadex.recordvtr8062.ui.fragment.RecordingFragmentTest;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import standin.Vtr8062Recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 5: the command console, opened by explicit intent over the linked app. */
@RunWith(RobolectricTestRunner.class)
public class RecordingActivityTest {
    /**
     * The same recorder the app is linked to; asserts read its state (paused, record type, clock)
     * to prove a frame took effect, not only that a reply was shown.
     */
    private final Vtr8062Recorder recorder = Vtr8062Recorder.get();
    private ActivityController<RecordingActivity> controller;
    private RecordingActivity console;

    @Before
    public void setUp() throws Exception {
        RecorderApp.host();
        MainActivity main = RecorderApp.linked();
        // Opened through RecorderApp.open so that closeAll destroys it along with the screens
        // linked() opened.
        controller = RecorderApp.open(RecordingActivity.class, new Intent(main, RecordingActivity.class));
        console = controller.get();
    }

    @After
    public void tearDown() {
        RecorderApp.closeAll();
    }

    /** Taps the button, checks the frame it sent, and returns the reply shown after ms. */
    private String press(int id, String frame, long ms) {
        RecorderApp.tap(console.findViewById(id));
        // tap already waits one main-loop pass; ms adds the time a reply needs, so ms 0 reads
        // whatever reply arrived within that pass.
        TestHost.waitLive(() -> false, ms);
        assertEquals(frame, text(console.sendMsg));
        return text(console.getMsg);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void eachButtonSendsItsFrameAndShowsTheReply() {
        // The phone-side record and stop buttons only flip AudioFileFunc.isStatus between 1 and 0,
        // checked before any recorder frame is sent.
        RecorderApp.tap(console.phoneRecord);
        assertEquals(1, AudioFileFunc.isStatus);
        RecorderApp.tap(console.stop);
        assertEquals(0, AudioFileFunc.isStatus);

        assertEquals("EF 20 01 31 00 10 00 BF", press(R.id.startRecord, "AE 08 01 00 00 09 00 BF", 1500));
        assertEquals("正在录音", text(console.recordState));
        // The timer leaves 00:00:00 only once the recording has run a while, so this polls up to
        // 1.5 s more instead of reading at once.
        assertTrue(TestHost.waitLive(() -> !text(console.recordTime).equals("00:00:00"), 1500));
        // Only the leading bytes of the status reply are checked; its tail is not pinned.
        assertTrue(press(R.id.selectRecord, "AE 08 04 00 00 0C 00 BF", 0).startsWith("EF 20 04 01 00 00 0"));
        assertEquals("EF 20 03 31 00 12 00 BF", press(R.id.pauseRecord, "AE 08 03 00 00 0B 00 BF", 50));
        assertEquals("暂停录音", text(console.recordState));
        assertEquals(Vtr8062Recorder.PAUSED, recorder.getState());
        // A second pause press sends the same frame and resumes, so the state text returns to the
        // recording string.
        press(R.id.pauseRecord, "AE 08 03 00 00 0B 00 BF", 50);
        assertEquals("正在录音", text(console.recordState));

        // The four type frames differ only in their fourth byte, 00 to 03; after frame i the
        // recorder reports type i, while the reply is the same for all four.
        String[] types = {"AE 08 05 00 00 0D 00 BF", "AE 08 05 01 00 0C 00 BF", "AE 08 05 02 00 0F 00 BF", "AE 08 05 03 00 0E 00 BF"};
        int[] buttons = {R.id.bt1, R.id.bt2, R.id.bt3, R.id.bt4};
        for (int i = 0; i < 4; i++) {
            assertEquals("EF 20 05 31 00 14 00 BF", press(buttons[i], types[i], 50));
            assertEquals(i, recorder.getRecordType());
        }

        assertEquals("EF 20 02 31 00 13 00 BF", press(R.id.stopRecord, "AE 08 02 00 00 0A 00 BF", 50));
        assertEquals("未录音", text(console.recordState));
        assertEquals("00:00:00", text(console.recordTime));

        // The send button sends the edit box's text as typed, so the shown frame must equal it
        // exactly.
        console.editSend.setText("AE 10 03 00 00 13 00 BF");
        assertEquals("EF 21 03 0F 00 2D 00 BF", press(R.id.send_bt, "AE 10 03 00 00 13 00 BF", 50));

        RecorderApp.tap(console.syncTime);
        TestHost.waitLive(() -> false, 50);
        // Only the first three bytes of the sync frame are checked; isClockSet confirms the
        // recorder took it.
        assertTrue(text(console.sendMsg).startsWith("AE 08 07 "));
        assertEquals("EF 20 07 31 00 16 00 BF", text(console.getMsg));
        assertTrue(recorder.isClockSet());
    }

    @Test
    public void aCutStatusReplyIsPassedOverAndAClosedConsoleLetsGo() {
        RecordingFragmentTest.Thrown thrown = new RecordingFragmentTest.Thrown();
        EventBus.getDefault().register(thrown);
        // Seven bytes, one short of every other frame here; posted straight on the bus so Thrown
        // can show that no subscriber failed on it.
        EventBus.getDefault().post(new Event.EventSendMsg(1, "EF 20 04 01 00 00 05"));
        EventBus.getDefault().unregister(thrown);
        assertEquals(Collections.emptyList(), thrown.list);

        press(R.id.startRecord, "AE 08 01 00 00 09 00 BF", 1500);
        // Destroying the console must unregister it from the bus and stop its timer, so the text
        // read now must be unchanged 1.5 s later.
        controller.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(console));
        String shown = text(console.recordTime);
        TestHost.waitLive(() -> false, 1500);
        assertEquals(shown, text(console.recordTime));
    }
}
