/*
 * A participant record doubles as its own list row. Gson fills the public fields, and the item
 * inflates, creates and binds its row, with taps reaching the adapter through BaseViewHolder.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.annotations.SerializedName;
import com.velnotix.neighborhood.R;

import java.util.List;

/**
 * A user who signed up for a topic, as the server lists them; a row of the participant lists.
 */
public class Participant extends BaseRecyclerAdapter<Participant.ParticipantViewHolder, CommunityLabel> {
    @SerializedName("user_id")
    public int userId;
    @SerializedName("account_type")
    public int accountType;
    @SerializedName("nickname")
    public String nickname;
    @SerializedName("head_pic")
    public String avatarUrl;
    @SerializedName("quantity")
    public int quantity;

    public Participant() {
        // Participants that Gson builds have no header; setLabel attaches one later.
        super(null);
    }

    public void setLabel(CommunityLabel label) {
        setHeader(label);
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_participant;
    }

    @Override
    public ParticipantViewHolder createViewHolder(AdapterContext adapter, LayoutInflater inflater, ViewGroup parent) {
        return new ParticipantViewHolder(inflater.inflate(getLayoutId(), parent, false), adapter);
    }

    @Override
    public void onBindViewHolder(AdapterContext context, ParticipantViewHolder holder, int position, List payloads) {
        // The default image is set before the URL, so a missing or still-loading avatar shows the
        // placeholder rather than a recycled row's picture.
        holder.avatar.setDefaultImageResId(R.drawable.ic_personal_avatar);
        holder.avatar.setImageUrl(avatarUrl, VolleyManager.getInstance(holder.avatar.getContext()).getImageLoader());
        // Every bind rewrites both views, since the holder may still show another participant.
        holder.nameView.setText(nickname);
    }

    /**
     * Extends BaseViewHolder so that a tap on the row calls performItemClick with its position.
     */
    static class ParticipantViewHolder extends BaseViewHolder {
        NetworkImageView avatar;
        TextView nameView;

        ParticipantViewHolder(View view, AdapterContext adapter) {
            super(view, adapter);
            avatar = (NetworkImageView) view.findViewById(R.id.nivAvatar);
            nameView = (TextView) view.findViewById(R.id.tvName);
        }
    }
}
