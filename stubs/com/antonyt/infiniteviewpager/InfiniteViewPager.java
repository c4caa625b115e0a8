// Stand-in for com.antonyt.infiniteviewpager.InfiniteViewPager, written from BannerView's calls: a support ViewPager
// that shows an InfinitePagerAdapter from a start position far from 0, so that it can be paged both ways. Items are
// counted from that start: setCurrentItem(n) goes n pages on from it, and getCurrentItem gives the index of the shown
// page in the wrapped adapter, whose pages may repeat the ads (the banner pads a short list), not the ad's own index.
package com.antonyt.infiniteviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class InfiniteViewPager extends ViewPager {
    /** The pager position of item 0: a whole number of rounds of the wrapped pages in (0 for a plain adapter). */
    private int start;

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // A thousand rounds in, so the position stays small enough for the pixel offsets ViewPager works out.
        start = adapter instanceof InfinitePagerAdapter ? 1000 * ((InfinitePagerAdapter) adapter).pages.getCount() : 0;
        super.setAdapter(adapter);
        super.setCurrentItem(start, false);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(start + item, smoothScroll);
    }

    @Override
    public int getCurrentItem() {
        int position = super.getCurrentItem();
        return start == 0 ? position : position % ((InfinitePagerAdapter) getAdapter()).pages.getCount();
    }
}
