/*
 * Serves a fixed list of prepared views as ViewPager pages, each titled by the entry at the same
 * index of titles. Each page is keyed by its view object, so isViewFromObject compares by
 * identity. instantiateItem detaches a view from any earlier parent before adding it to the
 * container.
 */
package com.caltadex.recordvtr8062.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FilePagerAdapter extends PagerAdapter {
    private ArrayList<View> viewList;
    /**
     * Needs an entry for each view, since getPageTitle indexes it by page position.
     */
    private String[] titles;

    public FilePagerAdapter(ArrayList<View> viewList, String[] titles) {
        this.viewList = viewList;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return viewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(viewList.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A view can have only one parent, so if it is still attached elsewhere, all of that
        // parent's children are removed before addView.
        ViewGroup vp = (ViewGroup) viewList.get(position).getParent();
        if (vp != null) {
            vp.removeAllViews();
        }

        container.addView(viewList.get(position));
        return viewList.get(position);
    }

}
