/*
 * Presents a list of language names in a dialog sized from the stored screen dimensions. A tapped
 * row's position goes to TranslationLanguageDialogCallBack.chooseLanguage, and then the dialog
 * closes. The cancel button closes it without reporting anything. Each showDialog call replaces
 * the callback and installs a fresh adapter built from the given names and index.
 */
package com.caltadex.recordvtr8062.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.adapter.LanguageListAdapter;
import com.caltadex.recordvtr8062.tool.Constant;

/**
 * 翻译语言选择
 */

public class TranslationLanguageDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Context mContext;
    private TranslationLanguageDialogCallBack mCallBack;

    private TextView cancel;
    private ListView listView;

    private LanguageListAdapter mLanguageListAdapter;

    /**
     * Constant.width and Constant.height are read once here, so they must hold the screen size
     * before the dialog is constructed.
     */
    public TranslationLanguageDialog(Context context) {
        super(context, R.style.AlertDialogStyle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_translation_language);
        mContext = context;

        //获取屏幕高度,和宽度，动态设置Dialog宽高
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        // 80% of Constant.width by 60% of Constant.height; for 1080 by 1920 that gives 864 by
        // 1152.
        params.width = (int) (Constant.width * 0.8);
        params.height = (int) (Constant.height * 0.6);


        initView();
    }

    private void initView() {
        cancel = findViewById(R.id.button_cancel);
        cancel.setOnClickListener(this);

        listView = findViewById(R.id.list_language);
        listView.setOnItemClickListener(this);
    }

    public void showDialog(
            final TranslationLanguageDialogCallBack callBack,
            String[] languageArry, int index) {
        mCallBack = callBack;
        // Building a new adapter on each call means a different array or index fully replaces the
        // list shown last time.
        mLanguageListAdapter = new LanguageListAdapter(mContext, languageArry, index);
        listView.setAdapter(mLanguageListAdapter);
        show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_cancel) {
            // Cancelling closes the dialog without calling the callback, so the caller gets no
            // signal that the choice was abandoned.
            dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // If no callback has been set, a tap neither reports the position nor closes the dialog.
        if (mCallBack != null) {
            mCallBack.chooseLanguage(position);
            dismiss();
        }
    }

    public interface TranslationLanguageDialogCallBack {
        void chooseLanguage(int position);
    }
}
