/*
 * Shows a drop-down popup with three language options and keeps the stored language in step with
 * the choice. showPop dims the host activity window, reads the current language code from
 * SharedPreferencesUtils and highlights the matching option. A tap on a different option stores
 * the new code and reports it through DismissListener, while a tap on the current one just closes
 * the popup. Every dismissal, whatever its cause, restores full window opacity through the popup's
 * dismiss listener.
 */
package com.caltadex.recordvtr8062.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.tool.SharedPreferencesUtils;

/*
语言选择弹窗
 */
public class LanguagePop implements View.OnClickListener {
	private Activity context;
	private final PopupWindow popupWindow;
	private TextView textView2, textView3, textView4;
	private DismissListener listener;
	String[] strings;
	LinearLayout liner;
	TextView textView;
	String type;
	/**
	 * Language code read in showPop: 1, 2 or 3 for the three options; it stays 0 until showPop
	 * runs.
	 */
	private int lang;
	public LanguagePop(Activity context) {
		super();
		this.context = context;
		View view = LayoutInflater.from(context).inflate(R.layout.layout_pwindow, null);
		initView(view);
		context.getWindowManager().getDefaultDisplay().getWidth();
		popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,true);
		popupWindow.setBackgroundDrawable(context.getResources().getDrawable(android.R.color.transparent));
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		// Runs on every dismissal, including ones made by dismiss() and dismissPop(), so the
		// dimming set in showPop is undone each time.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				darkenBackground(1.0f);
			}
		});
	}
	private void initView(View view){
		textView2=view.findViewById(R.id.tv2);
		textView2.setOnClickListener(this);
		textView3=view.findViewById(R.id.tv3);
		textView3.setOnClickListener(this);
		textView4=view.findViewById(R.id.tv4);
		textView4.setOnClickListener(this);
	}
	/**
	 * 设置UI色彩
	 */
	private void setTextViewColor(){
		// Exactly one option turns blue; any code other than 1 or 2, such as 3 or an unset 0,
		// highlights the third option.
		if (lang==1){
			textView2.setTextColor(context.getResources().getColor(R.color.blue_color));
			textView3.setTextColor(context.getResources().getColor(R.color.black));
			textView4.setTextColor(context.getResources().getColor(R.color.black));
		}else if (lang==2){
			textView2.setTextColor(context.getResources().getColor(R.color.black));
			textView3.setTextColor(context.getResources().getColor(R.color.blue_color));
			textView4.setTextColor(context.getResources().getColor(R.color.black));
		}else {
			textView2.setTextColor(context.getResources().getColor(R.color.black));
			textView3.setTextColor(context.getResources().getColor(R.color.black));
			textView4.setTextColor(context.getResources().getColor(R.color.blue_color));
		}
	}
	/**
	 * The listener is stored before the popup appears because option clicks reach it through
	 * dismissPop.
	 */
	public void showPop(View anchor,DismissListener listener) {
		this.listener = listener;
		darkenBackground(0.5f);
		popupWindow.showAsDropDown(anchor);
		lang = SharedPreferencesUtils.getToLan();
		SharedPreferencesUtils.fromLan(lang);
		setTextViewColor();
	}
	/**
	 * Sets the alpha of the whole activity window, so 0.5 makes the screen behind the popup half
	 * transparent and 1.0 restores it.
	 */
	private void darkenBackground(Float alpha) {
		WindowManager.LayoutParams lp = context.getWindow().getAttributes();
		lp.alpha = alpha;
		context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		context.getWindow().setAttributes(lp);
	}
	public void dismissPop(int key){
		listener.onDismiss(key);
		popupWindow.dismiss();
	}
	public void dismiss(){
		popupWindow.dismiss();
	}
	public void save(int lang){
		SharedPreferencesUtils.toLan(lang);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv2:
				// Stores first, then notifies and closes; choosing the code that is already active
				// skips both and leaves storage untouched.
				if (lang!=1){
					save(1);
					dismissPop(1);
				}else {
					dismiss();
				}
				break;
			case R.id.tv3:
				if (lang!=2){
					save(2);
					dismissPop(2);
				}else {
					dismiss();
				}
				break;
			case R.id.tv4:
				if (lang!=3){
					save(3);
					dismissPop(3);
				}else {
					dismiss();
				}
				break;
		}
	}
	//关闭接口
	public interface DismissListener{
		void onDismiss(int key);
	}
}
