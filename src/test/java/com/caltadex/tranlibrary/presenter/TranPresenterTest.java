/*
 * Checks TranPresenter's two entry points, tranText and ttsTextStr, against a VendorServer started
 * before each test and stopped after it. The view turns each callback into a string in calls.
 * Tests wait with TestHost.waitFor until a callback string appears, then compare the strings that
 * calls(prefix) picks out by prefix. One subscribe entry is expected for each piece of text sent.
 * Failure tests stop the server and send HTTP through a proxy on a local port. That port is either
 * closed or served by an HttpServer that answers with a page that is not JSON. The last test
 * drives MyObserver by hand with a body whose read fails.
 */
package com.caltadex.tranlibrary.presenter;

import android.os.Environment;

import com.caltadex.recordvtr8062.TestHost;
import com.caltadex.tranlibrary.contract.TranContract;
import com.caltadex.tranlibrary.net.ApiException;
import com.caltadex.tranlibrary.net.CustomException;
import com.caltadex.tranlibrary.util.NTool;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import okhttp3.ResponseBody;
import okio.Buffer;
import okio.Okio;
import okio.Source;
import okio.Timeout;

import standin.VendorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Translation and speech through TranPresenter, as RealTranFragment and the players join it,
 * answered by the server stand-in; a view of the test's own records the calls.
 */
@RunWith(RobolectricTestRunner.class)
public class TranPresenterTest {
    /**
     * Started anew in setUp and stopped in tearDown. Failure tests stop it early and reuse its
     * port.
     */
    private VendorServer server;
    /**
     * One string per view callback, in call order, e.g. "success false [en-US] 你好，世界。".
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Success strings carry the same-language flag and the content, tts strings the file path, and
     * error strings the ApiException code. response keeps no content.
     */
    private final TranContract.View view = new TranContract.View() {
        @Override
        public void onSuccess(boolean sameLanguage, String content) {
            calls.add("success " + sameLanguage + " " + content);
        }

        @Override
        public void onComplete() {
            calls.add("complete");
        }

        @Override
        public void onGoogleError() {
            calls.add("googleError");
        }

        @Override
        public void onResponse(String content) {
            calls.add("response");
        }

        @Override
        public void onTts(String content) {
            calls.add("tts " + content);
        }

        @Override
        public void onError(ApiException apiException) {
            calls.add("error " + apiException.getCode());
        }

        @Override
        public void onSubscribe() {
            calls.add("subscribe");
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

    private List<String> calls(String prefix) {
        // Keeps call order, so a test can compare the whole sequence of one kind of call.
        return calls.stream().filter(c -> c.startsWith(prefix)).collect(Collectors.toList());
    }

    private boolean hasCall(String prefix) {
        return !calls(prefix).isEmpty();
    }

    private File ttsFile() {
        // onTts's path is compared with this file's path, and the test reads its bytes.
        return new File(Environment.getExternalStorageDirectory(), "tts.mp3");
    }

    /**
     * A text short enough for one request: one subscribe, one success and no error.
     */
    @Test
    public void shortTextIsTranslated() {
        new TranPresenter(view).tranText("cmn-Hans-CN", "en-US", "你好，世界。");
        assertTrue(TestHost.waitFor(() -> calls.contains("complete"), 10000));
        // The expected content shows VendorServer answering with the target code in brackets
        // before the source text.
        assertEquals(Arrays.asList("success false [en-US] 你好，世界。"), calls("success"));
        assertEquals(1, calls("subscribe").size());
        assertFalse(hasCall("error"));
    }

    @Test
    public void longTextIsTranslatedPieceByPieceAndJoinedInOrder() {
        StringBuilder text = new StringBuilder();
        // Adds sentences until the length passes 450. Sentences 1 to 9 are 7 characters and from
        // 10 on they are 8, so the loop ends after sentence 58 at 63 + 49 × 8 = 455.
        for (int i = 1; text.length() <= 450; i++) {
            text.append("这是第").append(i).append("句话，");
        }
        // Cut at most 200 characters a piece; the 455 characters are expected to give the 3 pieces
        // asserted below.
        List<String> pieces = NTool.getCutText(text.toString(), 200);
        // The replies for all pieces, joined in order with no separator, are what the single
        // success must carry.
        StringBuilder joined = new StringBuilder();
        for (String piece : pieces) {
            joined.append("[en-US] ").append(piece);
        }

        new TranPresenter(view).tranText("cmn-Hans-CN", "en-US", text.toString());
        assertTrue(TestHost.waitFor(() -> calls.contains("complete"), 20000));
        assertEquals(3, pieces.size());
        // One request per piece, but only one success and one complete for the whole text.
        assertEquals(pieces.size(), calls("subscribe").size());
        assertEquals(Arrays.asList("success false " + joined), calls("success"));
        assertEquals(1, calls("complete").size());
        assertFalse(hasCall("error"));
    }

    @Test
    public void sameLanguageComesBackUnchanged() {
        // Checked right after the call with no wait, so success and complete must both arrive
        // before tranText returns.
        new TranPresenter(view).tranText("en-US", "en-US", "hello there");
        // answered at once, no request
        assertEquals(Arrays.asList("success true hello there", "complete"), calls);
    }

    /**
     * The path in onTts must be tts.mp3's, and TestHost.assertSpeech checks the file's bytes
     * against the spoken text.
     */
    @Test
    public void speechIsWrittenDecodedToTtsFile() throws Exception {
        File file = ttsFile();
        new TranPresenter(view).ttsTextStr("en-US", "hello world");
        assertTrue(TestHost.waitFor(() -> hasCall("tts"), 10000));
        assertEquals(Arrays.asList("tts " + file.getPath()), calls("tts"));
        TestHost.assertSpeech(Files.readAllBytes(file.toPath()), "hello world");
    }

    @Test
    public void longSpeechIsAppendedPieceByPieceInOrder() throws Exception {
        StringBuilder text = new StringBuilder();
        // Ten characters a round until the length reaches 1000: 100 rounds give exactly 1000, and
        // 谢谢。 makes it 1003.
        while (text.length() < 1000) {
            text.append("一二三四五六七八九。");
        }
        text.append("谢谢。");   // cut into 1000 characters, then 3
        // Old content written beforehand, so the test can show the file is replaced rather than
        // appended to.
        Files.write(ttsFile().toPath(), "old".getBytes(StandardCharsets.UTF_8));

        new TranPresenter(view).ttsTextStr("cmn-Hans-CN", text.toString());
        // Waiting for an error as well ends the wait early if a request fails.
        assertTrue(TestHost.waitFor(() -> hasCall("tts") || hasCall("error"), 30000));
        assertEquals(Arrays.asList("tts " + ttsFile().getPath()), calls("tts"));
        // Two requests, one per piece, but a single onTts.
        assertEquals(2, calls("subscribe").size());
        // the old content gone, the pieces in order
        List<String> pieces = NTool.getCutText(text.toString(), 1000);
        assertEquals(2, pieces.size());
        TestHost.assertSpeech(Files.readAllBytes(ttsFile().toPath()), pieces.get(0), pieces.get(1));
    }

    /**
     * Errors must reach onError with CustomException codes: TTS_ERROR for a blank text,
     * NETWORK_ERROR when nothing answers.
     */
    @Test
    public void failuresReachOnErrorWithTheirCodes() throws Exception {
        // the server refuses to speak nothing: a TTS error, no file
        new TranPresenter(view).ttsTextStr("en-US", " ");
        assertTrue(TestHost.waitFor(() -> hasCall("error"), 10000));
        assertEquals(Arrays.asList("error " + CustomException.TTS_ERROR), calls("error"));
        assertFalse(hasCall("tts"));
        assertFalse(ttsFile().exists());

        // the vendor's server is down: a network error for translation and for speech (the proxy
        // keeps pointing at its port, so no look-up of the vendor's host leaves the machine)
        int port = server.getPort();
        server.stop();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // Cleared so that only the two errors below are counted.
        calls.clear();
        new TranPresenter(view).tranText("cmn-Hans-CN", "en-US", "你好");
        assertTrue(TestHost.waitFor(() -> hasCall("error"), 20000));
        new TranPresenter(view).ttsTextStr("en-US", "hello");
        // The speech request starts only after the translation's error, and this wait is for both
        // errors.
        assertTrue(TestHost.waitFor(() -> calls("error").size() == 2, 20000));
        assertEquals(Arrays.asList("error " + CustomException.NETWORK_ERROR, "error " + CustomException.NETWORK_ERROR),
                calls("error"));
        assertFalse(hasCall("success"));
        assertFalse(hasCall("tts"));
    }

    /**
     * An unparsable reply leads to the first request plus five retries, then a single TRAN_ERROR,
     * for a short text and for a long one.
     */
    @Test
    public void unparsableRepliesAreRetriedFiveTimesThenReportedOnce() throws Exception {
        // a server that answers every request with a page that is no JSON
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, read back through getAddress. The context at /
        // takes every path, and each request adds one to requests.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] page = "<html>busy</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        busy.start();
        server.stop();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Through this proxy every HTTP request reaches busy, whatever its host.
        System.setProperty("http.proxyPort", String.valueOf(busy.getAddress().getPort()));
        try {
            // a short text, then a long one (its first piece): the request and five retries, one error
            new TranPresenter(view).tranText("cmn-Hans-CN", "en-US", "你好");
            assertTrue(TestHost.waitFor(() -> hasCall("error"), 20000));
            // A further second with a condition that never holds, so late retries or a second
            // error appear before counting.
            TestHost.waitFor(() -> false, 1000);
            assertEquals(Arrays.asList("error " + CustomException.TRAN_ERROR), calls("error"));
            // 6 is the first request plus 5 retries.
            assertEquals(6, requests.get());

            calls.clear();
            StringBuilder text = new StringBuilder();
            // Six characters a round until the length passes 450: 76 rounds give 456. That is more
            // than 200 characters, so more than one piece.
            while (text.length() <= 450) {
                text.append("这是一句话，");
            }
            new TranPresenter(view).tranText("cmn-Hans-CN", "en-US", text.toString());
            assertTrue(TestHost.waitFor(() -> hasCall("error"), 20000));
            TestHost.waitFor(() -> false, 1000);
            assertEquals(Arrays.asList("error " + CustomException.TRAN_ERROR), calls("error"));
            // 12 is 6 from the short text plus 6 for the long text's first piece, so no later
            // piece was tried.
            assertEquals(12, requests.get());
            assertFalse(hasCall("success"));
        } finally {
            // Runs even when an assertion fails, so the port is closed and the proxy properties do
            // not carry into later tests.
            busy.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /**
     * Feeds MyObserver a ResponseBody whose reading throws. Checks that the failure reaches
     * onTranError once and that the view sees only the subscribe.
     */
    @Test
    public void aBodyThatBreaksOffReachesTheErrorHandler() {
        List<ApiException> errors = new ArrayList<>();
        // Successes go to calls and errors to errors, so the test can tell the two apart.
        MyObserver observer = new MyObserver(false, view, new MyObserver.ResponseImpl() {
            @Override
            public void onSuccess(String msg) {
                calls.add("success " + msg);
            }

            @Override
            public void onTranError(ApiException e) {
                errors.add(e);
            }
        });
        // the connection drops while the body is read
        Source broken = new Source() {
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                throw new IOException("connection reset");
            }

            @Override
            public Timeout timeout() {
                return Timeout.NONE;
            }

            @Override
            public void close() {
            }
        };
        // Called by hand with no Disposable; the view must record subscribe.
        observer.onSubscribe(null);
        // With content type null and length -1 the size is unknown, so only reading the source
        // brings out the IOException.
        observer.onNext(ResponseBody.create(null, -1, Okio.buffer(broken)));
        // onComplete after the failure must not reach the view: calls holds nothing but subscribe.
        observer.onComplete();
        assertEquals(1, errors.size());
        assertEquals(Arrays.asList("subscribe"), calls);
    }
}
