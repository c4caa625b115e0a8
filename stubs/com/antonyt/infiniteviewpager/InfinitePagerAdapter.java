// Stand-in for com.antonyt.infiniteviewpager.InfinitePagerAdapter, written from BannerView's calls: it shows the pages
// of the adapter it wraps over and over, so that the banner can be paged on without end.
package com.antonyt.infiniteviewpager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public class InfinitePagerAdapter extends PagerAdapter {
    /** The banner's own pages; pager position p shows page p % pages.getCount(). */
    final PagerAdapter pages;

    public InfinitePagerAdapter(PagerAdapter pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.getCount() == 0 ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return pages.instantiateItem(container, position % pages.getCount());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        pages.destroyItem(container, position % pages.getCount(), object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return pages.isViewFromObject(view, object);
    }
}
