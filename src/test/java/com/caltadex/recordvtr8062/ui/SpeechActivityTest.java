/*
 * Builds SpeechActivity alone, without RecorderApp, with permissions granted and a microphone
 * script from TestHost.micSpeech of three one-second sentences starting at 0.5 s, 2.5 s and 4.5 s.
 * Starting turns Bluetooth SCO on and the result box fills with the first two sentences in order;
 * stopping turns SCO off, and three more seconds leave the text unchanged.
 */
package com.caltadex.recordvtr8062.ui;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.EditText;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The speech test screen over the iFlytek recogniser: a speaker says three sentences a second apart.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechActivityTest {

    @Test
    public void startAppendsEachPieceAndStopEndsIt() throws Exception {
        TestHost.grantAll();
        TestHost.micSpeech(500, 1000, 2500, 1000, 4500, 1000);
        ActivityController<SpeechActivity> controller = Robolectric.buildActivity(SpeechActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SpeechActivity.class)).setup();
        SpeechActivity activity = controller.get();
        EditText result = activity.findViewById(R.id.result);

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        activity.findViewById(R.id.record_start).performClick();
        assertTrue(audio.isBluetoothScoOn());
        String two = "第1句，0.50秒至1.50秒。第2句，2.50秒至3.50秒。";
        // Polls on length, so a partly appended result is never compared; 6 s covers the second
        // sentence, which ends at 3.5 s.
        assertTrue(TestHost.waitLive(() -> result.getText().length() >= two.length(), 6000));
        assertEquals(two, result.getText().toString());
        // Stop comes once the second sentence is shown, before the third begins at 4.5 s.
        activity.findViewById(R.id.record_stop).performClick();
        // the headset's audio link is switched off again
        assertFalse(audio.isBluetoothScoOn());
        // the third sentence is never heard
        TestHost.waitLive(() -> false, 3000);
        assertEquals(two, result.getText().toString());
        controller.pause().stop().destroy();
    }
}
