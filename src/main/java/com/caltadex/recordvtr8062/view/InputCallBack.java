package com.caltadex.recordvtr8062.view;

/**
 * 输入框对话框（AlertDialog.showInput）点“确定”时的回调。
 */
public interface InputCallBack {
    /**
     * @param input 输入框里的文字（已去掉首尾空白）
     */
    void onEnsure(String input);
}
