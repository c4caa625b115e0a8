/*
 * Shows a list of participants parsed from the "content" argument as JSON. A tap on an entry with
 * account type 1 only shows a hint, while any other entry opens that neighbor's home page.
 * setupViews fills the list, attaches the click handler and sets the adapter each time the view is
 * created.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.velnotix.neighborhood.R;

import java.util.ArrayList;
import java.util.Collections;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import unnamed.AdapterContext;
import unnamed.NeighborHomeOpener;
import unnamed.Participant;

/**
 * 互动中心 - 点赞列表或者评论的点赞列表
 */
@EFragment(R.layout.fragment_participant)
public class ParticipantFragment extends Fragment {

    @ViewById(R.id.rvParticipant)
    protected RecyclerView recyclerView;

    private ArrayList<Participant> participants = new ArrayList<>();

    /**
     * Declared final, so subclasses can call it but cannot replace it.
     */
    @AfterViews
    protected final void setupViews() {
        try {
            // The "content" argument is parsed into participants. If parsing throws, the list
            // stays empty and nothing is shown.
            Collections.addAll(participants,
                    new Gson().fromJson(getArguments().getString("content"), Participant[].class));
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        // The adapter wraps the same list the click handler reads, so a clicked position maps
        // straight to a participant.
        AdapterContext<Participant> adapter = new AdapterContext<Participant>(participants);
        adapter.setItemClickListener(new AdapterContext.ItemClickListener() {
            @Override
            public boolean onItemClick(int position) {
                Participant participant = participants.get(position);
                // 微信账号只给出提示
                if (participant.accountType == 1) {
                    Toast.makeText(getContext(), R.string.we_chat_account_hint, Toast.LENGTH_SHORT).show();
                } else {
                    // Any other account type opens the neighbor's home page by userId.
                    new NeighborHomeOpener().openNeighborHome(getContext(), participant.userId);
                }
                // The click is reported as not consumed.
                return false;
            }
        });
        recyclerView.setAdapter(adapter);
    }

}
