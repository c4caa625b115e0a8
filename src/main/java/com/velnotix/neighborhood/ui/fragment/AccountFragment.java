/*
 * Hosts one of two account screens in a child container, chosen by the expert preference: value 3
 * selects ExpertAccountFragment2 and any other value selects AccountFragment3. When the view is
 * created it adds the matching child, or replaces a restored child that fails the type check for
 * the current role, and registers a receiver that switches to the expert screen on a role-change
 * broadcast. It also opens personal info and settings for a result, then shows gained experience
 * or logs out and opens login depending on what comes back.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.broadcast.ExpertAppliedReceiver;
import com.velnotix.neighborhood.ui.activity.LoginActivity_;
import com.velnotix.neighborhood.ui.activity.PersonalInfoActivity_;
import com.velnotix.neighborhood.ui.activity.SettingsActivity_;
import com.velnotix.neighborhood.ui.view.ExperienceHint;

import unnamed.UserPrefs;
import unnamed.UserSessionHelper;

/**
 * 我的模块的容器。根据是否成为专家用户选择使用对应的内容。
 */
public class AccountFragment extends Fragment {
    /**
     * Created in onCreateView, so it is ready before onViewCreated reads the expert value.
     */
    private UserPrefs prefs;
    private ExperienceHint experienceHint;

    /**
     * Registered in onViewCreated and unregistered in onDestroyView, so it only acts while the
     * view exists; commitAllowingStateLoss lets the swap run even if the broadcast arrives after
     * state has been saved.
     */
    private ExpertAppliedReceiver roleChangeReceiver = new ExpertAppliedReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getChildFragmentManager().beginTransaction().replace(R.id.flContainer, new ExpertAccountFragment2()).commitAllowingStateLoss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prefs = new UserPrefs(getContext());
        return inflater.inflate(R.layout.fragment_account_container, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        experienceHint = (ExperienceHint) view.findViewById(R.id.experienceHint);

        // A child already in the container means the fragment manager restored it; it is kept
        // unless its type does not fit the current role.
        Fragment inner = getChildFragmentManager().findFragmentById(R.id.flContainer);
        if (inner == null) {
            Fragment fragment;
            if (prefs.expert().get() == 3) {
                fragment = new ExpertAccountFragment2();
            }
            else {
                fragment = new AccountFragment3();
            }

            // commit is asynchronous, so the child is attached on a later pass of the main thread,
            // not by the time this method returns.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.flContainer, fragment)
                    .commit();
        }
        else {
            if (prefs.expert().get() == 3
                    && !(inner instanceof ExpertAccountFragment)) {
                ExpertAccountFragment2 expertFragment = new ExpertAccountFragment2();

                getChildFragmentManager().beginTransaction()
                        .replace(R.id.flContainer, expertFragment)
                        .commit();
            } else if (prefs.expert().get() != 3
                    && !(inner instanceof AccountFragment2)) {
                AccountFragment3 accountFragment = new AccountFragment3();
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.flContainer, accountFragment)
                        .commit();
            }
        }

        // Registration follows the child setup, so a broadcast can only replace a child that has
        // already been committed.
        roleChangeReceiver.registerExpertAppliedReceiver(getContext());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        roleChangeReceiver.unregisterExpertAppliedReceiver(getContext());
    }

    public void openPersonalInfo() {
        // Request code 1 is matched in onActivityResult to show the experience gained.
        startActivityForResult(new Intent(getActivity(), PersonalInfoActivity_.class), 1);
    }

    public void openSettings() {
        // Request code 2 is matched in onActivityResult, where an OK result means log out.
        startActivityForResult(new Intent(getActivity(), SettingsActivity_.class), 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                int exp;
                // exp is read only when the result is OK, and only a positive amount is shown; an
                // extra of 5 shows the hint with 5, while a missing extra gives 0 and shows
                // nothing.
                if (resultCode == Activity.RESULT_OK
                        && (exp = data.getIntExtra("exp", 0)) > 0) {
                    experienceHint.showExperience(exp);
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // The session is cleared before login opens, and the host activity finishes so
                    // back does not return to the logged-out screen.
                    UserSessionHelper.logout(getActivity(),
                            new UserPrefs(getContext()));

                    startActivity(new Intent(getActivity(), LoginActivity_.class));
                    getActivity().finish();
                }
                break;
        }
    }
}
