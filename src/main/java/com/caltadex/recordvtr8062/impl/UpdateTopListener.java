/*
 * Callback contract telling the host to show or hide the back-to-parent control.
 */
package com.caltadex.recordvtr8062.impl;

/**
 * 显示或隐藏"返回上一级"
 */
public interface UpdateTopListener {
    void updateTop(boolean isAdd);
}
