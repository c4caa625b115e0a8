/*
 * Lets the user choose which participant details are required, using four check boxes that map to
 * codes 1 to 4, the same codes ParticipantInfoView uses for its rows. setRequiredInfo ticks boxes
 * from an int array or from a Gson JsonArray. getRequiredInfo reads the boxes back in ascending
 * code order, and getRequiredInfoDraft wraps that result as a JsonArray, or null when nothing is
 * ticked. An optional XML title attribute replaces the layout's title text.
 */
package com.velnotix.neighborhood.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.Gson;

public class ParticipationRequiredInfoEditor extends LinearLayout {

    /**
     * Holds the array last passed in; getRequiredInfo does not read it, because it rebuilds the
     * result from the check boxes.
     */
    private int[] requiredInfo;
    private CheckBox nameCheckBox, telCheckBox, identityCardCheckBox, addressCheckBox;

    public ParticipationRequiredInfoEditor(Context context) {
        super(context);
        init(context, null);
    }

    public ParticipationRequiredInfoEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ParticipationRequiredInfoEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ParticipationRequiredInfoEditor(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_participation_required_info_editor, this);

        nameCheckBox = (CheckBox) findViewById(R.id.cbName);
        telCheckBox = (CheckBox) findViewById(R.id.cbTel);
        identityCardCheckBox = (CheckBox) findViewById(R.id.cbIdentityCard);
        addressCheckBox = (CheckBox) findViewById(R.id.cbAddress);

        // A title attribute that is missing or empty keeps the title from the layout.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ParticipationRequiredInfoEditor);
            String title = a.getString(0);
            if (!TextUtils.isEmpty(title)) {
                ((TextView) findViewById(R.id.tvTitle)).setText(title);
            }
            a.recycle();
        }
    }

    public void setTitle(String title) {
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
    }

    /**
     * Only ticks boxes and never clears them, so earlier ticks survive; duplicate and unknown
     * codes change nothing.
     */
    public void setRequiredInfo(int[] requiredInfo) {
        this.requiredInfo = requiredInfo;
        for (int i = 0, length = requiredInfo.length; i < length; ++i) {
            switch (requiredInfo[i]) {
                case 1:
                    nameCheckBox.setChecked(true);
                    break;
                case 2:
                    telCheckBox.setChecked(true);
                    break;
                case 3:
                    identityCardCheckBox.setChecked(true);
                    break;
                case 4:
                    addressCheckBox.setChecked(true);
                    break;
            }
        }
    }

    /**
     * Output follows code order 1, 2, 3, 4 and lists only ticked boxes, whatever order was set:
     * {4, 1} comes back as {1, 4}.
     */
    public int[] getRequiredInfo() {
        List<Integer> requiredInfo = new ArrayList<>();
        if (nameCheckBox.isChecked()) {
            requiredInfo.add(1);
        }
        if (telCheckBox.isChecked()) {
            requiredInfo.add(2);
        }
        if (identityCardCheckBox.isChecked()) {
            requiredInfo.add(3);
        }
        if (addressCheckBox.isChecked()) {
            requiredInfo.add(4);
        }
        int[] result = new int[requiredInfo.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = requiredInfo.get(i);
        }

        return result;
    }

    public void setRequiredInfo(JsonArray requiredInfo) {
        // Gson turns the JSON number array into an int[], and the int[] overload then ticks the
        // boxes.
        setRequiredInfo(new Gson().fromJson(requiredInfo, int[].class));
    }

    public JsonArray getRequiredInfoDraft() {
        JsonArray draft = null;

        int[] requiredInfo = getRequiredInfo();

        // With nothing ticked the result is null rather than an empty array, so callers must
        // handle null.
        if (requiredInfo.length != 0) {
            draft = new JsonArray();
            for (int i : requiredInfo) {
                draft.add(i);
            }
        }
        return draft;
    }

}
