/*
 * Skill picker that returns the user's chosen labels as a string array extra named skills.
 * Preselected labels from the launching intent go into an insertion-ordered set before the views
 * exist. Once the views are bound, the full label list is fetched from the server and merged with
 * that set, and the adapter's click callback keeps the set in step with the checks. Typed skills
 * are appended to both collections. Confirming from the menu packs the set into the result, but
 * refuses an empty selection for expert levels 1 and 3. A layout listener fades the add-skill bar
 * in and out as the root layout's height changes.
 */
package com.velnotix.neighborhood.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.LoadingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.ApiRequest;
import unnamed.BaseRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import unnamed.LabelItem;
import unnamed.SkillAdapter;
import unnamed.UserPrefs;

@EActivity(R.layout.activity_skill)
public class SkillBaseActivity extends BaseActivity2 {

    @ViewById(R.id.clRoot) protected CoordinatorLayout rootLayout;
    @ViewById(R.id.toolbarSkill) protected Toolbar toolbar;

    @ViewById(R.id.rvSkill) protected RecyclerView skillList;
    @ViewById(R.id.rlAddSkill) protected RelativeLayout addSkillLayout;
    @ViewById(R.id.etAddSkill) protected EditText skillInput;
    @Pref protected UserPrefs settingsPref;

    /**
     * Holds the largest bottom seen for the root layout, so a smaller bottom means the layout has
     * been shortened, for example by the soft keyboard.
     */
    private int maxBottom;
    private InputMethodManager inputMethodManager;

    private SkillAdapter skillAdapter;
    /**
     * LinkedHashSet keeps the order of selection for the result array and drops repeats according
     * to LabelItem's equals and hashCode.
     */
    private LinkedHashSet<LabelItem> selectedSkills = new LinkedHashSet<>();
    private List<LabelItem> allSkills = new ArrayList<>();

    @AfterInject
    protected void loadInitialSkills() {
        // This runs at @AfterInject, before the views are bound, so selectedSkills is filled
        // before loadSkillLabels merges it; a missing extra leaves the set empty.
        String[] skills = getIntent().getStringArrayExtra("skills");
        if (skills != null) {
            for (String skill : skills) {
                LabelItem item = new LabelItem();
                item.label = skill;
                item.selected = true;
                selectedSkills.add(item);
            }
        }
    }

    @AfterViews protected void initViews() {
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        rootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            private Animator.AnimatorListener hideListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    addSkillLayout.setVisibility(View.INVISIBLE);
                }
            };

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // maxBottom only grows, so it tracks the full-height layout.
                if (maxBottom < bottom) {
                    maxBottom = bottom;
                }
                // When the layout grows back to full height, the bar fades out and is set to
                // INVISIBLE when the animation ends; oldBottom > 0 skips the first layout, whose
                // old bounds are zero. When the layout shrinks from full height, the bar is shown
                // and fades in. For example, with a full bottom of 1800, a change from 1800 to
                // 1000 shows the bar, and a change from 1000 back to 1800 hides it.
                if (bottom > oldBottom && oldBottom > 0 && bottom == maxBottom) {
                    addSkillLayout.animate().alpha(0f).setListener(hideListener);
                } else if (bottom < oldBottom && oldBottom == maxBottom) {
                    addSkillLayout.setVisibility(View.VISIBLE);
                    // The fade-in runs without the hiding listener that the fade-out attached.
                    addSkillLayout.animate().alpha(1f).setListener(null);
                }
            }
        });

        skillAdapter = new SkillAdapter(allSkills);
        skillAdapter.setSkillClickListener(new SkillAdapter.OnSkillClickListener() {
            @Override
            public void onSkillClick(CheckedTextView view, LabelItem item) {
                // The item's selected flag, as passed to the callback, decides whether the label
                // joins or leaves the set.
                if (item.selected) {
                    selectedSkills.add(item);
                } else {
                    selectedSkills.remove(item);
                }
            }
        });
        skillList.setAdapter(skillAdapter);

        // The request starts only after the adapter is attached, so the success callback has an
        // adapter to notify.
        loadSkillLabels();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_skill, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the confirm action is handled here, and every item is still passed on to super.
        switch (item.getItemId()) {
            case R.id.actionConfirm:
                submitSkills();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void submitSkills() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(skillInput.getWindowToken(), 0);

        int expert = settingsPref.expert().get();
        // Expert values 1 and 3 require at least one skill; any other value may return an empty
        // array.
        if (selectedSkills.isEmpty()
                && (expert == 3 || expert == 1)) {
            Snackbar.make(rootLayout, R.string.skill_expert_empty_skills_hint, Snackbar.LENGTH_SHORT).show();
        } else {
            int index = 0;
            // The array is sized from the set and filled in its iteration order, so the result
            // keeps the order of selection.
            String[] skills = new String[selectedSkills.size()];
            for (LabelItem item : selectedSkills) {
                skills[index] = item.label;
                index++;
            }

            setResult(RESULT_OK, new Intent().putExtra("skills", skills));
            finish();
        }
    }

    @Click(R.id.btnClearSkill) protected void onClearClick() {
        skillInput.setText(null);
        skillInput.requestFocus();
        // SHOW_FORCED brings the keyboard up on the cleared input so typing can continue.
        inputMethodManager.showSoftInput(skillInput, InputMethodManager.SHOW_FORCED);
    }

    @Click(R.id.btnAddSkill) protected void addSkill() {
        inputMethodManager.hideSoftInputFromWindow(skillInput.getWindowToken(), 0);
        String skill = skillInput.getText().toString().trim();
        // Blank or whitespace-only input adds nothing. A typed label always goes into the shared
        // list, but it joins the set only if LabelItem's equality finds no match there.
        if (!skill.isEmpty()) {
            LabelItem item = new LabelItem();
            item.label = skill;
            item.selected = true;
            allSkills.add(item);
            skillAdapter.notifyDataSetChanged();

            selectedSkills.add(item);
        }
    }

    private void loadSkillLabels() {
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.show();
        new ApiRequest(this).setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
            @Override
            public void onStart() {
                dialog.dismiss();
            }

            @Override
            public void onSuccess(JsonObject result) {
                // Server labels are appended to allSkills, the list the adapter shares, so skills
                // added by hand before the reply stay ahead of them.
                Collections.addAll(allSkills,
                        new Gson().fromJson(result.getAsJsonArray("data"), LabelItem[].class));
                // Mark preselected skills in the list and append those the list lacks
                for (LabelItem item : selectedSkills) {
                    // indexOf matches through LabelItem.equals; on a match the list's own copy is
                    // marked, while the set keeps the object built from the intent.
                    int index = allSkills.indexOf(item);
                    if (index >= 0) {
                        LabelItem selected = allSkills.get(index);
                        selected.selected = true;
                    } else {
                        allSkills.add(item);
                    }
                }
                skillAdapter.notifyDataSetChanged();
            }
        }).request(Request.Method.POST, "community/user/getUserLabelList");
    }
}
