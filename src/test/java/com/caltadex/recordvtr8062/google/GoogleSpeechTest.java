/*
 * Tests speech synthesis and translation against a local VendorServer, started before and stopped
 * after each test. SpeakManager callback events and GoogleTransTask handler messages all go into
 * one calls list, in order. Each test then compares that list with the sequence it expects.
 */
package com.caltadex.recordvtr8062.google;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.caltadex.recordvtr8062.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.VendorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own speech and translation over the vendor's server: GoogleSpeak through SpeakManager
 * (set up by MyApplication) and GoogleTransTask, answered by the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleSpeechTest {
    private VendorServer server;
    private final List<String> calls = new ArrayList<>();

    /**
     * Records each playback stage; onStop adds its reason, which may be empty.
     */
    private final SpeakManager.SpeakCallBack callBack = new SpeakManager.SpeakCallBack() {
        @Override
        public void onStart() {
            calls.add("start");
        }

        @Override
        public void onPlaying() {
            calls.add("playing");
        }

        @Override
        public void onStop(String reason) {
            calls.add("stop " + reason);
        }
    };

    /**
     * Logs what, the result string and the item number, so a missing result shows as null and a
     * missing item as 0.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            calls.add(msg.what + " " + msg.getData().getString("result") + " " + msg.getData().getInt("item"));
        }
    };

    @Before
    public void setUp() throws Exception {
        server = VendorServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void speakPlaysTheSynthesisedText() throws Exception {
        File played = new File(Environment.getExternalStorageDirectory(), "VTR8062/audio/play.mp3");
        // Registers an 800 ms duration for this path so the shadow player can play the file and
        // reach completion.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played.getPath()), new ShadowMediaPlayer.MediaInfo(800, 0));

        SpeakManager.getInstance().speak("你好，世界", 0, callBack);
        assertTrue(TestHost.waitFor(() -> calls.contains("playing"), 10000));
        TestHost.assertSpeech(Files.readAllBytes(played.toPath()), "你好，世界");
        // One second of looper time goes past the 800 ms length, so playback completes and the
        // callback reports stop end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("start", "playing", "stop end"), calls);

        // over 200 characters: cut at the last full stop inside 200 (the mark dropped), the pieces
        // appended to play.mp3 in order in place of the earlier speech
        StringBuilder text = new StringBuilder();
        // Ten-character units, each ending in a full stop, give 250 characters. Index 199 is a
        // full stop, so the first piece is the 199 characters before it and the second is the 50
        // characters after it.
        while (text.length() < 250) {
            text.append("一二三四五六七八九。");
        }
        calls.clear();
        SpeakManager.getInstance().speak(text.toString(), 0, callBack);
        assertTrue(TestHost.waitFor(() -> calls.contains("playing"), 20000));
        TestHost.assertSpeech(Files.readAllBytes(played.toPath()), text.substring(0, 199), text.substring(200));
    }

    @Test
    public void longSpeechEndsWithAnErrorWhenItsFileCannotBeWritten() throws Exception {
        // play.mp3 cannot be opened: a folder holding a file has its name
        File played = new File(Environment.getExternalStorageDirectory(), "VTR8062/audio/play.mp3");
        // A directory at play.mp3's path, with a file inside it, makes the audio file impossible
        // to open for writing.
        assertTrue(new File(played, "keep").mkdirs());
        StringBuilder text = new StringBuilder();
        while (text.length() < 250) {
            text.append("一二三四五六七八九。");
        }
        SpeakManager.getInstance().speak(text.toString(), 0, callBack);
        assertTrue(TestHost.waitFor(() -> calls.size() == 2, 20000));
        assertEquals(Arrays.asList("start", "stop error"), calls);
    }

    @Test
    public void transTaskPostsItsResult() {
        // what 11 and item 3 come back unchanged in the message, and the result carries the
        // server's reply for the target language.
        new GoogleTransTask(handler, "你好", "cmn-Hans-CN", "en-US", 11, 3).execute();
        assertTrue(TestHost.waitFor(() -> !calls.isEmpty(), 10000));
        assertEquals(Arrays.asList("11 [en-US] 你好 3"), calls);
    }

    @Test
    public void serverDownEndsSpeechAndTranslation() {
        // the proxy keeps pointing at the stopped server's port: no look-up of the vendor's host
        int port = server.getPort();
        // The server is stopped first, so the proxy's port refuses connections and both calls fail
        // quickly.
        server.stop();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));

        SpeakManager.getInstance().speak("hello", 1, callBack);
        assertTrue(TestHost.waitFor(() -> calls.size() == 2, 20000));
        // A failed synthesis stops with an empty reason and shows the network-unavailable toast.
        assertEquals(Arrays.asList("start", "stop "), calls);
        assertEquals("网络不可用，请检查网络！", ShadowToast.getTextOfLatestToast());

        calls.clear();
        new GoogleTransTask(handler, "你好", "cmn-Hans-CN", "en-US", 11, 3).execute();
        assertTrue(TestHost.waitFor(() -> !calls.isEmpty(), 20000));
        // A failed translation posts what 14 with no result string and item 0 instead of the given
        // 3.
        assertEquals(Arrays.asList("14 null 0"), calls);
    }
}
