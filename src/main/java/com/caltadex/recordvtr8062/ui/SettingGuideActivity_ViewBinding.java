/*
 * Butter Knife binder for SettingGuideActivity. It finds the pager, the dot container and the back
 * image under a root view, and routes clicks on the back image to onViewClicked through a
 * debounced listener. unbind, allowed once, nulls those fields and removes the listener.
 */
package com.caltadex.recordvtr8062.ui;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.recordvtr8062.R;

public class SettingGuideActivity_ViewBinding implements Unbinder {
  private SettingGuideActivity target;

  private View view2131296404;

  public SettingGuideActivity_ViewBinding(SettingGuideActivity target) {
    // Uses the window's decor view as the search root, so setContentView must run first, as
    // SettingGuideActivity.onCreate does.
    this(target, target.getWindow().getDecorView());
  }

  public SettingGuideActivity_ViewBinding(final SettingGuideActivity target, View source) {
    this.target = target;

    View view;
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'viewPager'", ViewPager.class);
    target.guideLlPoint = Utils.findRequiredViewAsType(source, R.id.guide_ll_point, "field 'guideLlPoint'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onViewClicked'");
    target.imgBack = Utils.castView(view, R.id.img_back, "field 'imgBack'", ImageView.class);
    view2131296404 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    SettingGuideActivity target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.guideLlPoint = null;
    target.imgBack = null;

    view2131296404.setOnClickListener(null);
    view2131296404 = null;
  }
}
