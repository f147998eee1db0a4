/*
 * Connects RealTranFragment's thirteen view fields to views found under a root the caller passes
 * in. For five of them the constructor also keeps the view here and sets a listener that hands the
 * tapped view to the fragment's OnClick. The other eight are plain lookups with no handler. The
 * fragment may use its fields only between construction and unbind. unbind then nulls all thirteen
 * and detaches the five listeners.
 */
package com.caltadex.recordvtr8062.ui.fragment;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.recordvtr8062.R;

/**
 * Binds RealTranFragment's views in the view inflated from activity_real_tran_fragment and routes taps
 * on its five buttons to OnClick; unbind reverses every step and may run only once.
 */
public class RealTranFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared at the start of unbind; null means the bindings are gone.
   */
  private RealTranFragment target;

  /**
   * Each clicked view is kept so unbind can detach the listener set here.
   */
  private View viewTranSetting;

  /**
   * These fields are read only by unbind, to detach the listener set on each.
   */
  private View viewTranImg;

  private View viewTvSave;

  private View viewTvShare;

  private View viewTvEdit;

  /**
   * source must already be the fragment's inflated view; every id is looked up only beneath it.
   */
  @UiThread
  public RealTranFragment_ViewBinding(final RealTranFragment target, View source) {
    // If any lookup below throws, no binding is returned, and fields assigned before the failure
    // stay set on the fragment.
    this.target = target;

    View view;
    // A missing id or a view of another class throws here; the quoted text names the field.
    view = Utils.findRequiredView(source, R.id.tran_setting, "field 'tranSetting' and method 'OnClick'");
    // The same view object is cast and kept, so the field and the listener refer to one view.
    target.tranSetting = Utils.castView(view, R.id.tran_setting, "field 'tranSetting'", TextView.class);
    viewTranSetting = view;
    // Debouncing drops a tap that follows another at once, so OnClick runs once per tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // All five buttons call the same OnClick, which has to branch on the id of p0.
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tran_img, "field 'tranImg' and method 'OnClick'");
    target.tranImg = Utils.castView(view, R.id.tran_img, "field 'tranImg'", ImageView.class);
    viewTranImg = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_save, "field 'tvSave' and method 'OnClick'");
    target.tvSave = Utils.castView(view, R.id.tv_save, "field 'tvSave'", TextView.class);
    viewTvSave = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    // The log view is only looked up and cast; with no listener it is not kept here.
    target.tvLog = Utils.findRequiredViewAsType(source, R.id.tv_log, "field 'tvLog'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_share, "field 'tvShare' and method 'OnClick'");
    target.tvShare = Utils.castView(view, R.id.tv_share, "field 'tvShare'", TextView.class);
    viewTvShare = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_edit, "field 'tvEdit' and method 'OnClick'");
    target.tvEdit = Utils.castView(view, R.id.tv_edit, "field 'tvEdit'", TextView.class);
    viewTvEdit = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    // The last seven fields are display and input views with no click handling, so unbind only
    // nulls them.
    target.tvFrom = Utils.findRequiredViewAsType(source, R.id.tv_from, "field 'tvFrom'", TextView.class);
    target.tvTo = Utils.findRequiredViewAsType(source, R.id.tv_to, "field 'tvTo'", TextView.class);
    target.recLang = Utils.findRequiredViewAsType(source, R.id.rec_lang, "field 'recLang'", TextView.class);
    target.tranLang = Utils.findRequiredViewAsType(source, R.id.tran_lang, "field 'tranLang'", TextView.class);
    target.tranLayout = Utils.findRequiredViewAsType(source, R.id.tran_layout, "field 'tranLayout'", LinearLayout.class);
    target.edResult = Utils.findRequiredViewAsType(source, R.id.ed_result, "field 'edResult'", EditText.class);
    target.tranResult = Utils.findRequiredViewAsType(source, R.id.tran_result, "field 'tranResult'", EditText.class);
  }

  @Override
  public void unbind() {
    // A local copy keeps the fragment reachable once the field is cleared below.
    RealTranFragment target = this.target;
    // A second unbind throws instead of silently clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing it first means any later unbind call throws at the guard.
    this.target = null;

    // Nulling all thirteen keeps the fragment from holding views after unbind.
    target.tranSetting = null;
    target.tranImg = null;
    target.tvSave = null;
    target.tvLog = null;
    target.tvShare = null;
    target.tvEdit = null;
    target.tvFrom = null;
    target.tvTo = null;
    target.recLang = null;
    target.tranLang = null;
    target.tranLayout = null;
    target.edResult = null;
    target.tranResult = null;

    // Each kept view is non-null here, because a successful constructor set all five.
    viewTranSetting.setOnClickListener(null);
    viewTranSetting = null;
    viewTranImg.setOnClickListener(null);
    viewTranImg = null;
    viewTvSave.setOnClickListener(null);
    viewTvSave = null;
    viewTvShare.setOnClickListener(null);
    viewTvShare = null;
    viewTvEdit.setOnClickListener(null);
    // The last listener removed; the binding now refers to no views.
    viewTvEdit = null;
  }
}
