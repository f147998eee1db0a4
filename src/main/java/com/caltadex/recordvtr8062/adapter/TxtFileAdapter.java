/*
 * Backs a file list with TxtFileBean rows that show title, content, date and size, and highlights
 * the current search keyword in them. Callers load data through setFileItemList or
 * setFileItemInput, which replace the list, reset the position-keyed selection map and mark every
 * position unselected. Edit mode swaps each row's delete and share icons for a checkbox. Selection
 * state lives in a static map shared by every instance, so the static getters see whatever list
 * was loaded last. When a row's content contains the keyword, getView measures the row and passes
 * the content to ellipsizeByKeyword, which picks the slice of text to show so the keyword lands in
 * the visible lines.
 */
package com.caltadex.recordvtr8062.adapter;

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
import com.caltadex.recordvtr8062.bean.TxtFileBean;
import com.caltadex.recordvtr8062.impl.UpdateTop2Listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Delete and share taps go to OnTxtClickListener, and edit and select-all changes are reported to
 * UpdateTop2Listener so the header can follow them.
 */
public class TxtFileAdapter extends BaseAdapter {
    /**
     * Tag for the Log.e calls in ellipsizeByKeyword.
     */
    final String TAG = "TxtFilesListAdapter";
    private Context mContext;
    private List<TxtFileBean> mFileItemList;
    /**
     * Maps list position to checked state. It stays null until a list is set or setIsSelected
     * runs, and getView, getSelectSize and getSelectList all read it directly.
     */
    private static Map<Integer, Boolean> isSelected;
    /**
     * Search keyword; an empty string means titles are not highlighted and content is shown as is.
     */
    private String inputStr = "";
    private OnTxtClickListener onTxtClickListener;
    /**
     * Only stored and forwarded to the listener; selectAll is what changes the map.
     */
    private boolean isAll = false;
    private boolean isEdit = false;
    private UpdateTop2Listener updateTopListener;

    public TxtFileAdapter(Context mContext, UpdateTop2Listener updateTopListener) {
        this.mContext = mContext;
        this.updateTopListener = updateTopListener;
        this.mFileItemList = new ArrayList<>();
    }

    /**
     * Clears the keyword and starts a fresh map. The map is filled after notifyDataSetChanged,
     * which works because getView skips positions with no entry.
     */
    public void setFileItemList(List<TxtFileBean> mFileItemList) {
        this.mFileItemList = mFileItemList;
        isSelected = new HashMap<Integer, Boolean>();
        inputStr = "";
        this.notifyDataSetChanged();
        if (mFileItemList.size() > 0) {
            isAllNoSelect();
        }
    }

    /**
     * Same reset as setFileItemList, but keeps the keyword so getView highlights matches in titles
     * and content.
     */
    public void setFileItemInput(List<TxtFileBean> mFileItemList, String inputStr) {
        this.mFileItemList = mFileItemList;
        this.inputStr = inputStr;
        isSelected = new HashMap<Integer, Boolean>();
        this.notifyDataSetChanged();
        if (mFileItemList.size() > 0) {
            isAllNoSelect();
        }
    }

    public boolean isEdit() {
        return isEdit;
    }

    /**
     * Tells the header first, then redraws so every row switches between the checkbox and the
     * delete and share icons.
     */
    public void setEdit(boolean edit) {
        isEdit = edit;
        updateTopListener.editeTop(isEdit);
        this.notifyDataSetChanged();
    }

    public boolean isAll() {
        return isAll;
    }

    /**
     * Does not touch the map or redraw; call selectAll(boolean) to change the checkboxes.
     */
    public void setAll(boolean all) {
        isAll = all;
        updateTopListener.selectAll(isAll);
    }

    public static Map<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    public static void setIsSelected(Map<Integer, Boolean> isSelected) {
        TxtFileAdapter.isSelected = isSelected;
    }

    /**
     * Writes keys 0 to size-1, one per current item, so keys always stay valid for getItem.
     */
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


    /**
     * Redraws so the visible checkboxes pick up the new map values.
     */
    public void selectAll(boolean checked) {
        if (checked) {
            isAllSelect();
        } else { // 取消全选
            isAllNoSelect();
        }
        notifyDataSetChanged();
    }

    /**
     * Counts the true entries; the list is built only for its size.
     */
    public static int getSelectSize() {
        List<Integer> list = new ArrayList<Integer>();
        for (Map.Entry<Integer, Boolean> entry : getIsSelected().entrySet()) {
            int key = entry.getKey();
            boolean selected = entry.getValue();
            if (selected) {
                list.add(key);
            }
        }
        return list.size();
    }

    /**
     * 获取选择的数据
     */
    public List<TxtFileBean> getSelectList() {
        List<TxtFileBean> list = new ArrayList<TxtFileBean>();
        // Keys are positions, so each true key maps back to the item at that index of the current
        // list. The result follows the map's iteration order.
        for (Map.Entry<Integer, Boolean> entry : getIsSelected().entrySet()) {
            int key = entry.getKey();
            boolean selected = entry.getValue();
            if (selected) {
                list.add(getItem(key));
            }
        }
        return list;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows.
        return mFileItemList == null ? 0 : mFileItemList.size();
    }


    @Override
    public TxtFileBean getItem(int i) {
        return mFileItemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids change meaning whenever the list is replaced.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        ViewHolder viewHolder;
        // A new row is inflated without a parent and keeps its ViewHolder as its tag; a recycled
        // row reuses that holder, so each child view is looked up only once.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.recordfile_list_item, null);
            viewHolder = new ViewHolder();

            viewHolder.cb_select = view.findViewById(R.id.selected);
            viewHolder.file_name = view.findViewById(R.id.file_name);
            viewHolder.file_content = view.findViewById(R.id.file_content);
            viewHolder.file_time = view.findViewById(R.id.file_time);
            viewHolder.file_date = view.findViewById(R.id.file_date);
            viewHolder.file_delete = view.findViewById(R.id.file_delete);
            viewHolder.file_share = view.findViewById(R.id.file_share);
            view.setTag(viewHolder);
        } else {
            viewHolder = (TxtFileAdapter.ViewHolder) view.getTag();
        }

        final TxtFileBean txtFileBean = mFileItemList.get(position);

        // In edit mode only the checkbox is shown; otherwise only the delete and share icons are.
        if (isEdit) {
            viewHolder.cb_select.setVisibility(View.VISIBLE);
            viewHolder.file_delete.setVisibility(View.GONE);
            viewHolder.file_share.setVisibility(View.GONE);
        } else {
            viewHolder.cb_select.setVisibility(View.GONE);
            viewHolder.file_delete.setVisibility(View.VISIBLE);
            viewHolder.file_share.setVisibility(View.VISIBLE);
        }

        //根据isSelected来设置checkbox的选中状况
        if (isSelected.get(position) != null) {
            // Only positions that have an entry in the map update the checkbox.
            viewHolder.cb_select.setChecked(isSelected.get(position));
        }

        SpannableString spanText = new SpannableString(txtFileBean.get_title());


        // contains("") is true, so the isEmpty test is what stops an empty keyword. Only the first
        // match is colored: title "meeting notes" with keyword "notes" gives a span from 8 to 13.
        if (txtFileBean.get_title().contains(inputStr) && !TextUtils.isEmpty(inputStr)) {
            int startColor = txtFileBean.get_title().indexOf(inputStr);
            spanText.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.blue_color)),
                    startColor,
                    startColor + inputStr.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            viewHolder.file_name.setText(spanText);
        } else {
            viewHolder.file_name.setText(txtFileBean.get_title());
        }

        viewHolder.file_date.setText(txtFileBean.get_date());
        viewHolder.file_time.setText(txtFileBean.get_size());
        // Reset on every bind because ellipsizeByKeyword may switch a recycled row's content view
        // to start ellipsizing.
        viewHolder.file_content.setEllipsize(TextUtils.TruncateAt.END);
        // The keyword match is case-sensitive here, matching the false ignoreCase passed below.
        if (!TextUtils.isEmpty(inputStr) && txtFileBean.get_content().contains(inputStr)) {
            // Measured at the list's width, so a row not yet laid out has its width too.
            view.measure(View.MeasureSpec.makeMeasureSpec(viewGroup.getWidth()
                            - viewGroup.getPaddingLeft() - viewGroup.getPaddingRight(),
                    View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            ellipsizeByKeyword(viewHolder.file_content, txtFileBean.get_content(), inputStr, false);
        } else {
            viewHolder.file_content.setText(txtFileBean.get_content());
        }

        // Listeners are rebuilt on each bind with the current position, so a recycled row reports
        // its new index. setOnTxtMenuClickListener must have been called before an icon is tapped.
        viewHolder.file_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTxtClickListener.onDeleteClick(position);
            }
        });

        viewHolder.file_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTxtClickListener.onShareClick(position);
            }
        });
        return view;
    }

    public void setOnTxtMenuClickListener(OnTxtClickListener onTxtClickListener) {
        this.onTxtClickListener = onTxtClickListener;
    }

    public interface OnTxtClickListener {
        void onDeleteClick(int position);

        void onShareClick(int position);
    }

    /**
     * A single character, so prefixing it shifts every offset in the shown text by one.
     */
    private final String ELLIPSIS_NORMAL = "…";

    /**
     * @param textView   需要设置的TextView
     * @param content    textView展示的所有的内容
     * @param keyword    TextView中需要展示的keyword
     * @param ignoreCase 搜索keyword在content中时是否忽略大小写
     */
    private void ellipsizeByKeyword(TextView textView, String content, String keyword, boolean ignoreCase) {
        //setText需要为富文本类型
        String searchContent;
        String key;
        // Used to measure text width in the single-line branch.
        TextPaint paint = textView.getPaint();
        if (ignoreCase) {
            searchContent = content.toLowerCase(Locale.ENGLISH);
            key = keyword.toLowerCase(Locale.ENGLISH);
        } else {
            searchContent = content;
            key = keyword;
        }

        // Built from the full content and used only when the keyword already fits in the first
        // line.
        SpannableString spanText = new SpannableString(content);

        int startColor = content.indexOf(keyword);

        int index = searchContent.indexOf(key);
        // No match leaves the whole content in place.
        if (index < 0) {
            textView.setText(content);
            return;
        }
        //获取文本显示最大行数
        int maxLines = TextViewCompat.getMaxLines(textView);
        // A non-positive value gives no line count to work with, so the content is shown whole.
        if (maxLines <= 0) {
            textView.setText(content);
            return;
        }

        // The width measured in getView, known before the view is laid out.
        int drawingWidth = textView.getMeasuredWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        // Multi-line case: this branch chooses where the text starts but colors nothing.
        if (maxLines >= 2) {
            // Lays the text out at the drawing width so the line offsets match what the TextView
            // draws.
            List<Point> pairs = getLineStartAndEnd(textView.getPaint(), searchContent, drawingWidth);
            int startLine = getKeywordLine(index, pairs);
            // The end position is the keyword's last character, so it lies within the lines.
            int endLine = getKeywordLine(index + key.length() - 1, pairs);
            if (endLine - startLine < maxLines) {

                // 尽量让关键字所在行居中显示
                int minStart = Math.min(startLine + maxLines / 2, pairs.size() - 1);
                int newStart = Math.max(minStart - (maxLines - 1), 0);

                textView.setEllipsize(TextUtils.TruncateAt.END);
                if (newStart == 0) {
                    textView.setText(content);
                    return;
                }
                // Line offsets come from measuring searchContent, the possibly lowercased copy, but
                // are applied to content. This needs both strings to have the same length, which
                // is true when ignoreCase is false, as it is at the only call in this class.
                String substring = content.substring(pairs.get(newStart).x);
                textView.setText(ELLIPSIS_NORMAL + substring);

            } else {
                textView.setEllipsize(TextUtils.TruncateAt.END);
                // The keyword spans at least maxLines lines, so the text starts at the keyword
                // itself.
                String substring = content.substring(index);
                textView.setText(ELLIPSIS_NORMAL + substring);

            }
        } else {
            // Only maxLines == 1 reaches here. endIndex is the length of what fits on one line,
            // ellipsis included, and serves as the visible window size.
            String ellipsizeEnd = TextUtils.ellipsize(searchContent, paint, drawingWidth, TextUtils.TruncateAt.END).toString();

            int endIndex = ellipsizeEnd.length();
            // The keyword fits in the first visible line, so it is colored in the full content and
            // the TextView trims the end.
            if (ellipsizeEnd.contains(key)) {
                textView.setEllipsize(TextUtils.TruncateAt.END);
                Log.e(TAG, "ellipsizeByKeyword: 在结束");
                spanText.setSpan(
                        new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.blue_color)),
                        startColor,
                        startColor + keyword.length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                textView.setText(spanText);
            } else {

                textView.setEllipsize(TextUtils.TruncateAt.END);
                // Starts the slice so the keyword sits near the middle of a window endIndex long.
                // With endIndex 20, a 4-character keyword and index 50: 50 - 8 = 42, so the
                // keyword lands at offset 9 of middleText.
                int lengthNeed = index - ((endIndex - keyword.length()) / 2);
                int startIndex = lengthNeed < 0 ? 0 : lengthNeed;
                String middleText = ELLIPSIS_NORMAL + content.substring(startIndex);


                // Checks whether the centered slice still shows the keyword once it is fitted to
                // one line.
                String ellipsizeMiddle = TextUtils.ellipsize(middleText, paint, drawingWidth, TextUtils.TruncateAt.END).toString();
                if (ellipsizeMiddle.contains(key)) {
                    Log.e(TAG, "ellipsizeByKeyword: 中间位置" + ellipsizeMiddle);
                    SpannableString spannableString = new SpannableString(middleText);

                    // Offsets are found again in middleText because the leading ellipsis shifts
                    // every index by one.
                    startColor = middleText.indexOf(keyword);
                    spannableString.setSpan(
                            new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.blue_color)),
                            startColor,
                            startColor + keyword.length(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    textView.setText(spannableString);
                    return;
                }
                // Last try: keep the tail of the text and ellipsize its start.
                String ellipsizeStart = TextUtils.ellipsize(searchContent, paint, drawingWidth, TextUtils.TruncateAt.START).toString();
                // The longer of the two fitted lengths decides below whether anything besides the
                // keyword can fit.
                int maxLength = Math.max(ellipsizeStart.length(), endIndex);
                // Colors the keyword inside the tail text, and the TextView ellipsizes at the
                // start to keep that tail.
                if (ellipsizeStart.contains(key)) {
                    SpannableString spannableString = new SpannableString(ellipsizeStart);
                    startColor = ellipsizeStart.indexOf(key);
                    textView.setEllipsize(TextUtils.TruncateAt.START);
                    Log.e(TAG, "ellipsizeByKeyword: 在结束");
                    spannableString.setSpan(
                            new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.blue_color)),
                            startColor,
                            startColor + keyword.length(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    textView.setText(spannableString);
                    return;
                }
                // Only when even the longer of the two ellipsized lengths is no longer than the
                // keyword is the keyword shown alone. Otherwise the text is shown from the keyword.
                if (maxLength <= keyword.length()) {
                    Log.e(TAG, "ellipsizeByKeyword: 关键字太长");
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    String ellipsisKeyword = ELLIPSIS_NORMAL + keyword;


                    SpannableString spannableString = new SpannableString(ellipsisKeyword);

                    // keyword.indexOf(keyword) is 0; the increment skips the one-character
                    // ellipsis so the span covers exactly the keyword.
                    startColor = keyword.indexOf(keyword);
                    startColor++;
                    spannableString.setSpan(
                            new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.blue_color)),
                            startColor,
                            startColor + keyword.length(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    textView.setText(spannableString);
                } else {
                    // Shows the text from the keyword on, uncolored, and lets the TextView trim
                    // the end.
                    textView.setText(ELLIPSIS_NORMAL + content.substring(index));
                }
            }

        }

    }


    private static int getKeywordLine(int index, List<Point> pairs) {
        for (int i = 0; i < pairs.size(); i++) {
            if (index < pairs.get(i).y) {
                return i;
            }
        }
        return 0;
    }

    /**
     * 获取每行的的起始位置和结束位置
     */
    private static List<Point> getLineStartAndEnd(TextPaint paint, CharSequence str, int drawingWidth) {
        // Spacing multiplier 1, no extra spacing and includePad true. The width must be the
        // TextView's drawing width for the offsets to agree with its own wrapping.
        StaticLayout staticLayout = new StaticLayout(str, paint, drawingWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
        int lines = staticLayout.getLineCount();
        List<Point> pairs = new ArrayList<>();
        for (int i = 0; i < lines; i++) {
            pairs.add(new Point(staticLayout.getLineStart(i), staticLayout.getLineEnd(i)));
        }
        return pairs;
    }

    /**
     * Holds a row's child views once they are looked up, stored as the row's tag for reuse.
     */
    public final class ViewHolder {
        public CheckBox cb_select;
        public TextView file_name;
        public TextView file_content;
        public TextView file_time;
        public TextView file_date;
        public ImageView file_delete;
        public ImageView file_share;
    }
}
