/*
 * Shows a full-screen menu over a blurred background where the user picks what kind of topic to
 * create, then opens the matching editor. The blur key from the launching intent registers this
 * activity as a callback. When onBlurred delivers a bitmap, it becomes the background, the five
 * main buttons animate in, and the shared touch listener is attached once the fade ends. A release
 * on a button maps it to a category, looks up the module for it, and either fans out the activity
 * sub-options or starts an editor with request code 1. The visibility of backButton records
 * whether the sub-options are open, and pendingClickedView carries the tapped view until the
 * editor returns.
 */
package com.velnotix.neighborhood.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import unnamed.BlurCache;
import unnamed.ModuleInfo;
import unnamed.NavItemStore;
import unnamed.UserPrefs;

@EActivity(R.layout.activity_add_topic_panel)
public class AddTopicPanelActivity extends BaseActivity2 implements BlurCache.BlurCallback{

	@ViewById(R.id.rlRoot)
	protected RelativeLayout rootLayout;

	@ViewById(R.id.btnAddActivity)
	protected Button addActivityButton;

	@ViewById(R.id.btnAddDiscount)
	protected Button addDiscountButton;

	@ViewById(R.id.btnAddSkillShow)
	protected Button addSkillShowButton;

	@ViewById(R.id.btnAddHeadline)
	protected Button addHeadlineButton;

	@ViewById(R.id.btnAddAssistance)
	protected Button addAssistanceButton;

	@ViewById(R.id.btnAddCommonActivity)
	protected Button addCommonActivityButton;

	@ViewById(R.id.llAddDetailActivity)
	protected LinearLayout detailActivityLayout;

	@ViewById(R.id.btnAddDetailActivity)
	protected Button detailActivityButton;

	@ViewById(R.id.tvAddDetailActivityExpertOnly)
	protected TextView detailActivityExpertOnlyText;

	@ViewById(R.id.llAddLightningDeal)
	protected LinearLayout lightningDealLayout;

	@ViewById(R.id.btnAddLightningDeal)
	protected Button lightningDealButton;

	@ViewById(R.id.tvAddLightningDealExpertOnly)
	protected TextView lightningDealExpertOnlyText;

    @ViewById(R.id.llAddGroupBuying)
    protected LinearLayout groupBuyingLayout;

    @ViewById(R.id.btnAddGroupBuying)
    protected Button groupBuyingButton;

    @ViewById(R.id.tvAddGroupBuyingExpertOnly)
    protected TextView groupBuyingExpertOnlyText;

	@ViewById(R.id.ibBack)
	protected ImageButton backButton;

	@ViewById(R.id.ibClose)
	protected ImageButton closeButton;

	@Pref
	protected UserPrefs prefs;

	@AfterViews
	protected void initViews()
	{
		// With a null or empty key no callback is registered; the touch listeners are attached
		// only from onBlurred, so the buttons then get no touch handling from this class.
		String key = getIntent().getStringExtra("background_blur_key");
		if (!TextUtils.isEmpty(key))
			BlurCache.getInstance().addCallback(key, this);

		// When the stored expert value is 3, the expert-only labels are hidden; the same check
		// decides in the touch listener whether a sub-option opens its editor or
		// ExpertApplyActivity.
		if (prefs.expert().get() == 3)
		{
			detailActivityExpertOnlyText.setVisibility(View.GONE);
			lightningDealExpertOnlyText.setVisibility(View.GONE);
            groupBuyingExpertOnlyText.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lets the content lay out under the status bar, and from Lollipop makes the bar
		// transparent so the blurred background shows through it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
	}

	@Override
	public void finish() {
		// Every way of closing the panel goes through here, so each one gets the fade transition.
		super.finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onBackPressed() {
		// The back button is visible only while the activity sub-options are open, so back first
		// collapses them and only a second press leaves the activity.
		if (backButton.getVisibility() == View.VISIBLE)
		{
			collapseMenu();
		}
		else
			super.onBackPressed();
	}

	/**
	 * Holds the button that was scaled to 1.7 and faded to 0 before navigating; it stays in that
	 * state until onEditorResult resets it.
	 */
	private View pendingClickedView;
	/**
	 * Every launch from the touch listener uses request code 1, including ExpertApplyActivity.
	 * RESULT_OK closes the panel; any other result leaves it open with the tapped button restored
	 * to normal size and opacity.
	 */
	@OnActivityResult(1)
	protected void onEditorResult(int resultCode)
	{
		if (pendingClickedView != null)
		{
			pendingClickedView.setScaleX(1f);
			pendingClickedView.setScaleY(1f);
			pendingClickedView.setAlpha(1f);
		}

		if (resultCode == Activity.RESULT_OK)
			finish();
	}

	@Override
	public void onBlurred(Bitmap bitmap) {
		// A null bitmap is ignored: no background is set, nothing animates in and no touch
		// listeners are attached.
		if (bitmap != null)
		{
			// setBackground exists from Jelly Bean; older versions need setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				rootLayout.setBackground(new BitmapDrawable(getResources(), bitmap));
			else
				rootLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));

			// Touch listeners are attached only after the 400 ms fade ends, so taps during the
			// entrance animation do nothing through this class.
			rootLayout.animate().alpha(1f).setDuration(400).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					setupTouchListeners();
				}
			});

			animateButtonsIn();

			closeButton.animate().rotation(0f).setDuration(200);
		}
	}

	private void animateButtonsIn()
	{
		AnimatorSet animatorSet = new AnimatorSet();

		// Both animators are built without a target and then retargeted or cloned per button. Each
		// button slides from the configured offset to 0 with overshoot while fading from 0 to 1
		// over 400 ms.
		ObjectAnimator fixedTranslationY = ObjectAnimator.ofFloat(null, "translationY", getResources().getDimensionPixelSize(R.dimen.add_topic_panel_initial_button_translation_y), 0);
		fixedTranslationY.setInterpolator(new OvershootInterpolator());
		ObjectAnimator fixedAlpha = ObjectAnimator.ofFloat(null, "alpha", 0, 1);
		fixedAlpha.setInterpolator(new AccelerateDecelerateInterpolator());

		fixedTranslationY.setDuration(400);
		fixedAlpha.setDuration(400);

		fixedTranslationY.setTarget(addActivityButton);
		fixedAlpha.setTarget(addActivityButton);

		animatorSet.play(fixedTranslationY).with(fixedAlpha);

		ObjectAnimator fixedTranslationY2 = fixedTranslationY.clone();
		fixedTranslationY2.setTarget(addDiscountButton);
		ObjectAnimator fixedAlpha2 = fixedAlpha.clone();
		fixedAlpha2.setTarget(addDiscountButton);
		// The start delay comes from how many child animations the set already holds, times 20 ms.
		// After the first pair the set holds 2, so the discount button starts 40 ms in. Each later
		// play adds more children, so the buttons start one after another in the order activity,
		// discount, skill show, assistance, headline.
		int start = animatorSet.getChildAnimations().size() * 20;
		animatorSet.play(fixedTranslationY2).with(fixedAlpha2).after(start);

		ObjectAnimator fixedTranslationY3 = fixedTranslationY2.clone();
		fixedTranslationY3.setTarget(addSkillShowButton);
		ObjectAnimator fixedAlpha3 = fixedAlpha2.clone();
		fixedAlpha3.setTarget(addSkillShowButton);
		start = animatorSet.getChildAnimations().size() * 20;
		animatorSet.play(fixedTranslationY3).with(fixedAlpha3).after(start);

		ObjectAnimator fixedTranslationY4 = fixedTranslationY3.clone();
		fixedTranslationY4.setTarget(addAssistanceButton);
		ObjectAnimator fixedAlpha4 = fixedAlpha3.clone();
		fixedAlpha4.setTarget(addAssistanceButton);
		start = animatorSet.getChildAnimations().size() * 20;
		animatorSet.play(fixedTranslationY4).with(fixedAlpha4).after(start);

		ObjectAnimator fixedTranslationY5 = fixedTranslationY4.clone();
		fixedTranslationY5.setTarget(addHeadlineButton);
		ObjectAnimator fixedAlpha5 = fixedAlpha4.clone();
		fixedAlpha5.setTarget(addHeadlineButton);
		start = animatorSet.getChildAnimations().size() * 20;
		animatorSet.play(fixedTranslationY5).with(fixedAlpha5).after(start);

		animatorSet.start();
	}

	private void setupTouchListeners()
	{
		// One listener serves all eleven views. It always returns false, so each view's own touch
		// and click handling still runs after it.
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, MotionEvent event) {
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						// setListener(null) clears any end listener left from an earlier animate()
						// call on this view; a ViewPropertyAnimator keeps its listener, so that
						// handler would otherwise run again.
						v.animate().scaleX(1.2f).scaleY(1.2f).setDuration(200).setListener(null);
						break;
					case MotionEvent.ACTION_UP:
					{
						float x = event.getX(), y = event.getY();
						// A release inside the view's bounds counts as a selection. A release
						// outside only shrinks the view back to normal size.
						if (x >= 0 && x <= v.getWidth() && y >= 0 && y <= v.getHeight())
						{
							// For sub-options of the activity menu, category holds the editor type
							final int category;
							final boolean sub;

							// Main buttons map to categories 1 to 5 with sub false. Sub-options
							// set sub true and use category for the editor type. For example,
							// btnAddLightningDeal gives sub true and category 3, which resolves
							// below to module 1 and the lightning deal editor.
							switch (v.getId())
							{
								case R.id.btnAddActivity:
									sub = false;
									category = 1;
									break;
								case R.id.btnAddDiscount:
									sub = false;
									category = 3;
									break;
								case R.id.btnAddSkillShow:
									sub = false;
									category = 5;
									break;
								case R.id.btnAddHeadline:
									sub = false;
									category = 4;
									break;
								case R.id.btnAddAssistance:
									sub = false;
									category = 2;
									break;
								case R.id.btnAddCommonActivity:
									sub = true;
									category = 1;
									break;
								case R.id.btnAddDetailActivity:
									sub = true;
									category = 2;
									break;
								case R.id.btnAddLightningDeal:
									sub = true;
									category = 3;
									break;
                                case R.id.btnAddGroupBuying:
                                    sub = true;
                                    category = 5;
                                    break;
								case R.id.ibBack:
									collapseMenu();
									return false;
								case R.id.ibClose:
									finish();
									return false;
								default:
									sub = false;
									category = 0;
									break;
							}

							// Every sub-option belongs to the activity module, so for those
							// resultCategory is 1. It is stored on this activity's own intent and
							// used for the module lookup.
							final int resultCategory = !sub ? category : 1;
							getIntent().putExtra("topic_category", resultCategory);

							// When no module is found, the tap animation still plays but nothing
							// is opened afterward.
							final ModuleInfo module = NavItemStore.getInstance(AddTopicPanelActivity.this).findById(resultCategory);

							// The tapped view grows to 1.7 and fades out over 200 ms; navigation
							// happens only when that animation ends.
							v.animate().scaleX(1.7f).scaleY(1.7f).alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									pendingClickedView = v;
									if (module != null)
									{
										if (!sub)
										{
											// Category 1 from a main button opens the sub-options
											// instead of an editor. Category 5 opens the skill
											// show editor, and 2, 3 and 4 open TopicEditorActivity
											// with the category passed along.
											if (resultCategory == 1)
												showDetailButtons();
											else if (resultCategory == 5)
												startActivityForResult(new Intent(AddTopicPanelActivity.this, SkillShowEditorActivity_.class)
														.putExtra("category_id", module.id), 1);
											else
												TopicEditorActivity_.intentBuilder(AddTopicPanelActivity.this)
														.extra("category", resultCategory)
														.extra("category_id", module.id)
														.startForResult(1);
										}
										else
										{
											// Sub-options 2, 3 and 5 open their editors only when
											// the expert value is 3, and ExpertApplyActivity
											// otherwise. Sub-option 1 has no such check.
											switch (category)
											{
												case 2:
													if (prefs.expert().get() == 3)
													{
														Intent intent = new Intent(AddTopicPanelActivity.this, DetailActivityEditorActivity_.class);
														intent.putExtra("category_id", module.id);
														startActivityForResult(intent, 1);
													}
													else
														ExpertApplyActivity_.newIntentBuilder(AddTopicPanelActivity.this).startForResult(1);
													break;
												case 3:
													if (prefs.expert().get() == 3)
														LightningDealEditorActivity_.builder(AddTopicPanelActivity.this).extra("category_id", module.id).startForResult(1);
													else
														ExpertApplyActivity_.newIntentBuilder(AddTopicPanelActivity.this).startForResult(1);
													break;
                                                case 5:
                                                    if (prefs.expert().get() == 3)
                                                        GroupBuyingEditorActivity_.intentBuilder(AddTopicPanelActivity.this).extra("category_id", module.id).startForResult(1);
                                                    else
                                                        ExpertApplyActivity_.newIntentBuilder(AddTopicPanelActivity.this).startForResult(1);
                                                    break;
												case 1:
													Intent intent = new Intent(AddTopicPanelActivity.this, CommonActivityEditorActivity_.class);
													intent.putExtra("category_id", module.id);
													startActivityForResult(intent, 1);
													break;
											}
										}
									}
								}
							});
						}
						else
							v.animate().scaleX(1f).scaleY(1f).setDuration(200).setListener(null);
						break;
					}
				}
				return false;
			}
		};
		addActivityButton.setOnTouchListener(onTouchListener);
		addDiscountButton.setOnTouchListener(onTouchListener);
		addSkillShowButton.setOnTouchListener(onTouchListener);
		addHeadlineButton.setOnTouchListener(onTouchListener);
		addAssistanceButton.setOnTouchListener(onTouchListener);
		addCommonActivityButton.setOnTouchListener(onTouchListener);
		detailActivityButton.setOnTouchListener(onTouchListener);
		lightningDealButton.setOnTouchListener(onTouchListener);
        groupBuyingButton.setOnTouchListener(onTouchListener);
		closeButton.setOnTouchListener(onTouchListener);
		backButton.setOnTouchListener(onTouchListener);
	}

	private void showDetailButtons()
	{
		// Each sub-option is first translated so it sits on top of the activity button, using the
		// difference of current positions. Animating the translation back to 0 then fans it out to
		// its layout place. The lightning deal and group buying layouts also move vertically
		// because they sit on another row.
		addCommonActivityButton.setTranslationX(addActivityButton.getX() - addCommonActivityButton.getX());
		detailActivityLayout.setTranslationX(addActivityButton.getX() - detailActivityLayout.getX());
		lightningDealLayout.setTranslationX(addActivityButton.getX() - lightningDealLayout.getX());
		lightningDealLayout.setTranslationY(addActivityButton.getY() - lightningDealLayout.getY());
        groupBuyingLayout.setTranslationX(addActivityButton.getX() - groupBuyingLayout.getX());
        groupBuyingLayout.setTranslationY(addActivityButton.getY() - groupBuyingLayout.getY());

		addCommonActivityButton.setAlpha(0.2f);
		detailActivityLayout.setAlpha(0.2f);
		lightningDealLayout.setAlpha(0.2f);
        groupBuyingLayout.setAlpha(0.2f);

		addCommonActivityButton.setVisibility(View.VISIBLE);
		detailActivityLayout.setVisibility(View.VISIBLE);
		lightningDealLayout.setVisibility(View.VISIBLE);
        groupBuyingLayout.setVisibility(View.VISIBLE);

		addCommonActivityButton.animate().alpha(1f).translationX(0).setDuration(200).setListener(null);
		detailActivityLayout.animate().alpha(1f).translationX(0).setDuration(200).setListener(null);
		lightningDealLayout.animate().alpha(1f).translationX(0).translationY(0).setDuration(200).setListener(null);
		groupBuyingLayout.animate().alpha(1f).translationX(0).translationY(0).setDuration(200).setListener(null);

		// The activity button stays hidden while the sub-options show. It keeps the alpha 0 left
		// by the tap animation until collapseMenu fades it back in.
		addActivityButton.setVisibility(View.INVISIBLE);
		addActivityButton.setScaleX(1f);
		addActivityButton.setScaleY(1f);

		// The other main buttons fade out and become INVISIBLE rather than GONE, so the layout
		// keeps its shape.
		addDiscountButton.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				addDiscountButton.setVisibility(View.INVISIBLE);
			}
		});
		addSkillShowButton.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				addSkillShowButton.setVisibility(View.INVISIBLE);
			}
		});
		addAssistanceButton.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				addAssistanceButton.setVisibility(View.INVISIBLE);
			}
		});
		addHeadlineButton.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				addHeadlineButton.setVisibility(View.INVISIBLE);
			}
		});
		// Once the close button has faded out, the back button is shown and faded in, and the
		// close button fades back in. A visible back button is what onBackPressed checks.
		closeButton.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				backButton.setVisibility(View.VISIBLE);
				backButton.animate().alpha(1f).setDuration(200);
				closeButton.animate().alpha(1f).setDuration(200).setListener(null);
			}
		});
	}

	private void collapseMenu()
	{
		// Each sub-option slides back onto the activity button and fades to 0.2. Its translation
		// is reset to 0 at the end so getX equals its layout position again; showDetailButtons
		// computes its offset from getX and would misplace it otherwise.
		addCommonActivityButton.animate().alpha(0.2f).translationX(addActivityButton.getX() - addCommonActivityButton.getX())
				.setDuration(200).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						addCommonActivityButton.setVisibility(View.INVISIBLE);
						addCommonActivityButton.setTranslationX(0);
					}
				});
		detailActivityLayout.animate().alpha(0.2f).translationX(addActivityButton.getX() - detailActivityLayout.getX())
				.setDuration(200).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						detailActivityLayout.setVisibility(View.INVISIBLE);
						detailActivityLayout.setTranslationX(0);
					}
				});
		lightningDealLayout.animate().alpha(0.2f).translationX(addActivityButton.getX() - lightningDealLayout.getX())
				.translationY(addActivityButton.getY() - lightningDealLayout.getY())
				.setDuration(200).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						lightningDealLayout.setVisibility(View.INVISIBLE);
						lightningDealLayout.setTranslationX(0);
						lightningDealLayout.setTranslationY(0);
					}
				});
        groupBuyingLayout.animate().alpha(0.2f).translationX(addActivityButton.getX() - groupBuyingLayout.getX())
                .translationY(addActivityButton.getY() - groupBuyingLayout.getY())
                .setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        groupBuyingLayout.setVisibility(View.INVISIBLE);
                        groupBuyingLayout.setTranslationX(0);
                        groupBuyingLayout.setTranslationY(0);
                    }
                });

		// All main buttons are made visible and faded to full opacity, including the activity
		// button left at alpha 0 by the tap.
		addActivityButton.setVisibility(View.VISIBLE);
		addDiscountButton.setVisibility(View.VISIBLE);
		addSkillShowButton.setVisibility(View.VISIBLE);
		addAssistanceButton.setVisibility(View.VISIBLE);
		addHeadlineButton.setVisibility(View.VISIBLE);

		addActivityButton.animate().alpha(1f).setDuration(200).setListener(null);
		addDiscountButton.animate().alpha(1f).setDuration(200).setListener(null);
		addSkillShowButton.animate().alpha(1f).setDuration(200).setListener(null);
		addAssistanceButton.animate().alpha(1f).setDuration(200).setListener(null);
		addHeadlineButton.animate().alpha(1f).setDuration(200).setListener(null);

		backButton.animate().alpha(0f).setDuration(200);
		// The back button becomes GONE only when this 200 ms animation ends, so a back press
		// during it still runs collapseMenu again.
		closeButton.animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				backButton.setVisibility(View.GONE);
				closeButton.animate().alpha(1f).setDuration(200).setListener(null);
			}
		});
	}

	/**
	 * Closes the panel on a click as well; the shared touch listener also calls finish on a
	 * release over this button.
	 */
	@Click(R.id.ibClose)
	protected void onCloseClicked()
	{
		finish();
	}
}
