/*
 * Robolectric tests for small helper behaviours that the app relies on: hex frame conversion,
 * transcript files, language preferences, text cutting, reply parsing, the MAC table and the
 * loading dialog. Each test calls the helper directly and checks its output. Only the dialog test
 * starts an activity, to host the dialog.
 */
package com.caltadex.recordvtr8062;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.widget.TextView;

import com.caltadex.recordvtr8062.db.SqlIteOperate;
import com.caltadex.recordvtr8062.tool.FileUtils;
import com.caltadex.recordvtr8062.tool.SharedPreferencesUtils;
import com.caltadex.recordvtr8062.tool.Tool;
import com.caltadex.recordvtr8062.view.LoadingDialog;
import com.caltadex.tranlibrary.util.NTool;
import com.caltadex.tranlibrary.util.TranJsonParse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on: recorder frames, saved transcripts, settings, text cutting,
 * the server's reply, the MAC table and the loading dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    @Test
    public void deviceFramesConvertBothWays() {
        // Space-separated hex pairs map one-to-one to bytes, and the reverse joins upper-case
        // pairs with single spaces.
        byte[] cmd = Tool.HexCommandtoByte("AE 08 04 00 00 0C 00 BF");
        assertArrayEquals(new byte[]{(byte) 0xAE, 8, 4, 0, 0, 0x0C, 0, (byte) 0xBF}, cmd);
        assertEquals("EF 20 04 01 00 05 1E 00 BF",
                Tool.bytesToHexString(new byte[]{(byte) 0xEF, 0x20, 4, 1, 0, 5, 0x1E, 0, (byte) 0xBF}));
        // typed text from the console: bad tokens are skipped, never thrown
        assertArrayEquals(new byte[]{(byte) 0xAE, (byte) 0xBF}, Tool.HexCommandtoByte("AE zz 123 BF"));
        // An empty array gives null, not an empty string.
        assertNull(Tool.bytesToHexString(new byte[0]));
    }

    @Test
    public void savedTranscriptReadsBackInThreeParts() {
        File dir = Environment.getExternalStorageDirectory();
        String both = new File(dir, "Text/A/x.txt").getPath();
        // A saved file holds the original text, a marker line and then the translation, with a
        // blank line between parts. Blank lines inside a part stay within that part.
        assertTrue(FileUtils.writeText(both, "第一段\n\n第二段\n\n3=====译文=====7\n\nfirst\n\nsecond"));
        assertEquals(Arrays.asList("第一段\n\n第二段", "3=====译文=====7", "first\n\nsecond"), FileUtils.readTxtFile(both));

        String orig = new File(dir, "Text/A/y.txt").getPath();
        assertTrue(FileUtils.writeText(orig, "只有原文"));
        // A file without the marker line reads back as a single part.
        assertEquals(Arrays.asList("只有原文"), FileUtils.readTxtFile(orig));
        // A missing file reads as an empty string instead of throwing.
        assertEquals("", FileUtils.readTxtContent(new File(dir, "none.txt").getPath()));
    }

    @Test
    public void languageIndexIsKeptAcrossReads() {
        // The source language index is 0 while nothing has been stored.
        assertEquals(0, SharedPreferencesUtils.getFromLan());
        SharedPreferencesUtils.fromLan(3);
        SharedPreferencesUtils.toLan(2);
        // a new read goes to the stored preferences, not to a cached value
        Context context = RuntimeEnvironment.getApplication();
        // The preferences file is named after MyApplication's simple class name.
        assertTrue(context.getSharedPreferences(MyApplication.class.getSimpleName(), Context.MODE_PRIVATE)
                .getAll().containsValue(3));
        assertEquals(3, SharedPreferencesUtils.getFromLan());
        assertEquals(2, SharedPreferencesUtils.getToLan());
    }

    @Test
    public void longTextIsCutAtPunctuation() {
        // With a limit of 8, the first eight characters end before the full stop. The cut
        // therefore falls after the comma at index 3, and the remaining eight characters fit in
        // one piece.
        List<String> pieces = NTool.getCutText("一二三，四五六七。八九十", 8);
        assertEquals(Arrays.asList("一二三，", "四五六七。八九十"), pieces);
        // Text without punctuation is cut hard every 5 characters, and the last piece keeps the
        // remainder.
        pieces = NTool.getCutText("abcdefghijkl", 5);
        assertEquals(Arrays.asList("abcde", "fghij", "kl"), pieces);
    }

    @Test
    public void serverReplyGivesMsgOnlyForCodeZero() throws Exception {
        assertEquals("hello", TranJsonParse.getGoogleMsg("{\"Code\":0,\"Msg\":\"hello\"}"));
        // Any Code other than 0 yields an empty string, even when Msg is present.
        assertEquals("", TranJsonParse.getGoogleMsg("{\"Code\":1,\"Msg\":\"hello\"}"));
    }

    @Test
    public void macPairIsStoredAndReadBack() {
        SqlIteOperate db = new SqlIteOperate(RuntimeEnvironment.getApplication());
        db.insertData(1, "F4:4E:FD:00:00:01", "F4:4E:FD:00:00:02");
        Map<String, String> macs = db.getbleMac(1);
        assertEquals("F4:4E:FD:00:00:01", macs.get("sppMac"));
        assertEquals("F4:4E:FD:00:00:02", macs.get("bleMac"));
        // An index with no row gives an empty map, and deleteAllHistory also empties this table.
        assertTrue(db.getbleMac(2).isEmpty());
        db.deleteAllHistory();
        assertTrue(db.getbleMac(1).isEmpty());
    }

    @Test
    public void loadingDialogShowsItsTextAndDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.showLoading("正在加载");
        assertTrue(dialog.isShowing());
        TextView text = (TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_wait);
        // Only the prefix is checked, so the dialog may append text after the given message.
        assertTrue(text.getText().toString().startsWith("正在加载"));
        dialog.dismiss();
        assertFalse(dialog.isShowing());
    }
}
