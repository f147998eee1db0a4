/*
 * Binds the views of ScanBtActivity2's layout into its fields and routes clicks on next, btn_conn,
 * btn_search and tv_bottom to its OnClick method. unbind clears those fields and listeners again,
 * and it may be called only once per binding.
 */
package com.caltadex.recordvtr8062.ui;

import android.support.annotation.UiThread;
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

public class ScanBtActivity2_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a second unbind is detected.
   */
  private ScanBtActivity2 target;

  /**
   * Clickable views kept so that unbind can remove their listeners.
   */
  private View nextView;
  private View btnConnView;
  private View btnSearchView;
  private View tvBottomView;

  @UiThread
  public ScanBtActivity2_ViewBinding(ScanBtActivity2 target) {
    // Uses the window's decor view as the lookup root, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ScanBtActivity2_ViewBinding(final ScanBtActivity2 target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent, naming the field and method in the message;
    // DebouncingOnClickListener ignores clicks that arrive too soon after one it has handled.
    view = Utils.findRequiredView(source, R.id.next, "field 'next' and method 'OnClick'");
    target.next = Utils.castView(view, R.id.next, "field 'next'", TextView.class);
    nextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    // Views without a click handler are found and cast in one step.
    target.btListView = Utils.findRequiredViewAsType(source, R.id.bt_list_view, "field 'btListView'", ListView.class);
    target.deviceStatus = Utils.findRequiredViewAsType(source, R.id.device_status, "field 'deviceStatus'", FadeInTextView.class);
    target.statusLayout = Utils.findRequiredViewAsType(source, R.id.status_Layout, "field 'statusLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_conn, "field 'btnConn' and method 'OnClick'");
    target.btnConn = Utils.castView(view, R.id.btn_conn, "field 'btnConn'", Button.class);
    btnConnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_search, "field 'btnSearch' and method 'OnClick'");
    target.btnSearch = Utils.castView(view, R.id.btn_search, "field 'btnSearch'", Button.class);
    btnSearchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    target.btnLayout = Utils.findRequiredViewAsType(source, R.id.btn_layout, "field 'btnLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.tv_bottom, "field 'tvBottom' and method 'OnClick'");
    target.tvBottom = Utils.castView(view, R.id.tv_bottom, "field 'tvBottom'", TextView.class);
    tvBottomView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    ScanBtActivity2 target = this.target;
    // A second call throws instead of doing nothing.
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

    // Removing the listeners stops the views from holding references to the target.
    nextView.setOnClickListener(null);
    nextView = null;
    btnConnView.setOnClickListener(null);
    btnConnView = null;
    btnSearchView.setOnClickListener(null);
    btnSearchView = null;
    tvBottomView.setOnClickListener(null);
    tvBottomView = null;
  }
}
