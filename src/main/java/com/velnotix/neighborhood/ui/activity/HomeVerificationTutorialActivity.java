/*
 * Shows the home-verification tutorial, with its status image pushed down by the margin passed in
 * the intent. It schedules a dismiss task for five seconds later, and a tap on the root view
 * passes the handler and that same task to the click listener.
 */
package com.velnotix.neighborhood.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.velnotix.neighborhood.R;

public class HomeVerificationTutorialActivity extends ScannerParentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_verification_tutorial);
        View statusTutorial = findViewById(R.id.ivStatusTutorial);
        assert statusTutorial != null;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) statusTutorial.getLayoutParams();
        // The tutorial_margin_top extra defaults to 0, and requestLayout applies the changed
        // margin.
        params.topMargin = getIntent().getIntExtra("tutorial_margin_top", 0);
        statusTutorial.requestLayout();
        Handler handler = new Handler();
        TutorialDismissTask runnable = new TutorialDismissTask(this);
        handler.postDelayed(runnable, 5000);
        View root = findViewById(R.id.rlRoot);
        assert root != null;
        // Sharing the handler and the runnable lets the tap listener act on the pending delayed
        // dismissal.
        root.setOnClickListener(new TutorialClickListener(this, handler, runnable));
    }
}
