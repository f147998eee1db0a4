/*
 * Stand-in for com.baidu.speech.EventManager of Baidu's speech SDK (the recognition engine behind
 * speech.manager.MyRecognizer), which no registry serves.
 */
package com.baidu.speech;

/**
 * An engine driven by named events (see {@link com.baidu.speech.asr.SpeechConstant}).
 */
public interface EventManager {
    void registerListener(EventListener listener);

    void unregisterListener(EventListener listener);

    void send(String name, String params, byte[] data, int offset, int length);
}
