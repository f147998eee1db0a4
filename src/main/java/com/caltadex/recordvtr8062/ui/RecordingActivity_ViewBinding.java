/*
 * Connects RecordingActivity's view fields to the views in its layout and forwards clicks on
 * fourteen of them to the activity's OnClick, following ButterKnife's binding pattern. The
 * constructor looks up each view by id, casts it to its field's type and stores it in the
 * activity. Clickable views are also kept in this class's own fields. unbind reverses both steps
 * and can run only once, since it clears target first.
 */
package com.caltadex.recordvtr8062.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.recordvtr8062.R;

/**
 * Holds the target activity so unbind can null its fields; target becomes null once unbound.
 */
public class RecordingActivity_ViewBinding implements Unbinder {
  private RecordingActivity target;

  /**
   * Each clickable view is kept here so unbind can remove its listener even after the activity's
   * fields are cleared.
   */
  private View syncTimeClick;
  private View selectRecordClick;
  private View startRecordClick;
  private View pauseRecordClick;
  private View stopRecordClick;
  private View bt1Click;
  private View bt2Click;
  private View bt3Click;
  private View bt4Click;
  private View sendBtClick;
  private View settingTvClick;
  private View phoneRecordClick;
  private View stopClick;
  private View speechClick;

  /**
   * Uses the window's decor view as the search root, so any id in the activity's content view can
   * be found.
   */
  public RecordingActivity_ViewBinding(RecordingActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Every lookup is required: a view absent from the layout, or of a different type than its
   * field, makes binding fail here instead of leaving the field null.
   */
  public RecordingActivity_ViewBinding(final RecordingActivity target, View source) {
    this.target = target;

    View view;
    // The description string names the field and method only for the error Utils reports when the
    // id is missing.
    view = Utils.findRequiredView(source, R.id.syncTime, "field 'syncTime' and method 'OnClick'");
    target.syncTime = Utils.castView(view, R.id.syncTime, "field 'syncTime'", Button.class);
    syncTimeClick = view;
    // The debouncing listener filters rapid repeat clicks before doClick runs, then hands the
    // clicked view to OnClick, which dispatches on its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    // Same pattern for each remaining button: look up, cast, store in the activity, keep the view
    // and attach a listener that calls OnClick.
    view = Utils.findRequiredView(source, R.id.selectRecord, "field 'selectRecord' and method 'OnClick'");
    target.selectRecord = Utils.castView(view, R.id.selectRecord, "field 'selectRecord'", Button.class);
    selectRecordClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.startRecord, "field 'startRecord' and method 'OnClick'");
    target.startRecord = Utils.castView(view, R.id.startRecord, "field 'startRecord'", Button.class);
    startRecordClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.pauseRecord, "field 'pauseRecord' and method 'OnClick'");
    target.pauseRecord = Utils.castView(view, R.id.pauseRecord, "field 'pauseRecord'", Button.class);
    pauseRecordClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.stopRecord, "field 'stopRecord' and method 'OnClick'");
    target.stopRecord = Utils.castView(view, R.id.stopRecord, "field 'stopRecord'", Button.class);
    stopRecordClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.bt1, "field 'bt1' and method 'OnClick'");
    target.bt1 = Utils.castView(view, R.id.bt1, "field 'bt1'", Button.class);
    bt1Click = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.bt2, "field 'bt2' and method 'OnClick'");
    target.bt2 = Utils.castView(view, R.id.bt2, "field 'bt2'", Button.class);
    bt2Click = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.bt3, "field 'bt3' and method 'OnClick'");
    target.bt3 = Utils.castView(view, R.id.bt3, "field 'bt3'", Button.class);
    bt3Click = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.bt4, "field 'bt4' and method 'OnClick'");
    target.bt4 = Utils.castView(view, R.id.bt4, "field 'bt4'", Button.class);
    bt4Click = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    // editSend gets no listener; OnClick reads its text when send_bt is clicked.
    target.editSend = Utils.findRequiredViewAsType(source, R.id.edit_send, "field 'editSend'", EditText.class);
    view = Utils.findRequiredView(source, R.id.send_bt, "field 'sendBt' and method 'OnClick'");
    target.sendBt = Utils.castView(view, R.id.send_bt, "field 'sendBt'", Button.class);
    sendBtClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    // These text views are display-only and get no listener; the activity writes the sent command,
    // the reply, the clock and the state into them.
    target.sendMsg = Utils.findRequiredViewAsType(source, R.id.send_msg, "field 'sendMsg'", TextView.class);
    target.getMsg = Utils.findRequiredViewAsType(source, R.id.get_msg, "field 'getMsg'", TextView.class);
    target.recordTime = Utils.findRequiredViewAsType(source, R.id.record_time, "field 'recordTime'", TextView.class);
    target.recordState = Utils.findRequiredViewAsType(source, R.id.record_state, "field 'recordState'", TextView.class);
    view = Utils.findRequiredView(source, R.id.setting_tv, "field 'settingTv' and method 'OnClick'");
    // settingTv is cast to TextView rather than Button, yet still forwards its clicks to OnClick.
    target.settingTv = Utils.castView(view, R.id.setting_tv, "field 'settingTv'", TextView.class);
    settingTvClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    // recordToPlay is bound without a listener, so its clicks never reach OnClick.
    target.recordToPlay = Utils.findRequiredViewAsType(source, R.id.record_to_play, "field 'recordToPlay'", Button.class);
    view = Utils.findRequiredView(source, R.id.phoneRecord, "field 'phoneRecord' and method 'OnClick'");
    target.phoneRecord = Utils.castView(view, R.id.phoneRecord, "field 'phoneRecord'", Button.class);
    phoneRecordClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    // The view with id stop gets the same listener; OnClick maps it to stopping the phone-side
    // audio recording.
    view = Utils.findRequiredView(source, R.id.stop, "field 'stop' and method 'OnClick'");
    target.stop = Utils.castView(view, R.id.stop, "field 'stop'", Button.class);
    stopClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.speech, "field 'speech' and method 'OnClick'");
    target.speech = Utils.castView(view, R.id.speech, "field 'speech'", Button.class);
    speechClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
  }

  /**
   * Clears the activity's view fields and detaches every click listener; a second call throws
   * because target is already null.
   */
  @Override
  public void unbind() {
    RecordingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared first so the null check above rejects any later call.
    this.target = null;

    // Nulling the fields means the activity object no longer refers to these views once unbound.
    target.syncTime = null;
    target.selectRecord = null;
    target.startRecord = null;
    target.pauseRecord = null;
    target.stopRecord = null;
    target.bt1 = null;
    target.bt2 = null;
    target.bt3 = null;
    target.bt4 = null;
    target.editSend = null;
    target.sendBt = null;
    target.sendMsg = null;
    target.getMsg = null;
    target.recordTime = null;
    target.recordState = null;
    target.settingTv = null;
    target.recordToPlay = null;
    target.phoneRecord = null;
    target.stop = null;
    target.speech = null;

    // Removing each listener drops the anonymous listener's reference to the activity, and the
    // kept view is then released too.
    syncTimeClick.setOnClickListener(null);
    syncTimeClick = null;
    selectRecordClick.setOnClickListener(null);
    selectRecordClick = null;
    startRecordClick.setOnClickListener(null);
    startRecordClick = null;
    pauseRecordClick.setOnClickListener(null);
    pauseRecordClick = null;
    stopRecordClick.setOnClickListener(null);
    stopRecordClick = null;
    bt1Click.setOnClickListener(null);
    bt1Click = null;
    bt2Click.setOnClickListener(null);
    bt2Click = null;
    bt3Click.setOnClickListener(null);
    bt3Click = null;
    bt4Click.setOnClickListener(null);
    bt4Click = null;
    sendBtClick.setOnClickListener(null);
    sendBtClick = null;
    settingTvClick.setOnClickListener(null);
    settingTvClick = null;
    phoneRecordClick.setOnClickListener(null);
    phoneRecordClick = null;
    stopClick.setOnClickListener(null);
    stopClick = null;
    speechClick.setOnClickListener(null);
    speechClick = null;
  }
}
