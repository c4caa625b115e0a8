/*
 * A panel with a row of level markers and a layered progress image whose current-experience layer
 * is driven by a drawable level from 0 to 10000. Levels must be added in strictly increasing
 * order. Each call appends one weighted frame to levelContainer and one LevelInfo to levels, so
 * child i always matches levels.get(i); clearLevels empties both together. setExperience stores
 * the experience and title, then calls updateProgress. That method finds the highest level whose
 * threshold is reached, writes the title under it, colours it and every lower level, and maps the
 * experience onto the bar.
 */
package com.velnotix.neighborhood.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

import java.util.ArrayList;

public class ExperienceLevelPanel extends FrameLayout {
    private class LevelInfo {
        public int level;
        public int threshold;
        public int color;
    }

    /**
     * Kept in step with levelContainer's children, index for index.
     */
    private ArrayList<LevelInfo> levels = new ArrayList<>();
    private int currentExperience;
    private int currentLevel;
    private String title;

    private ImageView experienceImage;
    private LinearLayout levelContainer;

    public ExperienceLevelPanel(Context context) {
        super(context);
    }

    public ExperienceLevelPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExperienceLevelPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ExperienceLevelPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inflate(getContext(), R.layout.panel_experience_level, this);
        experienceImage = (ImageView)findViewById(R.id.ivExperience);
        levelContainer = (LinearLayout)findViewById(R.id.llLevel);
    }

    public void addLevel(int level, int threshold, int resId, int color) {
        // An equal level number is rejected as well, so level numbers are strictly increasing.
        if (!levels.isEmpty() && levels.get(levels.size() - 1).level >= level) {
            throw new IllegalArgumentException("Can not add a lower level!");
        }

        FrameLayout levelFrame = new FrameLayout(getContext());
        // Width 0 with weight level + 4 shares the row by weight. Levels 1, 2, 3 get weights 5, 6,
        // 7 out of 18. The bar math in updateProgress assumes weight i + 5 at index i, which holds
        // when levels are numbered 1, 2, 3 and so on.
        levelFrame.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, level + 5 - 1));
        inflate(getContext(), R.layout.symbol_experience_level, levelFrame);
        TextView levelText = (TextView)levelFrame.findViewById(R.id.tvLevel);
        levelText.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        levelText.setText(getContext().getString(R.string.experience_level_name, level));
        levelContainer.addView(levelFrame);

        LevelInfo levelInfo = new LevelInfo();
        levelInfo.level = level;
        levelInfo.threshold = threshold;
        levelInfo.color = color;
        levels.add(levelInfo);
    }

    public void clearLevels() {
        levelContainer.removeAllViews();
        levels.clear();
    }

    public void setExperience(int experience, String expTitle) {
        this.currentExperience = experience;
        this.title = expTitle;
        updateProgress();
    }

    /**
     * Does nothing while no levels are added.
     */
    public void updateProgress() {
        if (levels.isEmpty()) {
            return;
        }

        int thidx;
        // l: threshold of the reached level, r: threshold of the next level
        int l = 0, r = levels.get(0).threshold;
        LevelInfo levelInfo = null, lastInfo = null;
        // Scans from the top, skipping levels whose threshold is above the experience and
        // remembering the last skipped one as the next level. With thresholds 0, 100, 300 for
        // levels 1 to 3 and experience 150, index 2 is skipped. Index 1 then gives currentLevel 2,
        // l 100 and r 300.
        for (thidx = levels.size() - 1; thidx >= 0; --thidx) {
            lastInfo = levels.get(thidx);
            if (lastInfo.threshold > currentExperience) {
                levelInfo = lastInfo;
                continue;
            }
            currentLevel = lastInfo.level;
            l = lastInfo.threshold;
            if (levelInfo != null) {
                r = levelInfo.threshold;
            } else {
                // At the top level, r equals l, so the bar stays full below.
                r = l;
            }
            TextView titleText = (TextView) levelContainer.getChildAt(thidx).findViewById(R.id.tvTitle);
            titleText.setText(title);
            break;
        }
        // highlight the reached level and all levels below it
        for (; thidx >= 0; --thidx) {
            levelInfo = levels.get(thidx);
            View levelFrame = levelContainer.getChildAt(thidx);
            levelFrame.findViewById(R.id.tvLevel).setEnabled(true);
            ((TextView) levelFrame.findViewById(R.id.tvLevel)).setTextColor(levelInfo.color);
            ((TextView) levelFrame.findViewById(R.id.tvTitle)).setTextColor(levelInfo.color);
        }

        // 10000 is a full layer. The experience drawable must be a LayerDrawable containing
        // lvCurrentExperience, or the cast below fails.
        int level = 10000;
        if (l != r) {
            int total = 0, la = 0, ra = 0;
            if (l == 0 && levels.get(0).threshold > 0) {
                r = levels.get(0).threshold;
            }
            // level frames are weighted i + 5, so the bar position follows the accumulated weights
            for (int i = 0, size = levels.size(); i != size; ++i) {
                total += i + 5;
                if (i == currentLevel - 1) {
                    la = total;
                } else if (i == currentLevel) {
                    ra = total;
                }
            }
            double base = (double)la/total*10000;
            double differ = (double)ra/total*10000 - base;

            // Continuing the example: base = 6111.1 and differ = 3888.9, so experience 150 gives
            // 50/200*3888.9 + 6111.1, which truncates to 7083.
            level = (int)((double)(currentExperience - l)/(r - l)*differ + base);
        }
        ((LayerDrawable)experienceImage.getDrawable())
                .findDrawableByLayerId(R.id.lvCurrentExperience)
                .setLevel(level);
    }
}
