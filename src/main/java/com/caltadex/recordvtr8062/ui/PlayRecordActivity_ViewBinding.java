/*
 * Connects the activity's view fields to their views and forwards taps to the activity. The
 * constructor looks up each view by id under one root and casts it to its field's type before
 * storing it on the activity. For the clickable views it also keeps the view here and attaches a
 * listener that passes the tapped view to the single onClick. The constructor must run after the
 * layout is in place. unbind then nulls the activity's fields and detaches those listeners.
 */
package com.caltadex.recordvtr8062.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.caltadex.recordvtr8062.view.HornView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltadex.recordvtr8062.R;

/**
 * Binds PlayRecordActivity's views in activity_play_record and routes taps on the ten buttons to its
 * onClick. Its proLayout is the outer progress block svoice_pro_layout (PlayRecord2Activity binds the
 * inner pro_layout of the same layout). unbind reverses every step and may run only once.
 */
public class PlayRecordActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; clearing it is what lets unbind detect a second call.
   */
  private PlayRecordActivity target;

  /**
   * Each clicked view is kept so unbind can detach the listener set here.
   */
  private View viewImgBack;

  /**
   * These fields are set only in the constructor and read only in unbind, in matching order.
   */
  private View viewRecordPlay;

  private View viewRecordPause;

  private View viewImgSetting;

  private View viewImgShare;

  private View viewImgEdit;

  private View viewImgSave;

  private View viewImgAgain;

  private View viewImgTts;

  private View viewHornTts;

  /**
   * Entry point for an activity that binds itself and has no root view in hand.
   */
  @UiThread
  public PlayRecordActivity_ViewBinding(PlayRecordActivity target) {
    // Without a source view the whole window is searched, so setContentView must have run.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Every lookup below is limited to the subtree under source, so any ancestor of these ids works
   * as the root.
   */
  @UiThread
  public PlayRecordActivity_ViewBinding(final PlayRecordActivity target, View source) {
    // Stored first; if a later lookup throws, the constructor returns nothing, but fields already
    // assigned on the activity stay set.
    this.target = target;

    View view;
    // A missing id or a view of another class throws here; the quoted text names the field.
    view = Utils.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onClick'");
    // castView checks the class of the same view object, so the one lookup serves both the field
    // and the listener below.
    target.imgBack = Utils.castView(view, R.id.img_back, "field 'imgBack'", ImageView.class);
    viewImgBack = view;
    // Debouncing drops a tap that follows another at once, so onClick runs once per tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // p0 is the tapped view, so the activity's onClick must tell the ten buttons apart by
        // their ids, since they all arrive here.
        target.onClick(p0);
      }
    });
    // Views with no click handling use the combined find-and-cast call and are not kept here,
    // because unbind has no listener to remove from them.
    target.recordName = Utils.findRequiredViewAsType(source, R.id.record_name, "field 'recordName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.record_play, "field 'recordPlay' and method 'onClick'");
    target.recordPlay = Utils.castView(view, R.id.record_play, "field 'recordPlay'", ImageView.class);
    viewRecordPlay = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.record_pause, "field 'recordPause' and method 'onClick'");
    target.recordPause = Utils.castView(view, R.id.record_pause, "field 'recordPause'", ImageView.class);
    viewRecordPause = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // No seek listener is attached here; the binding only supplies the SeekBar reference.
    target.sbProgramPlay = Utils.findRequiredViewAsType(source, R.id.sb_program_play, "field 'sbProgramPlay'", SeekBar.class);
    target.tvTimePlay = Utils.findRequiredViewAsType(source, R.id.tv_time_play, "field 'tvTimePlay'", TextView.class);
    target.tvTimeTotal = Utils.findRequiredViewAsType(source, R.id.tv_time_total, "field 'tvTimeTotal'", TextView.class);
    view = Utils.findRequiredView(source, R.id.img_setting, "field 'imgSetting' and method 'onClick'");
    target.imgSetting = Utils.castView(view, R.id.img_setting, "field 'imgSetting'", ImageView.class);
    viewImgSetting = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_share, "field 'imgShare' and method 'onClick'");
    target.imgShare = Utils.castView(view, R.id.img_share, "field 'imgShare'", ImageView.class);
    viewImgShare = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_edit, "field 'imgEdit' and method 'onClick'");
    target.imgEdit = Utils.castView(view, R.id.img_edit, "field 'imgEdit'", ImageView.class);
    viewImgEdit = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_save, "field 'imgSave' and method 'onClick'");
    target.imgSave = Utils.castView(view, R.id.img_save, "field 'imgSave'", ImageView.class);
    viewImgSave = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.playDesLayout = Utils.findRequiredViewAsType(source, R.id.play_des_layout, "field 'playDesLayout'", LinearLayout.class);
    target.resultLog = Utils.findRequiredViewAsType(source, R.id.result_log, "field 'resultLog'", TextView.class);
    target.recText = Utils.findRequiredViewAsType(source, R.id.rec_text, "field 'recText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.img_again, "field 'imgAgain' and method 'onClick'");
    target.imgAgain = Utils.castView(view, R.id.img_again, "field 'imgAgain'", ImageView.class);
    viewImgAgain = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.proPoint = Utils.findRequiredViewAsType(source, R.id.pro_point, "field 'proPoint'", TextView.class);
    target.proGress = Utils.findRequiredViewAsType(source, R.id.pro_gress, "field 'proGress'", ProgressBar.class);
    target.proLayout = Utils.findRequiredViewAsType(source, R.id.svoice_pro_layout, "field 'proLayout'", LinearLayout.class);
    target.tranText = Utils.findRequiredViewAsType(source, R.id.tran_text, "field 'tranText'", EditText.class);
    target.tvOriginal = Utils.findRequiredViewAsType(source, R.id.tv_original, "field 'tvOriginal'", TextView.class);
    target.tvTranslation = Utils.findRequiredViewAsType(source, R.id.tv_translation, "field 'tvTranslation'", TextView.class);
    target.tranLayout = Utils.findRequiredViewAsType(source, R.id.tran_layout, "field 'tranLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.img_tts, "field 'imgTts' and method 'onClick'");
    target.imgTts = Utils.castView(view, R.id.img_tts, "field 'imgTts'", ImageView.class);
    viewImgTts = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.horn_tts, "field 'hornTts' and method 'onClick'");
    // The view under horn_tts must be a HornView; a plain ImageView there would fail this cast at
    // construction.
    target.hornTts = Utils.castView(view, R.id.horn_tts, "field 'hornTts'", HornView.class);
    viewHornTts = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // A local copy keeps the activity reachable after the field below is cleared.
    PlayRecordActivity target = this.target;
    // A second unbind throws instead of silently clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before any other work, so a repeated call hits the guard above rather than nulling
    // fields again.
    this.target = null;

    // All 24 activity fields are nulled, so any use of them after unbind finds null rather than a
    // stale view.
    target.imgBack = null;
    target.recordName = null;
    target.recordPlay = null;
    target.recordPause = null;
    target.sbProgramPlay = null;
    target.tvTimePlay = null;
    target.tvTimeTotal = null;
    target.imgSetting = null;
    target.imgShare = null;
    target.imgEdit = null;
    target.imgSave = null;
    target.playDesLayout = null;
    target.resultLog = null;
    target.recText = null;
    target.imgAgain = null;
    target.proPoint = null;
    target.proGress = null;
    target.proLayout = null;
    target.tranText = null;
    target.tvOriginal = null;
    target.tvTranslation = null;
    target.tranLayout = null;
    target.imgTts = null;
    target.hornTts = null;

    // Each kept view is non-null here: the constructor either set all ten or threw, and unbind
    // runs at most once.
    viewImgBack.setOnClickListener(null);
    viewImgBack = null;
    viewRecordPlay.setOnClickListener(null);
    viewRecordPlay = null;
    viewRecordPause.setOnClickListener(null);
    viewRecordPause = null;
    viewImgSetting.setOnClickListener(null);
    viewImgSetting = null;
    viewImgShare.setOnClickListener(null);
    viewImgShare = null;
    viewImgEdit.setOnClickListener(null);
    viewImgEdit = null;
    viewImgSave.setOnClickListener(null);
    viewImgSave = null;
    viewImgAgain.setOnClickListener(null);
    viewImgAgain = null;
    viewImgTts.setOnClickListener(null);
    viewImgTts = null;
    viewHornTts.setOnClickListener(null);
    // The last of the ten; once it is cleared, this binding refers to no views.
    viewHornTts = null;
  }
}
