/*
 * Serves a fixed list of prebuilt page views to a ViewPager: each position adds that list entry to
 * the container and returns the same view as its key, so isViewFromObject is an identity check and
 * destroyItem just detaches the view.
 */
package com.mineTro.vrcameraphone.shoot.tutorial;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class TutorialRotatorPagerAdapter extends PagerAdapter {
    List<View> pageList;

    public TutorialRotatorPagerAdapter(List<View> pageList) {
        this.pageList = pageList;
    }

    @Override
    public int getCount() {
        return pageList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pageList.get(position));
        return pageList.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView( (View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object == view;
    }
}
