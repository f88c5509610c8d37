/*
 * Shows the signed-in user's nickname, avatar and counts of own and followed requests, with links
 * to edit the profile, open both request lists and log out. Both counts are first read from local
 * Request storage and read again after each JurisdictionService load succeeds. Failures below code
 * 501 leave the cached numbers without any message. In onPostCreate the user comes from
 * ApplicationController, and only when that is null is it fetched behind a cancelable progress
 * dialog.
 */
package com.zenvemex.iyc.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.activity.request.UserFollowsRequestsListActivity;
import com.zenvemex.iyc.activity.request.UserRequestsListActivity;
import com.zenvemex.iyc.custom.CircledImageView;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.ConfigurationService;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;

public class ProfileActivity extends BaseActionBarActivity {

	private ApplicationUser user;

	private ProgressDialog dialog;
	private TextView nick;

	private TextView ownRequestsCountTextView;
	private TextView followingRequestsCountTextView;

	private CircledImageView user_image;

	private DisplayImageOptions optionsThumb;

	/**
	 * Only calls the superclass; results for request codes 11, 12 and 35 get no handling here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Thumbnails are cached in memory only, downsampled by powers of two, decoded as RGB_565
		// (2 bytes per pixel) and rotated by their Exif data.
		optionsThumb = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisk(false).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.build();

		setContentView(R.layout.activity_profile);
		getSupportActionBar().setTitle(R.string.title_user_profile);

		ownRequestsCountTextView = (TextView) findViewById(R.id.ownRequestsCountTextView);
		followingRequestsCountTextView = (TextView) findViewById(R.id.textView5);

		TextView editProfileTextView = (TextView) findViewById(R.id.go_edit);
		editProfileTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(ProfileActivity.this,
						UserActivity.class);
				startActivityForResult(intent, 11);

			}
		});
		RelativeLayout ownRequestsLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
		ownRequestsLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(ProfileActivity.this,
						UserRequestsListActivity.class);
				startActivityForResult(intent, 12);

			}
		});
		RelativeLayout followingRequestsLayout = (RelativeLayout) findViewById(R.id.relativeLayout3);
		followingRequestsLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(ProfileActivity.this,
						UserFollowsRequestsListActivity.class);
				startActivityForResult(intent, 35);

			}
		});

		Button button_logout = (Button) findViewById(R.id.button_logout);
		button_logout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ConfigurationService.logoutUser();
				// Logout returns the same RESULT_OK with no data as leaving by up or title, so the
				// result alone does not tell the caller which happened.
				ProfileActivity.this.setResult(RESULT_OK);
				ProfileActivity.this.finish();
			}
		});

		user_image = (CircledImageView) findViewById(R.id.imageView_bitmap);
		nick = (TextView) findViewById(R.id.textView_nick);

		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.profile_dialog_loading));
		// Cancelable, so the load callback dismisses the dialog only if it is still showing.
		dialog.setCancelable(true);

		// Show the cached counts first, then refresh them from the server
		int myRequestsCount = Request.getMyRequestCount();
		this.ownRequestsCountTextView.setText(String.valueOf(myRequestsCount));

		int followingRequestsCount = Request.getFollowingRequestCount();
		this.followingRequestsCountTextView.setText(String.valueOf(followingRequestsCount));

		// The two loads are independent; each one refreshes only its own count after a success.
		JurisdictionService
				.loadMyRequests(new ServiceUtils.CompletionHandlerWithError() {
					@Override
					public void call(boolean success, GsonOpen010Error error) {

						if (success) {
							int myNewRequestsCount = Request.getMyRequestCount();
							ProfileActivity.this.ownRequestsCountTextView
									.setText(String.valueOf(myNewRequestsCount));
						} else {
							if (error != null && error.code >= 501) {
								ServicesErrorHandler.globalErrorHandler(error,
										ProfileActivity.this);
							}
						}
					}
				});

		JurisdictionService
				.loadFollowingRequests(new ServiceUtils.CompletionHandlerWithError() {

					@Override
					public void call(boolean success, GsonOpen010Error error) {
						if (success) {
							int newfollowingRequestsCount = Request
									.getFollowingRequestCount();
							ProfileActivity.this.followingRequestsCountTextView
									.setText(String
											.valueOf(newfollowingRequestsCount));
						} else {
							if (error != null && error.code >= 501) {
								ServicesErrorHandler.globalErrorHandler(error,
										ProfileActivity.this);
							}
						}
					}
				});

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate, so the views and the image options are already set up.
		user = ApplicationController.getApplicationUser();
		// A cached user is shown at once, with no network call.
		if (user != null) {
			updateAvatarAndNickname();
		} else {
			dialog.show();
			ConfigurationService
					.loadUserData(new ServiceUtils.CompletionHandlerWithError() {
						@Override
						public void call(boolean success, GsonOpen010Error error) {
							if (dialog.isShowing()) {
								dialog.dismiss();
							}
							if (success) {
								user = ApplicationController.getApplicationUser();
								updateAvatarAndNickname();
							} else {
								if (error != null && error.code >= 501) {
									ServicesErrorHandler.globalErrorHandler(
											error, ProfileActivity.this);
								}
							}
						}
					});
		}
	}

	@Override
	protected void onDestroy() {
		// The wait dialog closes with the screen, so a load that ends later finds it closed.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		switch (item.getItemId()) {

		// Title and home both finish with RESULT_OK; all other items go to the superclass.
		case android.R.id.title:
			setResult(RESULT_OK);
			finish();
			break;
		case android.R.id.home:
			setResult(RESULT_OK);
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;

		}

		return result;
	}

	private void updateAvatarAndNickname() {

		if (user != null) {

			// Looks the view up again if the field is null.
			if(nick == null){
				nick = (TextView) findViewById(R.id.textView_nick);
			}
			nick.setText(user.getNickname());
			
			// Falls back to the placeholder drawable when the avatar is null or URLUtil does not
			// accept it as a URL.
			if (user.getAvatar() == null
					|| !URLUtil.isValidUrl(user.getAvatar())) {
				user_image.setImageResource(R.drawable.no_image_cuad);
			} else {
				ImageLoader.getInstance().displayImage(user.getAvatar(),
						user_image, optionsThumb);
			}
		} else {
			// Clears only the nickname; the avatar image is left as it was.
			nick.setText(null);
		}
	}
}
