/*
 * Shared shell for the registration steps: it inflates a common layout that has a ViewStub for
 * each step's own form and a confirm button. It also holds the callback, origin type and form map
 * that every step fills in and forwards. Subclasses inflate contentStub and wire confirmButton in
 * onViewCreated, which runs after onCreateView has set both fields. setCallback must be called
 * before a step submits, because the subclasses write into formData without a null check.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;

import com.velnotix.neighborhood.R;

import java.util.Map;

import unnamed.ApiResponse;
import unnamed.ApiResultCallback;

public abstract class RegisterBaseFragment extends Fragment
        implements ApiResponse {
    protected ViewStub contentStub;
    protected Button confirmButton;
    protected ApiResultCallback listener;
    protected int fromType;
    /**
     * Steps write their entries into the map the caller passed to setCallback, and the same
     * reference is handed back in the callback.
     */
    protected Map<String, String> formData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires an AppCompatActivity host; any other host throws ClassCastException
        // here.
        ActionBar bar =
                ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (bar != null) {
            bar.setTitle(R.string.register_activity);
        }

        View view = inflater.inflate(R.layout.fragment_register, container, false);
        contentStub = (ViewStub) view.findViewById(R.id.vsContent);
        confirmButton = (Button) view.findViewById(R.id.btnConfirm);
        return view;
    }

    public void setCallback(ApiResultCallback listener, int fromType, Map<String, String> formData) {
        this.listener = listener;
        this.fromType = fromType;
        this.formData = formData;
    }

    public abstract String getFragmentName();
}
