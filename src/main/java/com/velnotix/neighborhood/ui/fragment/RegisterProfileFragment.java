/*
 * Registration step that collects a nickname and a gender, writes them into the shared formData,
 * and forwards the map through the callback from RegisterBaseFragment. It uses the same
 * stub-and-confirm-button shell as the other steps, with its own form layout.
 */
package com.velnotix.neighborhood.ui.fragment;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.velnotix.neighborhood.R;

public class RegisterProfileFragment extends RegisterBaseFragment {
    private EditText nicknameInput;
    private RadioGroup genderGroup;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentStub.setLayoutResource(R.layout.view_register_info_a);
        contentStub.inflate();
        confirmButton.setText(R.string.register_account_info_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitInfo();
            }
        });

        nicknameInput = (EditText) view.findViewById(R.id.etNickname);
        genderGroup = (RadioGroup) view.findViewById(R.id.rgSex);
    }

    private void submitInfo() {
        // The nickname is trimmed, so a whitespace-only nickname counts as empty and is rejected.
        String nickname = nicknameInput.getText().toString().trim();
        // check input
        if (TextUtils.isEmpty(nickname)) {
            Snackbar.make(nicknameInput, R.string.register_nickname_hint, Snackbar.LENGTH_SHORT).show();
            return;
        }

        formData.put("nickname", nickname);

        // Female is encoded as "2" and male as "1". When no button is checked,
        // getCheckedRadioButtonId returns -1, no case matches and no gender key is written.
        switch (genderGroup.getCheckedRadioButtonId()) {
            case R.id.rbFemale:
                formData.put("gender", "2");
                break;
            case R.id.rbMale:
                formData.put("gender", "1");
                break;
        }

        // Without a listener, the input is validated and stored but registration does not advance.
        if (listener != null) {
            listener.onResponse(this, fromType, formData);
        }
    }

    @Override
    public String getFragmentName() {
        return getClass().getName();
    }
}
