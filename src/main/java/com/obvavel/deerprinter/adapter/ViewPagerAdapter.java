/*
 * Serves a fixed list of prebuilt page views to a ViewPager. Each page is added to the container
 * when it is needed and removed when it is released. The view itself is the page key, so the
 * ViewPager matches keys to views by identity.
 */
package com.obvavel.deerprinter.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

    private List<View> viewList = new ArrayList<>();

    /**
     * Copies the given views, so later changes to the caller's list do not change the pages.
     */
    public ViewPagerAdapter(List<View> views) {
        viewList.addAll(views);
    }


    public View getItem(int position){
        return viewList.get(position);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView(viewList.get(position));
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        container.addView(viewList.get(position));
        // The returned view is the key that isViewFromObject compares by identity.
        return viewList.get(position);
    }

    @Override
    public int getCount() {
        return viewList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
