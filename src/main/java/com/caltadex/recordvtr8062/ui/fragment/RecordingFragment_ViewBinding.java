/*
 * Assigns RecordingFragment's twelve view fields from one inflated root and wires five of them to
 * the fragment's OnClick. A lookup either returns the view under that root or throws, so a
 * returned binding has every field set. Views that take clicks are also kept here, so unbind can
 * detach their listeners after it nulls the fragment's fields. The fragment must not touch these
 * fields before construction or after unbind.
 */
package com.caltadex.recordvtr8062.ui.fragment;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.recordvtr8062.R;

/**
 * Binds RecordingFragment's views inside its inflated layout and routes clicks on device_tv,
 * setting_tv and the start, pause and stop images to its OnClick; a missing or mistyped view
 * throws during construction.
 */
public class RecordingFragment_ViewBinding implements Unbinder {
  /**
   * Non-null only between construction and unbind; its null value is the guard against unbinding
   * twice.
   */
  private RecordingFragment target;

  /**
   * Kept only so unbind can remove the listener on each; the constructor sets all five or throws.
   */
  private View deviceTvView;
  private View imgRecordPauseView;
  private View imgRecordStartView;
  private View imgRecordStopView;
  private View settingTvView;

  /**
   * source must contain every id below; lookups search only its subtree.
   */
  @UiThread
  public RecordingFragment_ViewBinding(final RecordingFragment target, View source) {
    // Stored before the lookups, so a lookup that throws leaves the earlier fragment fields
    // already assigned.
    this.target = target;

    View view;
    // Throws if device_tv is missing; the quoted text names the field and method in that error.
    view = Utils.findRequiredView(source, R.id.device_tv, "field 'deviceTv' and method 'OnClick'");
    // Throws if the view is not a TextView; the same object then becomes both the field and the
    // listener's view.
    target.deviceTv = Utils.castView(view, R.id.device_tv, "field 'deviceTv'", TextView.class);
    deviceTvView = view;
    // The debouncing listener drops a tap that follows another at once, so OnClick runs once per
    // tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // All five clickable views share this OnClick, so it must tell them apart by the id of p0.
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_record_pause, "field 'imgRecordPause' and method 'OnClick'");
    target.imgRecordPause = Utils.castView(view, R.id.img_record_pause, "field 'imgRecordPause'", ImageView.class);
    imgRecordPauseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_record_start, "field 'imgRecordStart' and method 'OnClick'");
    target.imgRecordStart = Utils.castView(view, R.id.img_record_start, "field 'imgRecordStart'", ImageView.class);
    imgRecordStartView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_record_stop, "field 'imgRecordStop' and method 'OnClick'");
    target.imgRecordStop = Utils.castView(view, R.id.img_record_stop, "field 'imgRecordStop'", ImageView.class);
    imgRecordStopView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    // Display-only views use the combined find-and-cast call and are not kept, since no listener
    // needs removing.
    target.recordingRing = Utils.findRequiredViewAsType(source, R.id.recording_ring, "field 'recordingRing'", ImageView.class);
    target.recordLeft = Utils.findRequiredViewAsType(source, R.id.record_left, "field 'recordLeft'", TextView.class);
    view = Utils.findRequiredView(source, R.id.setting_tv, "field 'settingTv' and method 'OnClick'");
    target.settingTv = Utils.castView(view, R.id.setting_tv, "field 'settingTv'", TextView.class);
    settingTvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    // The last five lookups have no click handling; unbind only nulls them.
    target.timeTv = Utils.findRequiredViewAsType(source, R.id.time_tv, "field 'timeTv'", TextView.class);
    target.deviceStatus = Utils.findRequiredViewAsType(source, R.id.device_status, "field 'deviceStatus'", TextView.class);
    target.recordRight = Utils.findRequiredViewAsType(source, R.id.record_right, "field 'recordRight'", TextView.class);
    target.layoutRecording = Utils.findRequiredViewAsType(source, R.id.layout_recording, "field 'layoutRecording'", LinearLayout.class);
    // The test view is required like the others, so the layout must contain it or construction
    // fails.
    target.test = Utils.findRequiredViewAsType(source, R.id.test, "field 'test'", TextView.class);
  }

  /**
   * Must be called at most once.
   */
  @Override
  public void unbind() {
    RecordingFragment target = this.target;
    // A second call throws here instead of nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so a repeated call reaches the guard above.
    this.target = null;

    // All twelve fragment fields are nulled; after this the fragment holds no view references from
    // this binding.
    target.deviceTv = null;
    target.imgRecordPause = null;
    target.imgRecordStart = null;
    target.imgRecordStop = null;
    target.recordingRing = null;
    target.recordLeft = null;
    target.settingTv = null;
    target.timeTv = null;
    target.deviceStatus = null;
    target.recordRight = null;
    target.layoutRecording = null;
    target.test = null;

    // Listeners come off in the same order they were set.
    deviceTvView.setOnClickListener(null);
    deviceTvView = null;
    imgRecordPauseView.setOnClickListener(null);
    imgRecordPauseView = null;
    imgRecordStartView.setOnClickListener(null);
    imgRecordStartView = null;
    imgRecordStopView.setOnClickListener(null);
    imgRecordStopView = null;
    settingTvView.setOnClickListener(null);
    // With the last listener removed, this binding refers to no views.
    settingTvView = null;
  }
}
