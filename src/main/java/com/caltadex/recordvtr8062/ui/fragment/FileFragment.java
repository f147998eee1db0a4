/*
 * Shows files in three swipeable pages: a folder browser for the voice recorder's storage, the
 * phone's local recordings, and transcription text files. showPageChange is the single reload
 * path. It reads viewItem and dirPath, then either starts the page's loader task or builds the OTG
 * root entry itself, and mHandler receives every result by message code (10 or 11, 12, 13) to fill
 * the matching adapter or show the empty text. A search bar filters the list already held for the
 * current page, and edit mode on the local and text pages collects a selection that a bottom
 * dialog deletes. A receiver registered in onCreateView and unregistered in onDestroy turns
 * refresh and removal broadcasts into handler messages 1 and 2, which pick the storage root before
 * reloading.
 */
package com.caltadex.recordvtr8062.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.adapter.AudioFileAdapter;
import com.caltadex.recordvtr8062.adapter.DirFileAdapter;
import com.caltadex.recordvtr8062.adapter.FilePagerAdapter;
import com.caltadex.recordvtr8062.adapter.TxtFileAdapter;
import com.caltadex.recordvtr8062.bean.DirRecordFileBean;
import com.caltadex.recordvtr8062.bean.RecordingFileBean;
import com.caltadex.recordvtr8062.bean.TxtFileBean;
import com.caltadex.recordvtr8062.impl.UpdateTop2Listener;
import com.caltadex.recordvtr8062.impl.UpdateTopListener;
import com.caltadex.recordvtr8062.tool.AudioDirListTask;
import com.caltadex.recordvtr8062.tool.Constant;
import com.caltadex.recordvtr8062.tool.FileUtils;
import com.caltadex.recordvtr8062.tool.LocalAudioListTask;
import com.caltadex.recordvtr8062.tool.PinyinUtils;
import com.caltadex.recordvtr8062.tool.Tool;
import com.caltadex.recordvtr8062.tool.TxtListTask;
import com.caltadex.recordvtr8062.ui.PlayRecord2Activity;
import com.caltadex.recordvtr8062.ui.PlayRecordActivity;
import com.caltadex.recordvtr8062.ui.PreviewTxtActivity;
import com.caltadex.recordvtr8062.view.BottomDialog2;
import com.caltadex.recordvtr8062.view.ClearEditText;
import com.caltadex.recordvtr8062.view.LoadingDialog;
import com.caltadex.recordvtr8062.view.MessageShowDialog;
import com.caltadex.recordvtr8062.view.OTGReadFailDialog;
import com.library.tabstrip.PagerSlidingTabStrip;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides being a Fragment, the class receives share and delete clicks from the three adapters and
 * header callbacks from the adapters built with it as listener. It also receives touch events from
 * the three list views, so it can hold them still during an empty search.
 */
public class FileFragment extends Fragment implements DirFileAdapter.OnFileItemClickListener,
        AudioFileAdapter.OnAudioClickListener,
        TxtFileAdapter.OnTxtClickListener, View.OnTouchListener, UpdateTopListener, UpdateTop2Listener {
    final String TAG = "FileFragment";
    RelativeLayout titleLayout;
    PagerSlidingTabStrip pagerTab;
    ViewPager fileViewpager;
    TextView editFile;
    TextView tvCancel;
    TextView tvAll;
    //搜索
    LinearLayout searchLayout;
    ImageView searchFile;
    TextView cancelSearch;
    ClearEditText searchEdit;
    /**
     * True only between toSearch and either cancelSearch or the next showPageChange; onTouch reads
     * it together with an empty search field to swallow list touches.
     */
    private boolean isSearch = false;
    //是否有OTG连接USB设备
    private boolean isUsbConn = false;
    private FilePagerAdapter mPagerAdapter;
    private TxtFileAdapter mTxtFileAdapter;
    private AudioFileAdapter mAudioFileAdapter;
    private DirFileAdapter mFileAdapter;
    /**
     * Index of the visible page: 0 recorder, 1 local recordings, 2 text files, matching the order
     * of views in initNavigation. showPageChange, updateListUI, the edit and select-all buttons,
     * delete and share all branch on it, so it must be set before showPageChange runs.
     */
    private int viewItem = 0;
    private MyReceiver mReceiver;
    private View recordView, localView, txtView;
    private TextView fileRoot;
    private View lineView;
    private LoadingDialog loadingDialog;
    private MessageShowDialog messageShowDialog;
    private OTGReadFailDialog mOTGReadFailDialog;
    private ListView recordListView, localListView, txtListView;
    private TextView recordNoFile, localNoFile, txtNoFile;
    private FrameLayout localFileLayout, recordFileLayout, txtFileLayout;
    private View recordView2, localView2, txtView2;
    private DirRecordFileBean dirRecordFileBean;
    private RecordingFileBean recordFileBean;
    /**
     * The local recording tapped last; handler case 15 reads it after a stop broadcast to open the
     * player, so it must stay unchanged until that polling ends.
     */
    RecordingFileBean mRecordingFileBean;
    private TxtFileBean txtFileBean;
    /**
     * Folder shown on the recorder page. Item clicks move it down and the root label moves it up;
     * handler cases 1 and 2 reset it to a storage root or the OTG path.
     */
    private String dirPath = "/storage";
    /**
     * Starts true and only onHiddenChanged changes it, so onResume reloads nothing until the
     * hosting activity has shown this fragment through show or hide at least once.
     */
    private boolean isHidden = true;
    /**
     * Single bottom action sheet shared by both edit modes; every path in this class that leaves
     * edit mode dismisses it.
     */
    private BottomDialog2 bottomDialog;
    /**
     * One-shot permission for showPageChange's OTG shortcut on page 0. onResume, onHiddenChanged
     * and handler case 1 set it, and every page-0 run of showPageChange clears it, whichever
     * branch it takes.
     */
    private boolean isInit;

    private TextView.OnEditorActionListener EnterListener = new TextView.OnEditorActionListener() {

        // Both paths return false, so after the search key hides the keyboard the field still gets
        // its default editor-action handling; the filter itself runs from the TextWatcher, not
        // here.
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Enter键
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                Log.i("---", "回车键操作执行");
                closeSoftInput();
                return false;
            }
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_files_fragment, null);
        // ButterKnife.bind hooks the @OnClick method below to the inflated layout, so the header
        // buttons respond only after this call.
        ButterKnife.bind(this, view);
        initView();
        initReceiver();
        // With an OTG device already reported, message 1 first probes which storage root holds
        // recordings and sets dirPath; otherwise the current page loads straight from the default
        // "/storage".
        if (Constant.isOTGConnected) {
            mHandler.sendEmptyMessage(1);
        } else {
            showPageChange();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload only while visible. Clearing the recorder list and setting isInit lets
        // showPageChange rebuild the OTG root entry when dirPath already points at the OTG path.
        if (!isHidden) {
            isInit = true;
            //刷新页面
            mDirRecordFileList.clear();
            showPageChange();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e(TAG, "onHiddenChanged: " + hidden);
        isHidden = hidden;
        // Same refresh as onResume, run each time the fragment is shown again; isHidden is stored
        // first so a later onResume knows the fragment is visible.
        if (!hidden) {//当前Fragment为显示状态
            //刷新页面
            mDirRecordFileList.clear();
            isInit = true;
            showPageChange();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initView() {
        // The three page layouts are inflated with no parent; the ViewPager adapter built in
        // initNavigation attaches them, and every list, empty-text and overlay view is looked up
        // here once.
        recordView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_record_files, null);
        fileRoot = recordView.findViewById(R.id.tv_root);
        lineView = recordView.findViewById(R.id.line_view);
        recordListView = recordView.findViewById(R.id.fileList);
        recordNoFile = recordView.findViewById(R.id.noFile);
        recordFileLayout = recordView.findViewById(R.id.recordfileLayout);
        recordView2 = recordView.findViewById(R.id.recordView);

        fileRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves one level up and does nothing at "/storage". Trace: from
                // "/storage/X/VOICE/a" the parent ends in VOICE, so it steps again to
                // "/storage/X". From "/storage/X/a" the parent "/storage/X" is neither "storage"
                // nor "0", so dirPath jumps straight to "/storage". From "/storage/emulated/0/a"
                // it stays at "/storage/emulated/0".
                if (mFileAdapter != null && !dirPath.equals("/storage")) {
                    //返回上一级目录
                    dirPath = new File(dirPath).getParent();
                    Tool.write_log("根目录====1====" + dirPath);
                    if (new File(dirPath).getName().equals("VOICE")) {
                        dirPath = new File(dirPath).getParent();
                        Tool.write_log("根目录====2====" + dirPath);
                    } else {
                        if (!new File(dirPath).getName().equals("storage") && !new File(dirPath).getName().equals("0")) {
                            //当前为最上一级目录
                            dirPath = "/storage";
                        }
                    }
                    Log.e(TAG, "onClick: 根目录========" + dirPath);
                    showPageChange();
                }
            }
        });
        localView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_local_files, null);
        localListView = localView.findViewById(R.id.fileList);
        localNoFile = localView.findViewById(R.id.noFile);
        localFileLayout = localView.findViewById(R.id.localfileLayout);
        localView2 = localView.findViewById(R.id.localView);

        txtView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_txt_files, null);
        txtListView = txtView.findViewById(R.id.fileList);
        txtNoFile = txtView.findViewById(R.id.noFile);
        txtFileLayout = txtView.findViewById(R.id.txtfileLayout);
        txtView2 = txtView.findViewById(R.id.txtView);

        //点击录音笔列表项
        recordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter item decides the action: a folder replaces dirPath and reloads the
                // page, and a file is handed as an extra to PlayRecordActivity.
                DirRecordFileBean fileBean = mFileAdapter.getItem(position);
                if (fileBean.isDir()) {
                    //如果点击的是目录则跳转到该目录
                    dirPath = fileBean.get_path();
                    showPageChange();
                } else {
                    closeSoftInput();
                    Intent intent = new Intent(getActivity(), PlayRecordActivity.class);
                    intent.putExtra("recordingFile_bean", fileBean);
                    startActivity(intent);
                }
            }
        });
        recordListView.setOnTouchListener(this);
        //点击本地列表项
        localListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside edit mode a tap plays the recording, but while Constant.isSpeech or
                // Constant.isRecord is set the user must first confirm stopping it through
                // toTranFile. In edit mode the tap only toggles the row's checkbox.
                if (!mAudioFileAdapter.isEdit()) {
                    closeSoftInput();
                    mRecordingFileBean = mAudioFileAdapter.getItem(position);
                    if (Constant.isSpeech||Constant.isRecord){
                        toTranFile();
                    } else {
                        Intent intent = new Intent(getActivity(), PlayRecord2Activity.class);
                        intent.putExtra("recordingFile_bean", mRecordingFileBean);
                        startActivity(intent);
                    }
                } else {
                    AudioFileAdapter.ViewHolder holder = (AudioFileAdapter.ViewHolder) view.getTag();
                    // 改变CheckBox的状态
                    holder.cb_select.toggle();
                    // 将CheckBox的选中状况记录下来
                    AudioFileAdapter.getIsSelected().put(position, holder.cb_select.isChecked());
                    // The selection count is compared with the full mRecordFileList, not a
                    // search-filtered list; with 5 local files the select-all state turns on once
                    // the fifth box is checked and off again after any uncheck.
                    if (AudioFileAdapter.getSelectSize() == mRecordFileList.size()) {
                        mAudioFileAdapter.setAll(true);
                    } else {
                        mAudioFileAdapter.setAll(false);
                    }
                }
            }
        });
        localListView.setOnTouchListener(this);
        localListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final RecordingFileBean fileBean = mAudioFileAdapter.getItem(position);
                // Rename is offered only outside edit mode, and the dialog is prefilled with the
                // file's full path. Returning true consumes the long press so no item click
                // follows, also in edit mode, where nothing is shown.
                if (!mAudioFileAdapter.isEdit()) {
                    //长按弹框
                    messageShowDialog.showInputDialog(getString(R.string.dialog_rename), fileBean.get_path(), new MessageShowDialog.EditCallBack() {
                        @Override
                        public void doSure(String newName) {
                            // The new name takes the old one's place in the same folder; a failed
                            // rename leaves the transcript and info.txt as they are.
                            File oldFile = new File(fileBean.get_path());
                            File newFile = new File(oldFile.getParentFile(), newName);
                            Log.e(TAG, "doSure: " + newName + "===" + newFile.getPath());
                            if (!oldFile.renameTo(newFile)) {
                                showPageChange();
                                return;
                            }
                            if (fileBean.isTransfer()) {
                                File oldResultFile = new File(fileBean.get_resultPath());
                                // The transcript keeps the audio's base name with a .txt
                                // extension; renaming the audio to "meeting.mp3" renames the
                                // transcript to "meeting.txt" in the transcript's own folder.
                                String resultName = newName.substring(0, newName.lastIndexOf(".")) + ".txt";
                                File newResultFile = new File(oldResultFile.getParentFile(), resultName);
                                Log.e(TAG, "doSure: " + resultName + "===" + newResultFile.getPath());
                                oldResultFile.renameTo(newResultFile);
                            }
                            //检查录音文件位置信息
                            String infoPath = Constant.LOCAL_OTG_PATH + "/info.txt";
                            // info.txt under the OTG path is patched only when it holds at least
                            // one newline. The first line that contains the old title triggers one
                            // replace across the whole text, so every occurrence of the old title
                            // becomes the new name; for example "a.mp3 pos1\n" with a rename to
                            // "b.mp3" becomes "b.mp3 pos1\n".
                            String info = FileUtils.readTxtContent(infoPath);
                            if (info.contains("\n")) {
                                String[] infoArr = info.split("\n");
                                for (String infoStr : infoArr) {
                                    Log.e(TAG, "doInBackground: 文件第定位信息地址" + infoStr);
                                    if (infoStr.contains(fileBean.get_title())) {
                                        //存在相同的则更改
                                        Log.e(TAG, "doSure: 修改位置信息");
                                        String info_txt = info.replace(fileBean.get_title(), newName);
                                        Log.e(TAG, "doSure:修改后位置信息 " + info_txt);
                                        FileUtils.writeText(infoPath, info_txt);
                                        break;
                                    }
                                }
                                Log.e(TAG, "doInBackground: " + infoArr.length);
                            }
                            // Reloads after a successful rename so the list shows the new name
                            // whether or not info.txt changed.
                            showPageChange();
                        }

                        @Override
                        public void doCancel() {

                        }
                    });
                }
                return true;
            }
        });
        txtListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same split as the local page: outside edit mode the text opens in
                // PreviewTxtActivity, and in edit mode the tap toggles the checkbox and syncs
                // select-all against the full mTxtFileList.
                if (!mTxtFileAdapter.isEdit()) {
                    closeSoftInput();
                    TxtFileBean mTxtFileBean = mTxtFileAdapter.getItem(position);
                    Intent intent = new Intent(getActivity(), PreviewTxtActivity.class);
                    intent.putExtra("txtFile_bean", mTxtFileBean);
                    startActivity(intent);
                } else {
                    TxtFileAdapter.ViewHolder holder = (TxtFileAdapter.ViewHolder) view.getTag();
                    // 改变CheckBox的状态
                    holder.cb_select.toggle();
                    // 将CheckBox的选中状况记录下来
                    TxtFileAdapter.getIsSelected().put(position, holder.cb_select.isChecked());
                    if (TxtFileAdapter.getSelectSize() == mTxtFileList.size()) {
                        mTxtFileAdapter.setAll(true);
                    } else {
                        mTxtFileAdapter.setAll(false);
                    }
                }
            }
        });
        txtListView.setOnTouchListener(this);

        //设置搜索框内的监听事件
        searchEdit.setOnEditorActionListener(EnterListener);
        // Every keystroke refilters the current page through updateListUI. An empty field reloads
        // the full list and shows the overlay views; any text hides them so the results stay
        // visible.
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.e(TAG, "onTextChanged: " + s.toString());
                // 搜索框内有文字时，叉叉才显示，否则不显示。
                searchEdit.setClearIconVisible(s.toString().length() > 0);
                //按输入内容过滤当前页面的列表
                updateListUI(s.toString(), viewItem);
                if (TextUtils.isEmpty(s.toString())) {
                    setListColor(true);
                } else {
                    setListColor(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Dialogs and adapters are created once per view creation; callbacks further down use them
        // without null checks, so initView must have run first.
        loadingDialog = new LoadingDialog(getActivity());
        messageShowDialog = new MessageShowDialog(getActivity());
        bottomDialog = new BottomDialog2(getActivity());
        mOTGReadFailDialog = new OTGReadFailDialog(getActivity());

        // Each adapter gets this fragment twice, in its constructor and as its click listener.
        // Rows therefore call back into onFileItemClick, onShareClick, onDeleteClick, editeTop and
        // selectAll here.
        mFileAdapter = new DirFileAdapter(getActivity(), this);
        recordListView.setAdapter(mFileAdapter);
        mFileAdapter.setOnFileItemClickListener(this);

        mTxtFileAdapter = new TxtFileAdapter(getActivity(), this);
        txtListView.setAdapter(mTxtFileAdapter);
        mTxtFileAdapter.setOnTxtMenuClickListener(this);

        mAudioFileAdapter = new AudioFileAdapter(getActivity(), this);
        localListView.setAdapter(mAudioFileAdapter);
        mAudioFileAdapter.setOnAudioClickListener(this);

        initNavigation();

    }

    /**
     * Asks before stopping an active recording. On confirm it broadcasts the stop action matching
     * the mode. Message 15 then polls every 200 ms until Constant.isRecord turns false and opens
     * the player for mRecordingFileBean, while message 16 at 3000 ms cancels any polling still
     * pending.
     */
    private void toTranFile() {
        messageShowDialog.showDialog(getString(R.string.record_to_stop), new MessageShowDialog.ClickCallBack() {
            @Override
            public void doSure() {
                if (Constant.isSpeech) {
                    getActivity().sendBroadcast(new Intent("com.caltadex.recordvtr8062.STOP_REC2"));
                } else {
                    getActivity().sendBroadcast(new Intent("com.caltadex.recordvtr8062.STOP"));
                }
                mHandler.sendEmptyMessageDelayed(15, 200);
                mHandler.sendEmptyMessageDelayed(16, 3000);
            }

            @Override
            public void doCancel() {

            }
        });
    }

    /**
     * Recorder page entries as last delivered by handler case 10. The search filter reads this
     * list, and an empty list is one of the conditions for the OTG shortcut in showPageChange.
     */
    private List<DirRecordFileBean> mDirRecordFileList = new ArrayList<>();
    /**
     * Snapshot of checked local recordings, taken from the adapter when a bottom dialog item is
     * picked and read by deleteAllFile.
     */
    private List<RecordingFileBean> selectList;
    private List<TxtFileBean> selectTxtList;
    /**
     * Full, unfiltered lists from handler cases 12 and 13. Searches filter these lists, and edit
     * mode is offered only when the matching one is non-empty.
     */
    private List<RecordingFileBean> mRecordFileList = new ArrayList<>();
    private List<TxtFileBean> mTxtFileList = new ArrayList<>();

    /**
     * 导航栏设置
     */
    private void initNavigation() {
        // Titles and views share indices 0 to 2, and the tab strip reports the same index to
        // onPageSelected, which stores it in viewItem.
        String[] tabTitles = new String[3];
        tabTitles[0] = getActivity().getResources().getString(R.string.voicePen_files);
        tabTitles[1] = getActivity().getResources().getString(R.string.local_files);
        tabTitles[2] = getActivity().getResources().getString(R.string.tran_txtFiles);
        ArrayList<View> list = new ArrayList<View>();
        list.add(recordView);
        list.add(localView);
        list.add(txtView);
        mPagerAdapter = new FilePagerAdapter(list, tabTitles);
        fileViewpager.setAdapter(mPagerAdapter);
        setTabsValue();
    }

    private void setTabsValue() {
        // 设置Tab Indicator的高度
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Sizes are converted from density units to pixels; at a density of 2.0 the 2.5 dp
        // indicator becomes 5 px, and the 14 sp text becomes 28 px at a font scale of 1.0.
        pagerTab.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, dm));
        // 设置Tab Indicator的颜色
        pagerTab.setIndicatorColor(getActivity().getResources().getColor(R.color.white));
        // 设置Tab标题文字的颜色
        pagerTab.setTextColor(getActivity().getResources().getColor(R.color.edit_bg));
        // 设置Tab标题文字的大小
        pagerTab.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, dm));

        pagerTab.setUnderlineColor(0);

        pagerTab.setTabBackground(0);
        // 设置Tab是自动填充满屏幕的
        pagerTab.setShouldExpand(true);
        pagerTab.setSelectedTextColor(getActivity().getResources().getColor(R.color.white));
        pagerTab.setDividerColor(getActivity().getResources().getColor(R.color.main_bg_color2));
        pagerTab.setIndicatorinFollower(true);

        pagerTab.setViewPager(fileViewpager);
        pagerTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Switching pages ends edit mode in adapters that belong to other pages and
                // dismisses the bottom dialog, then stores the new index in viewItem before
                // showPageChange reloads that page. Page 1 leaves its own audio edit state alone,
                // and page 2 its own text edit state.
                switch (position) {
                    case 0:
                        //初始文件夹
                        if (mAudioFileAdapter.isEdit() || mTxtFileAdapter.isEdit()) {
                            mTxtFileAdapter.setEdit(false);
                            mTxtFileAdapter.selectAll(false);
                            mAudioFileAdapter.setEdit(false);
                            mAudioFileAdapter.selectAll(false);
                            //底部弹出按钮消失
                            bottomDialog.dismissDialog();
                        }
                        viewItem = 0;
                        showPageChange();
                        break;
                    case 1://本地录音文件
                        if (mTxtFileAdapter.isEdit()) {
                            mTxtFileAdapter.setEdit(false);
                            mTxtFileAdapter.selectAll(false);
                            //底部弹出按钮消失
                            bottomDialog.dismissDialog();
                        }
                        viewItem = 1;
                        showPageChange();
                        break;
                    case 2://转写文本
                        if (mAudioFileAdapter.isEdit()) {
                            mAudioFileAdapter.setEdit(false);
                            mAudioFileAdapter.selectAll(false);
                            //底部弹出按钮消失
                            bottomDialog.dismissDialog();
                        }
                        viewItem = 2;
                        showPageChange();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void updateTop(boolean isAdd) {
        // Header callback from an adapter: true shows the up-one-level root label and its divider
        // line, and false hides both.
        Log.e(TAG, "updateTop: " + isAdd);
        if (isAdd) {
            fileRoot.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.VISIBLE);
        } else {
            lineView.setVisibility(View.GONE);
            fileRoot.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新页面数据为搜索的字符串
     */
    private void updateListUI(String input, int viewItem) {
        //录音笔文件
        if (viewItem == 0) {
            List<DirRecordFileBean> filterDataList = new ArrayList<>();
            // Empty input reloads the whole folder through AudioDirListTask, whose result arrives
            // as message 10; otherwise the filter runs over mDirRecordFileList already in memory,
            // with no disk access.
            if (TextUtils.isEmpty(input)) {
                new AudioDirListTask(mHandler, dirPath, 10).execute();
            } else {
                //不为空时，根据“输入的关键字”来过滤数据源
                for (DirRecordFileBean audioBean : mDirRecordFileList) {
                    String audioTitle = audioBean.get_title();
                    String audioContent = audioBean.get_content();
                    // Root folder entries are never matched. Any other entry matches when the
                    // input is a case-sensitive substring of the title, of a non-empty content
                    // string, of the title's getFirstSpell form as is, lowercased or uppercased,
                    // or of its getPingYin form.
                    if (!audioBean.isRootDir()){
                        if (audioTitle.contains(input)
                            || (!TextUtils.isEmpty(audioContent) && audioContent.contains(input))
                            || PinyinUtils.getFirstSpell(audioTitle).contains(input)
                            || PinyinUtils.getFirstSpell(audioTitle).toLowerCase().contains(input)
                            || PinyinUtils.getFirstSpell(audioTitle).toUpperCase().contains(input)
                            //搜索中文名称
                            || PinyinUtils.getPingYin(audioTitle).contains(input)) {
                        filterDataList.add(audioBean);
                    }
                    }
                }
                //通知adapter更新ui

                if (filterDataList.size() > 0) {
                    recordListView.setVisibility(View.VISIBLE);
                    recordNoFile.setVisibility(View.GONE);
                    mFileAdapter.setFileItemInput(filterDataList, input);
                } else {
                    recordListView.setVisibility(View.GONE);
                    recordNoFile.setText(R.string.no_search_file);
                    recordNoFile.setVisibility(View.VISIBLE);
                }
            }
        } else if (viewItem == 1) {
            //音频类型文件
            List<RecordingFileBean> filterDataList = new ArrayList<>();
            if (TextUtils.isEmpty(input)) {
                // Empty input starts a reload delivered as message 12. filterDataList then stays
                // empty, so the block below briefly shows the no-search-result text until that
                // message arrives and restores the list.
                new LocalAudioListTask(mHandler, 12).execute();
            } else {
                if (mRecordFileList.size() > 0) {
                    //不为空时，根据“输入的关键字”来过滤数据源
                    for (RecordingFileBean audioBean : mRecordFileList) {
                        String audioTitle = audioBean.get_title();
                        String audioContent = audioBean.get_content();
                        if (audioTitle.contains(input)
                                || (!TextUtils.isEmpty(audioContent) && audioContent.contains(input))
                                || PinyinUtils.getFirstSpell(audioTitle).contains(input)
                                || PinyinUtils.getFirstSpell(audioTitle).toLowerCase().contains(input)
                                || PinyinUtils.getFirstSpell(audioTitle).toUpperCase().contains(input)
                                //搜索中文名称
                                || PinyinUtils.getPingYin(audioTitle).contains(input)) {
                            filterDataList.add(audioBean);
                        }
                    }
                }
            }

            //通知adapter更新ui
            if (filterDataList.size() > 0) {
                localListView.setVisibility(View.VISIBLE);
                localNoFile.setVisibility(View.GONE);
                mAudioFileAdapter.setFileItemInput(filterDataList, input);
            } else {
                localListView.setVisibility(View.GONE);
                localNoFile.setVisibility(View.VISIBLE);
                localNoFile.setText(R.string.no_search_file);
            }
        } else if (viewItem == 2) {
            //文本类型文件
            List<TxtFileBean> filterDataList = new ArrayList<>();
            if (TextUtils.isEmpty(input)) {
                // The text page follows the recorder pattern: empty input reloads from
                // Constant.mResultPath as message 13, and only a non-empty query updates the list
                // or shows the no-result text here.
                new TxtListTask(mHandler, Constant.mResultPath, 13).execute();
            } else {
                //不为空时，根据“输入的关键字”来过滤数据源
                if (mTxtFileList.size() > 0) {
                    for (TxtFileBean txtBean : mTxtFileList) {
                        String txtTitle = txtBean.get_title();
                        String txtContent = txtBean.get_content();
                        if (txtTitle.contains(input)
                                || (!TextUtils.isEmpty(txtContent) && txtContent.contains(input))
                                || PinyinUtils.getFirstSpell(txtTitle).contains(input)
                                || PinyinUtils.getFirstSpell(txtTitle).toLowerCase().contains(input)
                                || PinyinUtils.getFirstSpell(txtTitle).toUpperCase().contains(input)
                                //搜索中文名称
                                || PinyinUtils.getPingYin(txtTitle).contains(input)) {
                            filterDataList.add(txtBean);
                        }
                    }
                }
                //通知adapter更新ui
                if (filterDataList.size() > 0) {
                    txtListView.setVisibility(View.VISIBLE);
                    txtNoFile.setVisibility(View.GONE);
                    mTxtFileAdapter.setFileItemInput(filterDataList, input);
                } else {
                    txtListView.setVisibility(View.GONE);
                    txtNoFile.setVisibility(View.VISIBLE);
                    txtNoFile.setText(R.string.no_search_file);
                }
            }
        }
    }

    private void showPageChange() {
        // Any reload leaves search mode and restores the title bar, so callers such as a tab
        // change or a rename also close an open search. The loading dialog shown below is
        // dismissed by disLoading in the handler case that receives the page's result.
        isSearch = false;
        titleLayout.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
        setListColor(false);
        switch (viewItem) {
            case 0:
                loadingDialog.showLoading(getString(R.string.dialog_loading_file));
                // Shortcut for the OTG root: instead of listing the folder, it offers at most one
                // entry. If a VOICE folder exists directly under dirPath, the entry points at
                // dirPath itself (VOICE's parent), is marked as folder and USB folder, and is
                // posted as message 10. Otherwise an empty list goes out as message 11. Either
                // message is handled on a later pass of the main loop, not inline.
                if (dirPath.equals(Constant.LOCAL_OTG_PATH) && mDirRecordFileList.size() == 0 && isInit) {
                    isInit = false;
                    List<DirRecordFileBean> usbDirList = new ArrayList<>();
                    DirRecordFileBean usbDirBean = new DirRecordFileBean(false);
                    Message message = new Message();
                    //小米等手机OTG外部存储根目录
                    File voiceDir = new File(dirPath + "/VOICE");
                    if (voiceDir.exists()) {
                        usbDirBean.setDir(true);
                        usbDirBean.setUsbDir(true);
                        usbDirBean.set_path(voiceDir.getParent());
                        usbDirBean.set_title(new File(voiceDir.getParent()).getName());
                        usbDirList.add(usbDirBean);
                        message.what = 10;
                    } else {
                        message.what = 11;
                    }
                    message.obj = usbDirList;
                    mHandler.sendMessage(message);
                } else {
                    isInit = false;
                    // Normal path: AudioDirListTask lists dirPath in the background and reports to
                    // mHandler with code 10.
                    new AudioDirListTask(mHandler, dirPath, 10).execute();
                }
                break;
            case 1:
                loadingDialog.showLoading(getString(R.string.dialog_loading_file));
                new LocalAudioListTask(mHandler, 12).execute();
                break;
            case 2:
                loadingDialog.showLoading(getString(R.string.dialog_loading_file));
                new TxtListTask(mHandler, Constant.mResultPath, 13).execute();
                break;
        }
    }

    private void initReceiver() {
        // Registered on the hosting activity with both custom actions; onDestroy unregisters it,
        // so the two calls must stay paired.
        mReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.caltadex.recordvtr8062.REFRESH_FILE_LIST");
        intentFilter.addAction("com.caltadex.recordvtr8062.REMOVE_FILE_LIST");
        getActivity().registerReceiver(mReceiver, intentFilter);
    }

    @OnClick({R.id.edit_file, R.id.searchFile, R.id.tv_all, R.id.tv_cancel, R.id.cancelSearch})
    public void OnClick(View v) {
        switch (v.getId()) {
            case R.id.cancelSearch://取消
                cancelSearch();
                break;
            case R.id.edit_file://编辑
                // Edit mode exists only for the local and text pages, and only when their full
                // list is non-empty; on the recorder page the button does nothing.
                if (mRecordFileList.size() > 0 && viewItem == 1) {
                    mAudioFileAdapter.setEdit(true);
                    // 底部弹出框，显示编辑功能
                    bottomDialog.showDialog(new BottomDialog2.OnClickListener() {
                        @Override
                        public void onPopItemClick(int index) {
                            // If nothing is checked, the toast appears and both edit mode and the
                            // dialog stay open. Otherwise edit mode ends first, and any index
                            // other than 1 goes to deleteAllFile, which asks for confirmation
                            // before removing anything.
                            selectList = mAudioFileAdapter.getSelectList();
                            if (selectList.size() == 0) {
                                Tool.showToast(getActivity(), getString(R.string.please_select_file));
                                return;
                            }
                            Log.e(TAG, "onPopItemClick: " + selectList.size());
                            mAudioFileAdapter.setEdit(false);
                            mAudioFileAdapter.selectAll(false);
                            //底部弹出按钮消失
                            bottomDialog.dismissDialog();
                            //1为取消，其余删除所选
                            if (index != 1) {
                                deleteAllFile();
                            }
                        }
                    });
                } else if (mTxtFileList.size() > 0 && viewItem == 2) {
                    mTxtFileAdapter.setEdit(true);
                    // 底部弹出框，显示编辑功能
                    bottomDialog.showDialog(new BottomDialog2.OnClickListener() {
                        @Override
                        public void onPopItemClick(int index) {
                            selectTxtList = mTxtFileAdapter.getSelectList();
                            if (selectTxtList.size() == 0) {
                                Tool.showToast(getActivity(), getString(R.string.please_select_file));
                                return;
                            }
                            Log.e(TAG, "onPopItemClick: " + selectTxtList.size());
                            mTxtFileAdapter.setEdit(false);
                            mTxtFileAdapter.selectAll(false);
                            //底部弹出按钮消失
                            bottomDialog.dismissDialog();
                            //1为取消，其余删除所选
                            if (index != 1) {
                                deleteAllFile();
                            }
                        }
                    });
                }
                break;
            case R.id.searchFile://搜索
                if ((viewItem == 0) && (mDirRecordFileList.size() < 0)) {
                    return;
                } else if ((viewItem == 1) && (mRecordFileList.size() < 0)) {
                    return;
                } else if ((viewItem == 2) && (mTxtFileList.size() < 0)) {
                    return;
                }
                setListColor(true);
                toSearch();
                break;
            case R.id.tv_all:
                // Select-all is a toggle driven by the adapter's current isAll state, so the same
                // button selects everything or clears everything on the local or text page.
                if (viewItem == 1) {
                    if (mAudioFileAdapter.isAll()) {
                        mAudioFileAdapter.setAll(false);
                        mAudioFileAdapter.selectAll(false);
                    } else {
                        mAudioFileAdapter.setAll(true);
                        mAudioFileAdapter.selectAll(true);
                    }
                } else if (viewItem == 2) {
                    if (mTxtFileAdapter.isAll()) {
                        mTxtFileAdapter.setAll(false);
                        mTxtFileAdapter.selectAll(false);
                    } else {
                        mTxtFileAdapter.setAll(true);
                        mTxtFileAdapter.selectAll(true);
                    }
                }
                break;
            case R.id.tv_cancel://取消选择
                // Cancel leaves edit mode in both adapters regardless of the page, clearing every
                // checkbox.
                mTxtFileAdapter.setEdit(false);
                mTxtFileAdapter.selectAll(false);
                mAudioFileAdapter.setEdit(false);
                mAudioFileAdapter.selectAll(false);
                //底部弹出按钮消失
                bottomDialog.dismissDialog();
                break;
            default:
                break;
        }
    }

    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            // Only the two actions in initReceiver's filter arrive here. A refresh ends edit mode,
            // shows the loading dialog and reschedules message 1 for 2000 ms later, so a burst of
            // refresh broadcasts collapses into one storage probe after the last one.
            String action = intent.getAction();
            if (action.equals("com.caltadex.recordvtr8062.REFRESH_FILE_LIST")) {
                if (mAudioFileAdapter.isEdit() || mTxtFileAdapter.isEdit()) {
                    mTxtFileAdapter.setEdit(false);
                    mTxtFileAdapter.selectAll(false);
                    mAudioFileAdapter.setEdit(false);
                    mAudioFileAdapter.selectAll(false);
                    //底部弹出按钮消失
                    bottomDialog.dismissDialog();
                }
                loadingDialog.showLoading(getString(R.string.load_usb_file));
                mHandler.removeMessages(1);
                mHandler.sendEmptyMessageDelayed(1, 2000);
            } else if (action.equals("com.caltadex.recordvtr8062.REMOVE_FILE_LIST")) {
                // A removal cancels any pending probe and reset, then posts message 2, which
                // returns dirPath to "/storage" and reloads whichever page is current. The dialogs
                // are closed only when the recorder page is showing.
                if (viewItem == 0) {
                    loadingDialog.dismiss();
                    mOTGReadFailDialog.dismiss();
                }
                mHandler.removeMessages(1);
                mHandler.removeMessages(2);
                mHandler.sendEmptyMessage(2);
            }
        }
    }

    private void deleteAllFile() {
        messageShowDialog.showDialog(getString(R.string.delete_select_file), getString(R.string.tv_tips), new MessageShowDialog.ClickCallBack() {
            @Override
            public void doSure() {
                // info.txt is read once before the loop, and the in-memory copy accumulates edits,
                // so each write holds all removals so far. Trace: with "a pos\nb pos\nc pos\n" and
                // a and b selected out of three files, the first pass writes "b pos\nc pos\n" and
                // the second writes "c pos\n".
                if (viewItem == 1) {
                    //检查录音文件位置信息
                    String infoPath = Constant.LOCAL_OTG_PATH + "/info.txt";
                    String info = FileUtils.readTxtContent(infoPath);
                    for (RecordingFileBean recordingFileBean : selectList) {
                        FileUtils.deleteFile(recordingFileBean.get_path());
                        if (recordingFileBean.isTransfer()) {
                            File txtPath = new File(recordingFileBean.get_resultPath());
                            if (txtPath.exists()) {
                                txtPath.delete();
                            }
                        }
                        // When every local file is selected, info.txt is deleted outright instead
                        // of edited line by line; the check repeats for each file but gives the
                        // same answer each time.
                        if (selectList.size() == mRecordFileList.size()) {
                            if (new File(infoPath).exists()) {
                                new File(infoPath).delete();
                            }
                        } else {
                            if (info.contains("\n")) {
                                String[] infoArr = info.split("\n");
                                for (String infoStr : infoArr) {
                                    Log.i(TAG, "deleteAllFile: 文件第定位信息地址" + infoStr);
                                    if (infoStr.contains(recordingFileBean.get_title())) {
                                        //存在相同的则删除信息
                                        Log.i(TAG, "deleteAllFile: 删除位置信息");
                                        info = info.replace((infoStr + "\n"), "");
                                        FileUtils.writeText(infoPath, info);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else if (viewItem == 2) {
                    // Text files are removed by path only, with no index file involved. The
                    // success toast and reload below run for both pages whatever the individual
                    // delete results.
                    for (TxtFileBean txtFileBean : selectTxtList) {
                        FileUtils.deleteFile(txtFileBean.get_path());
                    }
                }
                Toast.makeText(getActivity(), getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                showPageChange();
            }

            @Override
            public void doCancel() {

            }
        });
    }

    private void setListColor(boolean isSearch) {
        // Shows or hides the overlay view of all three pages at once. The search path shows them
        // while the query is empty, and showPageChange and cancelSearch hide them.
        if (isSearch) {
            recordView2.setVisibility(View.VISIBLE);
            localView2.setVisibility(View.VISIBLE);
            txtView2.setVisibility(View.VISIBLE);
        } else {
            recordView2.setVisibility(View.GONE);
            localView2.setVisibility(View.GONE);
            txtView2.setVisibility(View.GONE);
        }
    }

    private void toSearch() {
        // Runs only when not already searching: it hides the title bar, shows the emptied search
        // field and gives it focus before the keyboard is toggled.
        if (!isSearch) {
            isSearch = true;
            titleLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            searchEdit.setText("");
            searchEdit.setFocusable(true);
            searchEdit.setFocusableInTouchMode(true);
            searchEdit.requestFocus();
            // The keyboard is toggled 200 ms later, after the search field has taken focus. The
            // one-shot Timer then ends its thread; a fragment detached by then toggles nothing.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    Context activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    InputMethodManager inputManager = (InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }, 200);
        }
    }

    private void cancelSearch() {
        // Reverses toSearch. Clearing the text goes through the TextWatcher, so the current page
        // reloads its full list.
        if (isSearch) {
            isSearch = false;
            titleLayout.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
            searchEdit.setText("");
            setListColor(false);
            closeSoftInput();
        }
    }

    /**
     * 隐藏软键盘
     */
    public void closeSoftInput() {
        // Hides the keyboard using the decor view's window token, so it works whichever view holds
        // focus; it needs the fragment to be attached to an activity.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Callback of the OTG read-fail dialog. For two phone brands reported by Tool.getMobileBrand,
     * it starts that brand's file manager by explicit component in a new task. Any other brand
     * does nothing, and an exception from a missing component is caught and dropped.
     */
    private OTGReadFailDialog.OTGReadFailDialogCallBack mOTGCallBack = new OTGReadFailDialog.OTGReadFailDialogCallBack() {
        @Override
        public void sure() {
            //打开文件管理dialog
            try {
                if (Tool.getMobileBrand().equals("Xiaomi")) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    ComponentName cn = new ComponentName("com.android.fileexplorer", "com.android.fileexplorer.FileExplorerTabActivity");
                    intent.setComponent(cn);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if (Tool.getMobileBrand().equals("Meizu")) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    ComponentName cn = new ComponentName("com.meizu.filemanager", "com.meizu.flyme.filemanager.activity.HomeActivity");
                    intent.setComponent(cn);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.getLocalizedMessage();
            }
        }
    };
    /**
     * Number of files under the OTG path, recorded each time the read-fail dialog is shown.
     */
    int otgFileCount = 0;
    /**
     * Created without a Looper argument, so it binds to the thread that builds the fragment and
     * runs all list updates there. Codes: 1 probes storage, 2 resets to "/storage", 10 and 11 fill
     * or empty the recorder page, 12 and 13 fill the local and text pages, and 15 and 16 drive the
     * polling after a stop.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //刷新数据
                case 1:
                    // Probe order matters: "/storage" is tried first, then "/data/system/scsi".
                    // Only if neither holds recorder storage and an OTG device is reported does it
                    // warn with the read-fail dialog and switch page 0 to the OTG path with isInit
                    // set, which sends showPageChange down its shortcut. With no OTG device and
                    // nothing found, only the loading dialog closes.
                    loadingDialog.dismiss();
                    if (FileUtils.isRecordStorageExists("/storage")) {
                        Log.e(TAG, "handleMessage: 检查到录音笔");
                        dirPath = "/storage";
                        viewItem = 0;
                        showPageChange();
                    } else if (FileUtils.isRecordStorageExists("/data/system/scsi")) {
                        dirPath = "/data/system/scsi";
                        viewItem = 0;
                        showPageChange();
                    } else {
                        if (Constant.isOTGConnected) {//判断录音笔或小米、魅族OTG是否连接
                            if (new File(Constant.LOCAL_OTG_PATH + "/VOICE").exists()) {
                                Log.e(TAG, "handleMessage: 文件存在");
                            }
                            // All three brand branches show the same dialog, passing the brand
                            // name.
                            if (Tool.getMobileBrand().equals("Xiaomi")) {//小米等手机
                                //判断是否读取到小米、魅族OTG设备的音频文件
                                showOTGReadFailDialog(Tool.getMobileBrand());
                            } else if (Tool.getMobileBrand().equals("Meizu")) {
                                showOTGReadFailDialog(Tool.getMobileBrand());

                            } else {
                                showOTGReadFailDialog(Tool.getMobileBrand());

                            }
                            isInit = true;
                            dirPath = Constant.LOCAL_OTG_PATH;
                            viewItem = 0;
                            mDirRecordFileList.clear();
                            showPageChange();
                        }
                    }
                    break;
                //外置存储设备移除，回到根目录
                case 2:
                    dirPath = "/storage";
                    showPageChange();
                    break;
                //录音笔和OTG设备连接
                case 10:
                    isUsbConn = true;
                    // The task's list replaces the field itself, so later clear() calls and the
                    // search filter act on this delivered list. A first entry marked as USB folder
                    // comes from the OTG root shortcut, so the up-one-level label is hidden there.
                    mDirRecordFileList = (List<DirRecordFileBean>) msg.obj;
                    disLoading();
                    if (mDirRecordFileList.size() > 0) {
                        if (mDirRecordFileList.get(0).isUsbDir()) {
                            fileRoot.setVisibility(View.GONE);
                            lineView.setVisibility(View.GONE);
                        } else {
                            fileRoot.setVisibility(View.VISIBLE);
                            lineView.setVisibility(View.VISIBLE);
                        }
                        recordNoFile.setVisibility(View.GONE);
                        recordListView.setVisibility(View.VISIBLE);
                        mFileAdapter.setFileItemList(mDirRecordFileList);
                    } else {
                        fileRoot.setVisibility(View.VISIBLE);
                        recordListView.setVisibility(View.GONE);
                        recordNoFile.setText(R.string.no_voicePen_file);
                        recordNoFile.setVisibility(View.VISIBLE);
                        // isInit was cleared when this load started, so the storage probe is
                        // re-posted only if onResume, onHiddenChanged or message 1 set it again
                        // before the empty result arrived.
                        if (Constant.isOTGConnected && isInit) {//刷新状态下的全部页面
                            Log.e(TAG, "handleMessage: 小米等手机OTG已连接");
                            mHandler.sendEmptyMessage(1);
                        }
                    }
                    break;
                //录音笔和OTG设备移除
                case 11:
                    // Shows the not-connected text and hides the up label, divider and list; this
                    // message carries no list data.
                    isUsbConn = false;
                    disLoading();
                    fileRoot.setVisibility(View.GONE);
                    lineView.setVisibility(View.GONE);
                    recordListView.setVisibility(View.GONE);
                    recordNoFile.setText(R.string.no_conn_otg);
                    recordNoFile.setVisibility(View.VISIBLE);
                    break;
                //本地录音文件
                case 12:
                    disLoading();
                    // As in case 13, the delivered list becomes the full list that search and the
                    // edit-mode checks read.
                    mRecordFileList = (List<RecordingFileBean>) msg.obj;
                    if (mRecordFileList.size() > 0) {
                        localNoFile.setVisibility(View.GONE);
                        localListView.setVisibility(View.VISIBLE);
                        mAudioFileAdapter.setFileItemList(mRecordFileList);
                    } else {
                        localListView.setVisibility(View.GONE);
                        localNoFile.setVisibility(View.VISIBLE);
                        localNoFile.setText(R.string.no_local_file);
                    }
                    break;
                //转写文本
                case 13:
                    disLoading();
                    mTxtFileList = (List<TxtFileBean>) msg.obj;
                    if (mTxtFileList.size() > 0) {
                        txtNoFile.setVisibility(View.GONE);
                        txtListView.setVisibility(View.VISIBLE);
                        mTxtFileAdapter.setFileItemList(mTxtFileList);
                    } else {
                        txtListView.setVisibility(View.GONE);
                        txtNoFile.setVisibility(View.VISIBLE);
                        txtNoFile.setText(R.string.no_tran_txtFile);
                    }
                    break;
                case 15:
                    // Polls every 200 ms while Constant.isRecord stays set; removing 15 before
                    // re-posting keeps only one poll queued. Once the flag clears, both polling
                    // messages are removed and the player opens for the recording tapped before
                    // toTranFile.
                    if (Constant.isRecord) {
                        mHandler.removeMessages(15);
                        mHandler.sendEmptyMessageDelayed(15,200);
                    } else {
                        mHandler.removeMessages(15);
                        mHandler.removeMessages(16);
                        Intent intent = new Intent(getActivity(), PlayRecord2Activity.class);
                        intent.putExtra("recordingFile_bean", mRecordingFileBean);
                        startActivity(intent);
                    }
                    break;
                case 16:
                    // Fired 3000 ms after the stop broadcast; removing a queued 15 ends the
                    // polling, so if recording has not stopped by then the player is not opened.
                    mHandler.removeMessages(15);
                    break;
            }
        }
    };

    private void showOTGReadFailDialog(String phoneBrand) {
        // otgFileCount is updated only when the dialog object exists.
        if (mOTGReadFailDialog != null) {
            mOTGReadFailDialog.showDialog(phoneBrand, mOTGCallBack);
            otgFileCount = FileUtils.getFolderFileCount(Constant.LOCAL_OTG_PATH);
        }
    }

    //关闭加载框
    private void disLoading() {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onFileItemClick(View view, int position) { //分享录音文件
        Log.e(TAG, "onFileItemClick: 分享音频");
        dirRecordFileBean = mFileAdapter.getItem(position);
        if (dirRecordFileBean != null) {
            File file = new File(dirRecordFileBean.get_path());
            if (!file.exists()) {
                showPageChange();
                return;
            }
            Tool.shareAudioFile(getActivity(), file);
        }
    }

    private void showDeleteFile(String fileName, final boolean isAudio) {
        // Confirms a single delete. The target comes from recordFileBean or txtFileBean, which
        // onDeleteClick set before showing the dialog and which are read only when the user
        // confirms.
        messageShowDialog.showDialog(String.format(getString(R.string.dialog_delete_info), fileName), new MessageShowDialog.ClickCallBack() {
            @Override
            public void doSure() {
                if (isAudio) {
                    File file = new File(recordFileBean.get_path());
                    if (file.exists()) {
                        boolean isDelete = file.delete();
                        // After the delete attempt, the audio's transcript is removed if the audio
                        // was transcribed. The first info.txt line containing the title is cut
                        // together with its trailing newline. The toast appears only when the
                        // audio delete itself returned true.
                        if (recordFileBean.isTransfer()) {
                            File txtPath = new File(recordFileBean.get_resultPath());
                            if (txtPath.exists()) {
                                txtPath.delete();
                            }
                        }
                        //检查录音文件位置信息
                        String infoPath = Constant.LOCAL_OTG_PATH + "/info.txt";
                        String info = FileUtils.readTxtContent(infoPath);
                        if (info.contains("\n")) {
                            String[] infoArr = info.split("\n");
                            for (String infoStr : infoArr) {
                                Log.e(TAG, "doInBackground: 文件第定位信息地址" + infoStr);
                                if (infoStr.contains(recordFileBean.get_title())) {
                                    //存在相同的则删除信息
                                    Log.e(TAG, "doSure: 删除位置信息");
                                    String info_txt = info.replace((infoStr + "\n"), "");
                                    FileUtils.writeText(infoPath, info_txt);
                                    break;
                                }
                            }
                            Log.e(TAG, "doInBackground: " + infoArr.length);
                        }
                        if (isDelete) {
                            Tool.showToast(getActivity(), getString(R.string.delete_success));
                        }
                    }
                    showPageChange();
                } else {
                    // For a text file that is already missing, nothing happens and the page is not
                    // reloaded.
                    File file = new File(txtFileBean.get_path());
                    if (file.exists()) {
                        boolean isDelete = file.delete();
                        if (isDelete) {
                            Tool.showToast(getActivity(), getString(R.string.delete_success));
                        }
                        showPageChange();
                    }
                }
            }

            @Override
            public void doCancel() {

            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While search is open with an empty query, every touch on the three lists is consumed, so
        // they neither scroll nor react to taps; once text is typed, touches pass through to the
        // list.
        if (isSearch && searchEdit.getText().toString().equals("")) {
            Log.i(TAG, "onTouch: 禁止滑动");
            return true; // 禁止滑动
        }
        Log.i(TAG, "onTouch: 滑动");
        return false;
    }

    @Override
    public void onDeleteClick(int position) {
        // Delete is dispatched by viewItem to the matching adapter. The title is passed through
        // FileUtils.ReplaceFileName for the dialog text, and the bean is kept in a field for
        // showDeleteFile's confirm step.
        if (viewItem == 1) {
            recordFileBean = mAudioFileAdapter.getItem(position);
            showDeleteFile(FileUtils.ReplaceFileName(recordFileBean.get_title()), true);
        } else if (viewItem == 2) {
            txtFileBean = mTxtFileAdapter.getItem(position);
            if (txtFileBean != null) {
                showDeleteFile(FileUtils.ReplaceFileName(txtFileBean.get_title()), false);
            }
        }
    }

    @Override
    public void onShareClick(int position) {
        // Same pattern as onFileItemClick for the local and text pages: share the file if it
        // exists, or reload when it has vanished from disk.
        if (viewItem == 1) {
            recordFileBean = mAudioFileAdapter.getItem(position);
            if (recordFileBean != null) {
                File file = new File(recordFileBean.get_path());
                if (!file.exists()) {
                    showPageChange();
                    return;
                }
                Tool.shareAudioFile(getActivity(), file);
            }
        } else if (viewItem == 2) {
            txtFileBean = mTxtFileAdapter.getItem(position);
            if (txtFileBean != null) {
                File file = new File(txtFileBean.get_path());
                if (!file.exists()) {
                    showPageChange();
                    return;
                }
                Tool.shareTxtFile(getActivity(), file);
            }
        }
    }

    @Override
    public void editeTop(boolean isEdit) {
        // Edit-mode header: while editing, the edit and search buttons give way to cancel and
        // select-all, and the select-all label is reset.
        if (isEdit) {
            editFile.setVisibility(View.GONE);
            tvCancel.setVisibility(View.VISIBLE);
            tvAll.setVisibility(View.VISIBLE);
            tvAll.setText(getString(R.string.tv_all));
            searchFile.setVisibility(View.GONE);
        } else {
            editFile.setVisibility(View.VISIBLE);
            tvCancel.setVisibility(View.GONE);
            tvAll.setVisibility(View.GONE);
            searchFile.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void selectAll(boolean isAll) {
        // The label shows the opposite action: select none while everything is checked, select all
        // otherwise.
        if (isAll) {
            tvAll.setText(R.string.tv_none);
        } else {
            tvAll.setText(getString(R.string.tv_all));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen ends edit mode and closes the bottom dialog, so a resumed fragment
        // never shows a leftover selection.
        if (mAudioFileAdapter.isEdit() || mTxtFileAdapter.isEdit()) {
            mTxtFileAdapter.setEdit(false);
            mTxtFileAdapter.selectAll(false);
            mAudioFileAdapter.setEdit(false);
            mAudioFileAdapter.selectAll(false);
            //底部弹出按钮消失
            bottomDialog.dismissDialog();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with initReceiver. The queued probe, reset and polling messages are then dropped
        // so none of them runs after the fragment is gone.
        getActivity().unregisterReceiver(mReceiver);
        mHandler.removeMessages(1);
        mHandler.removeMessages(2);
        mHandler.removeMessages(3);
        mHandler.removeMessages(15);
        mHandler.removeMessages(16);
    }

}
