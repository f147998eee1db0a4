/*
 * Stand-in for com.iflytek.cloud.SpeechUnderstanderListener of the iFlytek (讯飞) speech SDK, which no
 * registry serves. Called on the main thread.
 */
package com.iflytek.cloud;

public interface SpeechUnderstanderListener {
    /** Volume 0..30 of the last audio block, and the block. */
    void onVolumeChanged(int volume, byte[] data);

    /** Recording started. */
    void onBeginOfSpeech();

    /** Recording ended (silence after speech, or stopUnderstanding); the last results follow. */
    void onEndOfSpeech();

    /** One sentence; the session's last result has "ls":true. */
    void onResult(UnderstanderResult result);

    /** The session ended with an error (no results follow). */
    void onError(SpeechError error);
}
