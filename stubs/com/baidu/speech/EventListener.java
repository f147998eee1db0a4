/*
 * Stand-in for com.baidu.speech.EventListener of Baidu's speech SDK (the recognition engine behind
 * speech.manager.MyRecognizer), which no registry serves. Same shape as the SDK's callback.
 */
package com.baidu.speech;

/**
 * Receives the engine's events (names in {@link com.baidu.speech.asr.SpeechConstant}); params is a JSON
 * text or null. Called on the thread that sent the event causing it.
 */
public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
