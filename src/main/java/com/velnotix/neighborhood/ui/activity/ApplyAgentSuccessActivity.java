/*
 * Shows a success hint with the experience amount from the "experience" extra (10 when absent),
 * dropped in from the top; a tap on it closes the screen with a fade-out.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.Intent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_apply_for_agent_success_hint)
public class ApplyAgentSuccessActivity extends BaseActivity2 {

    @ViewById(R.id.tvExperience)
    protected TextView experienceView;

    @AfterViews
    protected void initViews() {
        Intent intent = getIntent();
        experienceView.setText(getString(R.string.apply_for_agent_success_hint_experience,
                intent.getIntExtra("experience", 10)));
        experienceView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_drop_from_top));
        experienceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Replaces the default exit transition with a plain fade-out, called right after
                // finish.
                overridePendingTransition(0, android.R.anim.fade_out);
            }
        });
    }

}
