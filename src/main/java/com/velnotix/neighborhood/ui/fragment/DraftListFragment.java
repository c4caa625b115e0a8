/*
 * Lists saved drafts from DraftDatabase in a RecyclerView and lets the user select several and
 * delete them together. Drafts are reloaded in onStart and after each deletion. The load callback
 * refreshes the adapter, enables the Edit menu item only when drafts exist, and shows the empty
 * indicator when there are none. A long press on a draft and the Edit menu item both start the
 * same contextual action mode, which holds the adapter in selection mode while it is open.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.SpecialIndicator;

import java.util.HashMap;
import java.util.LinkedList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import unnamed.DraftAdapter;
import unnamed.DraftDatabase;

@EFragment(R.layout.fragment_draft)
public class DraftListFragment extends Fragment {
    @ViewById(R.id.rvDraft)
    protected RecyclerView draftList;
    @ViewById(R.id.specialIndicator)
    protected SpecialIndicator indicator;
    private DraftAdapter draftAdapter = new DraftAdapter();
    private MenuItem editMenuItem;
    /**
     * Remembered because the load can finish before the options menu exists. onCreateOptionsMenu
     * then applies the stored state.
     */
    private boolean hasDrafts;
    /**
     * Created in onActivityCreated, which runs before onStart, so it is set by the time loadDrafts
     * first runs.
     */
    private DraftDatabase draftRepository;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        draftRepository = new DraftDatabase(getContext());
    }

    @AfterViews
    protected void setUpViews() {
        // Long-pressing any draft opens the same action mode as the Edit menu item.
        setHasOptionsMenu(true);
        draftAdapter.setOnDraftLongClickListener(new DraftAdapter.OnDraftLongClickListener() {
            @Override
            public void onDraftLongClick(View view) {
                ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
            }
        });
        draftList.setAdapter(draftAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        loadDrafts();
    }

    /**
     * Shared by both entry points, so selection mode is entered and left the same way each time.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.context_menu_draft, menu);
            return true;
        }

        // Turns on selection, sets the title and vibrates for 200 ms each time the mode is
        // prepared. Returning false tells the framework the menu was not changed.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            draftAdapter.setSelectionMode(true);
            mode.setTitle(R.string.draft_menu_edit);
            Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(200);
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.actionDelete:
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    dialog.setMessage(R.string.draft_delete_confirm_dialog_message);
                    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Deletes by each selected draft's code. Finishing the mode then calls
                            // onDestroyActionMode, which leaves selection mode before the list is
                            // reloaded. Cancel keeps the mode open.
                            LinkedList<DraftDatabase.DraftItem> list = draftAdapter.getSelectedDrafts();
                            String[] codes = new String[list.size()];
                            for (int j = 0, size = list.size(); j < size; ++j) {
                                codes[j] = list.get(j).code;
                            }
                            draftRepository.deleteByCodes(codes);
                            mode.finish();
                            loadDrafts();
                        }
                    });
                    dialog.setNegativeButton(android.R.string.cancel, null);
                    dialog.show();
                    break;
            }
            // Every item reports false, including delete, whose work happens in the dialog.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            draftAdapter.setSelectionMode(false);
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_draft, menu);
        editMenuItem = menu.findItem(R.id.actionEdit);
        // Uses the stored state, because a load may already have finished before the menu was
        // built.
        editMenuItem.setEnabled(hasDrafts);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionEdit:
                ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadDrafts() {
        // Loads every draft with a null filter. For example, zero results disable Edit and show
        // the indicator.
        draftRepository.query((HashMap) null, new DraftDatabase.DraftsCallback() {
            @Override
            public void onLoaded(DraftDatabase.DraftItem[] logs) {
                draftAdapter.setDrafts(logs);
                draftAdapter.notifyDataSetChanged();
                hasDrafts = logs.length > 0;
                if (editMenuItem != null) editMenuItem.setEnabled(hasDrafts);
                // The callback touches the indicator view, so it expects the view to still exist
                // when results arrive.
                indicator.setVisibility(logs.length == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }
}
