/*
 * Feedback screen: the commit button posts the typed text as the content parameter to
 * user/sendFeedback while a loading dialog shows. Empty input just closes the screen. After
 * success the button is disabled and the activity finishes once the confirmation Snackbar goes
 * away.
 */
package com.velnotix.neighborhood.ui.activity;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.LoadingDialog;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.ApiRequest;
import unnamed.BaseRequestBuilder;
import unnamed.UserPrefs;

@EActivity(R.layout.activity_feedback)//反馈页面
public class FeedbackActivity extends BaseActivity2 {

    @ViewById(R.id.clRoot)
    protected CoordinatorLayout rootLayout;

    @ViewById(R.id.toolbarFeedback)
    protected Toolbar toolbar;

    @ViewById(R.id.etFeedback)//填写反馈信息
    protected EditText feedbackInput;

    @Pref
    protected UserPrefs prefs;

    /**
     * Created in setupViews, before any click can reach submitFeedback.
     */
    private LoadingDialog loadingDialog;

    @AfterViews
    protected void setupViews() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        loadingDialog = new LoadingDialog(this);
    }

    @Click(R.id.btnFeedbackCommit)
    protected void submitFeedback(final View view) {
        String content = feedbackInput.getText().toString();
        if (TextUtils.isEmpty(content)) {//没有输入,直接关闭
            finish();
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("content", content);
        loadingDialog.show();//转一个圈圈
        new ApiRequest(this)
                .setParams(params)
                .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                    @Override
                    public void onStart() {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(JsonObject response) {
                        view.setEnabled(false);//反馈成功,按钮失效
                        // finish runs only in onDismissed, so the screen closes after the Snackbar
                        // times out or is swiped away, and the message is seen first.
                        Snackbar.make(rootLayout, R.string.feedback_commit_success, Snackbar.LENGTH_SHORT)
                                .addCallback(new Snackbar.Callback() {
                                    @Override
                                    public void onDismissed(Snackbar snackbar, int event) {
                                        super.onDismissed(snackbar, event);
                                        finish();
                                    }
                                }).show();
                    }
                }).request(Request.Method.POST, "user/sendFeedback");
    }
}
