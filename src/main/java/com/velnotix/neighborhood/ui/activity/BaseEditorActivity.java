/*
 * Screen for creating a topic (topicId 0) or editing one, with a title and an illustrated
 * introduction. Intent extras are read in the @AfterInject step, which runs before @AfterViews, so
 * topicId and draftId are already set when setupViews builds the TopicPublisher and DraftManager.
 * DraftManager restores and saves the local draft through the load and fill listeners.
 * TopicPublisher uploads images, submits the draft and reports the outcome through its overridden
 * callbacks. Subclasses can change the extras read, the validation, the submitted parameters and
 * how a server topic fills the form through the protected hooks.
 */
package com.velnotix.neighborhood.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.android.volley.Request;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.broadcast.NewTopicReceiver;
import com.velnotix.neighborhood.ui.view.IllustratedEditor;
import com.velnotix.neighborhood.ui.view.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import unnamed.ApiRequest;
import unnamed.BaseRequestBuilder;
import unnamed.DraftManager;
import unnamed.ImageItem;
import unnamed.NavItemStore;
import unnamed.SettingsPrefs;
import unnamed.Topic;
import unnamed.TopicPublisher;
import unnamed.UserPrefs;

@EActivity(R.layout.activity_topic_activity_editor)
public class BaseEditorActivity extends BaseActivity2 {
    @ViewById(R.id.clRoot)
    protected CoordinatorLayout rootLayout;
    @ViewById(R.id.toolbarActivityEditor)
    protected Toolbar toolbar;
    @ViewById(R.id.etTitle)
    protected EditText titleEdit;
    @ViewById(R.id.illustratedEditorIntroduction)
    protected IllustratedEditor introEditor;
    @ViewById(R.id.svContent)
    protected ScrollView contentScroll;
    @ViewById(R.id.vsContent)
    protected ViewStub contentStub;
    @ViewById(R.id.flEdit)
    protected FrameLayout editContainer;
    @ViewById(R.id.flTutorial)
    protected FrameLayout tutorialLayout;
    @ViewById(R.id.flContainer)
    protected FrameLayout fragmentContainer;
    @Pref
    protected UserPrefs draftPref;
    @Pref
    protected SettingsPrefs tutorialPref;
    /**
     * Set in onCreateOptionsMenu. The back-stack listener switches its title between OK (a
     * fragment is open) and the present label.
     */
    protected MenuItem presentItem;
    protected int topicId;
    protected int categoryId;
    protected DraftManager draftManager;

    /**
     * Tallest bottom edge the root layout has had. It tells a shrink from full height apart from
     * other layout changes.
     */
    private int maxBottom;
    private LoadingDialog loadingDialog;
    private TopicPublisher submitter;
    private String draftId;
    /**
     * Guards against double submission. submit sets it; a failed validation or the publisher's
     * markIdle clears it.
     */
    private boolean submitting;

    @AfterInject
    protected final void prepare() {
        readIntentExtras();
    }

    @AfterViews
    protected final void setupViews() {
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        loadingDialog = new LoadingDialog(this);
        // Cancelling the loading dialog stops the publisher's current work.
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                submitter.stop();
            }
        });
        // Built after readIntentExtras has run, so it receives the topic id and draft id from the
        // intent.
        submitter = new TopicPublisher(this, topicId, draftId) {
            @Override
            protected void onRequestStart() {
                loadingDialog.show();
            }

            @Override
            protected void onUploadFinished() {
                loadingDialog.dismiss();
            }

            @Override
            protected void onTopicSaved(final int responseCode, final Map<String, String> context,
                                        final JsonObject response) {
                draftManager.clearDraft();
                // Chooses the "created" message when the response code is 0, or when this is a new
                // topic with no draft id; any other case shows the "edited" message. For example,
                // topicId 7 with response code 3 shows "edited".
                final boolean createSuccessful = (responseCode == 0 || topicId == 0 && TextUtils.isEmpty(draftId));
                Snackbar.make(rootLayout, createSuccessful
                        ? R.string.topic_editor_create_topic_success
                        : R.string.topic_editor_edit_topic_success, Snackbar.LENGTH_LONG)
                        .addCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                // Only new topics open the detail screen. It opens after the
                                // snackbar is dismissed, so the message is seen before the
                                // activity finishes.
                                if (topicId == 0) {
                                    // This shadows the field. A response code of 0 means the new
                                    // id is read from data.topic_id; any other code is itself used
                                    // as the id.
                                    int topicId = (responseCode == 0
                                            ? response.getAsJsonObject("data").get("topic_id").getAsInt()
                                            : responseCode);
                                    openTopicDetail(topicId, context);
                                }
                                NewTopicReceiver.sendNewTopic(BaseEditorActivity.this,
                                        NavItemStore.getInstance(BaseEditorActivity.this).findById(1).id);
                                setResult(RESULT_OK);
                                finish();
                            }
                        }).show();
            }

            // Marks the result as OK but leaves the editor open.
            @Override
            protected void onPublishBlocked() {
                setResult(RESULT_OK);
            }

            // Clears the double-submit guard once the publisher goes idle, so Present works again.
            @Override
            protected void markIdle() {
                super.markIdle();
                submitting = false;
            }
        };
        draftManager = new DraftManager(this, draftId, 1, 0);
        draftManager.setLoadListener(new DraftManager.DataLoadListener() {
            @Override
            public void onDataLoaded(JsonObject draft) {
                // Both fields are optional, matching writeTo, which skips an empty title and null
                // content.
                if (draft.has("name")) {
                    titleEdit.setText(draft.get("name").getAsString());
                }
                if (draft.has("description")) {
                    introEditor.setContent(draft.getAsJsonArray("description"));
                    // Upload local images in draft when start up
                    for (IllustratedEditor.ImageItemView imageItemView
                            : introEditor.getImagesOfType(ImageItem.ImageSource.LOCAL_IMAGE)) {
                        // Goes through the same upload path as images freshly picked in
                        // onImagesPicked.
                        submitter.uploadImage(imageItemView.image);
                    }
                }
            }
        });
        draftManager.setFillListener(new DraftManager.DraftFiller() {
            @Override
            public void writeTo(JsonObject filler) {
                // Empty values are not written, so a later load leaves the form's defaults in
                // place.
                String title = titleEdit.getText().toString();
                if (!title.isEmpty()) {
                    filler.addProperty("name", title);
                }
                JsonArray jsonArray = introEditor.getContent();
                if (jsonArray != null) {
                    filler.add("description", jsonArray);
                }
            }
        });
        // Whatever DraftManager reports, completion finishes the editor with RESULT_CANCELED. This
        // is how a discarded draft closes the screen.
        draftManager.setCompleteListener(new DraftManager.CompleteListener() {
            @Override
            public void onComplete(boolean draftRestored) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Needs onCreateOptionsMenu to have set presentItem before the back stack changes.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    presentItem.setTitle(android.R.string.ok);
                } else {
                    presentItem.setTitle(R.string.topic_editor_menu_present);
                }
            }
        });
        bindListeners();

        // A new topic starts a fresh draft. An existing topic loads from the server first, and its
        // draft is restored afterwards in loadTopic.
        if (topicId == 0) {
            draftManager.startNewDraft();
        } else {
            loadTopic();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves on pause only for new topics that are not finishing. Leaving through back or
        // submit handles the draft itself.
        if (!isFinishing() && topicId == 0) {
            draftManager.saveDraft();
        }
    }

    protected void readIntentExtras() {
        Intent intent = getIntent();
        topicId = intent.getIntExtra("topic_id", 0);
        categoryId = intent.getIntExtra("category_id", 0);
        draftId = intent.getStringExtra("draft_id");
    }

    protected void bindListeners() {
        // The edit panel shows only while the introduction has focus. The tutorial flag is stored
        // as soon as the tutorial is shown, so it appears once even if it is never dismissed.
        introEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editContainer.setVisibility(View.VISIBLE);
                    if (!tutorialPref.illustratedEditorAddImageTutorial().get()) {
                        tutorialPref.illustratedEditorAddImageTutorial().put(true);
                        tutorialLayout.setVisibility(View.VISIBLE);
                        tutorialLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Disabling stops repeat clicks during the fade. Alpha is reset to
                                // 1 after hiding, so a later display is not invisible.
                                tutorialLayout.setEnabled(false);
                                tutorialLayout.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        tutorialLayout.setVisibility(View.GONE);
                                        tutorialLayout.setAlpha(1.0f);
                                    }
                                });
                            }
                        });
                    }
                    refreshPreview();
                } else {
                    editContainer.setVisibility(View.GONE);
                }
            }
        });
        rootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom
                    , int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Records the largest bottom seen, so the check below can compare against the full
                // height.
                if (bottom > maxBottom) {
                    maxBottom = bottom;
                }
                // The layout shrank from its full height while the editor is focused
                if (bottom < oldBottom && oldBottom == maxBottom && introEditor.isFocused()) {
                    refreshPreview();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_topic_editor, menu);
        presentItem = menu.findItem(R.id.actionPresent);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionPresent:
                // With a fragment open, Present acts as OK: it hides the keyboard and pops the
                // fragment. Otherwise it submits. Both then fall through to super.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
                    onBackPressed();
                } else {
                    submit();
                }
                break;
            case android.R.id.home:
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With no fragment open and unsaved changes, editing an existing topic that has no saved
        // draft asks for confirmation. OK calls the framework's back directly, skipping this
        // check. Any other changed state hands off to DraftManager.discardDraft, whose completion
        // listener finishes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && draftManager.hasChanges()) {
            if (topicId != 0 && TextUtils.isEmpty(draftManager.getSavedDraftId())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.topic_editor_cancel_edit_confirm_dialog_message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BaseEditorActivity.super.onBackPressed();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            } else {
                draftManager.discardDraft();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Waits 200 ms so the edit panel can be measured after layout, then scrolls down by its height
     * to keep the editing area visible.
     */
    private void refreshPreview() {
        contentScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                contentScroll.scrollBy(0, editContainer.getMeasuredHeight());
            }
        }, 200);
    }

    /**
     * Requests the topic with sections separated and text structured, so the description arrives
     * as tagged items for fillFromTopic.
     */
    private void loadTopic() {
        Map<String, String> params = new HashMap<>();
        params.put("topic_id", String.valueOf(topicId));
        params.put("separate_sections", String.valueOf(1));
        params.put("structured_text", String.valueOf(1));
        loadingDialog.show();
        new ApiRequest(this)
                .setParams(params)
                .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                    @Override
                    public void onStart() {
                        // The loading dialog shown above is dismissed when the request's onStart
                        // callback runs.
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(JsonObject jsonObject) {
                        JsonObject dataObject = jsonObject.get("data").getAsJsonObject();
                        fillFromTopic(dataObject);
                        // The draft is restored only after the server content is in place, so
                        // local edits are laid over it.
                        draftManager.restoreDraft();
                    }
                })
                .request(Request.Method.POST, "community/topic/id");
    }

    /**
     * Expects name and description to be present. Tag 1 becomes text, tag 2 becomes a network
     * image from its content, and items with any other tag are dropped. Each value is read from
     * its JSON item only when getValue is called.
     */
    protected void fillFromTopic(JsonObject data) {
        titleEdit.setText(data.get("name").getAsString());
        JsonArray description = data.get("description").getAsJsonArray();
        List described = new ArrayList<>();
        for (int i = 0; i < description.size(); ++i) {
            final JsonObject item = description.get(i).getAsJsonObject();
            final int tagType = item.get("tag").getAsInt();
            if (tagType == 1) {
                described.add(new IllustratedEditor.TextContent() {
                    @Override
                    public String getValue() {
                        return item.get("content").getAsString();
                    }
                });
            } else if (tagType == 2) {
                described.add(new IllustratedEditor.ImageContent() {
                    @Override
                    public ImageItem getValue() {
                        return new ImageItem()
                                .setPath(item.get("content").getAsString())
                                .setSource(ImageItem.ImageSource.NETWORK_IMAGE);
                    }
                });
            }
        }
        introEditor.setContent(described);
    }

    @Click(R.id.tvAddImage)
    protected void openAlbum() {
        // Request code 0x1 is matched by onImagesPicked. Integer.MAX_VALUE leaves the number of
        // selected images unbounded.
        startActivityForResult(new Intent(this, AlbumActivity_.class)
                .putExtra("multi_choice", true)
                .putExtra("multi_choice_max_select", Integer.MAX_VALUE), 0x1);
    }

    @Click(R.id.tvAddImageTutorialButton)
    protected void openAlbumFromTutorial() {
        // The click runs the tutorial's own fade-out listener, then opens the album.
        tutorialLayout.performClick();
        openAlbum();
    }

    @OnActivityResult(0x1)
    protected void onImagesPicked(int resultCode, @OnActivityResult.Extra("path") String[] paths) {
        // A cancelled pick, null paths and an empty array are all ignored. Each image's upload
        // starts before it is inserted into the editor.
        if (resultCode == RESULT_OK && paths != null && paths.length > 0) {
            ImageItem[] imageItems = new ImageItem[paths.length];
            for (int i = 0; i < paths.length; ++i) {
                imageItems[i] = new ImageItem()
                        .setSource(ImageItem.ImageSource.LOCAL_IMAGE)
                        .setPath(paths[i]);
                submitter.uploadImage(imageItems[i]);
            }
            introEditor.insertImages(imageItems);
        }
    }

    /**
     * Steps run in order: guard, validate, save the draft for new topics, then submit. Saving
     * first gives getSavedDraftId a draft to hand to submitDraft.
     */
    private void submit() {
        if (!submitting) {
            submitting = true;
        } else {
            return;
        }
        if (!validateInput()) {
            submitting = false;
            return;
        }
        if (topicId == 0) {
            draftManager.saveDraft();
        }
        submitter.setListener(new TopicPublisher.PublishGuard() {
            @Override
            public boolean shouldShowRules(Map<String, String> context) {
                // The publisher asks this hook whether to show rules first. The base hook always
                // answers false.
                return validateExtra(context);
            }

            @Override
            public void onPublish(Map<String, String> context) {
                fillParams(context);
            }
        }).submitDraft(draftManager.getSavedDraftId());
    }

    /**
     * Hook for subclasses with extra fields. The base version never asks for rules.
     */
    protected boolean validateExtra(Map<String, String> context) {
        return false;
    }

    /**
     * The description is sent as the editor's toString form, the same value validateInput checks
     * for emptiness.
     */
    protected void fillParams(Map<String, String> context) {
        context.put("module_id", String.valueOf(categoryId));
        context.put("name", titleEdit.getText().toString());
        context.put("description", introEditor.toString());
    }

    /**
     * Checks run in order and only the first failure is shown. For example, "abc" (3 characters)
     * gets the too-short hint. Returns true only if the title has 4 or more characters and the
     * introduction is not empty.
     */
    protected boolean validateInput() {
        String title = titleEdit.getText().toString();
        if (title.isEmpty()) {
            Snackbar.make(rootLayout, R.string.topic_editor_common_title_empty_hint, Snackbar.LENGTH_SHORT).show();
        } else if (title.length() < 4) {
            Snackbar.make(rootLayout, R.string.topic_editor_common_title_too_short_hint, Snackbar.LENGTH_SHORT).show();
        } else if (introEditor.toString().isEmpty()) {
            Snackbar.make(rootLayout, R.string.topic_editor_activity_introduction_empty_hint, Snackbar.LENGTH_SHORT).show();
        } else {
            return true;
        }
        return false;
    }

    /**
     * Builds the detail Topic locally from the submitted parameters and the user's stored profile,
     * using nav item 1 for the module name. The parameters must contain "subdivision_type" as an
     * integer string; otherwise Integer.parseInt throws.
     */
    private void openTopicDetail(int successTopicId, Map<String, String> context) {
        Topic topic = new Topic();
        topic.topicId = successTopicId;
        topic.typeId = 1;
        topic.moduleName = NavItemStore.getInstance(this).findById(topic.typeId).name;
        topic.subdivisionType = Integer.parseInt(context.get("subdivision_type"));
        topic.nickname = draftPref.nickname().get();
        topic.ownerTatsujinStatus = draftPref.expert().get();
        topic.headPic = draftPref.avatar().get();
        topic.allowComment = true;
        topic.title = context.get("name");
        topic.fromTime = context.get("from_time");
        topic.toTime = context.get("to_time");
        topic.location = context.get("location");
        topic.fee = context.get("fee");
        topic.originalPrice = context.get("original_price");
        Intent intent = new Intent(this, TopicDetailActivity_.class);
        intent.putExtra("topic", topic);
        startActivity(intent);
    }
}
