/*
 * Checked exception that carries a numeric error code and a message for the user. The message is
 * also passed to Exception, so getMessage and getDisplayMessage return the same text.
 */
package com.caltadex.tranlibrary.net;

/**
 * 网络请求的错误, 错误码见 CustomException:
 * 1000 未知, 1001 解析, 1002 网络, 1003 协议, 100 合成语音失败, 101 多次翻译失败
 */
public class ApiException extends Exception {
    private final int code;
    private final String displayMessage;

    public ApiException(int code, String displayMessage) {
        super(displayMessage);
        this.code = code;
        this.displayMessage = displayMessage;
    }

    public int getCode() {
        return code;
    }

    public String getDisplayMessage() {
        return displayMessage;
    }
}
