/*
 * Provides one reusable dialog with two roles: a message box with confirm and optional cancel, and
 * a rename box that checks a new file name. Each show method sets the isTilte, isMsg and isInput
 * flags, which init turns into visibility. Each one stores exactly one of clickCallBack or
 * editCallBack while clearing the other, so the shared onClick and enter-key handlers know which
 * role is active. A new name passes only if it is non-empty, at least four characters, does not
 * start with a dot, keeps the old last-four-character extension and does not name another existing
 * file in the same folder.
 */
package com.caltadex.recordvtr8062.view;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.tool.Constant;
import com.caltadex.recordvtr8062.tool.Tool;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageShowDialog extends Dialog implements View.OnClickListener {
    private TextView textInfo, textTitle;
    private EditText editTextInput;
    private TextView textViewCancel, textViewSure;
    private Context context;
    private EditCallBack editCallBack;
    private ClickCallBack clickCallBack;
    /**
     * Visibility flags for title, message and input; they take effect only when init runs.
     */
    private boolean isTilte, isMsg, isInput;
    /**
     * Name of the file being renamed, used for the extension comparison and to allow confirming an
     * unchanged name.
     */
    private String oldName;
    /**
     * File being renamed; its parent folder is where the new name is placed and checked.
     */
    private File file;

    public MessageShowDialog(Context context) {
        super(context, R.style.AlertDialogStyle);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.show_dialog);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Width is 85% of the display width, for example 918 pixels on a 1080-pixel-wide display.
        int width = windowManager.getDefaultDisplay().getWidth();
        getWindow().getAttributes().width = (int) (width * 0.85);
        initViews();
    }

    private void initViews() {
        textInfo = findViewById(R.id.tv_msg);
        textTitle = findViewById(R.id.tv_title);
        editTextInput = findViewById(R.id.et_input);
        textViewCancel = findViewById(R.id.tv_no);
        textViewSure = findViewById(R.id.tv_ok);
        textViewCancel.setOnClickListener(this);
        textViewSure.setOnClickListener(this);
    }

    /**
     * Applies the three flags; the cancel button is not covered here and is set by the show
     * methods that need it.
     */
    private void init() {
        if (isTilte) {
            textTitle.setVisibility(View.VISIBLE);
        } else {
            textTitle.setVisibility(View.GONE);
        }
        if (isMsg) {
            textInfo.setVisibility(View.VISIBLE);
        } else {
            textInfo.setVisibility(View.GONE);
        }
        if (isInput) {
            editTextInput.setVisibility(View.VISIBLE);
        } else {
            editTextInput.setVisibility(View.GONE);
        }
    }

    /**
     * With isButton false only the confirm button is visible; the message is shown and the title
     * hidden.
     */
    public void showDialog(String msg, boolean isButton, ClickCallBack clickCallBack) {
        isTilte = false;
        isMsg = true;
        isInput = false;
        if (isButton) {
            textViewCancel.setVisibility(View.VISIBLE);
        } else {
            textViewCancel.setVisibility(View.GONE);
        }
        this.clickCallBack = clickCallBack;
        editCallBack = null;
        textInfo.setText(msg);
        init();
        show();
    }

    /**
     * Message with both buttons and no title.
     */
    public void showDialog(String msg, ClickCallBack clickCallBack) {
        isTilte = false;
        isMsg = true;
        isInput = false;
        textInfo.setText(msg);
        textViewCancel.setVisibility(View.VISIBLE);
        this.clickCallBack = clickCallBack;
        editCallBack = null;
        init();
        show();
    }

    /**
     * Same as the two-argument form, with the title also shown.
     */
    public void showDialog(String msg, String title, ClickCallBack clickCallBack) {
        isTilte = true;
        isMsg = true;
        isInput = false;
        textInfo.setText(msg);
        textTitle.setText(title);
        textViewCancel.setVisibility(View.VISIBLE);
        this.clickCallBack = clickCallBack;
        editCallBack = null;
        init();
        show();
    }

    /**
     * Opens the rename box for the file at allPath, keeping its folder for the result.
     */
    public void showInputDialog(String text,String allPath, EditCallBack editCallBack) {
        isTilte = true;
        isMsg = false;
        isInput = true;
        textViewCancel.setVisibility(View.VISIBLE);
        this.editCallBack = editCallBack;
        clickCallBack = null;
        textTitle.setText(text);
        file = new File(allPath);
        oldName = file.getName();
        editTextInput.setText(oldName);
        // Preselects the name before the last dot so typing replaces it and keeps the extension,
        // for example selecting "clip" in "clip.mp4"; with no dot the whole name is selected.
        if (oldName.contains(".")) {
            int index = oldName.lastIndexOf(".");
            editTextInput.setSelection(0, index);
        } else {
            editTextInput.setSelection(0, oldName.length());
        }
        editTextInput.setFocusable(true);
        editTextInput.setFocusableInTouchMode(true);
        editTextInput.requestFocus();
        editTextInput.setOnEditorActionListener(enterListener);
        // Replaces any earlier filters; each filter returns an empty string to drop an insertion
        // and null to keep it.
        editTextInput.setFilters(new InputFilter[]{emojiFilter, specialCharFilter});
        init();
        show();
        // The keyboard is requested 200 ms later on a Timer thread, after the dialog window
        // exists; the one-shot Timer then ends its thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editTextInput, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
    }

    /**
     * Handles only the IME search action, running the same checks as the confirm button; it
     * returns false on every path, so the key event is never marked consumed.
     */
    private TextView.OnEditorActionListener enterListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                Log.i("---", "回车键操作执行");
                String newName = editTextInput.getText().toString().trim();
                if (editCallBack != null) {
                    if (TextUtils.isEmpty(newName)) {
                        Tool.showToast(context, context.getString(R.string.file_name_empty));
                        return false;
                    }
                    // For example "ab" stops here with a format error, while ".mp4" passes this
                    // check and is stopped by the leading-dot check below.
                    if (newName.length() < 4) {
                        Tool.showToast(context, context.getString(R.string.file_format_error));
                        return false;
                    }
                    // The extensions must match ignoring case. For example, "a.MP4" renamed from
                    // "b.mp4" passes; an old name under 4 characters is taken whole.
                    String newExt = newName.substring(newName.length() - 4, newName.length());
                    String oldExt = oldName.substring(Math.max(oldName.length() - 4, 0), oldName.length());
                    if (newName.substring(0, 1).equals(".")) {
                        Tool.showToast(context, context.getString(R.string.file_name_error));
                        return false;
                    }
                    if (!newExt.toUpperCase().equals(oldExt.toUpperCase())) {
                        Tool.showToast(context, context.getString(R.string.file_format_error));
                        return false;
                    }
                    // Only the final segment is swapped; the folders stay as they are.
                    String newPath = new File(file.getParentFile(), newName).getPath();
                    File newFile = new File(newPath);
                    // Keeping the old name unchanged passes, since only a different name colliding
                    // with an existing file is refused; the selection then covers the part before
                    // the last dot.
                    if (newFile.exists() && !oldName.equals(newName)) {
                        Tool.showToast(context, context.getString(R.string.file_exists));
                        editTextInput.setSelection(0, newName.lastIndexOf("."));
                        return false;
                    }
                    // On success doSure gets the trimmed text, the keyboard is hidden and the
                    // dialog closes.
                    editCallBack.doSure(editTextInput.getText().toString().trim());
                    closeSoftInput(context);
                    dismiss();
                }
            }
            return false;
        }
    };
    private InputFilter emojiFilter = new InputFilter() {
        // The inserted text is dropped whole if any character in it matches one of the listed
        // ranges, because find searches anywhere in it.
        Pattern emoji = Pattern.compile(
                "[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",
                Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Matcher emojiMatcher = emoji.matcher(source);
            if (emojiMatcher.find()) {
                return "";
            }
            return null;
        }
    };

    private InputFilter specialCharFilter = new InputFilter() {
        // matches tests the whole inserted text, so text is dropped only when it consists of
        // exactly one listed character, as when one symbol is typed.
        Pattern pattern = Pattern.compile("[`~!@#$%^&*+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]");

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Matcher matcher = pattern.matcher(source.toString());
            if (matcher.matches()) {
                return "";
            }
            return null;
        }
    };

    /**
     * Same as showInputDialog, except the path is Constant.mLocalPath joined directly to fileName
     * with no separator added, and the cancel button keeps whatever visibility the previous show
     * left.
     */
    public void showFileNameDialog(String text, String fileName, EditCallBack editCallBack) {
        isTilte = true;
        isMsg = false;
        isInput = true;
        this.editCallBack = editCallBack;
        clickCallBack = null;
        textTitle.setText(text);
        file = new File(Constant.mLocalPath + fileName);
        oldName = file.getName();
        editTextInput.setText(oldName);
        if (oldName.contains(".")) {
            int lastIndexOf = oldName.lastIndexOf(".");
            editTextInput.setSelection(0, lastIndexOf);
        } else {
            editTextInput.setSelection(0, oldName.length());
        }
        editTextInput.setFocusable(true);
        editTextInput.setFocusableInTouchMode(true);
        editTextInput.requestFocus();
        editTextInput.setOnEditorActionListener(enterListener);
        editTextInput.setFilters(new InputFilter[]{emojiFilter, specialCharFilter});
        init();
        show();
        // Same delayed keyboard request as in showInputDialog.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editTextInput, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
    }

    public boolean isShow() {
        return isShowing();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_ok:
                // In rename mode a failed check shows a toast and returns, leaving the dialog
                // open; only a valid name reaches doSure.
                String newName = editTextInput.getText().toString().trim();
                if (editCallBack != null) {
                    if (TextUtils.isEmpty(newName)) {
                        Tool.showToast(context, context.getString(R.string.file_name_empty));
                        return;
                    } else if (newName.length() < 4) {
                        Tool.showToast(context, context.getString(R.string.file_format_error));
                        return;
                    } else {
                        String newExt = newName.substring(newName.length() - 4, newName.length());
                        String oldExt = oldName.substring(Math.max(oldName.length() - 4, 0), oldName.length());
                        if (newName.substring(0, 1).equals(".")) {
                            Tool.showToast(context, context.getString(R.string.file_name_error));
                            return;
                        }
                        if (!newExt.toUpperCase().equals(oldExt.toUpperCase())) {
                            Tool.showToast(context, context.getString(R.string.file_format_error));
                            return;
                        }
                        String newPath = new File(file.getParentFile(), newName).getPath();
                        File newFile = new File(newPath);
                        if (newFile.exists() && !oldName.equals(newName)) {
                            Tool.showToast(context, context.getString(R.string.file_exists));
                            editTextInput.setSelection(0, newName.lastIndexOf("."));
                            return;
                        }
                        editCallBack.doSure(editTextInput.getText().toString().trim());
                        closeSoftInput(context);
                    }
                }
                // For message dialogs clickCallBack is set and editCallBack is null, so only this
                // call runs before dismissing.
                if (clickCallBack != null) {
                    clickCallBack.doSure();
                }
                dismiss();
                break;
            case R.id.tv_no:
                // Cancel runs whichever callback the last show method stored, then closes the
                // dialog without any checks.
                if (editCallBack != null) {
                    editCallBack.doCancel();
                    closeSoftInput(context);
                }
                if (clickCallBack != null) {
                    clickCallBack.doCancel();
                }
                dismiss();
                break;
        }
    }

    /**
     * doSure receives the trimmed name only after all checks pass; doCancel runs on the cancel
     * button.
     */
    public interface EditCallBack {
        void doSure(String newName);

        void doCancel();
    }

    /**
     * Used by the message dialogs: doSure on confirm, doCancel on cancel.
     */
    public interface ClickCallBack {
        void doSure();

        void doCancel();
    }

    /**
     * Hides the keyboard for this dialog's window; the context parameter only supplies the system
     * service.
     */
    public void closeSoftInput(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(MessageShowDialog.this.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Returns true as soon as any char falls outside the ranges accepted by isEmojiCharacter, such
     * as either half of a surrogate pair (0xD800 to 0xDFFF), so a string holding a character above
     * 0xFFFF returns true; an empty string returns false.
     */
    public static boolean containsEmoji(String source) {
        int len = source.length();
        for (int i = 0; i < len; i++) {
            char codePoint = source.charAt(i);
            if (!isEmojiCharacter(codePoint)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Accepts 0x0, tab, line feed, carriage return, 0x20 to 0xD7FF and 0xE000 to 0xFFFD.
     */
    private static boolean isEmojiCharacter(char codePoint) {
        return (codePoint == 0x0) ||
                (codePoint == 0x9) ||
                (codePoint == 0xA) ||
                (codePoint == 0xD) ||
                ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) ||
                ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) ||
                ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
    }
}
