/*
 * Connects a SettingActivity to its layout through Butter Knife. The constructor looks up each
 * view by id under a root view and stores it in the activity's fields. Ten of those views get a
 * debounced click listener that forwards to the activity's single OnClick method, which tells the
 * source apart by view id. Every clickable view is also kept in a field of this binder so that
 * unbind can detach its listener later. unbind may run only once per binder; afterwards the
 * activity's view fields are null and clicks on those views no longer reach OnClick.
 */
package com.caltadex.recordvtr8062.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.recordvtr8062.R;

public class SettingActivity_ViewBinding implements Unbinder {
  /**
   * The bound activity; unbind sets it to null, which is how a second unbind call is detected.
   */
  private SettingActivity target;

  /**
   * The clickable views are kept here only so unbind can clear their listeners; the constructor
   * fills each of these fields with one view.
   */
  private View view2131296439;

  private View view2131296438;

  private View view2131296432;

  private View view2131296435;

  private View view2131296431;

  private View view2131296429;

  private View view2131296404;

  private View view2131296351;

  private View view2131296434;

  private View view2131296430;

  public SettingActivity_ViewBinding(SettingActivity target) {
    // Searches the whole window, starting at the decor view, so the activity's content view must
    // already be set before this binder is created.
    this(target, target.getWindow().getDecorView());
  }

  public SettingActivity_ViewBinding(final SettingActivity target, View source) {
    this.target = target;

    // Reused for each clickable view: the view is first looked up untyped, then cast for the
    // activity's field, remembered for unbind, and given its listener.
    View view;
    // Butter Knife's required lookups fail with an exception that quotes the description string
    // when the id is missing or the view has the wrong type, so every id listed here must exist in
    // the inflated layout.
    target.imgOn = Utils.findRequiredViewAsType(source, R.id.img_on, "field 'imgOn'", ImageView.class);
    target.imgOff = Utils.findRequiredViewAsType(source, R.id.img_off, "field 'imgOff'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.layout_switch, "field 'layoutSwitch' and method 'OnClick'");
    target.layoutSwitch = Utils.castView(view, R.id.layout_switch, "field 'layoutSwitch'", LinearLayout.class);
    view2131296439 = view;
    // The debouncing listener drops a click that arrives while an earlier one is still being
    // handled, so a quick double tap reaches OnClick once. p0 is the clicked view, from which
    // OnClick reads the id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_shutdown, "field 'layoutShutdown' and method 'OnClick'");
    target.layoutShutdown = Utils.castView(view, R.id.layout_shutdown, "field 'layoutShutdown'", RelativeLayout.class);
    view2131296438 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    // Display-only views such as this text field get a typed lookup and no listener, so unbind
    // only has to null their fields.
    target.lightTime = Utils.findRequiredViewAsType(source, R.id.light_time, "field 'lightTime'", TextView.class);
    view = Utils.findRequiredView(source, R.id.layout_back_light, "field 'layoutBackLight' and method 'OnClick'");
    target.layoutBackLight = Utils.castView(view, R.id.layout_back_light, "field 'layoutBackLight'", RelativeLayout.class);
    view2131296432 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    target.shutdownTime = Utils.findRequiredViewAsType(source, R.id.shutdown_time, "field 'shutdownTime'", TextView.class);
    target.recordType = Utils.findRequiredViewAsType(source, R.id.record_type, "field 'recordType'", TextView.class);
    view = Utils.findRequiredView(source, R.id.layout_record_type, "field 'layoutRecordType' and method 'OnClick'");
    target.layoutRecordType = Utils.castView(view, R.id.layout_record_type, "field 'layoutRecordType'", RelativeLayout.class);
    view2131296435 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    target.versionName = Utils.findRequiredViewAsType(source, R.id.version_name, "field 'versionName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.layout_app_update, "field 'layoutAppUpdate' and method 'OnClick'");
    target.layoutAppUpdate = Utils.castView(view, R.id.layout_app_update, "field 'layoutAppUpdate'", RelativeLayout.class);
    view2131296431 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_about, "field 'layoutAbout' and method 'OnClick'");
    target.layoutAbout = Utils.castView(view, R.id.layout_about, "field 'layoutAbout'", RelativeLayout.class);
    view2131296429 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'OnClick'");
    target.imgBack = Utils.castView(view, R.id.img_back, "field 'imgBack'", ImageView.class);
    view2131296404 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    target.tv = Utils.findRequiredViewAsType(source, R.id.tv, "field 'tv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.dis_devices, "field 'disDevices' and method 'OnClick'");
    // The Button is cast like the layout rows, and its click goes through the same OnClick.
    target.disDevices = Utils.castView(view, R.id.dis_devices, "field 'disDevices'", Button.class);
    view2131296351 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    target.recLang = Utils.findRequiredViewAsType(source, R.id.rec_lang, "field 'recLang'", TextView.class);
    view = Utils.findRequiredView(source, R.id.layout_rec_lang, "field 'layoutRecLang' and method 'OnClick'");
    target.layoutRecLang = Utils.castView(view, R.id.layout_rec_lang, "field 'layoutRecLang'", RelativeLayout.class);
    view2131296434 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_app_guide, "field 'layoutAppGuide' and method 'OnClick'");
    target.layoutAppGuide = Utils.castView(view, R.id.layout_app_guide, "field 'layoutAppGuide'", RelativeLayout.class);
    view2131296430 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    SettingActivity target = this.target;
    // Guard against a double unbind: the first call clears target, so any later call throws
    // instead of running the cleanup again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so the binder no longer refers to the activity.
    this.target = null;

    // Nulling the activity's view references lets the views be released while the activity object
    // is still alive. Activity code that runs after unbind will see null in these fields.
    target.imgOn = null;
    target.imgOff = null;
    target.layoutSwitch = null;
    target.layoutShutdown = null;
    target.lightTime = null;
    target.layoutBackLight = null;
    target.shutdownTime = null;
    target.recordType = null;
    target.layoutRecordType = null;
    target.versionName = null;
    target.layoutAppUpdate = null;
    target.layoutAbout = null;
    target.imgBack = null;
    target.tv = null;
    target.disDevices = null;
    target.recLang = null;
    target.layoutRecLang = null;
    target.layoutAppGuide = null;

    // Removing each listener breaks the link from the view back to the activity, which the
    // anonymous listener captured as target.
    view2131296439.setOnClickListener(null);
    view2131296439 = null;
    view2131296438.setOnClickListener(null);
    view2131296438 = null;
    view2131296432.setOnClickListener(null);
    view2131296432 = null;
    view2131296435.setOnClickListener(null);
    view2131296435 = null;
    view2131296431.setOnClickListener(null);
    view2131296431 = null;
    view2131296429.setOnClickListener(null);
    view2131296429 = null;
    view2131296404.setOnClickListener(null);
    view2131296404 = null;
    view2131296351.setOnClickListener(null);
    view2131296351 = null;
    view2131296434.setOnClickListener(null);
    view2131296434 = null;
    view2131296430.setOnClickListener(null);
    view2131296430 = null;
  }
}
