/*
 * Subclass that performs VoteActivity's annotation wiring. It creates the preferences and runs
 * readVoteId before onCreate, binds the views and calls setupViews whenever a content view is set,
 * and routes request code 1 results to onPicturesPicked. A nested intent builder starts the
 * activity from a support fragment, a platform fragment or a plain context.
 */
package com.velnotix.neighborhood.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.PictureViewer;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.UserPrefs;

public final class VoteActivity_
extends VoteActivity
implements HasViews, OnViewChangedListener
{

	private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This instance's notifier is made current during injection so
		// registerOnViewChangedListener attaches the activity to it. The previous notifier is
		// restored after super.onCreate.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
		injectDependencies(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// Setting the layout fires the notifier, which calls onViewChanged. Views are therefore
		// bound, and setupViews runs, only after readVoteId has run.
		setContentView(R.layout.activity_vote);
	}

	private void injectDependencies(Bundle savedInstanceState) {
		this.prefs = new UserPrefs(this);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		// Reads the vote id and share content before any view exists.
		readVoteId();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Every setContentView variant notifies, so views are found again after any layout change.
		notifier.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		notifier.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		notifier.notifyViewChanged(this);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return ((T) findViewById(id));
	}

	public static VoteActivity_.VoteActivityIntentBuilder builder(Context context) {
		return new VoteActivity_.VoteActivityIntentBuilder(context);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Each annotated field is looked up by its id, and setupViews runs only once all four are
		// assigned.
		rootLayout = ((CoordinatorLayout) hasViews.internalFindViewById(R.id.clRoot));
		toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbarVoting));
		webView = ((WebView) hasViews.internalFindViewById(R.id.wvVote));
		pictureViewer = ((PictureViewer) hasViews.internalFindViewById(R.id.pictureViewer));
		setupViews();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// With no data or no extras an empty Bundle is used, so onPicturesPicked gets null
			// paths and does nothing.
			Bundle extras = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
			onPicturesPicked(resultCode, extras.getStringArray("path"));
			break;
		}
	}

	public static class VoteActivityIntentBuilder
	extends ActivityIntentBuilder<VoteActivity_.VoteActivityIntentBuilder>
	{

		private Fragment fragment;
		private android.support.v4.app.Fragment supportFragment;

		public VoteActivityIntentBuilder(Context context) {
			super(context, VoteActivity_.class);
		}

		@Override
		public PostActivityStarter startForResult(int requestCode) {
			if (supportFragment != null) {
				supportFragment.startActivityForResult(intent, requestCode);
			}
			else {
				if (fragment != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						fragment.startActivityForResult(intent, requestCode, lastOptions);
					}
					else {
						fragment.startActivityForResult(intent, requestCode);
					}
				}
				else {
					if (context instanceof Activity) {
						ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
					}
					else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							context.startActivity(intent, lastOptions);
						}
						else {
							context.startActivity(intent);
						}
					}
				}
			}
			return new PostActivityStarter(context);
		}

	}

}
