/*
 * Confirms a sent request by showing the request id from the intent, offering to share the
 * description, and pointing the user onward. Guests get a button to the login screen. Signed-in
 * users get a text that depends on whether the service is public, and a button to their own
 * request list. Both buttons finish this screen after starting the next one, so it leaves the back
 * stack. Sharing is wired only when a description was passed and the default data has a promo web
 * address.
 */
package com.zenvemex.iyc.activity.request;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.LoginActivity;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.model.gson.GsonRequest;

public class NewRequestSentActivity extends BaseActionBarActivity{
	
	/**
	 * Intent extra keys read in onCreate; SERVICE_PUBLIC defaults to true when it is absent.
	 */
	public static final String ID = "service_request_id";
	public static final String DESCRIPTION = "description";
	public static final String SERVICE_PUBLIC = "public";
	
	GsonRequest request;
	
	@Override 
	public void onBackPressed(){
	    finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
		// Title and Up both close the screen directly.
		case android.R.id.title:
			finish();
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}

		return returnValue;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request_send);
		getSupportActionBar().setTitle(R.string.title_request_send);
		String requestId = getIntent().getStringExtra(ID);
		String request_description = getIntent().getStringExtra(DESCRIPTION);
		boolean service_public = getIntent().getBooleanExtra(SERVICE_PUBLIC, true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		TextView id = (TextView) findViewById(R.id.id_textView);
		TextView textView = (TextView) findViewById(R.id.textViewTextRight);
		Button button = (Button) findViewById(R.id.calendarButton);
		
		ImageButton share_fb = (ImageButton) findViewById(R.id.imageButton3);
		ImageButton share_tw = (ImageButton) findViewById(R.id.imageButton4);

		final String promo_web = ApplicationController.getDefaultData()
				.getPromo_web();

		// Without a description or a promo address, the share buttons get no listener and do
		// nothing when tapped.
		if (request_description != null && promo_web != null) {
			final String shareText = getString(
					R.string.request_sent_share_content,
					request_description);

			share_fb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Share through the Facebook app, falling back to the web sharer
					try {

						Intent share = new Intent(Intent.ACTION_SEND);

						share.putExtra(Intent.EXTRA_TEXT, shareText);
						// Targets the Facebook app's share activity by explicit class; if that app
						// isn't installed, starting it throws, and the catch opens the web sharer
						// with the encoded text instead.
						share.setClassName("com.facebook.katana",
								"com.facebook.katana.ShareLinkActivity");

						startActivityForResult(
								share,
								1905);

					} catch (Exception e) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse("https://m.facebook.com/sharer.php?u="
										+ Uri.encode(shareText)));
						startActivityForResult(
								intent,
								1905);
					}
				}
			});

			share_tw.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					// The tweet link carries the promo address as the url parameter and the
					// URI-encoded share text as the text parameter.
					intent.setData(Uri
							.parse("https://twitter.com/intent/tweet?url="
									+ promo_web + "&text=" + Uri.encode(shareText)));
					startActivityForResult(intent,
							1905);
				}
			});
		}
	
		id.setText(requestId);
		
		// Login state decides both the info text and where the button leads.
		if (!ApplicationUser.isUserLoggedIn()) {
			textView.setText(R.string.request_sent_info_unregistered);
			button.setText(R.string.request_sent_button_guest);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    NewRequestSentActivity.this.startActivity(new Intent(NewRequestSentActivity.this, LoginActivity.class));
					NewRequestSentActivity.this.finish();
				}
			});
		} else {
			if (service_public) {
				textView.setText(R.string.request_sent_info_registered_public);	
			} else {
				textView.setText(R.string.request_sent_info_registered_private);	
			}
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    NewRequestSentActivity.this.startActivity(new Intent(NewRequestSentActivity.this,UserRequestsListActivity.class));
					NewRequestSentActivity.this.finish();
				}
			});
		}
	}

}
