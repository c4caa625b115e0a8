/*
 * Creates or edits a community topic whose category and ids come from the intent. After injection,
 * readIntentExtras stores the ids. setupViews then builds the loading dialog, a TopicPublisher
 * that uploads images and submits, and a DraftManager that loads, fills and saves local drafts.
 * Next, setupEditors either starts a new draft or fetches the existing topic. Pictures picked in
 * the album go into PictureCandidateLayout and are handed to the publisher for upload, while the
 * fullscreen viewer works on a copy kept in pictures. After a successful save a snackbar is shown,
 * and once it is dismissed a broadcast is sent and the activity finishes. Subclasses extend this
 * through onIntentReady, onTopicLoaded and onSubmitParams.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.Request;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.broadcast.TopicBroadcast;
import com.velnotix.neighborhood.ui.view.LoadingDialog;
import com.velnotix.neighborhood.ui.view.PictureCandidateLayout;
import com.velnotix.neighborhood.ui.view.PictureViewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.ApiRequest;
import unnamed.BaseRequestBuilder;
import unnamed.BitmapUtils;
import unnamed.DraftManager;
import unnamed.ImageItem;
import unnamed.NetworkImageManager;
import unnamed.ModuleInfo;
import unnamed.NavItemStore;
import unnamed.Topic;
import unnamed.TopicPublisher;
import unnamed.UserPrefs;

@EActivity(R.layout.activity_topic_editor)
public class TopicEditorBaseActivity extends BaseActivity2 {

  @ViewById(R.id.clRoot)
  protected CoordinatorLayout rootLayout;
  @ViewById(R.id.toolbarTopicEditor)
  protected Toolbar toolbar;
  @ViewById(R.id.etTitle)
  protected EditText titleEditText;
  @ViewById(R.id.etIntroduction)
  protected EditText introductionEditText;
  @ViewById(R.id.pictureCandidateLayout)
  protected PictureCandidateLayout pictureCandidateLayout;
  @ViewById(R.id.pictureViewerTopicEditor)
  protected PictureViewer pictureViewer;

  @Pref
  protected UserPrefs prefs;

  /**
   * 0 means create mode; any other value means an existing topic is being edited, which changes
   * draft handling, back behaviour and loading.
   */
  protected int topicId;
  /**
   * Sent as module_id on submit, so it decides which navigation module the saved topic is matched
   * against afterwards.
   */
  protected int categoryId;
  /**
   * Selects the hints and toolbar title in setupEditors and is passed to DraftManager.
   */
  protected int category;
  protected LoadingDialog progressDialog;

  /**
   * Copy of the layout's pictures taken when a picture is clicked; the viewer's provider and the
   * delete action index into this list.
   */
  private List<ImageItem> pictures = new ArrayList<>();
  /**
   * Assigned in onCreateOptionsMenu; the viewer visibility listener toggles both items.
   */
  private MenuItem presentMenuItem;
  private MenuItem deleteMenuItem;

  /**
   * Set once a save succeeds, so further taps on the present action during the snackbar are
   * ignored by submitTopic.
   */
  private boolean submitted;
  private String draftId;
  private DraftManager draftManager;
  private TopicPublisher topicPublisher;

  /**
   * Stays empty unless setupEditors recognises the category; it is inserted into the hints and
   * validation messages.
   */
  protected String categoryName = "";

  @AfterInject
  protected final void readIntentExtras() {
    Intent intent = getIntent();
    // Missing int extras become 0, meaning create mode with no category; a missing draft_id is
    // null.
    categoryId = intent.getIntExtra("category_id", 0);
    category = intent.getIntExtra("category", 0);
    topicId = intent.getIntExtra("topic_id", 0);
    draftId = intent.getStringExtra("draft_id");

    // Subclasses can read their own extras here; views are not bound yet at this point.
    onIntentReady(intent);
  }

  protected void onIntentReady(Intent intent) {
  }

  @AfterViews
  protected final void setupViews() {
    progressDialog = new LoadingDialog(this);
    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // Cancelling the loading dialog stops the publisher's work.
        topicPublisher.stop();
      }
    });

    topicPublisher = new TopicPublisher(this, topicId, draftId) {
      @Override
      protected void onRequestStart() {
        progressDialog.show();
      }

      @Override
      protected void onUploadFinished() {
        progressDialog.dismiss();
      }

      @Override
      protected void onTopicSaved(
        final int topicId,
        final Map<String, String> params,
        final JsonObject response) {
        // The draft is cleared because its content has now been saved to the server.
        submitted = true;
        draftManager.clearDraft();
        // The callback topicId 0 means create. Otherwise it is still create only if this editor
        // started with topicId 0 and no draft_id. For example, callback 42 with start topicId 0
        // and draft "d1" shows the edit message.
        final boolean isCreate = topicId == 0
          || (TopicEditorBaseActivity.this.topicId == 0 && TextUtils.isEmpty(TopicEditorBaseActivity.this.draftId));
        Snackbar.make(rootLayout, isCreate ? R.string.topic_editor_create_topic_success
          : R.string.topic_editor_edit_topic_success, Snackbar.LENGTH_LONG)
          .addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
              List<ModuleInfo> modules = NavItemStore.getInstance(TopicEditorBaseActivity.this).getItems();
              // module_id is always put by onPublish from categoryId. If no navigation item has
              // that id, selectedModule stays null and both the detail screen and the broadcast
              // are skipped.
              int selectedModuleId = Integer.parseInt(params.get("module_id"));
              ModuleInfo selectedModule = null;
              for (ModuleInfo module : modules) {
                if (module.id == selectedModuleId) {
                  selectedModule = module;
                  break;
                }
              }
              if (TopicEditorBaseActivity.this.topicId == 0 && selectedModule != null) {
                // Only for topics created here. When the callback id is 0 the new id is read from
                // the response, for example {"data":{"topic_id":57}} opens topic 57.
                showTopicDetail(topicId == 0 ?
                                response.getAsJsonObject("data").get("topic_id").getAsInt() : topicId,
                                selectedModule,
                                params);
              }
              if (selectedModule != null) {
                TopicBroadcast.sendTopicPublished(TopicEditorBaseActivity.this, selectedModule.id);
              }
              // The result and finish happen whether or not a module matched.
              setResult(RESULT_OK);
              finish();
            }
          }).show();
      }

      @Override
      protected void onPublishBlocked() {
        // A blocked publish sets RESULT_OK but leaves the editor open.
        setResult(RESULT_OK);
      }
    };
    draftManager = new DraftManager(this, draftId, category, 0);
    draftManager.setLoadListener(new DraftManager.DataLoadListener() {
      @Override
      public void onDataLoaded(JsonObject root) {
        if (root.has("name")) {
          titleEditText.setText(root.get("name").getAsString());
        }
        if (root.has("description")) {
          introductionEditText.setText(root.get("description").getAsString());
        }
        if (root.has("images")) {
          JsonArray images = root.getAsJsonArray("images");
          // j caches the size so it is read once.
          for (int i = 0, j = images.size(); i < j; i++) {
            ImageItem imageItem = new ImageItem().fromJson(images.get(i).getAsJsonObject());
            pictureCandidateLayout.addPicture(imageItem);
            topicPublisher.uploadImage(imageItem);
          }
        }
      }
    });
    draftManager.setFillListener(new DraftManager.DraftFiller() {
      @Override
      public void writeTo(JsonObject root) {
        // Empty fields are left out of the draft instead of being stored as empty strings.
        String title = titleEditText.getText().toString();
        if (!title.isEmpty()) {
          root.addProperty("name", title);
        }
        String intro = introductionEditText.getText().toString();
        if (!intro.isEmpty()) {
          root.addProperty("description", intro);
        }
        // pictures
        LinkedList<ImageItem> pictures = pictureCandidateLayout.getPictures();
        if (!pictures.isEmpty()) {
          JsonArray picturesJson = new JsonArray();
          for (ImageItem item : pictures) {
            picturesJson.add(item.toJson());
          }
          root.add("images", picturesJson);
          // The first picture is also written separately under "image", next to the full "images"
          // list.
          root.add("image", pictures.get(0).toJson());
        }
      }
    });
    draftManager.setCompleteListener(new DraftManager.CompleteListener() {
      @Override
      public void onComplete(boolean hasDraft) {
        // Whatever hasDraft says, completion ends the editor with RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
      }
    });

    setupEditors();

    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  protected void setupEditors() {
    // Categories other than 2, 3 and 4 keep the layout's hints and title, and categoryName stays
    // empty.
    switch (category) {
      case 2:
        categoryName = getString(R.string.topic_editor_assistance);
        titleEditText.setHint(getString(R.string.topic_editor_title_hint, categoryName));
        introductionEditText.setHint(R.string.topic_editor_assistance_introduction_hint);
        toolbar.setTitle(R.string.topic_editor_assistance_activity);
        break;
      case 3:
        categoryName = getString(R.string.topic_editor_discount);
        titleEditText.setHint(getString(R.string.topic_editor_title_hint, categoryName));
        introductionEditText.setHint(R.string.topic_editor_discount_introduction_hint);
        toolbar.setTitle(R.string.topic_editor_discount_activity);
        break;
      case 4:
        categoryName = getString(R.string.topic_editor_headline);
        titleEditText.setHint(getString(R.string.topic_editor_title_hint, categoryName));
        introductionEditText.setHint(R.string.topic_editor_headline_introduction_hint);
        toolbar.setTitle(R.string.topic_editor_headline_activity);
        break;
    }
    // This runs after all DraftManager listeners are set, so a loaded draft can fill the views.
    if (topicId == 0) {
      draftManager.startNewDraft();
    } else {
      // Edit mode
      loadTopic();
    }

    pictureViewer.setPictureProvider(new PictureViewer.PictureProvider() {
      @Override
      public int getCount() {
        return pictures.size();
      }

      @Override
      public String getPath(int index) {
        return pictures.get(index).getPath();
      }

      @Override
      public Bitmap loadThumbnail(int index, String path) {
        // No thumbnails are supplied; only full images are loaded.
        return null;
      }

      @Override
      public Bitmap loadFullImage(int index, String path) {
        ImageItem imageItem = pictures.get(index);
        if (imageItem != null) {
          if (imageItem.getSource() == ImageItem.ImageSource.NETWORK_IMAGE) {
            return NetworkImageManager.getInstance().getBitmap(TopicEditorBaseActivity.this,
                                                       path,
                                                       ImageView.ScaleType.FIT_CENTER);
          } else if (imageItem.getSource() == ImageItem.ImageSource.LOCAL_IMAGE) {
            // Local files are decoded through BitmapUtils with the limits 1920 and
            // Integer.MAX_VALUE. Other sources or a null entry give null.
            return BitmapUtils.decodeFileScaled(path, 1920, Integer.MAX_VALUE);
          }
        }
        return null;
      }
    });
    pictureViewer.setOnVisibilityChangedListener(new PictureViewer.OnVisibilityChangedListener() {
      @Override
      public void onVisibilityChanged(boolean visible) {
        // While the viewer is visible the present action is hidden and delete is shown, and the
        // reverse when it closes.
        presentMenuItem.setVisible(!visible);
        deleteMenuItem.setVisible(visible);
      }
    });
    pictureViewer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pictureViewer.animateOut();
      }
    });
    pictureCandidateLayout.setOnAddingPictureListener(new PictureCandidateLayout.OnAddingPictureListener() {
      @Override
      public void onAddingPicture(int maxSelection) {
        // Request code 1 matches onPicturesSelected; maxSelection comes from the layout and caps
        // how many pictures can be picked.
        startActivityForResult(new Intent(TopicEditorBaseActivity.this,
                                   AlbumActivity_.class)
                                   .putExtra("multi_choice", true)
                                   .putExtra("multi_choice_max_select", maxSelection),
                               1);
      }
    });
    pictureCandidateLayout.setOnPictureClickListener(new PictureCandidateLayout.OnPictureClickListener() {
      @Override
      public void onPictureClick(int index, ImageItem imageItem) {
        // The snapshot is refreshed on every click so the clicked index refers to the same picture
        // in the viewer.
        pictures.clear();
        pictures.addAll(pictureCandidateLayout.getPictures());
        pictureViewer.resetAdapter();
        pictureViewer.setCurrentItem(index, false);
        pictureViewer.animateIn();
      }
    });
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Only create mode autosaves when leaving without finishing; edits to an existing topic are
    // not drafted here.
    if (!isFinishing() && topicId == 0) {
      draftManager.saveDraft();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_topic_editor, menu);
    presentMenuItem = menu.findItem(R.id.actionPresent);
    deleteMenuItem = menu.findItem(R.id.actionDelete);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      case R.id.actionPresent:
        submitTopic();
        break;
      case R.id.actionDelete:
        // The picture is removed at the same index from both the layout and the snapshot so they
        // stay aligned. The removed item's upload is cancelled, and the viewer closes once no
        // pictures are left.
        int currentPicture = pictureViewer.getCurrentItem();
        pictureCandidateLayout.removePicture(currentPicture);
        topicPublisher.cancelUpload(pictures.remove(currentPicture));
        pictureViewer.resetAdapter();
        if (pictures.isEmpty()) {
          pictureViewer.animateOut();
        }
        break;
    }
    // Home returns true directly; the other items fall through to the superclass result.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    // The keyboard is hidden first on every back press.
    imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);
    // Order of cases: an open viewer is closed first. Unsaved changes come next. With no changes,
    // normal back applies.
    if (pictureViewer.getVisibility() == View.VISIBLE) {
      pictureViewer.animateOut();
    } else if (draftManager.hasChanges()) {
      // Edit mode && has not drafted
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
        // Cancel just closes the dialog and editing continues.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
      } else {
        // Create mode or has drafted
        draftManager.discardDraft();
      }
    } else {
      super.onBackPressed();
    }
  }

  private void loadTopic() {
    Map<String, String> params = new HashMap<>();
    // The topic is fetched by posting only its id to "community/topic/id".
    params.put("topic_id", String.valueOf(topicId));

    progressDialog.show();
    new ApiRequest(this).setParams(params).setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
      @Override
      public void onStart() {
        // The dialog is dismissed as soon as the request starts, not when the response arrives.
        progressDialog.dismiss();
      }

      @Override
      public void onSuccess(JsonObject response) {
        // Server images come as plain path strings. They are marked as network images and are not
        // handed to the publisher for upload.
        JsonObject topic = response.get("data").getAsJsonObject();

        // title and introduction
        titleEditText.setText(topic.get("name").getAsString());
        introductionEditText.setText(topic.get("description").getAsString());

        // pictures
        JsonArray images = topic.getAsJsonArray("images");
        for (JsonElement image : images) {
          pictureCandidateLayout.addPicture(new ImageItem().setSource(ImageItem.ImageSource.NETWORK_IMAGE)
                                                           .setPath(image.getAsString()));
        }

        // The subclass hook runs before restoreDraft, so values loaded from a draft are applied
        // after the server content.
        onTopicLoaded(response);

        draftManager.restoreDraft();
      }
    }).request(Request.Method.POST, "community/topic/id");
  }

  private void submitTopic() {
    // Nothing is sent after a successful save or while validation fails.
    if (submitted || !validateInput()) {
      return;
    }

    // A new topic is saved as a draft first, so getSavedDraftId has an id to submit.
    if (topicId == 0) {
      draftManager.saveDraft();
    }
    topicPublisher.setListener(new TopicPublisher.PublishGuard() {
      @Override public boolean shouldShowRules(Map<String, String> params) {
        // The publishing rules are never shown from this editor.
        return false;
      }

      @Override public void onPublish(Map<String, String> params) {
        // basic parameters
        params.put("name", titleEditText.getText().toString());
        params.put("description", introductionEditText.getText().toString());
        params.put("module_id", String.valueOf(categoryId));
        // existed pictures
        String images = "";
        for (ImageItem pictureItem : pictureCandidateLayout.getPictures()) {
          if (pictureItem.getSource() == ImageItem.ImageSource.NETWORK_IMAGE) {
            if (!TextUtils.isEmpty(images)) {
              images += ",";
            }
            images += pictureItem.getPath();
          }
        }
        if (!TextUtils.isEmpty(images)) {
          params.put("images", images);
        }
        // Subclass parameters are added last, so they can override any base entry.
        onSubmitParams(params);
      }
    }).submitDraft(draftManager.getSavedDraftId());
  }

  protected void onSubmitParams(Map<String, String> params) {
  }

  protected void onTopicLoaded(JsonObject response) {
  }

  @OnActivityResult(1)
  protected void onPicturesSelected(int resultCode,
                                    @OnActivityResult.Extra("path")
                                    String[] paths) {
    // Each picked local path is uploaded at once and added to the layout; a cancelled or empty
    // result changes nothing.
    if (RESULT_OK == resultCode && paths != null && paths.length > 0) {
      for (String path : paths) {
        ImageItem candidateItem = new ImageItem().setSource(ImageItem.ImageSource.LOCAL_IMAGE)
                                                 .setPath(path);
        topicPublisher.uploadImage(candidateItem);
        pictureCandidateLayout.addPicture(candidateItem);
      }
    }
  }

  protected boolean validateInput() {
    // Checks run in order and only the first failure is shown. For example, title "abc" gives the
    // too-short message even if the introduction is empty.
    if (TextUtils.isEmpty(titleEditText.getText())) {
      Snackbar.make(rootLayout, getString(R.string.topic_editor_title_empty_hint, categoryName), Snackbar.LENGTH_LONG).show();
    } else if (titleEditText.getText().length() < 4) {
      Snackbar.make(rootLayout, getString(R.string.topic_editor_title_too_short_hint, categoryName), Snackbar.LENGTH_LONG).show();
    } else if (TextUtils.isEmpty(introductionEditText.getText())) {
      Snackbar.make(rootLayout, getString(R.string.topic_editor_introduction_empty_hint, categoryName), Snackbar.LENGTH_LONG).show();
    } else {
      return true;
    }
    return false;
  }

  private void showTopicDetail(int topicId, ModuleInfo module, Map<String, String> params) {
    // The Topic is built locally from the submitted params and the user's stored profile, not
    // fetched again from the server.
    Topic topic = new Topic();
    topic.topicId = topicId;
    topic.typeId = module.id;
    topic.moduleName = module.name;
    topic.nickname = prefs.nickname().get();
    topic.ownerTatsujinStatus = prefs.expert().get();
    topic.headPic = prefs.avatar().get();
    topic.ownerId = prefs.userId().get();

    topic.title = params.get("name");
    topic.description = params.get("description");

    Intent intent = new Intent(this, TopicDetailActivity_.class);
    intent.putExtra("topic", topic);
    startActivity(intent);
  }
}
