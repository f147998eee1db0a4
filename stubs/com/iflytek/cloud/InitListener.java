/*
 * Stand-in for com.iflytek.cloud.InitListener of the iFlytek (讯飞) speech SDK, which no registry serves.
 */
package com.iflytek.cloud;

/**
 * Told on the main thread that an engine finished initialising (code {@link ErrorCode#SUCCESS}).
 */
public interface InitListener {
    void onInit(int code);
}
