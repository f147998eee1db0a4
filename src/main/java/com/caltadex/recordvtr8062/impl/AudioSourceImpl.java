/*
 * Feeds microphone audio to the Unisound recogniser. openAudioIn starts one AudioRecord, readData
 * pulls PCM bytes from it, and closeAudioIn stops and frees it. The recorder reference is the only
 * shared state. Opening while already open keeps the running recorder and reports success.
 */
package com.caltadex.recordvtr8062.impl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.unisound.client.IAudioSource;

/**
 * 云知声识别的音频来源：麦克风（AudioRecord，16 kHz 16 位单声道）。识别开始时打开，结束时关闭；
 * close() 释放还开着的录音机。
 */
public class AudioSourceImpl implements IAudioSource {
    private static final String TAG = "AudioSourceImpl";
    private static final int SAMPLE_RATE = 16000;

    private AudioRecord audioRecord;

    public AudioSourceImpl() {
    }

    @Override
    public synchronized int openAudioIn() {
        if (audioRecord != null) {
            return 0;
        }
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code when the device does not support this
        // rate and format.
        if (minSize <= 0) {
            Log.e(TAG, "openAudioIn: 不支持的录音参数 " + minSize);
            return -1;
        }
        AudioRecord record;
        try {
            // The requested buffer is the larger of the device minimum and 16000 × 2 / 10 × 4 =
            // 12800 bytes, which is 400 ms of 16-bit mono audio.
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, SAMPLE_RATE * 2 / 10 * 4));
        } catch (RuntimeException e) {
            Log.e(TAG, "openAudioIn: 录音机创建失败", e);
            return -1;
        }
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "openAudioIn: 录音机初始化失败");
            record.release();
            return -1;
        }
        try {
            record.startRecording();
        } catch (RuntimeException e) {
            Log.e(TAG, "openAudioIn: 录音机启动失败", e);
            record.release();
            return -1;
        }
        // startRecording can return without throwing and still not record, for example while
        // another app holds the microphone.
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            Log.e(TAG, "openAudioIn: 录音机被占用");
            record.release();
            return -1;
        }
        audioRecord = record;
        return 0;
    }

    @Override
    public int readData(byte[] buffer, int size) {
        AudioRecord record;
        synchronized (this) {
            record = audioRecord;
        }
        if (record == null) {
            return -1;
        }
        // The read runs outside the lock, which is taken only to copy the reference, so a blocking
        // read does not hold up closeAudioIn. The size is clamped to the buffer length, and
        // AudioRecord's negative error codes pass through.
        return record.read(buffer, 0, Math.min(size, buffer.length));
    }

    @Override
    public synchronized void closeAudioIn() {
        if (audioRecord != null) {
            try {
                // The recorder is stopped only while it is recording. An IllegalStateException is
                // only logged, so release still runs.
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "closeAudioIn: " + e.getMessage());
            }
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * 释放录音机（不在接口里，页面销毁时调用）
     */
    public void close() {
        closeAudioIn();
    }
}
