/*
 * Builds a bottom-anchored, full-width menu dialog whose rows are rebuilt from a string array,
 * with an optional title and a cancel row. The views and the Dialog are created lazily by
 * builder(), which every public setter and show() reaches through ensureBuilt(), so callers need
 * not call it first. setSheetItems stores the items and the listener, then fillItems recreates the
 * row views. A row click reports a 1-based index and closes the sheet only if showCount did not
 * change during the callback.
 */
package com.caltadex.recordvtr8062.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caltadex.recordvtr8062.R;

/**
 * 底部弹出的选项菜单：标题（可无）、若干选项、最下面一行“取消”。
 * 同一个实例可反复使用：setSheetItems 每次替换全部选项，标题保留到下次 setTitle。
 * 点选项：先回调 onSheetItemClick(which)，which 从 1 开始，然后关闭；点“取消”只关闭。
 */
public class ActionSheetDialog {

    /** 选项多于这个数时，选项区限高为屏幕的一半并可滚动 */
    private static final int MAX_ROWS = 7;

    private final Context context;
    private Dialog dialog;
    private TextView txtTitle;
    private View titleLine;
    private TextView txtCancel;
    private ScrollView sLayoutContent;
    private LinearLayout lLayoutContent;
    private String[] items = new String[0];
    private OnSheetItemClickListener listener;
    /** 每次 show 加一；回调里若又 show 了，回调后就不再关闭 */
    private int showCount = 0;

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    public ActionSheetDialog builder() {
        // Inflated with no parent, so root layout params are dropped; the minimum width set to the
        // screen width, together with MATCH_PARENT on the window, makes the sheet span the full
        // width.
        View view = LayoutInflater.from(context).inflate(R.layout.view_action_sheet, null);
        view.setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels);
        txtTitle = view.findViewById(R.id.sheet_title);
        titleLine = view.findViewById(R.id.sheet_title_line);
        txtCancel = view.findViewById(R.id.sheet_cancel);
        sLayoutContent = view.findViewById(R.id.sheet_scroll);
        lLayoutContent = view.findViewById(R.id.sheet_items);
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog = new Dialog(context, R.style.AlertDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        // Bottom gravity with x and y set to zero pins the window to the bottom-left corner, so
        // the sheet sits on the bottom edge.
        window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        lp.y = 0;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        return this;
    }

    /**
     * 空标题则不显示标题行。
     */
    public ActionSheetDialog setTitle(String title) {
        ensureBuilt();
        if (TextUtils.isEmpty(title)) {
            txtTitle.setText("");
            txtTitle.setVisibility(View.GONE);
            titleLine.setVisibility(View.GONE);
        } else {
            txtTitle.setText(title);
            txtTitle.setVisibility(View.VISIBLE);
            titleLine.setVisibility(View.VISIBLE);
        }
        return this;
    }

    /**
     * 用这组文字替换当前全部选项；第 i 个（从 0 数）回调 which = i + 1。
     */
    public ActionSheetDialog setSheetItems(String[] items, OnSheetItemClickListener listener) {
        ensureBuilt();
        // Cloning keeps later edits to the caller's array from changing the rows; null becomes an
        // empty array, which leaves only the title and cancel row.
        this.items = items == null ? new String[0] : items.clone();
        this.listener = listener;
        fillItems();
        return this;
    }

    public void show() {
        ensureBuilt();
        showCount++;
        dialog.show();
    }

    private void ensureBuilt() {
        if (dialog == null) {
            builder();
        }
    }

    private void fillItems() {
        // Old rows and dividers are removed first, so repeated calls replace the rows rather than
        // append to them.
        lLayoutContent.removeAllViews();
        float density = context.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams slp = sLayoutContent.getLayoutParams();
        // For example, 8 items get a fixed height of heightPixels / 2 even if they would fit in
        // less; 7 or fewer let the area wrap its rows.
        if (items.length > MAX_ROWS) {
            slp.height = context.getResources().getDisplayMetrics().heightPixels / 2;
        } else {
            slp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        sLayoutContent.setLayoutParams(slp);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < items.length; i++) {
            // A divider goes between rows, never before the first; its height is half a density
            // pixel rounded down but at least 1 px, e.g. density 3.0 gives 1 px and density 4.0
            // gives 2 px.
            if (i > 0) {
                View line = new View(context);
                line.setBackgroundColor(context.getResources().getColor(R.color.main_bg_color2));
                lLayoutContent.addView(line, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, (int) (density / 2))));
            }
            TextView row = (TextView) inflater.inflate(R.layout.view_action_sheet_item, lLayoutContent, false);
            row.setText(items[i]);
            // Copied into a final local so each anonymous listener keeps its own index; the row at
            // position 0 reports 1.
            final int which = i + 1;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A listener that calls show() on this same instance, for example to reopen it
                    // with new items, raises the count, and the row then leaves the dialog open.
                    int before = showCount;
                    if (listener != null) {
                        listener.onSheetItemClick(which);
                    }
                    if (showCount == before) {
                        dialog.dismiss();
                    }
                }
            });
            lLayoutContent.addView(row);
        }
    }

    public interface OnSheetItemClickListener {
        /**
         * @param which 选项序号，从 1 开始
         */
        void onSheetItemClick(int which);
    }
}
