/*
 * Lets a signed-in user edit their profile (nickname, gender, birthday, estate and building, room,
 * skills, profession, self-introduction and avatar) and send it as one multipart POST to
 * user/editUser. The form starts from saved preferences and from PersonalDataManager's
 * onDataLoaded callback. Every edit lands in the shared formData map: pickers and dialogs write to
 * it directly, the estate and address fragments write to it through onResponse, and submitForm
 * copies in the text fields last. Picking an avatar runs album (request 2), then cropper (request
 * 3), then background compression, and stores the bytes for the upload. On success the preferences
 * are updated, the chat service is reconnected if the address changed, and the activity finishes.
 */
package com.velnotix.neighborhood.ui.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.broadcast.AddressChangedReceiver;
import com.velnotix.neighborhood.service.ChatService;
import com.velnotix.neighborhood.ui.fragment.AddressFragment;
import com.velnotix.neighborhood.ui.fragment.EstateFragment;
import com.velnotix.neighborhood.ui.fragment.EstateFragmentWithViews;
import com.velnotix.neighborhood.ui.view.LoadingDialog;
import com.velnotix.neighborhood.ui.view.RoundedNetworkImageView;
import com.google.gson.JsonObject;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.ApiResponse;
import unnamed.ApiResultCallback;
import unnamed.BaseRequestBuilder;
import unnamed.BitmapUtils;
import unnamed.CustomerServiceDialog;
import unnamed.MultipartPart;
import unnamed.MultipartRequest;
import unnamed.PersonalDataManager;
import unnamed.UserPrefs;
import unnamed.UserSessionHelper;
import unnamed.VolleyManager;

/**
 * Acts as the ApiResultCallback for the estate and address fragments and as the
 * PersonalDataManager listener that fills the form.
 */
@EActivity(R.layout.activity_personal_info)
public class PersonalInfoBaseActivity extends BaseActivity2 implements ApiResultCallback, PersonalDataManager.DataListener {

    @ViewById(R.id.clRoot)
    protected CoordinatorLayout rootLayout;
    @ViewById(R.id.toolbarPersonalInfo)
    protected Toolbar toolbar;
    @ViewById(R.id.nivAvatar)
    protected RoundedNetworkImageView avatarView;
    @ViewById(R.id.etNickname)
    protected EditText nicknameEdit;
    @ViewById(R.id.tvSex)
    protected TextView genderText;
    @ViewById(R.id.tvBirthday)
    protected TextView birthdayText;
    @ViewById(R.id.tvEstate)
    protected TextView estateText;
    @ViewById(R.id.tvBuilding)
    protected TextView buildingText;
    @ViewById(R.id.etRoom)
    protected EditText roomEdit;
    @ViewById(R.id.tvSkill)
    protected TextView skillText;
    @ViewById(R.id.etSelfIntroduction)
    protected EditText signatureEdit;
    @ViewById(R.id.etJob)
    protected EditText professionEdit;
    @ViewById(R.id.tvAliPayAccount)
    protected TextView aliPayAccountText;
    @ViewById(R.id.llAliPayAccount)
    protected LinearLayout aliPayLayout;
    @Pref
    protected UserPrefs userPrefs;

    /**
     * Request parameters sent by submitForm, keyed by server field name. The estate and address
     * fragments get this same map through setSelectionListener and setCallback, so their
     * selections and the local edits end up in one place.
     */
    private HashMap<String, String> formData = new HashMap<>();
    /**
     * Keys 0, 1 and 2 are the gender codes exchanged with the server; the values are the labels
     * shown to the user.
     */
    private SparseArray<String> genderOptions = new SparseArray<>();
    private AlertDialog genderDialog;
    private LoadingDialog loadingDialog;
    private MenuItem saveMenuItem;
    private File avatarCacheDir;
    /**
     * The file picked from the album; its name is reused both for the cropped copy and for the
     * upload part's file name.
     */
    private File avatarFile;
    private File croppedAvatarFile;
    /**
     * Compressed crop result; it stays null until a crop succeeds, and submitForm only attaches an
     * avatar part when it is non-null.
     */
    private byte[] avatarBytes;

    /**
     * Loaded by onDataLoaded; a non-empty warning blocks estate changes, while a notice is shown
     * before the estate picker opens.
     */
    private String estateWarning;
    private String estateNotice;

    @AfterViews
    protected void initViews() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // This must run before the gender dialog is built below, because the dialog reads its item
        // labels from genderOptions.
        initGenderOptions();

        loadingDialog = new LoadingDialog(this);

        avatarView.setDefaultImageResId(R.drawable.ic_personal_avatar);
        avatarView.setErrorImageResId(R.drawable.ic_personal_avatar);
        avatarView.setImageUrl(
                userPrefs.avatar().get(),
                VolleyManager.getInstance(this).getImageLoader()
        );

        nicknameEdit.setText(userPrefs.nickname().get());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Only male and female are offered, so dialog index 0 maps to code 1 and index 1 to code
        // 2; code 0 (undefined) can only come from loaded data.
        builder.setItems(
                new String[]{ genderOptions.get(1), genderOptions.get(2) },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                genderText.setText(genderOptions.get(1));
                                formData.put("gender", "1");
                                break;
                            case 1:
                                genderText.setText(genderOptions.get(2));
                                formData.put("gender", "2");
                                break;
                        }
                    }
                }
        );
        genderDialog = builder.create();
        // Seeds the current address so that onSuccess can tell whether the user changed it.
        formData.put("address_id", userPrefs.addressId().get());

        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, boolean hasFocus) {
                if (hasFocus) {
                    // Posting defers the cursor move until the current focus change has been
                    // handled, then places the cursor after the existing text.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            ((EditText) view).setSelection(((EditText) view).length());
                        }
                    });
                }
            }
        };
        nicknameEdit.setOnFocusChangeListener(focusListener);
        roomEdit.setOnFocusChangeListener(focusListener);
        professionEdit.setOnFocusChangeListener(focusListener);
        signatureEdit.setOnFocusChangeListener(focusListener);

        // The Alipay account row is shown only when the saved expert value is 3.
        aliPayLayout.setVisibility(userPrefs.expert().get() == 3 ? View.VISIBLE : View.GONE);

        // Registered here and removed in onDestroy, so onDataLoaded can fill the fields once the
        // data arrives.
        PersonalDataManager.getInstance().addListener(this, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the save item's visibility when the menu is re-inflated; on the first inflation
        // saveMenuItem is null, so the item starts visible.
        boolean visibleBackup = saveMenuItem == null || saveMenuItem.isVisible();
        getMenuInflater().inflate(R.menu.menu_personal_info, menu);
        saveMenuItem = menu.findItem(R.id.actionSave);
        saveMenuItem.setVisible(visibleBackup);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up first pops a picker fragment if one is open; the save item and title come
                // back only once the back stack is empty, and Up finishes nothing while fragments
                // remain.
                if (getSupportFragmentManager().popBackStackImmediate()) {
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        toolbar.setTitle(R.string.account_personal_info);
                        saveMenuItem.setVisible(true);
                    }
                    return true;
                }
                break;
            case R.id.actionSave:
                // Handling save does not return early, so the item still reaches
                // super.onOptionsItemSelected.
                onSubmitClick();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PersonalDataManager.getInstance().removeListener(this);
        // Removes the cropped images written to AvatarCache by onAlbumResult.
        if (avatarCacheDir != null) {
            for (File file : avatarCacheDir.listFiles()) {
                file.delete();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed has already popped a fragment or finished the activity; the toolbar
        // is restored only when no picker fragment is left.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            saveMenuItem.setVisible(true);
            toolbar.setTitle(R.string.account_personal_info);
        }
    }

    private void initGenderOptions() {
        Resources resources = getResources();
        genderOptions.put(0, resources.getString(R.string.sex_undefined));
        genderOptions.put(1, resources.getString(R.string.sex_male));
        genderOptions.put(2, resources.getString(R.string.sex_female));
    }

    @Click(R.id.nivAvatar)
    protected void onAlbumClick() {
        Intent intent = new Intent(this, AlbumActivity_.class);
        intent.putExtra("multi_choice", false);
        startActivityForResult(intent, 2);
    }

    @Click(R.id.llGender)
    protected void onGenderClick() {
        genderDialog.show();
    }

    @Click(R.id.llBirthday)
    protected void onBirthdayClick() {
        // If no birthday is shown yet, the picker opens on 1990-01-01. The month here is 1-based.
        int year = 1990,
            month = 1,
            day = 1;
        String birthdayStr = birthdayText.getText().toString();
        if (!TextUtils.isEmpty(birthdayStr)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(sdf.parse(birthdayStr));
                year = calendar.get(Calendar.YEAR);
                // Calendar months are 0-based. For example, "2001-03-05" parses to MONTH 2, so
                // month becomes 3.
                month = calendar.get(Calendar.MONTH) + 1;
                day = calendar.get(Calendar.DAY_OF_MONTH);
            } catch (ParseException e) {
                // If the text can't be parsed, the defaults set above are used.
                e.printStackTrace();
            }
        }

        DatePickerDialog pickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        String dateStr = String.format(Locale.US, "%04d-%02d-%02d",
                                year, month + 1, day);
                        formData.put("birthday", dateStr);
                        birthdayText.setText(dateStr);
                    }
                },
                year,
                month - 1,
                day);
        pickerDialog.show();
    }

    @Click(R.id.llEstate)
    protected void onEstateClick() {
        // If both the warning and the notice are empty, tapping the estate row does nothing. A
        // warning takes precedence and shows the customer-service dialog instead of the picker.
        if (!TextUtils.isEmpty(estateWarning) || !TextUtils.isEmpty(estateNotice)) {
            if (TextUtils.isEmpty(estateWarning)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(estateNotice);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EstateFragment fragment = new EstateFragmentWithViews();
                        Bundle args = new Bundle(1);
                        args.putString("header_content",
                                getString(R.string.personal_info_estate_introduction));
                        fragment.setArguments(args);
                        // Selection step 1 comes back through onResponse, which then opens the
                        // AddressFragment for step 2.
                        fragment.setSelectionListener(PersonalInfoBaseActivity.this, 1, formData);
                        getSupportFragmentManager().beginTransaction()
                                .add(R.id.flContainer, fragment, fragment.getFragmentName())
                                .addToBackStack(fragment.getFragmentName()).commit();
                        // Hidden while a picker is open; restored by onResponse step 2, by Up, or
                        // by Back once the back stack empties.
                        saveMenuItem.setVisible(false);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            } else {
                CustomerServiceDialog.createDialog(this, estateWarning, true).show();
            }
        }
    }

    private void onSubmitClick() {
        // For account type 2, an empty room needs confirmation before submitting; any other
        // account type submits straight away.
        if (roomEdit.getText().toString().isEmpty() && userPrefs.accountType().get() == 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.personal_info_room_empty_hint_dialog_message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    submitForm();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        } else {
            submitForm();
        }
    }

    @Click(R.id.llSkill)
    protected void onSkillClick() {
        String skillStr = skillText.getText().toString();
        // Skills are shown space-separated. For example, "cook repair" becomes {"cook","repair"},
        // and an empty label passes null.
        String[] skills = !skillStr.isEmpty() ? skillStr.split(" ") : null;
        SkillActivity_.intentBuilder(PersonalInfoBaseActivity.this)
                .extra("skills", skills)
                .startForResult(4);
    }

    @OnActivityResult(4)
    protected void onSkillResult(int resultCode, @OnActivityResult.Extra("skills") String[] skills) {
        if (resultCode == RESULT_OK) {
            StringBuilder skillBuilder = new StringBuilder();
            for (String skill : skills) {
                // Each skill gets a leading space and the result is trimmed. For example,
                // {"cook","repair"} gives " cook repair", which becomes "cook repair".
                skillBuilder.append(" ").append(skill);
            }
            skillText.setText(skillBuilder.toString().trim());
        }
    }

    private void submitForm() {
        String nickname = nicknameEdit.getText().toString().trim();
        // The nickname is trimmed first, so a nickname of only spaces is rejected.
        if (nickname.isEmpty()) {
            //nickname empty
            Snackbar.make(rootLayout,
                    R.string.personal_info_nickname_empty_hint,
                    Snackbar.LENGTH_SHORT).show();
            nicknameEdit.requestFocus();
            nicknameEdit.setSelection(nicknameEdit.length());
        } else {
            formData.put("nickname", nickname);
            formData.put("room", roomEdit.getText().toString());
            formData.put("profession", professionEdit.getText().toString());
            // The server takes skills comma-separated. For example, "cook repair" is sent as
            // "cook,repair".
            formData.put("label", skillText.getText().toString().replaceAll(" ", ","));
            formData.put("signature", signatureEdit.getText().toString());

            //avatar file
            ArrayList<MultipartPart> files = new ArrayList<>();
            if (avatarBytes != null){
                MultipartPart avatarPart = new MultipartPart();
                avatarPart.name = "head_pic";
                if (avatarFile != null) {
                    avatarPart.fileName = avatarFile.getName();
                }
                // The crop output is sent as a JPEG type, whatever the extension of the picked
                // file.
                avatarPart.contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");
                avatarPart.data = avatarBytes;
                files.add(avatarPart);
            }

            loadingDialog.show();
            MultipartRequest request = new MultipartRequest(this);
            request.setFiles(files).setParams(formData).setListener(
                    new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
                        @Override
                        public void onStart() {
                            // Called when the request starts, so the loading dialog shown above
                            // closes at that point.
                            loadingDialog.dismiss();
                        }

                        @Override
                        public void onSuccess(JsonObject result) {
                            // Reloads the profile so other PersonalDataManager listeners get the
                            // saved values.
                            PersonalDataManager.getInstance().fetchPersonalData(PersonalInfoBaseActivity.this);
                            // This comparison must happen before the addressId preference is
                            // overwritten below; otherwise the address change would never be
                            // detected.
                            if (!userPrefs.addressId().get().equals(formData.get("address_id"))) {
                                //address id changed, reconnect chat service
                                startService(
                                        new Intent(
                                                PersonalInfoBaseActivity.this,
                                                ChatService.class)
                                                .setAction("com.velnotix.neighborhood.ACTION_CONNECT")
                                                .putExtra("new", true)
                                );
                                AddressChangedReceiver.sendAddressChanged(PersonalInfoBaseActivity.this);
                            }
                            userPrefs.addressId().put(formData.get("address_id"));
                            userPrefs.nickname().put(formData.get("nickname"));
                            userPrefs.room().put(formData.get("room"));
                            // The gender is stored as an int parsed from the code string kept in
                            // formData.
                            userPrefs.sex().put(Integer.valueOf(formData.get("gender")));
                            JsonObject data = result.getAsJsonObject("data");
                            userPrefs.avatar().put(
                                    data.get("head_pic").getAsString()
                            );
                            UserSessionHelper.updateChatRoom(
                                    PersonalInfoBaseActivity.this,
                                    data.getAsJsonObject("room"),
                                    userPrefs
                            );

                            // A positive experience value is passed back to the caller as the
                            // "exp" extra with RESULT_OK; otherwise no result is set before
                            // finishing.
                            int experience = data.get("experience").getAsInt();
                            if (experience > 0) {
                                setResult(RESULT_OK, getIntent().putExtra("exp", experience));
                            }
                            finish();
                        }
                    }
            ).request(Request.Method.POST, "user/editUser");
        }
    }

    @OnActivityResult(2)
    protected void onAlbumResult(int resultCode, @OnActivityResult.Extra("path") String[] paths) {
        if (resultCode == RESULT_OK) {
            // Single-choice album, so only the first path is used.
            avatarFile = new File(paths[0]);
            if (avatarFile.exists()) {
                File[] files = ContextCompat.getExternalCacheDirs(this);
                // Without an external cache directory the crop is not started, and the avatar
                // stays unchanged.
                if (files != null && files.length > 0 && files[0] != null) {
                    avatarCacheDir = new File(files[0], "AvatarCache");
                    avatarCacheDir.mkdirs();
                    // The cropped copy keeps the source file's name inside AvatarCache, which
                    // onDestroy empties.
                    croppedAvatarFile = new File(avatarCacheDir, avatarFile.getName());
                    Intent intent = new Intent(PersonalInfoBaseActivity.this,
                            ImageCropperActivity_.class)
                            .putExtra("image", avatarFile.getAbsolutePath());
                    intent.putExtra("cropped_image", croppedAvatarFile.getAbsolutePath());
                    startActivityForResult(intent, 3);
                }
            }
        }
    }

    @OnActivityResult(3)
    protected void onCropResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            loadingDialog.show();
            // Compression runs on a background thread while the loading dialog blocks the UI;
            // showCroppedAvatar dismisses the dialog.
            cropAvatarInBackground();
        }
    }

    @Background
    protected void cropAvatarInBackground() {
        byte[] fileBytes = BitmapUtils.compressFileToBytes(
                croppedAvatarFile.getAbsolutePath(),
                100 * 2,
                200 * 1024);

        // A null result is not decoded and is then ignored in showCroppedAvatar.
        Bitmap bitmap = fileBytes == null ? null
                : BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.length);
        // showCroppedAvatar is annotated @UiThread, so this call hands the result back to the main
        // thread.
        showCroppedAvatar(fileBytes, bitmap);
    }

    @UiThread
    protected void showCroppedAvatar(byte[] fileBytes, Bitmap bitmap) {
        loadingDialog.dismiss();
        // The loading dialog is closed either way; a failed compression keeps the previous
        // avatarBytes and image.
        if (fileBytes != null) {
            avatarBytes = fileBytes;
            avatarView.setLocalImageBitmap(bitmap);
        }
    }

    @Override
    public void onDataLoaded(JsonObject data) {
        //if data is set during interaction, do not override
        if (genderText.getText().length() == 0) {
            int gender = data.get("gender").getAsInt();
            // Gender and birthday are also written to formData, because otherwise only their
            // pickers set them.
            formData.put("gender", "" + gender);
            genderText.setText(genderOptions.get(gender));
        }

        if (birthdayText.getText().length() == 0) {
            String birthday = data.get("birthday").getAsString();
            birthdayText.setText(birthday);
            formData.put("birthday", birthday);
        }

        if (estateText.getText().length() == 0) {
            estateText.setText(data.get("community").getAsString());
        }

        if (buildingText.getText().length() == 0) {
            buildingText.setText(data.get("building").getAsString());
        }

        if (roomEdit.getText().length() == 0) {
            roomEdit.setText(data.get("room").getAsString());
        }

        // These fields may be JSON null on the server; in that case the view keeps its current
        // text.
        if (!data.get("label").isJsonNull()) {
            skillText.setText(data.get("label").getAsString().replaceAll(",", " "));
        }

        if (!data.get("signature").isJsonNull()) {
            signatureEdit.setText(data.get("signature").getAsString());
        }

        if (!data.get("profession").isJsonNull()) {
            professionEdit.setText(data.get("profession").getAsString());
        }

        if (!data.get("tatsujin_alipay_account").isJsonNull()) {
            aliPayAccountText.setText(data.get("tatsujin_alipay_account").getAsString());
        }

        // A missing warning becomes null and a missing notice becomes "". TextUtils.isEmpty treats
        // both as empty in onEstateClick.
        if (!data.get("address_update_warning").isJsonNull()) {
            estateWarning = data.get("address_update_warning").getAsString();
        } else {
            estateWarning = null;
        }

        if (!data.get("address_update_notice").isJsonNull()) {
            estateNotice = data.get("address_update_notice").getAsString();
        } else {
            estateNotice = "";
        }
    }

    @Override
    public void onResponse(ApiResponse response, int step, Map<String, String> data) {
        // Fragments may return their own map or this same one; only new or changed entries need
        // merging.
        if (!formData.equals(data)) {
            formData.putAll(data);
        }

        switch (step) {
            case 1:
                // Step 1 is the estate choice; the address picker replaces it and stays on the
                // back stack so Back returns to the estate list.
                AddressFragment fragment = new AddressFragment();
                fragment.setCallback(this, 2, formData);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.flContainer, fragment, fragment.getPageName())
                        .addToBackStack(fragment.getPageName()).commit();
                break;
            case 2:
                // Step 2 is the final address. The estate name is shown, and the building is the
                // full name with the first occurrence of the estate name removed.
                estateText.setText(formData.get("community"));
                buildingText.setText(
                        formData.get("full_name").replaceFirst(Pattern.quote(formData.get("community")), "")
                );
                saveMenuItem.setVisible(true);
                FragmentManager fragmentManager = getSupportFragmentManager();
                while (fragmentManager.popBackStackImmediate());
                break;
        }
    }
}
