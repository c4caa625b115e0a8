/*
 * Maps an experience level from 0 to 5 to its drawable selector or its color resource through two
 * static switches that share no state.
 */
package unnamed;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.velnotix.neighborhood.R;

public class ExperienceLevels {

    // 经验等级对应的图标资源id
    public static int getExperienceLevelIcon(int level) {
        // Any level outside 0 to 5 leaves the id at 0, which is not a valid resource id.
        int id = 0;
        switch (level) {
            case 0:
                id = R.drawable.selector_experience_level_0_icon;
                break;
            case 1:
                id = R.drawable.selector_experience_level_1_icon;
                break;
            case 2:
                id = R.drawable.selector_experience_level_2_icon;
                break;
            case 3:
                id = R.drawable.selector_experience_level_3_icon;
                break;
            case 4:
                id = R.drawable.selector_experience_level_4_icon;
                break;
            case 5:
                id = R.drawable.selector_experience_level_5_icon;
                break;
        }
        return id;
    }

    /**
     * Unlike the icon lookup, a level outside 0 to 5 falls back to the app_text color: level 7,
     * for example, returns app_text rather than 0.
     */
    public static int getExperienceLevelColor(Context context, int level) {
        int color;
        switch (level) {
            case 0:
                color = ContextCompat.getColor(context, R.color.experience_level_0);
                break;
            case 1:
                color = ContextCompat.getColor(context, R.color.experience_level_1);
                break;
            case 2:
                color = ContextCompat.getColor(context, R.color.experience_level_2);
                break;
            case 3:
                color = ContextCompat.getColor(context, R.color.experience_level_3);
                break;
            case 4:
                color = ContextCompat.getColor(context, R.color.experience_level_4);
                break;
            case 5:
                color = ContextCompat.getColor(context, R.color.experience_level_5);
                break;
            default:
                color = ContextCompat.getColor(context, R.color.app_text);
                break;
        }
        return color;
    }

}
