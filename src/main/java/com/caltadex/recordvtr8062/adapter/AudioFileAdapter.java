/*
 * Feeds a ListView of recording files in which each row shows title, date, duration and a
 * transcript preview. When a search string is set, the first match is highlighted in the title and
 * the preview is trimmed so that the match stays visible. Selection lives in a static
 * position-to-Boolean map that every instance shares; each new list replaces the map and fills it
 * with false, and getSelectSize and getSelectList read it. Edit mode swaps each row's delete and
 * share buttons for a checkbox and reports the change to UpdateTop2Listener. Delete and share taps
 * go to OnAudioClickListener with the row position, so that listener must be set before any tap.
 */
package com.caltadex.recordvtr8062.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.bean.RecordingFileBean;
import com.caltadex.recordvtr8062.impl.UpdateTop2Listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AudioFileAdapter extends BaseAdapter {
    final String TAG = AudioFileAdapter.class.getSimpleName();
    private List<RecordingFileBean> mFileItemList;
    private Context mContext;
    /**
     * Static, so every adapter shares one map. Keys are positions in the current mFileItemList and
     * stay valid only until the next setFileItemList or setFileItemInput.
     */
    private static Map<Integer, Boolean> isSelected;
    private OnAudioClickListener onAudioClickListener;
    /**
     * An empty string means no search: titles are not highlighted and previews are not trimmed
     * around a keyword.
     */
    private String inputStr = "";
    private boolean isAll = false;
    private boolean isEdit = false;
    private UpdateTop2Listener updateTopListener;
    /**
     * A single ellipsis character of length 1; offsets in ellipsizeByKeyword add 1 for it.
     */
    private final String ELLIPSIS_NORMAL = "\u2026";

    public AudioFileAdapter(Context mContext,
                            UpdateTop2Listener updateTopListener) {

        this.mContext = mContext;
        mFileItemList = new ArrayList<RecordingFileBean>();
        this.updateTopListener = updateTopListener;
    }

    /**
     * Replaces the list, clears the search string and starts a fresh selection map.
     */
    public void setFileItemList(List<RecordingFileBean> fileItemList) {
        mFileItemList = fileItemList;
        inputStr = "";
        isSelected = new HashMap<>();
        notifyDataSetChanged();
        // Fills the map with false for every position; an empty list leaves the map empty.
        if (fileItemList.size() > 0) {
            isAllNoSelect();
        }
    }

    /**
     * Same as setFileItemList, but keeps inputStr so that rows highlight the match.
     */
    public void setFileItemInput(List<RecordingFileBean> fileItemList,
                                 String inputStr) {
        mFileItemList = fileItemList;
        this.inputStr = inputStr;
        isSelected = new HashMap<>();
        notifyDataSetChanged();
        if (fileItemList.size() > 0) {
            isAllNoSelect();
        }
    }

    public boolean isEdit() {
        return isEdit;
    }

    /**
     * Tells the top-bar listener first, then redraws so each row shows or hides its checkbox.
     */
    public void setEdit(boolean edit) {
        isEdit = edit;
        updateTopListener.editeTop(isEdit);
        notifyDataSetChanged();
    }

    public boolean isAll() {
        return isAll;
    }

    /**
     * Only stores the flag and tells the listener; the selection map changes only through
     * selectAll.
     */
    public void setAll(boolean all) {
        isAll = all;
        updateTopListener.selectAll(isAll);
    }

    /**
     * Returns null until a list has been set on some adapter.
     */
    public static Map<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    public static void setIsSelected(Map<Integer, Boolean> isSelected) {
        AudioFileAdapter.isSelected = isSelected;
    }

    private void isAllSelect() {
        for (int i = 0; i < mFileItemList.size(); i++) {
            getIsSelected().put(i, true);

        }
    }

    private void isAllNoSelect() {
        for (int i = 0; i < mFileItemList.size(); i++) {
            getIsSelected().put(i, false);
        }
    }

    public void selectAll(boolean select) {
        if (select) {
            isAllSelect();
        } else {
            isAllNoSelect();
        }
        notifyDataSetChanged();
    }

    /**
     * Counts the true entries; for example {0:true, 1:false, 2:true} gives 2.
     */
    public static int getSelectSize() {
        List<Integer> deleteList = new ArrayList<>();
        for (Map.Entry<Integer, Boolean> entry : getIsSelected()
                .entrySet()) {
            int position = entry.getKey();
            boolean isTransSelect = entry.getValue();
            if (isTransSelect) {
                deleteList.add(position);
            }
        }
        return deleteList.size();
    }

    /**
     * Entries come in HashMap iteration order, which need not match row order.
     */
    public List<RecordingFileBean> getSelectList() {
        List<RecordingFileBean> fileList = new ArrayList<>();
        for (Map.Entry<Integer, Boolean> entry : getIsSelected()
                .entrySet()) {
            int position = entry.getKey();
            boolean isTransSelect = entry.getValue();
            if (isTransSelect) {
                fileList.add(getItem(position));
            }
        }
        return fileList;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return mFileItemList == null ? 0 : mFileItemList.size();
    }

    @Override
    public RecordingFileBean getItem(int position) {
        return mFileItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row looks up its views once and keeps them in a ViewHolder tag; recycled rows
        // reuse it.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.recordfile_list_item, null);
            holder = new ViewHolder();
            holder.cb_select = convertView
                    .findViewById(R.id.selected);
            holder.file_name = convertView
                    .findViewById(R.id.file_name);
            holder.file_content = convertView
                    .findViewById(R.id.file_content);

            holder.file_time = convertView
                    .findViewById(R.id.file_time);
            holder.file_date = convertView
                    .findViewById(R.id.file_date);
            holder.file_delete = convertView
                    .findViewById(R.id.file_delete);
            holder.file_share = convertView
                    .findViewById(R.id.file_share);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RecordingFileBean recordBean = mFileItemList.get(position);
        if (isEdit) {
            holder.cb_select.setVisibility(View.VISIBLE);
            holder.file_delete.setVisibility(View.GONE);
            holder.file_share.setVisibility(View.GONE);
        } else {
            holder.cb_select.setVisibility(View.GONE);
            holder.file_delete.setVisibility(View.VISIBLE);
            holder.file_share.setVisibility(View.VISIBLE);
        }

        // A position missing from the map leaves the checkbox as it is.
        if (null != isSelected.get(position)) {
            holder.cb_select.setChecked(isSelected.get(position));
        }

        SpannableString spannable = new SpannableString(
                recordBean.get_title());
        // Only the first match is colored. For example, title "meeting notes" with inputStr
        // "notes" colors offsets 8 to 13.
        if (recordBean.get_title().contains(inputStr)
                && !TextUtils.isEmpty(inputStr)) {
            int start = recordBean.get_title().indexOf(inputStr);
            spannable.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(mContext,
                            R.color.blue_color)),
                    start,
                    start + inputStr.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.file_name.setText(spannable);
        } else {
            holder.file_name.setText(recordBean.get_title());
        }
        holder.file_date.setText(recordBean.get_desTime());
        holder.file_time.setText(recordBean.get_longTime());

        holder.file_content.setEllipsize(TextUtils.TruncateAt.END);
        // A row that is not transferred, or has empty content, shows "..." instead of a preview.
        if (recordBean.isTransfer()
                && !TextUtils.isEmpty(recordBean.get_content())) {
            if (!TextUtils.isEmpty(inputStr)
                    && recordBean.get_content().contains(inputStr)) {
                // Measured at the list's width, so a row not yet laid out has its width too.
                convertView.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth()
                                - parent.getPaddingLeft() - parent.getPaddingRight(),
                        View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
                // Passes ignoreCase false, so the match stays case-sensitive like the contains
                // check above.
                ellipsizeByKeyword(holder.file_content,
                        recordBean.get_content(),
                        inputStr,
                        false);
            } else {
                holder.file_content.setText(recordBean.get_content());
            }
        } else {
            holder.file_content.setText("...");
        }
        // The click listeners are set again on each call because they capture this position; a
        // recycled row would otherwise report its old position.
        holder.file_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAudioClickListener.onDeleteClick(position);
            }
        });
        holder.file_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAudioClickListener.onShareClick(position);
            }
        });
        return convertView;
    }

    public final class ViewHolder {

        public CheckBox cb_select;
        public TextView file_content;
        public TextView file_name;
        public TextView file_time;
        public TextView file_date;
        public ImageView file_delete;
        public ImageView file_share;

    }

    public void setOnAudioClickListener(OnAudioClickListener onAudioClickListener) {
        this.onAudioClickListener = onAudioClickListener;
    }

    public interface OnAudioClickListener {

        void onDeleteClick(int position);

        void onShareClick(int position);
    }

    /**
     * Sets tv's text so that the first match of keyword is visible within tv's max lines.
     * Single-line views try four layouts in turn, with color spans, and multi-line views choose a
     * first line that centers the match. The width comes from the measure pass in getView.
     */
    private void ellipsizeByKeyword(TextView tv,
                                    String text,
                                    String keyword,
                                    boolean ignoreCase) {
        TextPaint paint = tv.getPaint();
        String searchText = ignoreCase ? text.toLowerCase(Locale.ENGLISH) : text;
        String key = ignoreCase ? keyword.toLowerCase(Locale.ENGLISH) : keyword;

        SpannableString spannable = new SpannableString(text);

        // index is found in the original text and start in the possibly lowercased copy; with
        // ignoreCase false the two are equal.
        int index = text.indexOf(keyword);
        int start = searchText.indexOf(key);
        if (start < 0) {
            tv.setText(text);
            return;
        }

        // A non-positive max-lines value falls back to plain text.
        int maxLine = TextViewCompat.getMaxLines(tv);
        if (maxLine <= 0) {
            tv.setText(text);
            return;
        }

        // Width is the one measured in getView, known before the row is laid out.
        int availableWidth = tv.getMeasuredWidth() - tv.getPaddingLeft() - tv
                .getPaddingRight();

        // For one line, the layouts tried in turn are end ellipsis, keyword roughly centered,
        // start ellipsis, and then a fallback that starts at the keyword.
        if (maxLine < 2) {
            // 先判断末尾省略时能不能放下关键字
            String normalEnd = TextUtils
                    .ellipsize(searchText,
                            paint,
                            availableWidth,
                            TextUtils.TruncateAt.END)
                    .toString();
            // lastLength is the number of characters that fit on one line with an end ellipsis,
            // the ellipsis included.
            int lastLength = normalEnd.length();
            if (normalEnd.contains(key)) {
                tv.setEllipsize(TextUtils.TruncateAt.END);
                Log.e(TAG, "ellipsizeByKeyword: 在结束");
                spannable.setSpan(
                        new ForegroundColorSpan(ContextCompat.getColor(mContext,
                                R.color.blue_color)),
                        index,
                        index + keyword.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setText(spannable);
            } else {
                // 中间位置
                tv.setEllipsize(TextUtils.TruncateAt.END);
                // Moves the start back by half the spare room. For example, 20 characters fit, the
                // keyword is 4 long and sits at 30, so spare is 16 and the text starts at 22,
                // prefixed with the ellipsis, putting the keyword at offset 9.
                int endOfString = lastLength - keyword.length();
                // 获取关键字为中间时显示的起始位置
                start = start - endOfString / 2;
                if (start < 0) {
                    start = 0;
                }
                StringBuilder stringBuilder = new StringBuilder().append(
                        ELLIPSIS_NORMAL).append(text.substring(start));
                String centerStr = TextUtils
                        .ellipsize(stringBuilder.toString(),
                                paint,
                                availableWidth,
                                TextUtils.TruncateAt.END)
                        .toString();
                if (centerStr.contains(key)) {
                    Log.e(TAG, "ellipsizeByKeyword: 中间位置" + centerStr);
                    // The span goes on the full prefixed string, not on centerStr; the TextView's
                    // own END ellipsize trims the tail when drawn.
                    spannable = new SpannableString(stringBuilder.toString());
                    int middleIndex = stringBuilder.toString().indexOf(keyword);
                    spannable.setSpan(new ForegroundColorSpan(ContextCompat
                            .getColor(mContext, R.color.blue_color)),
                            middleIndex,
                            middleIndex + keyword.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv.setText(spannable);
                } else {
                    // A START ellipsis keeps the tail of the text, which shows a keyword near the
                    // end.
                    String normalStart = TextUtils
                            .ellipsize(searchText,
                                    paint,
                                    availableWidth,
                                    TextUtils.TruncateAt.START)
                            .toString();
                    // 取一下整体的最大长度用作对照
                    int totalLength = Math.max(normalStart.length(), lastLength);
                    if (normalStart.contains(key)) {
                        spannable = new SpannableString(normalStart);
                        int endIndex = normalStart.indexOf(key);
                        // 在开始的位置
                        tv.setEllipsize(TextUtils.TruncateAt.START);
                        Log.e(TAG, "ellipsizeByKeyword: 在结束");
                        spannable.setSpan(new ForegroundColorSpan(ContextCompat
                                .getColor(mContext, R.color.blue_color)),
                                endIndex,
                                endIndex + keyword.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tv.setText(spannable);
                    } else {
                        //判断关键字是否太长
                        if (totalLength <= keyword.length()) {
                            //关键字太长
                            Log.e(TAG, "ellipsizeByKeyword: 关键字太长");
                            tv.setEllipsize(TextUtils.TruncateAt.END);
                            StringBuilder stringBuffer = new StringBuilder()
                                    .append(ELLIPSIS_NORMAL)
                                    .append(keyword);
                            spannable = new SpannableString(
                                    stringBuffer.toString());
                            // keyword.indexOf(keyword) is 0, so spanStart is 1, just past the
                            // leading ellipsis.
                            int spanStart = keyword.indexOf(keyword) + 1;
                            spannable.setSpan(new ForegroundColorSpan(
                                            ContextCompat.getColor(mContext,
                                                    R.color.blue_color)),
                                    spanStart,
                                    spanStart + keyword.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            tv.setText(spannable);
                        } else {
                            // Last resort: show the text from the keyword onward, prefixed with
                            // the ellipsis and uncolored.
                            tv.setText(ELLIPSIS_NORMAL + text.substring(index));
                        }
                    }
                }
            }
        } else {
            // 行开始和结束位置
            List<Point> lines = getLineStartAndEnd(tv.getPaint(),
                    searchText,
                    availableWidth);
            // Line ranges come from a StaticLayout at the same width and paint as the view.
            int keywordStartLine = getKeywordLine(start, lines);
            // The end line is the one holding the keyword's last char.
            int keywordEndLine = getKeywordLine(start + key.length() - 1,
                    lines);
            // 关键字占的行数过多不能显示
            if (keywordEndLine - keywordStartLine >= maxLine) {
                // 从关键字开始显示
                tv.setEllipsize(TextUtils.TruncateAt.END);
                tv.setText(ELLIPSIS_NORMAL + text.substring(start));
                return;
            } else {
                int lineCandidate = keywordStartLine + maxLine / 2;
                int maxFirstLine = lines.size() - 1;
                // 计算首行，让关键字所在行尽量处于可见行的中间
                int firstLine = Math.max(Math.min(lineCandidate, maxFirstLine)
                        - (maxLine - 1), 0);
                tv.setEllipsize(TextUtils.TruncateAt.END);
                if (firstLine == 0) {
                    tv.setText(text);
                } else {
                    // 开头补上省略号
                    tv.setText(ELLIPSIS_NORMAL + text
                            .substring(lines.get(firstLine).x));
                }
            }
        }
    }

    /**
     * Returns the first line whose exclusive end offset is past idx; an idx beyond every line
     * returns 0.
     */
    private static int getKeywordLine(int idx, List<Point> lines) {
        for (int i = 0; i < lines.size(); i++) {
            Point lineRange = lines.get(i);
            if (idx < lineRange.y) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Gives each line's start offset in x and exclusive end offset in y, from a StaticLayout with
     * spacing multiplier 1.0, no extra spacing and font padding included.
     */
    private static List<Point> getLineStartAndEnd(TextPaint paint,
                                                  CharSequence str,
                                                  int availableWidth) {
        StaticLayout layout = new StaticLayout(str,
                paint,
                availableWidth,
                Layout.Alignment.ALIGN_NORMAL,
                1.0F,
                0,
                true);
        int lineCount = layout.getLineCount();
        List<Point> linesStartAndEnd = new ArrayList<>();
        for (int i = 0; i < lineCount; i++) {
            linesStartAndEnd
                    .add(new Point(layout.getLineStart(i), layout.getLineEnd(i)));
        }
        return linesStartAndEnd;
    }
}
