/*
 * Editor that creates or edits a skill-show topic made of a title and mixed text and image
 * content. The topic_id and draft_id extras, read after injection, choose the mode: topic_id 0
 * calls startNewDraft, while a non-zero id loads the topic from the server and then calls
 * restoreDraft. DraftManager writes and reads drafts through listeners bound to the title field
 * and the content editor. TopicPublisher uploads picked images as they arrive and later submits
 * the form, and its callbacks drive the progress dialog, the success message and the jump to the
 * new topic's detail page. The submitted flag blocks another submit once a save has succeeded.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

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
import unnamed.ModuleInfo;
import unnamed.NavItemStore;
import unnamed.Topic;
import unnamed.TopicPublisher;
import unnamed.UserPrefs;

@EActivity(R.layout.activity_skill_show_editor)
public class SkillShowEditorBaseActivity extends BaseActivity2 {

    @ViewById(R.id.clRoot) protected CoordinatorLayout rootLayout;
    @ViewById(R.id.toolbarSkillShowEditor) protected Toolbar toolbar;

    @ViewById(R.id.etTitle) protected EditText titleInput;
    @ViewById(R.id.flEdit) protected FrameLayout editLayout;
    @ViewById(R.id.etContent) protected IllustratedEditor contentEditor;

    @Pref protected UserPrefs settingsPref;

    /**
     * 0 means a new topic; any other value is the id of an existing topic that loadTopic fetches.
     */
    private int topicId;
    private String draftId;

    private LoadingDialog progressDialog;
    private TopicPublisher submitTask;
    private DraftManager draftManager;
    /**
     * Set in onTopicSaved; after that, submitTopic returns without doing anything.
     */
    private boolean submitted;

    @AfterInject protected void loadArguments() {
        topicId = getIntent().getIntExtra("topic_id", 0);
        draftId = getIntent().getStringExtra("draft_id");
    }

    @AfterViews protected void initViews() {
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        progressDialog = new LoadingDialog(this);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog stops the publisher, so dismissing it during an upload or
                // submit also stops that work.
                submitTask.stop();
            }
        });

        submitTask = new TopicPublisher(this, topicId, draftId) {
            @Override
            protected void onRequestStart() {
                progressDialog.show();
            }

            @Override
            protected void onUploadFinished() {
                progressDialog.dismiss();
            }

            @Override
            protected void onTopicSaved(final int resultCode, final Map<String, String> params, final JsonObject result) {
                submitted = true;
                // The draft is cleared as soon as the save is reported, before the snackbar or
                // navigation.
                draftManager.clearDraft();

                // The save counts as a creation when resultCode is 0 or when the editor started
                // with neither a topic id nor a draft id. For example, resultCode 0 with topicId 7
                // still shows the create message.
                final boolean create = resultCode == 0 || (topicId == 0 && TextUtils.isEmpty(draftId));
                Snackbar.make(rootLayout,
                        create ? R.string.topic_editor_create_topic_success : R.string.topic_editor_edit_topic_success,
                        Snackbar.LENGTH_LONG).addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // Module 5, the same number passed to DraftManager, is looked up in the
                        // navigation store. If it is null, the detail page gets no type or module
                        // name and no new-topic broadcast is sent.
                        ModuleInfo module = NavItemStore.getInstance(SkillShowEditorBaseActivity.this).findById(5);
                        if (topicId == 0) {
                            // Only new topics open the detail page; its id is data.topic_id from
                            // the response when resultCode is 0, and otherwise resultCode itself
                            // is used as the id.
                            openTopicDetail(resultCode == 0 ? result.getAsJsonObject("data").get("topic_id").getAsInt() : resultCode, module, params);
                        }
                        if (module != null) {
                            NewTopicReceiver.sendNewTopic(SkillShowEditorBaseActivity.this, module.id);
                        }
                        setResult(RESULT_OK);
                        finish();
                    }
                }).show();
            }

            @Override
            protected void onPublishBlocked() {
                // This only sets the result; the activity stays open.
                setResult(RESULT_OK);
            }
        };

        // Built after submitTask because its load listener uploads local images through that
        // publisher.
        draftManager = new DraftManager(this, draftId, 5, 0);
        draftManager.setLoadListener(new DraftManager.DataLoadListener() {
            @Override
            public void onDataLoaded(JsonObject draft) {
                if (draft.has("name")) {
                    titleInput.setText(draft.get("name").getAsString());
                }
                if (draft.has("description")) {
                    contentEditor.setContent(draft.getAsJsonArray("description"));

                    // Local images from a loaded draft are queued for upload again; network images
                    // are not re-uploaded.
                    List<IllustratedEditor.ImageItemView> items = contentEditor.getImagesOfType(ImageItem.ImageSource.LOCAL_IMAGE);
                    for (IllustratedEditor.ImageItemView itemView : items) {
                        submitTask.uploadImage(itemView.image);
                    }
                }
            }
        });
        draftManager.setFillListener(new DraftManager.DraftFiller() {
            @Override
            public void writeTo(JsonObject data) {
                // 标题
                String title = titleInput.getText().toString();
                if (!title.isEmpty()) {
                    data.addProperty("name", title);
                }

                // 正文内容
                JsonArray description = contentEditor.getContent();
                if (description != null) {
                    data.add("description", description);
                }

                // 封面图片
                List<IllustratedEditor.ImageItemView> items = contentEditor.getImagesOfType(ImageItem.ImageSource.ALL);
                // Any image, local or network, can become the cover.
                if (!items.isEmpty()) {
                    // 默认取第一张
                    data.add("image", items.get(0).image.toJson());
                }
            }
        });
        draftManager.setCompleteListener(new DraftManager.CompleteListener() {
            @Override
            public void onComplete(boolean saved) {
                // Runs whatever saved is, so leaving through DraftManager always reports
                // RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        contentEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The edit bar is shown only while the content editor has focus.
                editLayout.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        });

        if (topicId == 0) {
            draftManager.startNewDraft();
        } else {
            loadTopic();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A new topic saves its draft on every pause except when the activity is finishing. Edited
        // topics are not saved here.
        if (!isFinishing() && topicId == 0) {
            draftManager.saveDraft();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_topic_editor, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button is routed through onBackPressed to get the same unsaved-changes
                // handling, and setting consumed keeps the base class from acting on it as well.
                onBackPressed();
                consumed = true;
                break;
            case R.id.actionPresent:
                // Submit leaves consumed false, so the item also reaches super.
                submitTopic();
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Click(R.id.btnAddImage) protected void onAddImageClick() {
        // Request code 1 pairs with @OnActivityResult(1) below.
        startActivityForResult(
                new Intent(this, AlbumActivity_.class)
                        .putExtra("multi_choice", true),
                1);
    }

    @OnActivityResult(1) protected void onImagesPicked(int resultCode, @OnActivityResult.Extra("path") String[] paths) {
        if (resultCode != RESULT_OK) {
            return;
        }
        // A cancelled pick, or a missing or empty path array, changes nothing.
        if (paths == null || paths.length <= 0) {
            return;
        }

        ImageItem[] imageItems = new ImageItem[paths.length];
        for (int i = 0; i < paths.length; i++) {
            // Each picked image starts uploading at once, before submit, and then all of them are
            // inserted into the editor in the order they were picked.
            imageItems[i] = new ImageItem().setSourceType(ImageItem.ImageSource.LOCAL_IMAGE).setPath(paths[i]);
            submitTask.uploadImage(imageItems[i]);
        }

        contentEditor.insertImages(imageItems);
    }

    @Override
    public void onBackPressed() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);

        if (draftManager.hasChanges()) {
            // When there are unsaved changes, editing an existing topic without a saved draft asks
            // for confirmation before leaving; every other changed case goes to discardDraft.
            if (topicId != 0 && TextUtils.isEmpty(draftManager.getSavedDraftId())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.topic_editor_cancel_edit_confirm_dialog_message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            } else {
                draftManager.discardDraft();
            }
        } else {
            // With no changes, back behaves as the default.
            super.onBackPressed();
        }
    }

    private void loadTopic() {
        Map<String, String> params = new HashMap<>();
        params.put("topic_id", String.valueOf(topicId));
        params.put("separate_sections", String.valueOf(1));
        params.put("structured_text", String.valueOf(1));

        progressDialog.show();
        new ApiRequest(this).setParams(params).setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
            @Override
            public void onStart() {
                progressDialog.dismiss();
            }

            @Override
            public void onSuccess(JsonObject result) {
                JsonObject topic = result.getAsJsonObject("data");

                titleInput.setText(topic.get("name").getAsString());
                JsonArray descriptionArray = topic.get("description").getAsJsonArray();

                // A raw List is used because it holds both TextContent and ImageContent entries.
                List contentList = new ArrayList<>();
                for (int i = 0; i < descriptionArray.size(); i++) {
                    final JsonObject item = descriptionArray.get(i).getAsJsonObject();
                    // Tag 1 becomes text and tag 2 becomes an image; items with any other tag are
                    // dropped.
                    final int tag = item.get("tag").getAsInt();
                    if (tag == 1) {
                        contentList.add(new IllustratedEditor.TextContent() {
                            @Override
                            public String getValue() {
                                return getText();
                            }

                            public String getText() {
                                return item.get("content").getAsString();
                            }
                        });
                    } else if (tag == 2) {
                        contentList.add(new IllustratedEditor.ImageContent() {
                            @Override
                            public ImageItem getValue() {
                                return getImage();
                            }

                            // Each call builds a new network ImageItem from the item's content.
                            public ImageItem getImage() {
                                return new ImageItem()
                                        .setPath(item.get("content").getAsString())
                                        .setSourceType(ImageItem.ImageSource.NETWORK_IMAGE);
                            }
                        });
                    }
                }
                contentEditor.setContent(contentList);

                // Called only after the loaded title and content are already in the editor.
                draftManager.restoreDraft();
            }
        }).request(Request.Method.POST, "community/topic/id");
    }

    private void submitTopic() {
        // Repeat submits after a successful save are ignored.
        if (submitted) {
            return;
        }
        if (!validateInput()) {
            return;
        }

        if (topicId == 0) {
            // A new topic saves its draft first, so submitDraft below receives its saved draft id.
            draftManager.saveDraft();
        }
        submitTask.setListener(new TopicPublisher.PublishGuard() {

            @Override
            public boolean shouldShowRules(Map<String, String> submitForm) {
                // Returning false means the rules are never shown before publishing.
                return false;
            }

            @Override
            public void onPublish(Map<String, String> submitForm) {
                // The form gets the title, the editor's string form as the description, and the
                // category_id extra as module_id, which defaults to 0.
                submitForm.put("name", titleInput.getText().toString());
                submitForm.put("description", contentEditor.toString());
                submitForm.put("module_id", String.valueOf(getIntent().getIntExtra("category_id", 0)));
            }
        }).submitDraft(draftManager.getSavedDraftId());
    }

    private boolean validateInput() {
        String title = titleInput.getText().toString();
        if (TextUtils.isEmpty(title)) {
            Snackbar.make(rootLayout, R.string.topic_editor_common_title_empty_hint, Snackbar.LENGTH_SHORT).show();
            titleInput.requestFocus();
        } else if (title.length() < 4) {
            Snackbar.make(rootLayout, R.string.topic_editor_common_title_too_short_hint, Snackbar.LENGTH_SHORT).show();
            titleInput.requestFocus();
        } else {
            // The content is checked by its string form, and an empty string triggers a hint that
            // names the skill-show topic type.
            String introduction = contentEditor.toString();
            if (TextUtils.isEmpty(introduction)) {
                Snackbar.make(rootLayout,
                        getString(R.string.topic_editor_introduction_empty_hint, getString(R.string.topic_editor_skill_show)),
                        Snackbar.LENGTH_SHORT)
                        .show();
            } else {
                return true;
            }
        }
        return false;
    }

    private void openTopicDetail(int topicId, ModuleInfo module, Map<String, String> params) {
        Topic topic = new Topic();
        topic.topicId = topicId;
        if (module != null) {
            topic.typeId = module.id;
            topic.moduleName = module.name;
        }
        // The author fields come from the local user preferences, and the title comes from the
        // submitted form's name.
        topic.nickname = settingsPref.nickname().get();
        topic.ownerTatsujinStatus = settingsPref.expert().get();
        topic.headPic = settingsPref.avatar().get();
        topic.allowComment = true;
        topic.title = params.get("name");

        Intent intent = new Intent(this, TopicDetailActivity_.class);
        intent.putExtra("topic", topic);
        startActivity(intent);
    }
}
