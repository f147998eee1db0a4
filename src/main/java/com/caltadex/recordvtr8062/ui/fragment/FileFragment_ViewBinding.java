package com.caltadex.recordvtr8062.ui.fragment;

import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.view.ClearEditText;
import com.library.tabstrip.PagerSlidingTabStrip;

/**
 * Finds FileFragment's title bar, tab strip, pager and search views in its inflated layout and
 * routes the five clickable ones (edit, cancel, select all, search, cancel search) to OnClick;
 * unbind clears them once.
 */
public class FileFragment_ViewBinding implements Unbinder {
  private FileFragment target;

  /**
   * Each clicked view is kept so unbind can remove the listener set here.
   */
  private View view2131296372;

  private View view2131296578;

  private View view2131296571;

  private View view2131296497;

  private View view2131296303;

  @UiThread
  public FileFragment_ViewBinding(final FileFragment target, View source) {
    this.target = target;

    View view;
    // A missing id or a view of another class throws here; the quoted text names the field.
    target.titleLayout = Utils.findRequiredViewAsType(source, R.id.titleLayout, "field 'titleLayout'", RelativeLayout.class);
    target.pagerTab = Utils.findRequiredViewAsType(source, R.id.pagerTab, "field 'pagerTab'", PagerSlidingTabStrip.class);
    target.fileViewpager = Utils.findRequiredViewAsType(source, R.id.fileViewpager, "field 'fileViewpager'", ViewPager.class);
    view = Utils.findRequiredView(source, R.id.edit_file, "field 'editFile' and method 'OnClick'");
    target.editFile = Utils.castView(view, R.id.edit_file, "field 'editFile'", TextView.class);
    view2131296372 = view;
    // Debouncing drops a second tap that comes right after the first, so OnClick runs once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_cancel, "field 'tvCancel' and method 'OnClick'");
    target.tvCancel = Utils.castView(view, R.id.tv_cancel, "field 'tvCancel'", TextView.class);
    view2131296578 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_all, "field 'tvAll' and method 'OnClick'");
    target.tvAll = Utils.castView(view, R.id.tv_all, "field 'tvAll'", TextView.class);
    view2131296571 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    target.searchLayout = Utils.findRequiredViewAsType(source, R.id.searchLayout, "field 'searchLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.searchFile, "field 'searchFile' and method 'OnClick'");
    target.searchFile = Utils.castView(view, R.id.searchFile, "field 'searchFile'", ImageView.class);
    view2131296497 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cancelSearch, "field 'cancelSearch' and method 'OnClick'");
    target.cancelSearch = Utils.castView(view, R.id.cancelSearch, "field 'cancelSearch'", TextView.class);
    view2131296303 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    // The search box has no listener here (the fragment adds its own), so no view is kept.
    target.searchEdit = Utils.findRequiredViewAsType(source, R.id.searchEdit, "field 'searchEdit'", ClearEditText.class);
  }

  @Override
  public void unbind() {
    FileFragment target = this.target;
    // Calling unbind twice throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleLayout = null;
    target.pagerTab = null;
    target.fileViewpager = null;
    target.editFile = null;
    target.tvCancel = null;
    target.tvAll = null;
    target.searchLayout = null;
    target.searchFile = null;
    target.cancelSearch = null;
    target.searchEdit = null;

    view2131296372.setOnClickListener(null);
    view2131296372 = null;
    view2131296578.setOnClickListener(null);
    view2131296578 = null;
    view2131296571.setOnClickListener(null);
    view2131296571 = null;
    view2131296497.setOnClickListener(null);
    view2131296497 = null;
    view2131296303.setOnClickListener(null);
    view2131296303 = null;
  }
}
