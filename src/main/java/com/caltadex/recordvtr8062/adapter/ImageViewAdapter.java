/*
 * Shows a list of prepared views as ViewPager pages. Each view is its own page key, so
 * isViewFromObject compares by identity and destroyItem removes the view object it is given.
 */
package com.caltadex.recordvtr8062.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ImageViewAdapter extends PagerAdapter {
    private List<View> viewList;

    public ImageViewAdapter(List<View> viewList) {
        this.viewList = viewList;
    }

    @Override
    public int getCount() {
        // A null list means no pages.
        return viewList != null ? viewList.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(viewList.get(position));
        return viewList.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
