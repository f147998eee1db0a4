/*
 * Feeds a list view with directory and recording rows, keeps a checked state per row position for
 * edit mode, and highlights a search string in titles and content. setFileItemList or
 * setFileItemInput replaces the list, resets every mark to false and redraws. getView then binds
 * each row from the edit flag, the marks and the search string. selectAll, getSelectSize and
 * getSelectList work on the same marks, which sit in a static map keyed by position. When
 * recording content holds the search string, ellipsizeByKeyword picks the part to show, using
 * getLineStartAndEnd and getKeywordLine when the view allows more than one line.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.bean.DirRecordFileBean;
import com.caltadex.recordvtr8062.impl.UpdateTopListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DirFileAdapter extends BaseAdapter {
    final String TAG = "FileAdapter";
    private List<DirRecordFileBean> mFileItemList;
    private Context mContext;
    private OnFileItemClickListener onFileItemClickListener;
    /**
     * Row position to checked state. It is static, so getIsSelected and setIsSelected work without
     * an instance and every adapter shares this one map. It stays null until setFileItemList or
     * setFileItemInput runs, and getView reads it.
     */
    private static Map<Integer, Boolean> isSelected;
    private UpdateTopListener updateTopListener;
    /**
     * Only stored and passed on to the listener by setAll; selectAll takes its own flag and does
     * not read this one.
     */
    private boolean isAll = false;
    /**
     * When true, getView shows each row's checkbox and hides its share menu.
     */
    private boolean isEdit = false;
    /**
     * A single ellipsis character, put in front of text that is shown from a point past its start.
     */
    private final String ELLIPSIS_NORMAL = "…";
    /**
     * Search string to highlight; an empty string means none. It is null until a list is set, and
     * getView needs it non-null.
     */
    private String inputStr;


    public boolean isEdit() {
        return isEdit;
    }

    public void setEdit(boolean edit) {
        isEdit = edit;
        // The listener is told first, then every row is redrawn so checkboxes and menus swap
        // visibility.
        updateTopListener.updateTop(isEdit);
        this.notifyDataSetChanged();
    }


    public boolean isAll() {
        return isAll;
    }

    public void setAll(boolean all) {
        isAll = all;
        // Unlike setEdit, this neither redraws rows nor changes any mark; selectAll does that.
        updateTopListener.updateTop(isAll);
    }


    public DirFileAdapter(Context mContext, UpdateTopListener updateTopListener) {
        this.mContext = mContext;
        this.updateTopListener = updateTopListener;
        // The list starts empty, while inputStr and the selection map stay null until
        // setFileItemList or setFileItemInput runs.
        mFileItemList = new ArrayList<>();
    }

    public void setFileItemList(List<DirRecordFileBean> mFileItemList) {
        this.mFileItemList = mFileItemList;
        // A new map on each call drops the marks of the previous list, since marks are positions
        // and would not match the new rows.
        isSelected = new HashMap<>();
        // Clears any search, so no row is highlighted.
        inputStr = "";

        if (mFileItemList.size() > 0) {
            // Puts one false entry per position; an empty list leaves the map empty, so
            // getSelectSize then returns 0.
            isAllNoSelect();
        }

        notifyDataSetChanged();
    }

    /**
     * Works like setFileItemList but keeps a search string for getView to highlight; the string
     * must not be null, since getView calls contains with it.
     */
    public void setFileItemInput(List<DirRecordFileBean> mFileItemList, String inputStr) {
        this.mFileItemList = mFileItemList;
        this.inputStr = inputStr;
        isSelected = new HashMap<>();

        if (mFileItemList.size() > 0) {
            isAllNoSelect();
        }

        notifyDataSetChanged();
    }

    public static Map<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    public static void setIsSelected(Map<Integer, Boolean> isSelected) {
        DirFileAdapter.isSelected = isSelected;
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

    /**
     * Marks or unmarks every position of the current list, then redraws so the checkboxes follow.
     */
    public void selectAll(boolean isAll) {
        if (isAll) {
            isAllSelect();
        } else {
            isAllNoSelect();
        }

        notifyDataSetChanged();
    }

    /**
     * Counts the entries whose value is true. For marks {0:true, 1:false, 2:true} it returns 2.
     * Because it is static, it reads the shared map.
     */
    public static int getSelectSize() {
        List<Integer> mLists = new ArrayList<>();
        for (Map.Entry<Integer, Boolean> entry : getIsSelected().entrySet()) {
            int key = entry.getKey();
            boolean value = entry.getValue();

            if (value) {
                mLists.add(key);
            }
        }

        return mLists.size();
    }


    /**
     * Maps each checked key of this class's selection map to an item here.
     */
    public List<DirRecordFileBean> getSelectList() {
        // The result follows the HashMap's iteration order, which need not be row order.
        List<DirRecordFileBean> mLists = new ArrayList<>();
        for (Map.Entry<Integer, Boolean> entry : getIsSelected().entrySet()) {
            int key = entry.getKey();
            boolean value = entry.getValue();

            if (value) {
                mLists.add(getItem(key));
            }
        }

        return mLists;
    }


    @Override
    public int getCount() {
        // Returns 0 for a null list, which setFileItemList can store.
        return mFileItemList == null ? 0 : mFileItemList.size();
    }

    @Override
    public DirRecordFileBean getItem(int position) {
        return mFileItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null) {
            // Child views are looked up once per inflated row and kept in its tag, so recycled
            // rows reuse them.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.audiofile_list_item, null);
            mHolder = new ViewHolder();
            mHolder.fileLayout = convertView.findViewById(R.id.fileLayout);
            mHolder.cb_select = convertView.findViewById(R.id.selected);
            mHolder.file_img = convertView.findViewById(R.id.file_img);
            mHolder.file_name = convertView.findViewById(R.id.file_name);
            mHolder.file_content = convertView.findViewById(R.id.file_content);
            mHolder.file_time = convertView.findViewById(R.id.file_time);
            mHolder.file_date = convertView.findViewById(R.id.file_date);
            mHolder.file_menu = convertView.findViewById(R.id.file_menu);

            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        // A recycled row can carry any earlier state, so each bind resets the image, visibility
        // and text instead of relying on the layout's defaults.
        mHolder.file_menu.setImageResource(R.drawable.select_share);
        if (isEdit) {
            mHolder.cb_select.setVisibility(View.VISIBLE);
            mHolder.file_menu.setVisibility(View.GONE);
        } else {
            mHolder.cb_select.setVisibility(View.GONE);
            mHolder.file_menu.setVisibility(View.VISIBLE);
        }

        DirRecordFileBean mAudioFile = mFileItemList.get(position);
        // A position with no entry keeps whatever check state the recycled view already had.
        if (isSelected.get(position) != null) {
            mHolder.cb_select.setChecked(isSelected.get(position));
        }

        // Every bind reports to the listener, true for rows that are not USB directories, so the
        // last row bound makes the latest call.
        if (mAudioFile.isUsbDir()) {
            updateTopListener.updateTop(false);
        } else {
            updateTopListener.updateTop(true);
        }

        // Directory rows show only the name, plus the image unless the row is a USB directory.
        // They return before the click listener is set, and their menu is hidden.
        if (mAudioFile.isDir()) {
            mHolder.file_menu.setVisibility(View.GONE);
            mHolder.file_date.setVisibility(View.GONE);
            mHolder.file_time.setVisibility(View.GONE);
            mHolder.file_name.setText(mAudioFile.get_title());
            mHolder.file_content.setVisibility(View.GONE);

            if (mAudioFile.isUsbDir()) {
                mHolder.file_img.setVisibility(View.GONE);
            } else {
                mHolder.file_img.setVisibility(View.VISIBLE);
            }
            return convertView;
        } else {
            mHolder.file_menu.setVisibility(View.VISIBLE);
            mHolder.file_date.setVisibility(View.VISIBLE);
            mHolder.file_time.setVisibility(View.VISIBLE);
            mHolder.file_menu.setVisibility(View.VISIBLE);
            mHolder.file_img.setVisibility(View.GONE);
            mHolder.file_content.setVisibility(View.VISIBLE);

            SpannableString mSpannableString = new SpannableString(mAudioFile.get_title());
            // An empty search would match every title, so isEmpty excludes it. Only the first
            // match is coloured: for the title rec_meeting and the search meet, characters 4 to 7
            // turn blue.
            if (mAudioFile.get_title().contains(inputStr) && !TextUtils.isEmpty(inputStr)) {
                ForegroundColorSpan mSpan = new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.blue_color));
                int start = mAudioFile.get_title().indexOf(inputStr);
                mSpannableString.setSpan(mSpan, start, start + inputStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                mHolder.file_name.setText(mSpannableString);
            } else {
                mHolder.file_name.setText(mAudioFile.get_title());
            }

            mHolder.file_date.setText(mAudioFile.get_desTime());
            mHolder.file_time.setText(mAudioFile.get_longTime());

            // End truncation is set before the text, so long content ends in an ellipsis;
            // ellipsizeByKeyword may switch it to START.
            mHolder.file_content.setEllipsize(TextUtils.TruncateAt.END);
            if (!TextUtils.isEmpty(mAudioFile.get_content())) {
                if (TextUtils.isEmpty(inputStr)) {
                    mHolder.file_content.setText(mAudioFile.get_content());
                } else {
                    // Only content that holds the search reaches ellipsizeByKeyword, and the match
                    // is case-sensitive because false is passed.
                    if (mAudioFile.get_content().contains(inputStr)) {
                        // Measured at the list's width, so a row not yet laid out has its width too.
                        convertView.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth()
                                        - parent.getPaddingLeft() - parent.getPaddingRight(),
                                View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
                        ellipsizeByKeyword(mHolder.file_content, mAudioFile.get_content(), inputStr, false);
                    } else {
                        mHolder.file_content.setText(mAudioFile.get_content());
                    }
                }
            } else {
                // Null or empty content shows three dots.
                mHolder.file_content.setText("...");
            }
        }

        // A new listener on each bind captures this row's position, so a recycled view reports the
        // row it now shows.
        mHolder.file_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFileItemClickListener.onFileItemClick(v, position);
            }
        });

        return convertView;
    }

    /**
     * Holds a row's child views in its tag, so getView finds them without searching again.
     */
    public final class ViewHolder {
        RelativeLayout fileLayout;
        CheckBox cb_select;
        ImageView file_img;
        TextView file_name;
        TextView file_content;
        TextView file_date;
        TextView file_time;
        ImageView file_menu;
    }

    /**
     * Must be set before any menu is tapped, since the click handler calls it directly.
     */
    public void setOnFileItemClickListener(OnFileItemClickListener onFileItemClickListener) {
        this.onFileItemClickListener = onFileItemClickListener;
    }

    public void setUpdateTopListener(UpdateTopListener updateTopListener) {
        this.updateTopListener = updateTopListener;
    }

    /**
     * Receives the tapped menu view and the position of its row.
     */
    public interface OnFileItemClickListener {
        void onFileItemClick(View v, int position);
    }

    /**
     * Chooses which part of text to show so the keyword stays visible within the view's maxLines,
     * colouring it blue on the single-line path. The view must already be measured (getView does
     * so): a width of 0 gives no room to measure.
     */
    private void ellipsizeByKeyword(TextView textView, String text, String keyword,
                                    boolean ignoredCase) {
        TextPaint paint = textView.getPaint();
        // With ignoredCase false, as getView passes it, the lowercase variables hold the text and
        // keyword unchanged.
        String lowercaseText = ignoredCase ? text.toLowerCase(Locale.ENGLISH) : text;
        String lowercaseKeyword = ignoredCase ? keyword.toLowerCase(Locale.ENGLISH) : keyword;
        SpannableString mSpannableString = new SpannableString(text);
        // Index in the original text, used for colouring; keywordIndex below is the index used to
        // search and split the text.
        int keywordStartIndex = text.indexOf(keyword);
        int keywordIndex = lowercaseText.indexOf(lowercaseKeyword);
        if (keywordIndex < 0) {
            textView.setText(text);
            return;
        }

        // With no usable line limit (0 or less), the whole text is shown.
        int maxLines = TextViewCompat.getMaxLines(textView);
        if (maxLines <= 0) {
            textView.setText(text);
            return;
        }

        // Width left for text inside the view's padding, taken from the measure pass that getView
        // made.
        int availableWidth = textView.getMeasuredWidth() - textView.getPaddingLeft() -
                textView.getPaddingRight();

        // On the single-line path, tries in order the end-truncated text, a window centred on the
        // keyword, the start-truncated text, and then the keyword alone.
        if (maxLines < 2) {
            String ellipsizeEnd = TextUtils.ellipsize(lowercaseText, paint, availableWidth,
                    TextUtils.TruncateAt.END).toString();

            int ellipsizeEndLength = ellipsizeEnd.length();
            // The keyword already fits before the end ellipsis, so it is coloured where it sits in
            // the full text.
            if (ellipsizeEnd.contains(lowercaseKeyword)) {
                textView.setEllipsize(TextUtils.TruncateAt.END);
                Log.e(TAG, "ellipsizeByKeyword: 在结束" );
                mSpannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.blue_color)), keywordStartIndex, keywordStartIndex + keyword.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                textView.setText(mSpannableString);
                return;
            } else {
                textView.setEllipsize(TextUtils.TruncateAt.END);
                // Centres the keyword in a window as long as the visible end-truncated text. With
                // 20 visible characters and a 4-character keyword at index 30: leftLength is 8 and
                // startIndex is 22, so after the ellipsis the shown text begins 8 characters
                // before the keyword.
                int leftLength = (ellipsizeEndLength - keyword.length()) / 2;
                int startIndex = keywordIndex - leftLength;
                // Clamps for a keyword near the start, so substring stays in range.
                if (startIndex < 0) {
                    startIndex = 0;
                }
                String mSubText = ELLIPSIS_NORMAL + text.substring(startIndex);

                String mMiddle = TextUtils.ellipsize(mSubText, paint, availableWidth,
                        TextUtils.TruncateAt.END).toString();
                if (mMiddle.contains(lowercaseKeyword)) {
                    Log.e(TAG, "ellipsizeByKeyword: 中间位置" + mMiddle);
                    SpannableString mEllipsizeString = new SpannableString(mSubText);
                    // The keyword's index in mSubText is one past the leading ellipsis plus the
                    // characters kept before it.
                    int keywordMiddleStartIndex = mSubText.indexOf(keyword);
                    mEllipsizeString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.blue_color)), keywordMiddleStartIndex, keywordMiddleStartIndex + keyword.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    textView.setText(mEllipsizeString);
                } else {
                    String ellipsizeStart = TextUtils.ellipsize(lowercaseText, paint, availableWidth,
                            TextUtils.TruncateAt.START).toString();
                    int ellipsizeStartLength = ellipsizeStart.length();
                    // Keeps the longer of the two visible lengths, to compare with the keyword
                    // length below.
                    ellipsizeEndLength = ellipsizeEndLength > ellipsizeStartLength ? ellipsizeEndLength : ellipsizeStartLength;

                    // The keyword shows when the start is truncated, so it is coloured inside that
                    // truncated string, which begins with an ellipsis.
                    if (ellipsizeStart.contains(lowercaseKeyword)) {
                        SpannableString mStartString = new SpannableString(ellipsizeStart);
                        keywordStartIndex = ellipsizeStart.indexOf(lowercaseKeyword);
                        textView.setEllipsize(TextUtils.TruncateAt.START);
                        Log.e(TAG, "ellipsizeByKeyword: 在结束" );
                        mStartString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.blue_color)), keywordStartIndex, keywordStartIndex + keyword.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        textView.setText(mStartString);
                    } else {
                        // Nothing that fits is longer than the keyword, so only the ellipsis and
                        // the keyword are shown. The keyword is coloured from index 1, just past
                        // the ellipsis.
                        if (ellipsizeEndLength <= keyword.length()) {
                            Log.e(TAG, "ellipsizeByKeyword: 关键字太长" );
                            textView.setEllipsize(TextUtils.TruncateAt.END);
                            String mLastStr = ELLIPSIS_NORMAL + keyword;
                            SpannableString mLastSpannable = new SpannableString(mLastStr);
                            int keyStart = keyword.indexOf(keyword) + 1;

                            mLastSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.blue_color)), keyStart, keyStart + keyword.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            textView.setText(mLastSpannable);
                        } else {
                            // Otherwise the text is shown from the keyword onward, uncoloured, and
                            // the view's end truncation cuts the rest.
                            textView.setText(ELLIPSIS_NORMAL + text.substring(keywordIndex));
                        }
                    }
                }
            }
        } else {
            // On the multi-line path, lays the text out at the view's width to find the lines that
            // hold the keyword's first and last characters.
            List<Point> lineStartAndEnd = getLineStartAndEnd(textView.getPaint(),
                    lowercaseText, availableWidth);
            int keywordStartLine = getKeywordLine(keywordIndex, lineStartAndEnd);
            int keywordEndLine = getKeywordLine(keywordIndex + lowercaseKeyword.length() - 1,
                    lineStartAndEnd);
            // Counts the line breaks inside the keyword; it is 0 when the keyword sits on one
            // line.
            int visibleLines = keywordEndLine - keywordStartLine;
            if (visibleLines < maxLines) {
                // The keyword can be shown entirely.
                int newStartLine = keywordStartLine + maxLines / 2;
                if (newStartLine >= lineStartAndEnd.size()) {
                    newStartLine = lineStartAndEnd.size() - 1;
                }
                // Steps back from the last shown line to the first shown line. With maxLines 3
                // and the keyword on line 5: 5+1=6, then 6-2=4.
                newStartLine = newStartLine - (maxLines - 1);
                if (newStartLine < 0) {
                    newStartLine = 0;
                }
                textView.setEllipsize(TextUtils.TruncateAt.END);
                // A start line of 0 needs no leading ellipsis, so the whole text is shown. No text
                // on this path is coloured.
                if (newStartLine == 0) {
                    textView.setText(text);
                    return;
                }
                // Point.x holds the offset where that line starts in the text.
                int startPos = lineStartAndEnd.get(newStartLine).x;
                String newText = ELLIPSIS_NORMAL + text.substring(startPos);
                textView.setText(newText);
            } else {
                // The keyword spans more lines than fit, so just ellipsize
                // the end.
                textView.setEllipsize(TextUtils.TruncateAt.END);
                String newText = ELLIPSIS_NORMAL + text.substring(keywordIndex);
                textView.setText(newText);
            }
        }

    }

    /**
     * Returns the first line whose exclusive end offset (Point.y) lies past the index, which is
     * the line holding that character. An index past every line gives 0.
     */
    private static int getKeywordLine(int keywordIndex, List<Point> lineStartAndEnd) {
        for (int i = 0; i < lineStartAndEnd.size(); i++) {
            Point start = lineStartAndEnd.get(i);
            if (keywordIndex < start.y) {
                return i;
            }
        }
        return 0;

    }

    /**
     * Breaks the text as a StaticLayout draws it at availableWidth with normal line spacing. It
     * returns one Point per line, with x as the start offset and y as the exclusive end offset,
     * which getKeywordLine compares against.
     */
    private static List<Point> getLineStartAndEnd(TextPaint paint, CharSequence text,
                                                  int availableWidth) {
        StaticLayout layout = new StaticLayout(text, paint, availableWidth, Layout.Alignment.ALIGN_NORMAL,
                1.0f, 0.0f, true);
        int lineCount = layout.getLineCount();
        List<Point> result = new ArrayList<>();
        for (int i = 0; i < lineCount; i++) {
            result.add(new Point(layout.getLineStart(i), layout.getLineEnd(i)));
        }
        return result;
    }
}
