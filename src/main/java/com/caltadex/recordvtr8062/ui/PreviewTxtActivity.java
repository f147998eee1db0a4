package com.caltadex.recordvtr8062.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.bean.TxtFileBean;
import com.caltadex.recordvtr8062.tool.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 转写文本预览
 * Shows one saved transcript (extra "txtFile_bean" from FileFragment). A file written by
 * saveAllTxt holds the original, a marker line "N=====译文=====M" (N = index into rec_language,
 * M = index into gen_language) and the translation; the marker is shown as the two section titles,
 * not as text. A file without the marker is shown whole.
 */
public class PreviewTxtActivity extends Activity {
    final String TAG = "PreviewTxtActivity";
    private TextView previewTitle;
    private TextView previewInfo;
    private TextView originalLabel;
    private TextView originalText;
    private LinearLayout tranLayout;
    private TextView tranLabel;
    private TextView tranText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_txt);
        ImageView imgBack = findViewById(R.id.img_back);
        previewTitle = findViewById(R.id.preview_title);
        previewInfo = findViewById(R.id.preview_info);
        originalLabel = findViewById(R.id.preview_original_label);
        originalText = findViewById(R.id.preview_original);
        tranLayout = findViewById(R.id.preview_tran_layout);
        tranLabel = findViewById(R.id.preview_tran_label);
        tranText = findViewById(R.id.preview_translation);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TxtFileBean txtFileBean = (TxtFileBean) getIntent().getSerializableExtra("txtFile_bean");
        if (txtFileBean == null) {
            Log.e(TAG, "onCreate: 没有文本文件");
            finish();
            return;
        }
        showTxtFile(txtFileBean);
    }

    private void showTxtFile(TxtFileBean txtFileBean) {
        previewTitle.setText(txtFileBean.get_title());
        StringBuilder info = new StringBuilder();
        if (!TextUtils.isEmpty(txtFileBean.get_date())) {
            info.append(txtFileBean.get_date());
        }
        if (!TextUtils.isEmpty(txtFileBean.get_size())) {
            if (info.length() > 0) {
                info.append("    ");
            }
            info.append(txtFileBean.get_size());
        }
        previewInfo.setText(info.toString());
        previewInfo.setVisibility(info.length() > 0 ? View.VISIBLE : View.GONE);

        // The file is read again (it may have been re-saved since the list was loaded); the
        // listed content stands in when it is gone.
        List<String> parts;
        String path = txtFileBean.get_path();
        if (!TextUtils.isEmpty(path) && new File(path).isFile()) {
            parts = FileUtils.readTxtFile(path);
        } else {
            parts = new ArrayList<>();
            parts.add(txtFileBean.get_content());
        }

        if (parts.size() == 3 && parts.get(1).contains("=====")) {
            // [原文, "N=====译文=====M", 译文]
            String[] langs = parts.get(1).trim().split("=====");
            originalLabel.setText(sectionTitle(R.string.files_preview_original, R.array.rec_language,
                    langs.length == 3 ? langs[0] : ""));
            originalLabel.setVisibility(View.VISIBLE);
            originalText.setText(parts.get(0).trim());
            tranLabel.setText(sectionTitle(R.string.files_preview_translation, R.array.gen_language,
                    langs.length == 3 ? langs[2] : ""));
            tranText.setText(parts.get(2).trim());
            tranLayout.setVisibility(View.VISIBLE);
        } else {
            originalLabel.setVisibility(View.GONE);
            tranLayout.setVisibility(View.GONE);
            originalText.setText(TextUtils.join("\n\n", parts).trim());
        }
    }

    /**
     * "原文（普通话）" from the marker's language index; just "原文" when the index is not one of
     * the array's.
     */
    private String sectionTitle(int titleRes, int langArrayRes, String index) {
        String title = getString(titleRes);
        String[] langs = getResources().getStringArray(langArrayRes);
        try {
            int i = Integer.parseInt(index.trim());
            if (i >= 0 && i < langs.length) {
                return title + "（" + langs[i] + "）";
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "sectionTitle: " + index);
        }
        return title;
    }
}
