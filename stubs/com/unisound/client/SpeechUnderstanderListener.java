/*
 * Stand-in for com.unisound.client.SpeechUnderstanderListener of the Unisound (云知声) speech SDK,
 * which no registry serves. Called on the main thread.
 */
package com.unisound.client;

public interface SpeechUnderstanderListener {
    /**
     * 1201: {"net_asr":[{"result_type":"change"|"partial"|"full","recognition_result":text}]}; "change" is
     * the interim text of the sentence being spoken, "partial" a finished sentence, "full" (sent with a
     * "net_nlu" key) the whole text of the session at its end.
     */
    void onResult(int type, String jsonResult);

    /**
     * 1101 recording started, 1104 speech detected, 1122 volume (getOption(1045)), 1103 speech ended by
     * silence (recording stops), 1102 recording stopped, 1119 recognition ended.
     */
    void onEvent(int type, int timeMs);

    /**
     * type = the error code; errorMsg: {"errorCode":n,"errorMsg":text}; -61001 audio input could not be opened, -61002 audio input
     * failed while reading, -63001 start before init.
     */
    void onError(int type, String errorMsg);
}
