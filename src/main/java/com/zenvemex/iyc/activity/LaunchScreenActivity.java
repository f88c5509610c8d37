/*
 * Shows a splash screen and then opens MainActivity, closing itself. If the current jurisdiction
 * has a valid loading-image URL, that image is loaded over a default logo. Whether loading
 * completes, fails or is cancelled, launchMainActivity schedules the switch three seconds later.
 * With no jurisdiction or an invalid URL, the switch is scheduled straight from onCreate.
 */
package com.zenvemex.iyc.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;

/**
 * Show the launch screen of the app
 * 
 *
 */
public class LaunchScreenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_launch_screen);
		
		ImageView splashScreenImageView = (ImageView) findViewById(R.id.splashScreenImageView);
		
		//If the url is valid we set the new image
		if(ApplicationController.getCurrentJurisdiction()!=null&&URLUtil.isValidUrl(ApplicationController.getCurrentJurisdiction().getLoading_image())){
			
			// logo_d is shown while loading and on failure. The fade lasts 400 ms and plays only
			// for images fetched from the network, not those served from the disk or memory cache.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.showImageOnLoading(R.drawable.logo_d)
			.showImageOnFail(R.drawable.logo_d)
			.considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(400, true, false, false))
			.build();
			
			// All three terminal callbacks lead to launchMainActivity, so the app moves on
			// whatever the outcome of the load.
			ImageLoader.getInstance().displayImage(ApplicationController.getCurrentJurisdiction().getLoading_image(), splashScreenImageView,options,new SimpleImageLoadingListener(){
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					//If we had any problem
					launchMainActivity();
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					//The image is transfer correctly
					launchMainActivity();
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					//If we had any problem
					launchMainActivity();
				}
			});
			
		}else{
			//if the url is not valid
			launchMainActivity();
		}

	}

	/**
	 * launch the main activity after the transition of the image
	 */
	private void launchMainActivity() {
		// The 3000 ms delay counts from the end of the image load, or from onCreate when no image
		// is requested, so the splash stays visible for at least that long.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				
				Intent mainActivityIntent = new Intent(LaunchScreenActivity.this,MainActivity.class);
				
				startActivity(mainActivityIntent);
				// Finishing the splash stops Back from MainActivity returning to it.
				finish();
				
			}
		}, 3000);
	}
	

}
