/*
 * Shows a swipeable guide of five images in a ViewPager, with a row of dot indicators that marks
 * the current page. onCreate must run in order: set the layout, bind the views, build the pages,
 * then build the dots. The dots are sized from the page list, and onPageSelected indexes into the
 * dot array. The back image finishes the activity through onViewClicked, which the binding class
 * wires up.
 */
package com.caltadex.recordvtr8062.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.adapter.ImageViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class SettingGuideActivity extends Activity implements ViewPager.OnPageChangeListener {
    ViewPager viewPager;
    LinearLayout guideLlPoint;
    ImageView imgBack;
    private List<View> viewList;
    private int[] imageIdArray;
    private ImageView iv_point;
    private ImageView[] ivPointArray;
    /**
     * Index of the currently selected page, updated by onPageSelected; it starts at 0 to match the
     * first dot, which is drawn as selected.
     */
    int pItem = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_guide);
        // Fills viewPager, guideLlPoint and imgBack; the two init methods below use them, so
        // binding must come first.
        ButterKnife.bind(this);
        initViewPager();
        initPoint();
    }

    private void initViewPager() {
        imageIdArray = new int[]{R.mipmap.ic_first,
                R.mipmap.ic_second,
                R.mipmap.ic_three,
                R.mipmap.ic_fourth,
                R.mipmap.ic_fifth
        };
        //将要分页显示的View装入数组中
        viewList = new ArrayList<>();
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Creates one ImageView per image id, all sharing one layout params object. The page
        // count, and so the dot count, equals imageIdArray.length, which is 5.
        for (int i = 0, length = imageIdArray.length; i < length; i++) {
            ImageView iv = new ImageView(this);
            iv.setLayoutParams(mParams);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImageResource(imageIdArray[i]);
            iv.setAdjustViewBounds(true);
            viewList.add(iv);
        }
        viewPager.setAdapter(new ImageViewAdapter(viewList));
        // The activity itself receives page changes; only onPageSelected does any work.
        viewPager.setOnPageChangeListener(this);
    }


    /*根据轮播图的数量设置底部小圆点*/
    private void initPoint() {
        // One dot per page, kept in an array so onPageSelected can restyle the dots by position.
        ivPointArray = new ImageView[viewList.size()];
        for (int i = 0, size = viewList.size(); i < size; i++) {
            iv_point = new ImageView(this);
            iv_point.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            iv_point.setPadding(20, 0, 20, 0);
            ivPointArray[i] = iv_point;
            // Page 0 is shown first, so its dot starts filled and the rest start empty.
            if (i == 0) {
                iv_point.setImageResource(R.mipmap.full_holo);//选中状态
            } else {
                iv_point.setImageResource(R.mipmap.empty_holo);//默认状态
            }
            guideLlPoint.addView(ivPointArray[i]);
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        pItem = position;
        // Fills the selected dot and empties every other one; for example, position 2 of 5 leaves
        // only index 2 filled. This relies on imageIdArray and ivPointArray having the same
        // length, which initViewPager and initPoint ensure.
        for (int i = 0, length = imageIdArray.length; i < length; i++) {
            ivPointArray[position].setImageResource(R.mipmap.full_holo);
            if (position != i) {
                ivPointArray[i].setImageResource(R.mipmap.empty_holo);
            }
        }
    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onViewClicked(View view) {
        switch (view.getId()) {
            // The back image closes the guide; other ids match no case and do nothing.
            case R.id.img_back:
                finish();
                break;

        }
    }
}
