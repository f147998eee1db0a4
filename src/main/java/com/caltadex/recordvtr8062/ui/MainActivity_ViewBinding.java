/*
 * Connects MainActivity's views to its fields during construction. unbind undoes each assignment
 * and listener so the activity no longer holds its views.
 */
package com.caltadex.recordvtr8062.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.recordvtr8062.R;

/**
 * Binds MainActivity's tab bar and fragment host by id and routes clicks on the three tabs to its
 * OnClick; a missing or mistyped view throws during construction.
 */
public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which makes a second unbind throw.
   */
  private MainActivity target;

  /**
   * The three tab rows, kept so unbind can remove their listeners without going through target.
   */
  private View mainRecordingView;
  private View mainTranFileView;
  private View mainRecordFileView;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Searches the whole window, so this only works once the activity's content view is set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // The labels and icons of the three tabs are only looked up and stored; none of them gets a
    // listener.
    target.recording = Utils.findRequiredViewAsType(source, R.id.recording, "field 'recording'", TextView.class);
    target.tranFile = Utils.findRequiredViewAsType(source, R.id.tranFile, "field 'tranFile'", TextView.class);
    target.recordFile = Utils.findRequiredViewAsType(source, R.id.recordFile, "field 'recordFile'", TextView.class);
    target.imgRecording = Utils.findRequiredViewAsType(source, R.id.img_recording, "field 'imgRecording'", ImageView.class);
    target.imgTranFile = Utils.findRequiredViewAsType(source, R.id.img_tranFile, "field 'imgTranFile'", ImageView.class);
    target.imgRecordFile = Utils.findRequiredViewAsType(source, R.id.img_recordFile, "field 'imgRecordFile'", ImageView.class);
    target.mainContent = Utils.findRequiredViewAsType(source, R.id.main_content, "field 'mainContent'", FrameLayout.class);
    // Each clickable tab is found once, then cast for the field and reused for the listener, so
    // both refer to the same object.
    view = Utils.findRequiredView(source, R.id.main_recording, "field 'mainRecording' and method 'OnClick'");
    target.mainRecording = Utils.castView(view, R.id.main_recording, "field 'mainRecording'", LinearLayout.class);
    mainRecordingView = view;
    // Every tab calls the same OnClick with the tapped view, which tells the tabs apart by id.
    // ButterKnife's debounce flag is shared by all such listeners, so taps on two tabs before the
    // next frame yield one call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.main_tranFile, "field 'mainTranFile' and method 'OnClick'");
    target.mainTranFile = Utils.castView(view, R.id.main_tranFile, "field 'mainTranFile'", LinearLayout.class);
    mainTranFileView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.main_recordFile, "field 'mainRecordFile' and method 'OnClick'");
    target.mainRecordFile = Utils.castView(view, R.id.main_recordFile, "field 'mainRecordFile'", LinearLayout.class);
    mainRecordFileView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling these fields drops the activity's references to its views.
    target.recording = null;
    target.tranFile = null;
    target.recordFile = null;
    target.imgRecording = null;
    target.imgTranFile = null;
    target.imgRecordFile = null;
    target.mainContent = null;
    target.mainRecording = null;
    target.mainTranFile = null;
    target.mainRecordFile = null;

    // Listeners are removed through the saved views, because the target fields were already
    // cleared above.
    mainRecordingView.setOnClickListener(null);
    mainRecordingView = null;
    mainTranFileView.setOnClickListener(null);
    mainTranFileView = null;
    mainRecordFileView.setOnClickListener(null);
    mainRecordFileView = null;
  }
}
