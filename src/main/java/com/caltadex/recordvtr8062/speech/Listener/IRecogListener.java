package com.caltadex.recordvtr8062.speech.Listener;

import com.caltadex.recordvtr8062.speech.bean.RecogResult;

/**
 * 识别过程的回调（MyRecognizer 调用）。一次识别的顺序：onAsrReady、onAsrBegin、onAsrPartialResult…、
 * 每句一次 onAsrFinalResult、onAsrEnd、onAsrFinish（出错时为 onAsrFinishError）、onAsrLongFinish（长语音）、onAsrExit。
 */
public interface IRecogListener {

    /**
     * 引擎就绪，开始采集及处理数据
     */
    void onAsrReady();

    /**
     * 检测到用户开始说话
     */
    void onAsrBegin();

    /**
     * 检测到用户说话结束（音频结束或停止）
     */
    void onAsrEnd();

    /**
     * 临时识别结果（当前这句到目前为止的文字）
     */
    void onAsrPartialResult(String result, RecogResult recogResult);

    /**
     * 一句话的最终识别结果
     */
    void onAsrFinalResult(String result, RecogResult recogResult);

    /**
     * 本次识别正常结束
     */
    void onAsrFinish(RecogResult recogResult);

    /**
     * 本次识别出错结束
     */
    void onAsrFinishError(int errorCode, int subErrorCode, String descMessage, String finalResult,
                          RecogResult recogResult);

    /**
     * 长语音识别结束
     */
    void onAsrLongFinish();

    /**
     * 音量，volumePercent 0..100，volume 为原始值
     */
    void onAsrVolume(int volumePercent, int volume);

    /**
     * 识别的音频数据：每次一个新的、长度正好的数组，offset 为 0
     */
    void onAsrAudio(byte[] data, int offset, int length);

    /**
     * 引擎空闲，本次识别完全结束
     */
    void onAsrExit();

    /**
     * 在线语义理解结果
     */
    void onAsrOnlineNluResult(String nluResult);

    /**
     * 离线命令词引擎已经加载
     */
    void onOfflineLoaded();

    /**
     * 离线命令词引擎已经卸载
     */
    void onOfflineUnLoaded();
}
