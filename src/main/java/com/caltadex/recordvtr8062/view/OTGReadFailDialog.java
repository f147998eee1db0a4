/*
 * Shows a modal message dialog for a failed OTG read, with a title, an HTML message and, in the
 * brand variant, two HTML step lines and a step image taken from resources. The constructor
 * inflates the layout and looks up the views once, so each showDialog overload only rewrites their
 * contents and shows the window again. Each showDialog call stores the callback that the cancel
 * button later runs, and that button calls sure() before dismissing the dialog.
 */
package com.caltadex.recordvtr8062.view;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.tool.Constant;

public class OTGReadFailDialog extends Dialog implements View.OnClickListener {

    Context context;
    private TextView title;
    private TextView cancel;
    private TextView content;
    private TextView step_tv1;
    private TextView step_tv2;
    private ImageView step_img1;
    /**
     * Set by each showDialog call and read only in onClick. It is replaced rather than cleared, so
     * a reused dialog reports to the most recent caller.
     */
    private OTGReadFailDialogCallBack mOTGReadFailDialogCallBack;

    public OTGReadFailDialog(Context context) {
        super(context, R.style.AlertDialogStyle);
        this.context = context;
        // This must run before setContentView, because Android throws if a window feature is
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_otg_read_fail);
        // The width is 90% of Constant.width, so a value of 1080 gives 972. It is set after
        // setContentView so the layout is already attached.
        getWindow().getAttributes().width = (int) (Constant.width * 0.9);
        initView();
    }


    private void initView() {
        title = findViewById(R.id.tip_content_title);
        content = findViewById(R.id.tip_content_tv);
        cancel = findViewById(R.id.button_cancel);
        step_tv1 = findViewById(R.id.step_tv1);
        step_tv2 = findViewById(R.id.step_tv2);
        step_img1 = findViewById(R.id.step_img1);
        cancel.setOnClickListener(this);
    }

    /**
     * Leaves the step texts and step image untouched, so they show whatever the layout or an
     * earlier brand call put there. msg is parsed as HTML, so its tags are rendered rather than
     * shown as text.
     */
    public void showDialog(String str_title, String msg, OTGReadFailDialogCallBack otgReadFailDialogCallBack) {
        title.setVisibility(View.VISIBLE);
        title.setText(str_title);
        content.setText(Html.fromHtml(msg));
        mOTGReadFailDialogCallBack = otgReadFailDialogCallBack;
        show();
    }

    /**
     * Only the exact strings "Xiaomi" and "Meizu" choose brand-specific text, and the match is
     * case-sensitive. Any other value uses the generic text, and a null phoneBrand throws.
     */
    public void showDialog(String phoneBrand, OTGReadFailDialogCallBack otgReadFailDialogCallBack) {
        title.setVisibility(View.VISIBLE);
        if (phoneBrand.equals("Xiaomi")){
            content.setText(Html.fromHtml(content.getResources().getString(R.string.XIAOMI_MSG)));
            step_tv1.setText(Html.fromHtml(content.getResources().getString(R.string.XIAOMI_STEP1)));
            step_tv2.setText(Html.fromHtml(content.getResources().getString(R.string.XIAOMI_STEP2)));
            step_img1.setImageResource(R.mipmap.xiaomi_step1);

        }else if (phoneBrand.equals("Meizu")){
            content.setText(Html.fromHtml(content.getResources().getString(R.string.MEIZU_MSG)));
            step_tv1.setText(Html.fromHtml(content.getResources().getString(R.string.MEIZU_STEP1)));
            step_tv2.setText(Html.fromHtml(content.getResources().getString(R.string.MEIZU_STEP2)));
            step_img1.setImageResource(R.mipmap.meizu_step1);

        }else {
            // The generic branch sets no image, so step_img1 keeps the layout's image or the
            // Xiaomi or Meizu image from an earlier call on this instance.
            content.setText(Html.fromHtml(content.getResources().getString(R.string.OTHER_MSG)));
            step_tv1.setText(Html.fromHtml(content.getResources().getString(R.string.OTHER_STEP1)));
            step_tv2.setText(Html.fromHtml(content.getResources().getString(R.string.OTHER_STEP2)));
        }
        mOTGReadFailDialogCallBack = otgReadFailDialogCallBack;
        show();
    }

    @Override
    public void onClick(View v) {
        // The cancel button is the only view registered with this listener, and it relies on a
        // showDialog call having already stored the callback.
        if (v.getId() == R.id.button_cancel) {
            mOTGReadFailDialogCallBack.sure();
            dismiss();
        }
    }

    public interface OTGReadFailDialogCallBack {
        void sure();
    }
}
