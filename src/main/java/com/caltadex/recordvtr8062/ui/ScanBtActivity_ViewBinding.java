/*
 * Binds the views of a ScanBtActivity layout to the activity's fields and sends clicks on four of
 * those views to the activity's single OnClick method, using ButterKnife's helper calls. The
 * constructor looks up each view under a source view and throws if a view is missing or has the
 * wrong type. unbind then sets the activity's fields to null and removes the listeners, and it may
 * run only once.
 */
package com.caltadex.recordvtr8062.ui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.view.loadText.FadeInTextView;

public class ScanBtActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind sets it to null, which is how unbind detects a second call.
   */
  private ScanBtActivity target;

  /**
   * The clickable views are kept so unbind can remove their listeners after it has cleared the
   * activity's fields.
   */
  private View nextClick;

  private View btnConnClick;

  private View btnSearchClick;

  private View tvBottomClick;

  public ScanBtActivity_ViewBinding(ScanBtActivity target) {
    // Uses the window's decor view as the lookup root, so the activity's layout must already be
    // set.
    this(target, target.getWindow().getDecorView());
  }

  public ScanBtActivity_ViewBinding(final ScanBtActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.next, "field 'next' and method 'OnClick'");
    target.next = Utils.castView(view, R.id.next, "field 'next'", TextView.class);
    nextClick = view;
    // ButterKnife's debouncing listener filters out rapid repeated clicks before it calls OnClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    target.btListView = Utils.findRequiredViewAsType(source, R.id.bt_list_view, "field 'btListView'", ListView.class);
    target.deviceStatus = Utils.findRequiredViewAsType(source, R.id.device_status, "field 'deviceStatus'", FadeInTextView.class);
    target.statusLayout = Utils.findRequiredViewAsType(source, R.id.status_Layout, "field 'statusLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_conn, "field 'btnConn' and method 'OnClick'");
    target.btnConn = Utils.castView(view, R.id.btn_conn, "field 'btnConn'", Button.class);
    btnConnClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_search, "field 'btnSearch' and method 'OnClick'");
    target.btnSearch = Utils.castView(view, R.id.btn_search, "field 'btnSearch'", Button.class);
    btnSearchClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    target.btnLayout = Utils.findRequiredViewAsType(source, R.id.btn_layout, "field 'btnLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.tv_bottom, "field 'tvBottom' and method 'OnClick'");
    target.tvBottom = Utils.castView(view, R.id.tv_bottom, "field 'tvBottom'", TextView.class);
    tvBottomClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    ScanBtActivity target = this.target;
    // A second unbind throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.next = null;
    target.btListView = null;
    target.deviceStatus = null;
    target.statusLayout = null;
    target.btnConn = null;
    target.btnSearch = null;
    target.btnLayout = null;
    target.tvBottom = null;

    // Removing the listeners drops the anonymous classes' references to the activity.
    nextClick.setOnClickListener(null);
    nextClick = null;
    btnConnClick.setOnClickListener(null);
    btnConnClick = null;
    btnSearchClick.setOnClickListener(null);
    btnSearchClick = null;
    tvBottomClick.setOnClickListener(null);
    tvBottomClick = null;
  }
}
