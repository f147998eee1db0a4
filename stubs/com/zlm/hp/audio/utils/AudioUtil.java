/*
 * Stand-in for com.zlm.hp.audio.utils.AudioUtil of the "zlm hp" audio library, which no package
 * registry serves. Only the members the app calls are here; reading is handed on to
 * net.jthink:jaudiotagger (served by Maven Central).
 */
package com.zlm.hp.audio.utils;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;

import java.io.File;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Audio file helpers. {@code getAudioFileReaderByFilePath(path).read(file).getDuration()} gives the
 * play time in milliseconds: 0 when the file is missing, empty, unreadable or its header is cut
 * short; a WAV whose data is cut short (still being copied) gives the length of the data present.
 * Nothing here throws.
 */
public class AudioUtil {

    static {
        // jaudiotagger logs every unreadable file at WARNING/SEVERE; an empty or partial recording
        // is an expected case here (the caller then asks MediaPlayer).
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
    }

    /**
     * A reader for the file's format, chosen by its extension (mp3, wav, ...); never null.
     */
    public static AudioFileReader getAudioFileReaderByFilePath(String filePath) {
        String ext = "";
        if (filePath != null) {
            String name = new File(filePath).getName();
            int dot = name.lastIndexOf('.');
            if (dot >= 0 && dot < name.length() - 1) {
                ext = name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
            }
        }
        return new AudioFileReader(ext);
    }

    /**
     * Reads the audio header of one format.
     */
    public static class AudioFileReader {
        private final String ext;

        AudioFileReader(String ext) {
            this.ext = ext;
        }

        /**
         * Never null and never throws: an empty, partial or unreadable file gives an AudioInfo
         * with duration 0.
         */
        public AudioInfo read(File file) {
            long duration = 0;
            try {
                if (file != null && file.isFile() && file.length() > 0) {
                    // readAs uses this reader's extension, so a file named differently from its
                    // reader (e.g. "x.MP3" or a copied temp file) is still read as that format.
                    AudioFile audioFile = ext.isEmpty()
                            ? AudioFileIO.read(file)
                            : AudioFileIO.readAs(file, ext);
                    AudioHeader header = audioFile.getAudioHeader();
                    if (header != null) {
                        double seconds = header.getPreciseTrackLength();
                        if (seconds > 0 && !Double.isInfinite(seconds) && !Double.isNaN(seconds)) {
                            duration = Math.round(seconds * 1000d);
                        }
                        duration = clampToData(file, header, duration);
                    }
                }
            } catch (Exception e) {
                duration = 0;
            } catch (LinkageError e) {
                // jaudiotagger needs java.nio.file, missing on old Android versions.
                duration = 0;
            }
            return new AudioInfo(duration);
        }

        /**
         * A file still being written (or cut short) can announce more audio in its header than it
         * holds; the length is then worked out from the bytes actually present.
         */
        private long clampToData(File file, AudioHeader header, long duration) {
            Long start = header.getAudioDataStartPosition();
            Integer byteRate = header.getByteRate();
            if (start == null || byteRate == null || byteRate <= 0 || duration <= 0) {
                return duration;
            }
            long present = file.length() - start;
            if (present <= 0) {
                return 0;
            }
            long available = present * 1000L / byteRate;
            return Math.min(duration, available);
        }
    }

    /**
     * What a reader found; only the duration is used.
     */
    public static class AudioInfo {
        private final long duration;

        AudioInfo(long duration) {
            this.duration = duration;
        }

        /**
         * Play time in milliseconds, 0 when unknown.
         */
        public long getDuration() {
            return duration;
        }
    }
}
