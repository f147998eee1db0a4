/*
 * Stand-in for the VTR8062 voice recorder itself, the device at the far end of the Bluetooth link
 * (no vendor code: the hardware can't be had here). A small model of the device: it keeps its state
 * (idle / recording / paused, elapsed recording time, its clock, record type, auto-shutdown minutes,
 * backlight) and answers the app's command frames "AE g c v 00 x 00 BF" (x = g^c^v) and the clock
 * frame "AE 08 07 YY MO DD HH MI SS XX BF" with the reply frames "EF <group> <cmd> <status/value> ... BF"
 * that RecordingFragment.recordStatus, SettingActivity.updateBtStatus and RecordingActivity.updateBtStatus
 * parse. Group 08 is answered in group 20, group 10 in group 21; 31 = done,
 * 32 = refused. Unknown or damaged frames get no answer. The recorder's Bluetooth SDK stand-in
 * (com.actions.ibluz.factory) carries the frames to it and back.
 */
package standin;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Vtr8062Recorder {
    /** Classic Bluetooth name and address of the recorder (the app wants "VTR8062" and "F4..."). */
    public static final String NAME = "VTR8062";
    public static final String ADDRESS = "F4:4E:FD:80:62:01";

    /** Recording states, numbered as the status reply (20 04) reports them. */
    public static final int RECORDING = 0x01;
    public static final int PAUSED = 0x02;
    public static final int IDLE = 0x03;

    private static final int OK = 0x31;
    private static final int FAILED = 0x32;
    /** Time the recorder takes to drop the link after "forget" (its reply goes out first). */
    private static final long FORGET_DELAY_MS = 300;

    /** Told when the recorder drops the Bluetooth link (after the "forget" command 10 08). */
    public interface LinkListener {
        void onLinkDown();
    }

    private static Vtr8062Recorder instance;

    public static synchronized Vtr8062Recorder get() {
        if (instance == null) {
            instance = new Vtr8062Recorder();
        }
        return instance;
    }

    private final List<LinkListener> linkListeners = new CopyOnWriteArrayList<>();
    private boolean linkUp;

    private int state;
    /** Recorded time of the current recording before its running stretch, in ms. */
    private long elapsedBefore;
    /** SystemClock.elapsedRealtime() when the running stretch began. */
    private long runStart;
    /** The recorder's clock: wall time clockBase at elapsedRealtime() clockAt. */
    private long clockBase;
    private long clockAt;
    private boolean clockSet;
    private int recordType;
    private int shutdownMinutes;
    private boolean shutdownOn;
    private int backlight;

    private Vtr8062Recorder() {
        reset();
    }

    /** Back to the state of a recorder fresh out of the box (the link is left as it is). */
    public synchronized void reset() {
        state = IDLE;
        elapsedBefore = 0;
        runStart = 0;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
        clockBase = c.getTimeInMillis();
        clockAt = SystemClock.elapsedRealtime();
        clockSet = false;
        recordType = 0x00;
        shutdownMinutes = 0x0F;
        shutdownOn = true;
        backlight = 0x0F;
    }

    public synchronized int getState() {
        return state;
    }

    /** Seconds recorded in the current recording (0 when idle). */
    public synchronized long getElapsedSeconds() {
        long ms = elapsedBefore;
        if (state == RECORDING) {
            ms += SystemClock.elapsedRealtime() - runStart;
        }
        return ms / 1000;
    }

    /** The recorder's clock as wall-clock milliseconds. */
    public synchronized long getClockMillis() {
        return clockBase + (SystemClock.elapsedRealtime() - clockAt);
    }

    public synchronized boolean isClockSet() {
        return clockSet;
    }

    /** Device record mode 00..04 (01 = noise reduction). */
    public synchronized int getRecordType() {
        return recordType;
    }

    /** Auto-shutdown minutes (05/0F/1E/3C), 0 while auto-shutdown is off. */
    public synchronized int getShutdownMinutes() {
        return shutdownOn ? shutdownMinutes : 0;
    }

    /** Backlight minutes (0F/1E/3C), 0 = always on. */
    public synchronized int getBacklight() {
        return backlight;
    }

    // ---------------------------------------------------------------- link

    public synchronized boolean isLinkUp() {
        return linkUp;
    }

    /** The phone links up with the recorder; true when the link was down before. */
    public synchronized boolean bringLinkUp() {
        boolean wasDown = !linkUp;
        linkUp = true;
        return wasDown;
    }

    /** The link drops (the recorder forgets the phone, or the phone disconnects it). */
    public void dropLink() {
        synchronized (this) {
            if (!linkUp) {
                return;
            }
            linkUp = false;
        }
        for (LinkListener l : linkListeners) {
            l.onLinkDown();
        }
    }

    public void addLinkListener(LinkListener l) {
        linkListeners.add(l);
    }

    public void removeLinkListener(LinkListener l) {
        linkListeners.remove(l);
    }

    // ---------------------------------------------------------------- frames

    /** The recorder's side of one data channel: bytes in, reply frames out. */
    public Input newInput() {
        return new Input();
    }

    /**
     * Cuts the byte stream of one channel into frames (a frame may arrive in pieces) and answers
     * each; bytes that start no frame are skipped.
     */
    public final class Input {
        private byte[] buf = new byte[0];

        public List<byte[]> feed(byte[] data, int off, int len) {
            byte[] all = Arrays.copyOf(buf, buf.length + len);
            System.arraycopy(data, off, all, buf.length, len);
            List<byte[]> replies = new ArrayList<>();
            int pos = 0;
            while (pos < all.length) {
                if (all[pos] != (byte) 0xAE) {
                    pos++;
                    continue;
                }
                if (all.length - pos < 3) {
                    break;
                }
                int need = (all[pos + 1] == 0x08 && all[pos + 2] == 0x07) ? 11 : 8;
                if (all.length - pos < need) {
                    break;
                }
                if (all[pos + need - 1] != (byte) 0xBF) {
                    pos++;
                    continue;
                }
                byte[] reply = answer(Arrays.copyOfRange(all, pos, pos + need));
                if (reply != null) {
                    replies.add(reply);
                }
                pos += need;
            }
            buf = Arrays.copyOfRange(all, pos, all.length);
            return replies;
        }
    }

    /** Answers one whole frame; null when the recorder does not answer it. */
    public synchronized byte[] answer(byte[] frame) {
        if (frame.length == 11) {
            return setClock(frame);
        }
        if (frame.length != 8) {
            return null;
        }
        int g = frame[1] & 0xFF;
        int c = frame[2] & 0xFF;
        int v = frame[3] & 0xFF;
        if (frame[4] != 0 || frame[6] != 0 || (frame[5] & 0xFF) != (g ^ c ^ v)) {
            return null;
        }
        if (g == 0x08) {
            return recordCommand(c, v);
        } else if (g == 0x10) {
            return settingCommand(c, v);
        }
        return null;
    }

    /** Group 08 (recording), answered in group 20. */
    private byte[] recordCommand(int c, int v) {
        long now = SystemClock.elapsedRealtime();
        switch (c) {
            case 0x01: // start
                if (state != IDLE) {
                    return reply(0x20, c, FAILED);
                }
                state = RECORDING;
                elapsedBefore = 0;
                runStart = now;
                return reply(0x20, c, OK);
            case 0x02: // stop
                if (state == IDLE) {
                    return reply(0x20, c, FAILED);
                }
                state = IDLE;
                elapsedBefore = 0;
                return reply(0x20, c, OK);
            case 0x03: // pause <-> continue
                if (state == RECORDING) {
                    elapsedBefore += now - runStart;
                    state = PAUSED;
                } else if (state == PAUSED) {
                    runStart = now;
                    state = RECORDING;
                } else {
                    return reply(0x20, c, FAILED);
                }
                return reply(0x20, c, OK);
            case 0x04: { // status: EF 20 04 ss HH MM SS 00 BF
                long s = getElapsedSeconds();
                int hours = (int) Math.min(s / 3600, 0xFF);
                return new byte[]{(byte) 0xEF, 0x20, 0x04, (byte) state, (byte) hours,
                        (byte) (s / 60 % 60), (byte) (s % 60), 0x00, (byte) 0xBF};
            }
            case 0x05: // record type: set 00..04, 05 = query (answered in group 21)
                if (v == 0x05) {
                    return reply(0x21, c, recordType);
                }
                if (v > 0x04) {
                    return reply(0x20, c, FAILED);
                }
                recordType = v;
                return reply(0x20, c, OK);
            case 0x10: // BLE link hands over to classic SPP
                return reply(0x20, c, OK);
            default:
                return null;
        }
    }

    /** Group 10 (settings), answered in group 21. */
    private byte[] settingCommand(int c, int v) {
        switch (c) {
            case 0x01: // auto-shutdown on: answers the minutes it will use
                shutdownOn = true;
                return reply(0x21, c, shutdownMinutes);
            case 0x02: // set auto-shutdown: 00 off, else minutes
                if (v == 0x00) {
                    shutdownOn = false;
                } else if (v == 0x05 || v == 0x0F || v == 0x1E || v == 0x3C) {
                    shutdownMinutes = v;
                    shutdownOn = true;
                } else {
                    return reply(0x21, c, FAILED);
                }
                return reply(0x21, c, OK);
            case 0x03: // backlight query
                return reply(0x21, c, backlight);
            case 0x04: // set backlight
                if (v != 0x0F && v != 0x1E && v != 0x3C && v != 0x00) {
                    return reply(0x21, c, FAILED);
                }
                backlight = v;
                return reply(0x21, c, OK);
            case 0x08: // forget the phone: answer, then drop the link
                Thread t = new Thread(() -> {
                    try {
                        Thread.sleep(FORGET_DELAY_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    dropLink();
                }, "VTR8062-forget");
                t.setDaemon(true);
                t.start();
                return reply(0x21, c, OK);
            default:
                return null;
        }
    }

    /** AE 08 07 YY MO DD HH MI SS XX BF, XX = XOR of the eight bytes 08..SS. */
    private byte[] setClock(byte[] f) {
        if (f[1] != 0x08 || f[2] != 0x07) {
            return null;
        }
        int x = 0;
        for (int i = 1; i <= 8; i++) {
            x ^= f[i] & 0xFF;
        }
        if (x != (f[9] & 0xFF)) {
            return null;
        }
        int yy = f[3] & 0xFF, mo = f[4] & 0xFF, dd = f[5] & 0xFF;
        int hh = f[6] & 0xFF, mi = f[7] & 0xFF, ss = f[8] & 0xFF;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Calendar.YEAR, 2000 + yy);
        c.set(Calendar.MONTH, Math.max(mo - 1, 0));
        if (yy > 99 || mo < 1 || mo > 12 || dd < 1 || dd > c.getActualMaximum(Calendar.DAY_OF_MONTH)
                || hh > 23 || mi > 59 || ss > 59) {
            return reply(0x20, 0x07, FAILED);
        }
        c.set(2000 + yy, mo - 1, dd, hh, mi, ss);
        clockBase = c.getTimeInMillis();
        clockAt = SystemClock.elapsedRealtime();
        clockSet = true;
        return reply(0x20, 0x07, OK);
    }

    /** EF g c v 00 x 00 BF, x = g^c^v. */
    private static byte[] reply(int g, int c, int v) {
        return new byte[]{(byte) 0xEF, (byte) g, (byte) c, (byte) v, 0x00, (byte) (g ^ c ^ v), 0x00, (byte) 0xBF};
    }
}
