/*
 * Wraps the personal info editor. Before the base onCreate, it creates the preferences object.
 * Setting the layout then fires the notifier, so onViewChanged binds the profile widgets, wires
 * taps on the avatar, gender, birthday, estate and skill rows, and calls initViews.
 * onActivityResult routes three request codes to the crop, album and skill handlers. The base crop
 * code runs on a background executor, while showing the cropped avatar is posted to the UI thread.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.RoundedNetworkImageView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.UserPrefs;

public final class PersonalInfoActivity_
    extends PersonalInfoBaseActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier viewNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier slot is swapped so the registration in init_ attaches to this
        // instance. The previous notifier is restored after the base onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_personal_info);
    }

    private void init_(Bundle savedInstanceState) {
        // userPrefs exists before the base onCreate runs, so base class code can read it.
        userPrefs = new UserPrefs(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each content change rebinds every field and click handler and reruns initViews.
        super.setContentView(layoutResID);
        viewNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewNotifier_.notifyViewChanged(this);
    }

    @Override

    public<T extends View> T internalFindViewById(int id) {

    
    // The cast is unchecked. A widget whose class differs from the cast in onViewChanged fails
    // there with ClassCastException.
    return ((T) this.findViewById(id));

    }


    @Override
    public void onViewChanged(HasViews hasViews) {
        rootLayout = ((CoordinatorLayout) hasViews.internalFindViewById(R.id.clRoot));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbarPersonalInfo));
        avatarView = ((RoundedNetworkImageView) hasViews.internalFindViewById(R.id.nivAvatar));
        nicknameEdit = ((EditText) hasViews.internalFindViewById(R.id.etNickname));
        genderText = ((TextView) hasViews.internalFindViewById(R.id.tvSex));
        birthdayText = ((TextView) hasViews.internalFindViewById(R.id.tvBirthday));
        estateText = ((TextView) hasViews.internalFindViewById(R.id.tvEstate));
        buildingText = ((TextView) hasViews.internalFindViewById(R.id.tvBuilding));
        roomEdit = ((EditText) hasViews.internalFindViewById(R.id.etRoom));
        skillText = ((TextView) hasViews.internalFindViewById(R.id.tvSkill));
        signatureEdit = ((EditText) hasViews.internalFindViewById(R.id.etSelfIntroduction));
        professionEdit = ((EditText) hasViews.internalFindViewById(R.id.etJob));
        aliPayLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.llAliPayAccount));
        aliPayAccountText = ((TextView) hasViews.internalFindViewById(R.id.tvAliPayAccount));
        // The avatar image itself is the tap target. The same id as avatarView is looked up again
        // here, and a tap opens the album.
        View view_rlAvatar = hasViews.internalFindViewById(R.id.nivAvatar);
        View view_rlSex = hasViews.internalFindViewById(R.id.llGender);
        View view_rlBirthday = hasViews.internalFindViewById(R.id.llBirthday);
        // Taps on the estate row go to onEstateClick.
        View view_rlAddress = hasViews.internalFindViewById(R.id.llEstate);
        View view_llSkill = hasViews.internalFindViewById(R.id.llSkill);
        // Each handler is attached only when its view was found, so a missing id silently disables
        // that tap.
        if (view_rlAvatar!= null) {
            view_rlAvatar.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onAlbumClick();
                }

            }
            );
        }
        if (view_rlSex!= null) {
            view_rlSex.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onGenderClick();
                }

            }
            );
        }
        if (view_rlBirthday!= null) {
            view_rlBirthday.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onBirthdayClick();
                }

            }
            );
        }
        if (view_rlAddress!= null) {
            view_rlAddress.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onEstateClick();
                }

            }
            );
        }
        if (view_llSkill!= null) {
            view_llSkill.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onSkillClick();
                }

            }
            );
        }
        // initViews runs after all fields and click handlers are set.
        initViews();
    }

    /**
     * The base handler runs first. Code 3 passes the whole result intent to onCropResult, code 2
     * passes the path string array to onAlbumResult, and code 4 passes the skills string array to
     * onSkillResult. Any other code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case  3 :
                onCropResult(resultCode, data);
                break;
            case  2 :
                // A null result intent, or missing extras, becomes an empty Bundle, so the array
                // lookup returns null rather than throwing. For instance, a result with no data
                // reaches onAlbumResult(resultCode, null).
                Bundle extras_ = ((data!= null)&&(data.getExtras()!= null))?data.getExtras():new Bundle();
                onAlbumResult(resultCode, extras_.getStringArray("path"));
                break;
            case  4 :
                // The fallback gets its own name because case labels share the switch's scope, so
                // redeclaring extras_ would not compile.
                Bundle extras_2 = ((data!= null)&&(data.getExtras()!= null))?data.getExtras():new Bundle();
                onSkillResult(resultCode, extras_2.getStringArray("skills"));
                break;
        }
    }

    /**
     * Every call, from any thread, is posted to the UI thread with zero delay and then runs the
     * base implementation there. The parameters are final so the Runnable can capture them.
     */
    @Override
    protected void showCroppedAvatar(final byte[] avatar, final Bitmap bitmap) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PersonalInfoActivity_.super.showCroppedAvatar(avatar, bitmap);
            }

        }
        , 0L);
    }

    @Override
    protected void cropAvatarInBackground() {
        // The base crop runs on the background executor with zero delay, and this call returns
        // immediately without waiting for it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    PersonalInfoActivity_.super.cropAvatarInBackground();
                } catch (Throwable e) {
                    // Any throwable from the crop is handed to the default uncaught exception
                    // handler, so failures surface instead of being lost on the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
