/*
 * Saves and restores an editor's form as a JSON draft stored under a code. Load listeners copy a
 * stored draft into the form. Fill listeners build the form's JSON and are called in the order
 * they were added, so a later one overwrites keys an earlier one wrote. restoreDraft must run
 * before hasChanges can report true, and saveDraft and discardDraft update both the stored copy
 * and the baseline.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnotix.neighborhood.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps an editor's local draft in DraftDatabase under a draft code. The editor's listeners read
 * the draft into the views and write the views into it; each editor level adds its own listener,
 * so a base editor and its subclass both take part. The state at load time is the baseline that
 * hasChanges compares with.
 */
public class DraftManager {

    private Activity activity;
    private DraftDatabase database;
    /**
     * The code of the draft the editor was opened with; it is empty for a new topic and never
     * changes after construction.
     */
    private String draftId;
    /**
     * Where saves go: it starts as draftId, gets a random UUID on the first non-empty save of a
     * new draft, and becomes null after clearDraft.
     */
    private String savedDraftId;
    private int type;
    private int draftType;
    /**
     * JSON text of the form as last loaded or saved. It stays null until restoreDraft has
     * finished, which keeps hasChanges false.
     */
    private String baseline;

    private List<DataLoadListener> loadListeners = new ArrayList<>();
    private List<DraftFiller> fillListeners = new ArrayList<>();
    private CompleteListener completeListener;

    /**
     * type is the topic category and draftType its subdivision; the draft list picks the editor
     * from the two.
     */
    public DraftManager(Activity activity, String draftId, int type, int draftType) {
        this.activity = activity;
        this.database = new DraftDatabase(activity);
        this.draftId = draftId;
        this.savedDraftId = draftId;
        this.type = type;
        this.draftType = draftType;
    }

    public void setDraftType(int draftType) {
        this.draftType = draftType;
    }

    public void setLoadListener(DataLoadListener listener) {
        // Appends: listeners added earlier stay, and all of them run on load.
        loadListeners.add(listener);
    }

    public void setFillListener(DraftFiller filler) {
        fillListeners.add(filler);
    }

    public void setOnLoadListener(final LoadListener listener) {
        loadListeners.add(new DataLoadListener() {
            @Override
            public void onDataLoaded(JsonObject draft) {
                listener.onLoad(draft);
            }
        });
    }

    public void setOnSaveListener(final SaveListener listener) {
        fillListeners.add(new DraftFiller() {
            @Override
            public void writeTo(JsonObject filler) {
                listener.onSave(filler);
            }
        });
    }

    public void setCompleteListener(CompleteListener listener) {
        this.completeListener = listener;
    }

    /**
     * A new topic: opens the draft named by draftId, or starts from the empty form.
     */
    public void startNewDraft() {
        restoreDraft();
    }

    /**
     * Loads the draft over what the form holds now (when there is one) and takes the result as the
     * unchanged state.
     */
    public void restoreDraft() {
        if (TextUtils.isEmpty(draftId)) {
            // No stored draft, so whatever the form holds now counts as unchanged.
            baseline = collect().toString();
            return;
        }
        database.queryByCode(draftId, new DraftDatabase.DraftsCallback() {
            @Override
            public void onLoaded(DraftDatabase.DraftItem[] items) {
                // Only the first row for the code is used; with none, the form keeps its current
                // state.
                if (items.length > 0) {
                    for (DataLoadListener listener : loadListeners) {
                        listener.onDataLoaded(items[0].content);
                    }
                }
                // Taken from collect after the listeners have run, not from the stored JSON, so
                // the baseline has the same key order and format that hasChanges will later
                // produce.
                baseline = collect().toString();
            }
        });
    }

    /**
     * An empty form that was never saved is not stored.
     */
    public void saveDraft() {
        JsonObject content = collect();
        if (TextUtils.isEmpty(savedDraftId)) {
            // Empty means no keys at all; a filler that writes an empty string still counts as
            // content.
            if (content.size() == 0) {
                return;
            }
            // The UUID is kept in savedDraftId, so later saves in this editor overwrite the same
            // draft.
            savedDraftId = UUID.randomUUID().toString();
        }
        database.save(savedDraftId, content, type, draftType, true);
        baseline = content.toString();
    }

    public void clearDraft() {
        if (!TextUtils.isEmpty(savedDraftId)) {
            database.deleteByCode(savedDraftId);
            // Nulled so that the next saveDraft starts a new draft under a fresh UUID.
            savedDraftId = null;
        }
    }

    /**
     * Asks whether to keep the changes as a draft, then reports to the complete listener.
     * Discarding deletes a draft begun in this editor, or puts an opened draft back as loaded.
     */
    public void discardDraft() {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.draft_save_confirm_dialog_message)
                .setPositiveButton(R.string.draft_save_confirm_dialog_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveDraft();
                        complete(true);
                    }
                })
                .setNegativeButton(R.string.draft_save_confirm_dialog_discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A draft begun here was only ever saved under savedDraftId, so deleting
                        // that removes it.
                        if (TextUtils.isEmpty(draftId)) {
                            clearDraft();
                        } else if (baseline != null) {
                            // Writes the loaded state back over an opened draft, undoing any
                            // saveDraft made since it was opened; skipped when restoreDraft has
                            // not finished.
                            database.save(draftId, new JsonParser().parse(baseline).getAsJsonObject(),
                                    type, draftType, true);
                        }
                        complete(false);
                    }
                })
                .show();
    }

    public boolean hasChanges() {
        // Builds the form JSON anew on every call and compares its text with the baseline; false
        // while the baseline is null.
        return baseline != null && !baseline.equals(collect().toString());
    }

    public String getSavedDraftId() {
        return savedDraftId;
    }

    /**
     * Each call starts from an empty object, so keys that no filler writes are absent rather than
     * carried over from the loaded draft.
     */
    private JsonObject collect() {
        JsonObject content = new JsonObject();
        for (DraftFiller filler : fillListeners) {
            filler.writeTo(content);
        }
        return content;
    }

    private void complete(boolean saved) {
        if (completeListener != null) {
            completeListener.onComplete(saved);
        }
    }

    public interface DataLoadListener {
        void onDataLoaded(JsonObject draft);
    }

    public interface DraftFiller {
        void writeTo(JsonObject filler);
    }

    public interface CompleteListener {
        void onComplete(boolean draftSaved);
    }

    /**
     * A subclass editor's share of the draft: read its own fields from it.
     */
    public interface LoadListener {
        void onLoad(JsonObject draft);
    }

    /**
     * A subclass editor's share of the draft: write its own fields into it.
     */
    public interface SaveListener {
        void onSave(JsonObject draft);
    }
}
