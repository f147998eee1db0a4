/*
 * Adds no behavior: the constructor only passes the context on to TranslationLanguageDialog.
 */
package com.caltadex.recordvtr8062.view;

import android.content.Context;

/**
 * 语言选择对话框。与 TranslationLanguageDialog 是同一个东西（列表选语言、取消按钮、
 * 选中后回调序号并关闭），这里只是它的另一个名字，不另写一份。
 */
public class LanguageDialog extends TranslationLanguageDialog {

    public LanguageDialog(Context context) {
        super(context);
    }
}
