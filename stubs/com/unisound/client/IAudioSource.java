/*
 * Stand-in for com.unisound.client.IAudioSource of the Unisound (云知声) speech SDK, which no registry
 * serves: the audio input the stand-in SpeechUnderstander reads from (impl.AudioSourceImpl gives the
 * microphone).
 */
package com.unisound.client;

/**
 * Audio input of a recognition session: 16-bit little-endian mono PCM at the understander's sample rate
 * (option 1044). The understander opens it when a session starts, reads it from its own thread and closes
 * it when the session ends.
 */
public interface IAudioSource {
    /**
     * @return 0 when the input is open, a negative value when it could not be opened
     */
    int openAudioIn();

    /**
     * Reads up to size bytes into buffer (from index 0), blocking until audio is there.
     *
     * @return bytes read, or a negative value on an error (also once closed)
     */
    int readData(byte[] buffer, int size);

    void closeAudioIn();
}
