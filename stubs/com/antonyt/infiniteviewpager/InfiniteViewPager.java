// Stand-in for com.antonyt.infiniteviewpager.InfiniteViewPager (antonyt/InfiniteViewPager): a support ViewPager that starts an
// InfinitePagerAdapter far from position 0, so it can be swiped both ways; item indices are relative to that start.
package com.antonyt.infiniteviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class InfiniteViewPager extends ViewPager {
    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        setCurrentItem(0);
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, false);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(getOffsetAmount() + item, smoothScroll);
    }

    /**
     * The index of the shown page inside the wrapped adapter.
     */
    @Override
    public int getCurrentItem() {
        int position = super.getCurrentItem();
        if (getAdapter() instanceof InfinitePagerAdapter && ((InfinitePagerAdapter) getAdapter()).getRealCount() > 0) {
            return position % ((InfinitePagerAdapter) getAdapter()).getRealCount();
        }
        return position;
    }

    private int getOffsetAmount() {
        if (getAdapter() instanceof InfinitePagerAdapter) {
            return ((InfinitePagerAdapter) getAdapter()).getRealCount() * 100;
        }
        return 0;
    }
}
