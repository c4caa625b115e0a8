/*
 * Shows a full-screen walkthrough of three image pages with a page indicator and a start button
 * that appears only on the last page. The pager adapter builds one ImageView per page when the
 * pager asks for it and removes it when the pager discards it. The page-change listener keeps the
 * indicator and the button in step with the selected page, and the start button closes the
 * activity with a fade.
 */
package com.velnotix.neighborhood.ui.activity;

import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.PageIndicator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Fullscreen;
import org.androidannotations.annotations.ViewById;

/**
 * 欢迎介绍页面
 */
@Fullscreen
@EActivity(R.layout.activity_introduction)
public class IntroductionActivity extends BaseActivity2 {
    @ViewById(R.id.vpIntroduction)
    protected ViewPager viewPager;

    @ViewById(R.id.pageIndicator)
    protected PageIndicator pageIndicator;

    @ViewById(R.id.btnStart)
    protected Button startButton;

    @AfterViews
    protected void setupViews() {
        // Each page object is the ImageView itself, so isViewFromObject is an identity check and
        // destroyItem removes exactly the object that instantiateItem returned.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return createPageView(container, position);
            }

            @Override
            public int getCount() {
                // Must agree with the three drawable cases in createPageView and with the count
                // given to pageIndicator.
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            public View createPageView(ViewGroup container, int i) {
                ImageView image = new ImageView(container.getContext());
                image.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackgroundColor(0xffffffff);
                // Positions 0 to 2 map to the three drawables; any other position would give a
                // blank white page.
                switch (i) {
                    case 0:
                        image.setImageResource(R.drawable.img_introduction_page_1);
                        break;
                    case 1:
                        image.setImageResource(R.drawable.img_introduction_page_2);
                        break;
                    case 2:
                        image.setImageResource(R.drawable.img_introduction_page_3);
                        break;
                }
                // The pager expects instantiateItem to attach the page to the container itself
                // before returning it.
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset , int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only a change of page reaches here, so the indicator and button start from their
                // layout state on page 0.
                pageIndicator.setCurrentPage(position);
                // Index 2 is the last of the three pages; swiping back from it to page 1 hides the
                // button again.
                startButton.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Must match getCount so the indicator shows one mark per page.
        pageIndicator.setPageCount(3);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These system UI flags exist from API 16; they lay the content out as if the navigation
        // bar were hidden, and a stable layout keeps it from shifting when bars show or hide. They
        // are set again on every resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    @Click(R.id.btnStart)
    protected void onCloseClick() {
        // The transition override comes right after finish() so the fade replaces the default exit
        // animation.
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

}
