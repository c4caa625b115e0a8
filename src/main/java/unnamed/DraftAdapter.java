/*
 * Lists saved drafts, wrapping each in a record with a selected flag. Binding reads the draft's
 * JSON content for an optional image and a title: local images are decoded on a three-thread pool
 * and posted back to the main thread, and network images go through Volley's ImageLoader. The
 * draft's meta type, and for type 1 its count, choose both the type label and the editor activity
 * a click opens. In selection mode a click toggles the row's checkbox instead, and the checkbox
 * listener keeps the wrapper's flag in sync. Outside selection mode a long click marks the row and
 * notifies the long-click listener.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.activity.CommonActivityEditorActivity_;
import com.velnotix.neighborhood.ui.activity.DetailActivityEditorActivity_;
import com.velnotix.neighborhood.ui.activity.GroupBuyingEditorActivity_;
import com.velnotix.neighborhood.ui.activity.LightningDealEditorActivity_;
import com.velnotix.neighborhood.ui.activity.SkillShowEditorActivity_;
import com.velnotix.neighborhood.ui.activity.TopicEditorActivity_;
import com.velnotix.neighborhood.ui.view.NetworkCompatImageView;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DraftAdapter extends RecyclerView.Adapter<DraftAdapter.DraftViewHolder> {
    /**
     * When true, checkboxes are shown and clicks select rows instead of opening editors.
     */
    private boolean selectionMode;
    private SelectableDraft[] drafts;
    private OnDraftLongClickListener listener;

    /**
     * At most three local images are decoded at a time; further requests wait in the queue.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public DraftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDraftViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(DraftViewHolder holder, int position) {
        bindDraftViewHolder(holder, position);
    }

    public DraftViewHolder createDraftViewHolder(ViewGroup parent, int viewType) {
        return new DraftViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_draft_list, parent, false));
    }

    public void bindDraftViewHolder(final DraftViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        // Assigned before setChecked below, so the checkbox listener fired by that call writes
        // into this draft's flag rather than the one the holder showed before.
        holder.item = drafts[position];
        final DraftDatabase.DraftItem draft = holder.item.draft;

        if (draft.content.has("image")) {
            holder.picture.setVisibility(View.VISIBLE);

            // Parses the "image" object of the draft's content; its type decides how the picture
            // is loaded.
            final ImageItem image = new ImageItem().parse(draft.content.getAsJsonObject("image"));
            String imagePath = image.getPath();
            switch (image.getType()) {
                case LOCAL_IMAGE:
                    final String imageUrl = imagePath;
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Decoded on a pool thread, using the list's picture dimension as one
                            // bound and Integer.MAX_VALUE as the other.
                            final Bitmap bitmap = BitmapUtils.decodeFileScaled(imageUrl, context.getResources().getDimensionPixelSize(R.dimen.draft_list_item_picture_image_view_size), Integer.MAX_VALUE);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The draft's image path is read again at post time, and the
                                    // bitmap is shown only if the holder is still bound to this
                                    // draft and the path still matches the one that was decoded.
                                    ImageItem current = new ImageItem().parse(draft.content.getAsJsonObject("image"));
                                    if (holder.item.draft == draft && TextUtils.equals(imageUrl, current.getPath())) {
                                        holder.picture.setLocalImageBitmap(bitmap);
                                    }
                                }
                            });
                        }
                    });
                    break;
                case NETWORK_IMAGE:
                    // Network images bypass the executor; the view is given the URL and Volley's
                    // shared image loader.
                    holder.picture.setImageUrl(imagePath, VolleyManager.getInstance(context).getImageLoader());
                    break;
            }
        } else {
            // Drafts without an image hide the picture view, which a recycled row may still show.
            holder.picture.setVisibility(View.GONE);
        }

        if (draft.content.has("name")) {
            holder.title.setText(draft.content.get("name").getAsString());
        } else {
            // Cleared so a recycled row does not keep the previous draft's title.
            holder.title.setText(null);
        }
        holder.time.setText(draft.time);
        holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        // The listener fired here writes the same value back, since holder.item already points at
        // this draft.
        holder.checkBox.setChecked(holder.item.selected);

        // Built fresh at every bind and captured by the click listener, so it matches the draft
        // now bound. A type, or type 1 count, that matches no case sets no target class and leaves
        // the type label as it was.
        Intent intent = new Intent();
        NavItemStore navItemStore = NavItemStore.getInstance(context);
        switch (draft.meta.type()) {
            case 1:
                // Type 1 drafts are split by count: 1 common, 2 detail, 3 lightning deal, 5 group
                // buying; all four pass the id of nav item 1 as the category.
                switch (draft.meta.count()) {
                    case 1:
                        intent.setClass(context, CommonActivityEditorActivity_.class).putExtra("draft_id", draft.code).putExtra("category_id", navItemStore.findById(1).id);
                        holder.topicType.setText(R.string.draft_topic_type_common_activity);
                        break;
                    case 3:
                        intent.setClass(context, LightningDealEditorActivity_.class).putExtra("draft_id", draft.code).putExtra("category_id", navItemStore.findById(1).id);
                        holder.topicType.setText(R.string.draft_topic_type_lightning_deal);
                        break;
                    case 5:
                        intent.setClass(context, GroupBuyingEditorActivity_.class).putExtra("draft_id", draft.code).putExtra("category_id", navItemStore.findById(1).id);
                        holder.topicType.setText(R.string.draft_topic_type_group_buying);
                        break;
                    case 2:
                        intent.setClass(context, DetailActivityEditorActivity_.class).putExtra("draft_id", draft.code).putExtra("category_id", navItemStore.findById(1).id);
                        holder.topicType.setText(R.string.draft_topic_type_detail_activity);
                        break;
                }
                break;
            case 2:
                // Types 2 to 4 share one editor and differ only in the "category" extra, which
                // equals the type, and the nav item whose id is passed.
                intent.setClass(context, TopicEditorActivity_.class).putExtra("draft_id", draft.code).putExtra("category", 2).putExtra("category_id", navItemStore.findById(2).id);
                holder.topicType.setText(R.string.draft_topic_type_assistance);
                break;
            case 3:
                intent.setClass(context, TopicEditorActivity_.class).putExtra("draft_id", draft.code).putExtra("category", 3).putExtra("category_id", navItemStore.findById(3).id);
                holder.topicType.setText(R.string.draft_topic_type_discount);
                break;
            case 4:
                intent.setClass(context, TopicEditorActivity_.class).putExtra("draft_id", draft.code).putExtra("category", 4).putExtra("category_id", navItemStore.findById(4).id);
                holder.topicType.setText(R.string.draft_topic_type_headline);
                break;
            case 5:
                intent.setClass(context, SkillShowEditorActivity_.class).putExtra("draft_id", draft.code).putExtra("category_id", navItemStore.findById(5).id);
                holder.topicType.setText(R.string.draft_topic_type_skill_show);
                break;
        }
        final Intent finalIntent = intent;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionMode) {
                    // performClick toggles the checkbox, and its listener then updates the
                    // selected flag.
                    holder.checkBox.performClick();
                } else {
                    context.startActivity(finalIntent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return drafts == null ? 0 : drafts.length;
    }

    /**
     * A null argument keeps the current drafts. Each wrapper starts unselected, and no refresh is
     * requested here.
     */
    public void setDrafts(DraftDatabase.DraftItem[] drafts) {
        if (drafts != null) {
            this.drafts = new SelectableDraft[drafts.length];
            for (int i = 0; i < drafts.length; i++) {
                this.drafts[i] = new SelectableDraft(drafts[i]);
            }
        }
    }

    /**
     * Collects, in list order, the drafts whose flag is set; it iterates the array that setDrafts
     * built.
     */
    public LinkedList<DraftDatabase.DraftItem> getSelectedDrafts() {
        LinkedList<DraftDatabase.DraftItem> result = new LinkedList<>();
        for (SelectableDraft draft : drafts) {
            if (draft.selected) {
                result.add(draft.draft);
            }
        }
        return result;
    }

    public void setOnDraftLongClickListener(OnDraftLongClickListener listener) {
        this.listener = listener;
    }

    public void setSelectionMode(boolean selectionMode) {
        // Leaving selection mode clears each flag first, so the refresh below shows all boxes
        // unchecked. Entering keeps flags, including one set by a long click.
        if (!selectionMode) {
            for (SelectableDraft draft : drafts) {
                draft.selected = false;
            }
        }
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    public interface OnDraftLongClickListener {
        void onDraftLongClick(View view);
    }

    /**
     * Pairs a draft with the per-row selection flag that the checkbox and long click update.
     */
    private class SelectableDraft {
        DraftDatabase.DraftItem draft;
        boolean selected;

        SelectableDraft(DraftDatabase.DraftItem draft) {
            this.draft = draft;
        }
    }

    class DraftViewHolder extends RecyclerView.ViewHolder {
        public SelectableDraft item;

        CheckBox checkBox;
        NetworkCompatImageView picture;
        TextView title;
        TextView time;
        TextView topicType;

        DraftViewHolder(View view) {
            super(view);
            checkBox = (CheckBox) view.findViewById(R.id.cbDraft);
            picture = (NetworkCompatImageView) view.findViewById(R.id.nivPicture);
            title = (TextView) view.findViewById(R.id.tvTitle);
            time = (TextView) view.findViewById(R.id.tvTime);
            topicType = (TextView) view.findViewById(R.id.tvTopicType);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // item is null until the holder is first bound.
                    if (item != null) {
                        item.selected = isChecked;
                    }
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // In selection mode the long press is reported as unhandled, so it neither
                    // reselects nor notifies.
                    if (selectionMode) {
                        return false;
                    }
                    if (item != null) {
                        // The pressed row starts selected, so it appears checked once the list is
                        // rebound in selection mode.
                        item.selected = true;
                    }

                    if (listener != null) {
                        listener.onDraftLongClick(view);
                    }
                    return true;
                }
            });
        }
    }
}
