/*
 * Builds a swipeable photo pager from the media URLs of RequestViewInfoFragment's static request,
 * read once in onCreate. The URL list is captured by an anonymous PagerAdapter, which creates one
 * ImageView per page on demand and hands each download to the shared ImageLoader. When the static
 * request is null, the list stays empty and the pager shows no pages.
 */
package com.zenvemex.iyc.activity.request;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseFragmentActivity;
import com.zenvemex.iyc.fragment.RequestViewInfoFragment;
import com.zenvemex.iyc.model.database.entity.RequestMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos of the request shown by RequestViewInfoFragment (its static request), one page each.
 */
public class GalleryActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request_gallery);

		// The URLs are read only here, so the pager does not follow later changes to the request.
		final List<String> urls = new ArrayList<String>();
		if (RequestViewInfoFragment.request != null) {
			for (RequestMedia media : RequestViewInfoFragment.request.getRequestMedia()) {
				urls.add(media.getMedia_url());
			}
		}

		ViewPager pager = (ViewPager) findViewById(R.id.galleryPager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page object is the ImageView itself, so comparing identity is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(GalleryActivity.this);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// The image loads asynchronously into a view that is already in the container.
				ImageLoader.getInstance().displayImage(urls.get(position), imageView);
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// This removes the same ImageView that instantiateItem added and returned.
				container.removeView((View) object);
			}
		});
	}
}
