/*
 * Drives the publishing of a topic as a chain of steps: an optional sharing-rules dialog, a server
 * check of the draft code, a batch wait for image uploads, and a final post to the new or edit
 * endpoint. Each step stores in pendingAction the call that repeats it, so the retry dialog and a
 * status 12 reply resume from the step that failed rather than from the start. The params map is
 * shared by all steps and handed to the PublishGuard, which can read and fill it. Image uploads
 * start as soon as an image is added. A background thread blocks on this object's monitor until
 * pendingUploads reaches zero, and each finished upload notifies it. Subclasses learn of progress
 * and outcome through the four abstract hooks.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velnotix.neighborhood.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TopicPublisher {

    private Activity activity;

    /**
     * Request parameters gathered across the steps of one submission. submitDraft clears them, and
     * later steps add draft_code, mark and topic_id.
     */
    private HashMap<String, String> params = new HashMap<>();
    private String title;
    /**
     * 0 means a new topic. A non-zero id makes postTopic call the edit endpoint and lets
     * checkDraft skip the server check.
     */
    private int topicId;

    /**
     * Upload requests whose images still lack a server path, keyed by image. An entry is removed
     * only by a successful upload or by cancelUpload, so a non-empty map after the wait means at
     * least one upload failed.
     */
    private ConcurrentHashMap<ImageItem, BaseRequestBuilder<?>> uploadTasks = new ConcurrentHashMap<>();
    /**
     * Number of uploads sent that have not yet reported. The wait thread sleeps until it drops to
     * zero.
     */
    private volatile int pendingUploads;
    /**
     * True while the wait thread is active. It turns a failed upload from an immediate resend into
     * a finished count.
     */
    private boolean uploading;

    /**
     * The step rerun by the retry dialog or after a status 12 reply.
     */
    private Runnable pendingAction;
    /**
     * Set when the draft check starts and cleared by markIdle. postTopic and waitForUploads do
     * nothing while it is false.
     */
    private boolean running;
    private boolean retrying;

    private Thread uploadThread;
    private PublishGuard listener;

    public TopicPublisher(Activity activity, int topicId, String title) {
        this.activity = activity;
        this.topicId = topicId;
        this.title = title;
    }

    public TopicPublisher setListener(PublishGuard listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Starts uploading a local image at once; null images and images whose source is not
     * LOCAL_IMAGE are ignored. The file is read, compressed and Base64-encoded inside getParams,
     * when the request builds its parameters, rather than here.
     */
    public void uploadImage(final ImageItem image) {
        if (image == null) {
            return;
        } else if (image.getSource() != ImageItem.ImageSource.LOCAL_IMAGE) {
            return;
        }

        final ApiRequest req = new ApiRequest(activity) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = super.getParams();
                params.put("images", String.format(Locale.US, "jpeg;%s", Base64.encodeToString(
                        BitmapUtils.compressFileToBytes(image.getPath(), 1920, 307200),
                        Base64.DEFAULT)));
                return params;
            }

        };

        // The image is counted and registered before the request is sent, so the reply handlers
        // find a count to decrement and an entry to remove.
        pendingUploads++;
        uploadTasks.put(image, req);

        req.setClearUserOnInvalid(false)
            .setRedirectToLogin(false)
            .setShowErrorToast(false)
            .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {

                @Override
                public void onStart() {
                }

                @Override
                public boolean shouldHandle(JsonObject obj) {
                    JsonObject data = obj.getAsJsonObject("data");
                    // A usable reply carries a results array whose first entry is the server path.
                    // The image is switched to that network path so it is not uploaded again, and
                    // its task is dropped.
                    if (data.has("results") && data.get("results").isJsonArray()) {
                        String[] results = new Gson().fromJson(data.getAsJsonArray("results"),
                                String[].class);
                        if (results.length > 0 && !TextUtils.isEmpty(results[0])) {
                            image.setSource(ImageItem.ImageSource.NETWORK_IMAGE);
                            image.setPath(results[0]);
                            uploadTasks.remove(image);
                            finishUpload();
                            return true;
                        }
                    }
                    // Any other reply, including an empty array or an empty first entry, is
                    // handled like a network error.
                    retryUpload();
                    return true;
                }

                @Override
                public void onSuccess(JsonObject obj) {
                }

                @Override
                public void onError(VolleyError error) {
                    retryUpload();
                }

                // Outside a batch wait, the same request is sent again at once. During the wait,
                // the task stays in uploadTasks, so the wait ends with a non-empty map and a retry
                // dialog.
                private void retryUpload() {
                    // While waiting for the whole batch, count the failure instead of retrying.
                    if (uploading) {
                        finishUpload();
                    } else {
                        req.request(Request.Method.POST, "community/topic/uploadBase64Image");
                    }
                }

                // Decrements the count, then wakes the wait thread under the monitor it waits on,
                // so the thread checks pendingUploads again.
                private void finishUpload() {
                    pendingUploads--;
                    synchronized (TopicPublisher.this) {
                        TopicPublisher.this.notify();
                    }
                }

            })
            .request(Request.Method.POST, "community/topic/uploadBase64Image");
    }

    /**
     * Removes and cancels the upload of an image. The count drops only if the image had a task, so
     * unknown or finished images change nothing.
     */
    public void cancelUpload(final ImageItem image) {
        if (image != null) {
            BaseRequestBuilder<?> req = uploadTasks.remove(image);
            if (req != null) {
                pendingUploads--;
                req.cancel();
            }
        }
    }

    /**
     * Starts a publish. Clearing params drops values left by an earlier attempt, such as topic_id
     * or mark.
     */
    public void submitDraft(final String draftCode) {
        params.clear();
        showSharingRules(draftCode);
    }

    /**
     * Acts only while a publish is running. During the upload wait, it cancels every upload, sets
     * the count to zero and interrupts the wait thread, whose catch block then calls
     * onUploadFinished and clears uploading.
     */
    public void stop() {
        if (running) {
            markIdle();
            if (uploading) {
                for (BaseRequestBuilder<?> req : uploadTasks.values()) {
                    req.cancel();
                }
                pendingUploads = 0;
                if (uploadThread != null) {
                    uploadThread.interrupt();
                    uploadThread = null;
                }
            }
        }
    }

    /**
     * With no listener, or when the listener answers false, it goes straight to the draft check.
     * pendingAction is set before the request, so a retry asks for the rules again.
     */
    private void showSharingRules(final String draftCode) {
        if (listener == null || !listener.shouldShowRules(params)) {
            checkDraft(draftCode);
            return;
        }

        pendingAction = new Runnable() {

            public void run() {
                showSharingRules(draftCode);
            }

        };
        onRequestStart();

        new ApiRequest(activity) {

            @Override
            protected void handleStatusError(int status, JsonObject obj, String msgInfo) {
                // Status 201 skips the dialog and continues with the draft check. Any other status
                // error ends the publish.
                if (status == 201) {
                    checkDraft(draftCode);
                } else {
                    super.handleStatusError(status, obj, msgInfo);
                    onUploadFinished();
                    markIdle();
                }
            }

        }.setParams(params)
                .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(JsonObject content) {
                        onUploadFinished();
                        android.support.v7.app.AlertDialog.Builder builder =
                                new android.support.v7.app.AlertDialog.Builder(activity);
                        builder.setTitle(R.string.topic_editor_income_sharing_introduction_dialog_title);
                        builder.setMessage(content.getAsJsonObject("data").getAsJsonObject("results")
                                .get("rules").getAsString());
                        final DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int which) {
                                // The neutral button falls through to the positive case: it marks
                                // the rules as read and then continues, while OK only continues.
                                // Cancel fires the cancel listener, which ends the publish.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEUTRAL:
                                        markSharingRulesRead();
                                    case DialogInterface.BUTTON_POSITIVE:
                                        checkDraft(draftCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        arg0.cancel();
                                        break;
                                }
                            }

                        };
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                markIdle();
                            }
                        });
                        builder.setPositiveButton(android.R.string.ok, click);
                        builder.setNegativeButton(android.R.string.cancel, click);
                        builder.setNeutralButton(R.string.topic_editor_income_sharing_introduction_dialog_disable_showing_button,
                                click);
                        builder.show();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        onUploadFinished();
                        showRetryDialog();
                    }

                })
                .request(Request.Method.POST, "community/topic/sharingRules");
    }

    /**
     * Adds mark=1 to the shared params map and posts it with no listener. Because the map is
     * shared, mark is also sent with the later check and post requests of this submission.
     */
    private void markSharingRulesRead() {
        params.put("mark", String.valueOf(1));
        new ApiRequest(activity)
                .setParams(params)
                .request(Request.Method.POST, "community/topic/userSharingRulesMark");
    }

    /**
     * running is set here and not in showSharingRules, so a publish counts as running only from
     * the draft check on, and stop has no effect during the rules step.
     */
    private void checkDraft(final String draftCode) {
        running = true;
        params.put("draft_code", draftCode);
        pendingAction = new Runnable() {

            public void run() {
                checkDraft(draftCode);
            }

        };
        onRequestStart();

        // The server check runs only for a non-empty draft code on a new topic. Otherwise the
        // uploads follow directly.
        if (TextUtils.isEmpty(draftCode) || topicId != 0) {
            uploadPending();
        } else {
            new ApiRequest(activity) {

                @Override
                protected void handleStatusError(int status, JsonObject obj, String msgInfo) {
                    super.handleStatusError(status, obj, msgInfo);
                    onUploadFinished();
                    markIdle();
                    // markIdle runs first, but confirmAndRun reruns pendingAction, which is this
                    // checkDraft and sets running again. With topicId now non-zero, that second
                    // call skips the check and goes on to the uploads.
                    switch (status) {
                        case 12:
                            // Continue as an edit of the returned topic.
                            confirmAndRun(obj.get("data").getAsJsonObject()
                                    .get("topic_id").getAsInt(), msgInfo);
                            break;
                        default:
                            Toast.makeText(activity, msgInfo, Toast.LENGTH_SHORT).show();
                    }
                }

            }.setShowErrorToast(false)
                    .setParams(params)
                    .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(JsonObject content) {
                            uploadPending();
                        }

                        @Override
                        public void onError(VolleyError error) {
                            onUploadFinished();
                            showRetryDialog();
                        }

                    })
                    .request(Request.Method.POST, "community/topic/checkDraft");
        }
    }

    /**
     * With nothing left to upload, it posts at once. Otherwise the retry action resets the count
     * to the number of tasks, sends every task again and waits.
     */
    private void uploadPending() {
        if (uploadTasks.isEmpty()) {
            submitTopic();
        } else {
            pendingAction = new Runnable() {

                public void run() {
                    pendingUploads = uploadTasks.size();
                    for (BaseRequestBuilder<?> req : uploadTasks.values()) {
                        req.request(Request.Method.POST, "community/topic/uploadBase64Image");
                    }
                    waitForUploads();
                }

            };
            // A count below the task count means some tasks have reported a failure, or stop set
            // the count to zero, so every task is sent again. For example, 3 tasks with 1 failure
            // leave pendingUploads at 2, and the count is reset to 3. If every task is still in
            // flight, it only waits.
            if (pendingUploads < uploadTasks.size()) {
                pendingAction.run();
            } else {
                waitForUploads();
            }
        }
    }

    /**
     * uploading is set before the thread starts, so failures reported from then on are counted
     * rather than sent again.
     */
    private void waitForUploads() {
        if (running) {
            onRequestStart();
            uploading = true;

            uploadThread = new Thread() {

                public void run() {
                    synchronized (TopicPublisher.this) {
                        // The loop checks the count again after each wakeup, so the thread goes on
                        // only once every upload has reported.
                        while (pendingUploads > 0) {
                            try {
                                TopicPublisher.this.wait();
                            } catch (InterruptedException ignored) {
                                onUploadFinished();
                                uploading = false;
                                return;
                            }
                        }
                    }
                    // Back on the UI thread: an empty task map means every image has a server
                    // path, and the topic is posted. Otherwise the retry dialog offers to send the
                    // remaining uploads again.
                    activity.runOnUiThread(new Runnable() {

                        public void run() {
                            if (uploadTasks.isEmpty()) {
                                submitTopic();
                            } else {
                                onUploadFinished();
                                uploading = false;
                                showRetryDialog();
                            }
                        }

                    });
                }

            };
            uploadThread.start();
        }
    }

    /**
     * The listener's onPublish sees params before the post. pendingAction then points at
     * postTopic, so a retry posts again without calling onPublish a second time.
     */
    private void submitTopic() {
        if (listener != null) {
            listener.onPublish(params);
        }
        pendingAction = new Runnable() {

            public void run() {
                postTopic();
            }

        };
        postTopic();
    }

    private void postTopic() {
        // Returns without sending once stop or a cancelled dialog has cleared running.
        if (!running) {
            return;
        }
        // An edit sends topic_id, and the endpoint below switches from new to edit.
        if (topicId != 0) {
            params.put("topic_id", String.valueOf(topicId));
        }
        onRequestStart();

        new ApiRequest(activity) {

            @Override
            protected void handleStatusError(int status, JsonObject obj, String msgInfo) {
                super.handleStatusError(status, obj, msgInfo);
                markIdle();
                switch (status) {
                    // Status 9 blocks publishing: the subclass is told, and a dialog shows the
                    // server message.
                    case 9:
                        onPublishBlocked();
                        CustomerServiceDialog.createDialog(activity, msgInfo, true).show();
                        break;
                    case 12:
                        // markIdle has just cleared running, so it is set again for the rerun.
                        // pendingAction is postTopic, and with the topicId from the reply the
                        // rerun posts to the edit endpoint.
                        running = true;
                        confirmAndRun(obj.get("data").getAsJsonObject()
                                .get("topic_id").getAsInt(), msgInfo);
                        break;
                    default:
                        Toast.makeText(activity, msgInfo, Toast.LENGTH_SHORT).show();
                }
            }

        }.setShowErrorToast(false)
                .setParams(params)
                .setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {

                    @Override
                    public void onStart() {
                        // The upload phase ends once the post starts, so the upload hook is closed
                        // and uploading is cleared.
                        onUploadFinished();
                        uploading = false;
                    }

                    @Override
                    public void onSuccess(JsonObject content) {
                        onTopicSaved(topicId, params, content);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        showRetryDialog();
                    }

                })
                .request(Request.Method.POST, topicId == 0 ? "community/topic/new"
                        : "community/topic/edit");
    }

    /**
     * Clearing running makes postTopic and waitForUploads return without sending. Subclasses can
     * override it.
     */
    protected void markIdle() {
        running = false;
    }

    /**
     * The message depends on whether a new topic or a draft is being published. Retrying sets
     * retrying, so a status 12 reply during the rerun skips the confirmation in confirmAndRun.
     */
    private void showRetryDialog() {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setTitle(R.string.topic_editor_present_failed_dialog_title);
        builder.setMessage(isDraftOrNew() ?
                R.string.topic_editor_present_network_failed_dialog_message :
                R.string.topic_editor_edit_network_failed_dialog_message);
        final DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (pendingAction != null) {
                            retrying = true;
                            pendingAction.run();
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        arg0.cancel();
                        break;
                }
            }

        };
        // Both the negative button and a back dismissal end here, which ends the publish and
        // clears retrying.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                markIdle();
                retrying = false;
            }
        });
        builder.setPositiveButton(R.string.topic_editor_present_failed_dialog_positive_button, click);
        builder.setNegativeButton(android.R.string.cancel,
                click);
        builder.show();
    }

    /**
     * Takes the topic id from the server. With an empty title, or during a retry, it reruns
     * pendingAction without asking and clears retrying. Otherwise it shows the server message and
     * reruns only on OK.
     */
    private void confirmAndRun(int topicId, String msgInfo) {
        this.topicId = topicId;
        if (TextUtils.isEmpty(title) || retrying) {
            retrying = false;
            if (pendingAction != null) {
                pendingAction.run();
            }
        } else {
            android.support.v7.app.AlertDialog.Builder builder =
                    new android.support.v7.app.AlertDialog.Builder(activity);
            builder.setMessage(msgInfo);
            final DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            if (pendingAction != null) {
                                pendingAction.run();
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            arg0.cancel();
                            break;
                    }
                }

            };
            builder.setPositiveButton(R.string.topic_editor_present_failed_dialog_positive_button, click);
            builder.setNegativeButton(android.R.string.cancel, click);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Declining reverts to publishing as a new topic.
                    TopicPublisher.this.topicId = 0;
                }
            });
            builder.show();
        }
    }

    /**
     * True for a new topic, or for any submission that carries a non-empty draft code.
     */
    private boolean isDraftOrNew() {
        return topicId == 0 || !TextUtils.isEmpty(params.get("draft_code"));
    }

    /**
     * shouldShowRules decides whether the rules step runs. onPublish is called once per
     * submitTopic, before the first post attempt.
     */
    public interface PublishGuard {
        boolean shouldShowRules(Map<String, String> params);
        void onPublish(Map<String, String> params);
    }

    /**
     * Receives the current topicId, which stays 0 for a new topic, along with params and the
     * server reply.
     */
    protected abstract void onTopicSaved(int topic_id, Map<String, String> params, JsonObject content);
    /**
     * Called at the start of each network step and of the upload wait, possibly several times per
     * submission. onUploadFinished is called when a step ends in an error, a dialog or the start
     * of the post.
     */
    protected abstract void onRequestStart();
    protected abstract void onUploadFinished();
    protected abstract void onPublishBlocked();

}
