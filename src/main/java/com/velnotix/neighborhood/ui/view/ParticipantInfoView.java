/*
 * Form for one participant's name, phone, ID card, address and detail address, inflated from a
 * layout. setRequiredInfo reveals rows by numeric codes 1 to 4. fillInfo copies a ContactAddress
 * into the fields and remembers it, and getInfoId later compares the field text with it, so the
 * common-participant button reports the stored contact id only while nothing has been edited, and
 * otherwise -1. The address id held by updateAddress decides whether the detail-address row and
 * the chosen-address styling appear. Clicks on the address row and on the common-participant
 * button go to the registered callback.
 */
package com.velnotix.neighborhood.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

import unnamed.ContactAddress;
import unnamed.VisibilityWatcher;

public class ParticipantInfoView extends LinearLayout {

    private EditText nameEdit, telEdit, identityCardEdit, detailAddressEdit;
    private TextView fullAddressText, addressLabel;
    private RelativeLayout fullAddressLayout, detailAddressLayout;
    /**
     * Set by fillInfo and updateAddress; hasAddressId counts it as present only when it is a digit
     * string with a nonzero value.
     */
    private String addressId;
    private ParticipantInfoCallback infoCallback;
    /**
     * Contact last given to fillInfo, compared field by field in getInfoId.
     */
    private ContactAddress participantInfo;

    public ParticipantInfoView(Context context) {
        super(context);
        init(context);
    }

    public ParticipantInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ParticipantInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi (Build.VERSION_CODES.LOLLIPOP)
    public ParticipantInfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_participant_fellow, this);

        nameEdit = (EditText) findViewById(R.id.etName);
        telEdit = (EditText) findViewById(R.id.etTel);
        identityCardEdit = (EditText) findViewById(R.id.etIdentityCard);
        addressLabel = (TextView) findViewById(R.id.tvAddressLabel);
        fullAddressText = (TextView) findViewById(R.id.tvFullAddress);
        fullAddressLayout = (RelativeLayout) findViewById(R.id.rlFullAddress);
        detailAddressLayout = (RelativeLayout) findViewById(R.id.rlDetailAddress);
        detailAddressEdit = (EditText) findViewById(R.id.etDetailAddress);

        // Each clear button empties its own field when clicked, and a watcher below controls its
        // visibility.
        final ImageButton clearName = (ImageButton) findViewById(R.id.ibClearName);
        final ImageButton clearTel = (ImageButton) findViewById(R.id.ibClearTel);
        final ImageButton clearIdentityCard = (ImageButton) findViewById(R.id.ibClearIdentityCard);
        final ImageButton clearDetailAddress = (ImageButton)findViewById(R.id.ibClearDetailAddress);

        clearName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                nameEdit.setText(null);
            }
        });

        clearTel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                telEdit.setText(null);
            }
        });

        clearIdentityCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                identityCardEdit.setText(null);
            }
        });

        clearDetailAddress.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                detailAddressEdit.setText(null);
            }
        });

        // VisibilityWatcher receives both focus and text events and decides when to call
        // setVisible; this override only maps that flag to VISIBLE or GONE for the name clear
        // button.
        VisibilityWatcher nameVisibilityWatcher = new VisibilityWatcher() {
            @Override
            protected void setVisible(boolean visible) {
                clearName.setVisibility(visible ? VISIBLE : GONE);
            }
        };

        nameEdit.setOnFocusChangeListener(nameVisibilityWatcher);
        nameEdit.addTextChangedListener(nameVisibilityWatcher);

        VisibilityWatcher telVisibilityWatcher = new VisibilityWatcher() {
            @Override
            protected void setVisible(boolean visible) {
                clearTel.setVisibility(visible ? VISIBLE : GONE);
            }
        };

        telEdit.setOnFocusChangeListener(telVisibilityWatcher);
        telEdit.addTextChangedListener(telVisibilityWatcher);

        VisibilityWatcher identityCardVisibilityWatcher = new VisibilityWatcher() {
            @Override
            protected void setVisible(boolean visible) {
                clearIdentityCard.setVisibility(visible ? VISIBLE : GONE);
            }
        };

        identityCardEdit.setOnFocusChangeListener(identityCardVisibilityWatcher);
        identityCardEdit.addTextChangedListener(identityCardVisibilityWatcher);

        VisibilityWatcher detailAddressVisibilityWatcher = new VisibilityWatcher() {
            @Override
            protected void setVisible(boolean visible) {
                clearDetailAddress.setVisibility(visible ? VISIBLE : GONE);
            }
        };

        detailAddressEdit.setOnFocusChangeListener(detailAddressVisibilityWatcher);
        detailAddressEdit.addTextChangedListener(detailAddressVisibilityWatcher);

        // Clicks do nothing until a callback has been set.
        fullAddressLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoCallback != null) {
                    infoCallback.onAddressClick(ParticipantInfoView.this);
                }
            }
        });

        findViewById(R.id.btnCommonParticipant).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoCallback != null) {
                    // getInfoId is evaluated at click time, so any edit made since fillInfo yields
                    // -1.
                    infoCallback.onCommonParticipantClick(ParticipantInfoView.this, getInfoId());
                }
            }
        });

        // Vertical stacking with dividers only between rows, not before the first or after the
        // last.
        setOrientation(VERTICAL);
        setDividerDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider));
        setShowDividers(SHOW_DIVIDER_MIDDLE);
    }

    /**
     * Only reveals rows and never hides them, so a later call with fewer codes leaves earlier rows
     * visible; unknown codes are skipped. Example: {2, 4} shows the phone row and the address row,
     * plus the detail row if a valid address id is already held.
     */
    public void setRequiredInfo(int[] requiredInfo) {
        for (int i = 0, length = requiredInfo.length; i < length; ++i) {
            switch (requiredInfo[i]) {
                case 1:
                    findViewById(R.id.rlName).setVisibility(VISIBLE);
                    break;
                case 2:
                    findViewById(R.id.rlTel).setVisibility(VISIBLE);
                    break;
                case 3:
                    findViewById(R.id.rlIdentityCard).setVisibility(VISIBLE);
                    break;
                case 4:
                    fullAddressLayout.setVisibility(VISIBLE);
                    // Without an address id the detail row stays hidden; updateAddress shows it
                    // once an address is chosen.
                    if (hasAddressId()) {
                        detailAddressLayout.setVisibility(VISIBLE);
                    }
                    break;
            }
        }

        // Any non-empty array, even one made only of unknown codes, shows the common-participant
        // button.
        if (requiredInfo.length > 0) {
            findViewById(R.id.btnCommonParticipant).setVisibility(VISIBLE);
        }
    }

    /**
     * Overwrites every field regardless of what it currently holds.
     */
    public void setParticipantInfo(ContactAddress participantInfo) {
        fillInfo(participantInfo, true);
    }

    /**
     * With force false, only empty fields are filled, so text the user typed is kept. The stored
     * contact and address id are replaced either way, even when the address text itself is left
     * unchanged.
     */
    public void fillInfo(ContactAddress participantInfo, boolean force) {
        this.participantInfo = participantInfo;
        this.addressId = participantInfo.addressId;
        if (force || nameEdit.length() == 0) {
            nameEdit.setText(participantInfo.name);
        }
        if (force || telEdit.length() == 0) {
            telEdit.setText(participantInfo.tel);
        }
        if (force || identityCardEdit.length() == 0) {
            identityCardEdit.setText(participantInfo.identityCard);
        }
        if (force || fullAddressText.length() == 0) {
            updateAddress(participantInfo.addressId, participantInfo.fullName);
        }
        if (force || detailAddressEdit.length() == 0) {
            detailAddressEdit.setText(participantInfo.room);
        }
    }

    /**
     * With a valid id, the detail row takes the address row's visibility, so it appears only if
     * the address is required, and the address is shown at normal text size, start-aligned.
     * Otherwise the detail row hides and the text is cleared, with the hint text size and end
     * alignment.
     */
    public void updateAddress(String addressId, String displayAddress) {
        this.addressId = addressId;
        if (hasAddressId()) {
            detailAddressLayout.setVisibility(fullAddressLayout.getVisibility());
            addressLabel.setText(R.string.participation_participant_full_address);
            fullAddressText.setText(displayAddress);
            fullAddressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.participation_text_size));
            fullAddressText.setGravity(Gravity.START);
        } else {
            detailAddressLayout.setVisibility(GONE);
            addressLabel.setText(R.string.participation_participant_address);
            fullAddressText.setText(null);
            fullAddressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.participation_fellow_full_address_text_view_hint_text_size));
            fullAddressText.setGravity(Gravity.END);
        }
    }

    public boolean hasAddressId() {
        // Example: "12" gives true, while "0", "", null and "a1" give false. The digit check keeps
        // parseInt away from non-digit text, but a digit string beyond the int range makes
        // parseInt throw NumberFormatException.
        return !TextUtils.isEmpty(addressId) && TextUtils.isDigitsOnly(addressId) && Integer.parseInt(addressId) != 0;
    }

    public void setParticipantInfoCallback(ParticipantInfoCallback participantInfoCallback) {
        this.infoCallback = participantInfoCallback;
    }

    /**
     * Returns the stored contact id only if all five displayed values equal the stored ones
     * exactly. The comparison uses untrimmed text, so an added trailing space counts as an edit;
     * with no stored contact the result is -1.
     */
    private int getInfoId() {
        return (participantInfo == null
                || !TextUtils.equals(nameEdit.getText(), participantInfo.name)
                || !TextUtils.equals(telEdit.getText(), participantInfo.tel)
                || !TextUtils.equals(identityCardEdit.getText(), participantInfo.identityCard)
                || !TextUtils.equals(fullAddressText.getText(), participantInfo.fullName)
                || !TextUtils.equals(detailAddressEdit.getText(), participantInfo.room)) ? -1 : participantInfo.contactId;
    }

    /**
     * This getter and the other edit-text getters trim surrounding whitespace.
     */
    public String getName() {
        return nameEdit.getText().toString().trim();
    }

    public String getTelephone() {
        return telEdit.getText().toString().trim();
    }

    public String getIdentityCard() {
        return identityCardEdit.getText().toString().trim();
    }

    public String getAddressId() {
        return addressId;
    }

    /**
     * Not trimmed; empty after updateAddress has been given an invalid id.
     */
    public String getFullAddress() {
        return fullAddressText.getText().toString();
    }

    public String getDetailAddress() {
        return detailAddressEdit.getText().toString().trim();
    }

    /**
     * Receives the clicks handled inside the view; infoId is the stored contact id, or -1 if there
     * is no contact or the fields differ from it.
     */
    public interface ParticipantInfoCallback {

        void onAddressClick(ParticipantInfoView view);

        void onCommonParticipantClick(ParticipantInfoView view, int infoId);

    }

}
