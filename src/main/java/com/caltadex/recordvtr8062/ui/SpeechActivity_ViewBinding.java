/*
 * Butter Knife binder for SpeechActivity. It finds the start and stop buttons and the result text
 * field under a root view. Clicks on both buttons go through debounced listeners to the activity's
 * OnClick, which tells them apart by view id. The two buttons are kept here so unbind can remove
 * their listeners; unbind may run once and nulls the three fields.
 */
package com.caltadex.recordvtr8062.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.recordvtr8062.R;

public class SpeechActivity_ViewBinding implements Unbinder {
  private SpeechActivity target;

  private View view2131296515;

  private View view2131296517;

  public SpeechActivity_ViewBinding(SpeechActivity target) {
    // Searches from the decor view, so the layout must be set before binding.
    this(target, target.getWindow().getDecorView());
  }

  public SpeechActivity_ViewBinding(final SpeechActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.record_start, "field 'recordStart' and method 'OnClick'");
    target.recordStart = Utils.castView(view, R.id.record_start, "field 'recordStart'", Button.class);
    view2131296515 = view;
    // Debounced, so a second tap that arrives before the first one is handled is dropped and start
    // is not triggered twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.record_stop, "field 'recordStop' and method 'OnClick'");
    target.recordStop = Utils.castView(view, R.id.record_stop, "field 'recordStop'", Button.class);
    view2131296517 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    // The result field has no listener, so unbind only needs to null it.
    target.result = Utils.findRequiredViewAsType(source, R.id.result, "field 'result'", EditText.class);
  }

  @Override
  public void unbind() {
    SpeechActivity target = this.target;
    // Clearing target first makes any second unbind call throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recordStart = null;
    target.recordStop = null;
    target.result = null;

    view2131296515.setOnClickListener(null);
    view2131296515 = null;
    view2131296517.setOnClickListener(null);
    view2131296517 = null;
  }
}
