/*
 * Callback contract through which a file list reports changes to edit mode and select-all.
 */
package com.caltadex.recordvtr8062.impl;

/**
 * 文件列表的编辑和全选状态
 */
public interface UpdateTop2Listener {
    void editeTop(boolean isEdit);

    void selectAll(boolean isAll);
}
