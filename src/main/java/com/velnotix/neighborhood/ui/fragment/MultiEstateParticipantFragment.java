/*
 * Shows participants of a multi-estate event, grouped under one header per community.
 * loadParticipants parses the JSON string in the "content" argument and flattens every community's
 * users into one list. Each user is tagged with a label holding the community name and total. It
 * then attaches an adapter with headers and a click handler that shows a hint for accountType 1 or
 * opens the participant's neighbour home.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.velnotix.neighborhood.R;

import java.util.ArrayList;
import java.util.Collections;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import unnamed.AdapterContext;
import unnamed.CommunityLabel;
import unnamed.NeighborHomeOpener;
import unnamed.Participant;

@EFragment(R.layout.fragment_multi_estate_participant)
public class MultiEstateParticipantFragment extends Fragment {

    @ViewById(R.id.rvParticipant)
    protected RecyclerView participantList;

    private ArrayList<Participant> participants = new ArrayList<>();

    @AfterViews
    protected final void loadParticipants() {
        try {
            // Expected shape: an array of estates, each with a "communities" array whose entries
            // carry "community", "total" and a "users" array of Participant objects.
            JsonArray estateParticipants = new JsonParser().parse(getArguments().getString("content")).getAsJsonArray();
            Gson mapper = new Gson();
            int size = estateParticipants.size();
            for (int it = 0; it < size; it++) {
                JsonArray communities = estateParticipants.get(it).getAsJsonObject().getAsJsonArray("communities");
                int communitiesSize = communities.size();
                for (int j = 0; j < communitiesSize; j++) {
                    JsonObject community = communities.get(j).getAsJsonObject();
                    // One label object is shared by every user in the community; the adapter's
                    // headers are built from these labels.
                    CommunityLabel label = new CommunityLabel(getString(R.string.participant_multi_estate_list_index
                            , community.get("community").getAsString(), community.get("total").getAsInt()));
                    Participant[] collection = mapper.fromJson(community.getAsJsonArray("users"), Participant[].class);
                    for (Participant p : collection) {
                        p.setLabel(label);
                    }
                    // Users are appended in JSON order, so each community's users sit together
                    // behind its header.
                    Collections.addAll(participants, collection);
                }
            }
        } catch (JsonParseException e) {
            // On a parse failure the participants read so far are kept, and the adapter is still
            // set below.
            e.printStackTrace();
        }

        AdapterContext context = new AdapterContext<>(participants);
        context.addListener(new AdapterContext.ItemClickListener() {
            @Override
            public boolean onItemClick(int position) {
                Participant participant = participants.get(position);
                // Accounts of type 1 only get a hint toast; every other account opens that user's
                // neighbour home.
                if (participant.accountType == 1) {
                    Toast.makeText(getContext(), R.string.we_chat_account_hint, Toast.LENGTH_SHORT).show();
                } else {
                    new NeighborHomeOpener().openNeighborHome(getContext(), participant.userId);
                }
                return false;
            }
        }).setDisplayHeaders(true).showAllHeaders();
        participantList.setAdapter(context);
    }
}
