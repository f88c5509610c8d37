/*
 * Shows each picture of a request draft as a thumbnail cell, loading it from its media URL through
 * the shared Universal Image Loader instance. The adapter keeps its own copy of the list, and
 * refresh swaps its whole contents, so getView and getCount always read the same data. Thumbnails
 * are cached in memory only, decoded at a reduced sample size with the 16-bit RGB_565 config, and
 * a placeholder shows while loading or on failure.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.util.RequestTemplateMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnails of the pictures of a new request, one cell per picture, in list order.
 */
public class MediaAdapter extends BaseAdapter {

	private static final int mLayoutResourceId = R.layout.row_media_item;
	private final Context mContext;
	private final List<RequestTemplateMedia> mMedias;
	private final DisplayImageOptions mOptionsThumb;

	public MediaAdapter(Context context, List<RequestTemplateMedia> medias) {
		mContext = context;
		// Copied, because refresh is called with the very list given here.
		mMedias = new ArrayList<RequestTemplateMedia>(medias);
		// resetViewBeforeLoading clears a recycled cell's old picture before the new one arrives;
		// considerExifParams applies the photo's EXIF orientation.
		mOptionsThumb = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.showImageOnLoading(R.drawable.no_image_cuad)
		.showImageOnFail(R.drawable.no_image_cuad)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.build();
	}

	@Override
	public int getCount() {
		return mMedias.size();
	}

	@Override
	public RequestTemplateMedia getItem(int position) {
		return mMedias.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		MediaHolder holder;
		if (row == null) {
			LayoutInflater inflater;
			// The inflater is looked up for each new cell: an Activity gives its own, and any
			// other context throws on the cast and falls back to the system service.
			try {
				inflater = ((Activity) mContext).getLayoutInflater();
			} catch (ClassCastException e) {
				inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			row = inflater.inflate(mLayoutResourceId, parent, false);
			holder = new MediaHolder();
			holder.imageView = (ImageView) row.findViewById(R.id.imageView_media);
			row.setTag(holder);
		} else {
			holder = (MediaHolder) row.getTag();
		}
		// Runs for new and recycled cells alike, so a reused cell always gets the URL of its
		// current position.
		ImageLoader.getInstance().displayImage(mMedias.get(position).getMedia_url(), holder.imageView, mOptionsThumb);
		return row;
	}

	/**
	 * Replaces the contents with the given list, which is only read.
	 */
	public void refresh(List<RequestTemplateMedia> medias) {
		mMedias.clear();
		mMedias.addAll(medias);
		// Without this the grid would keep drawing the old count and cells.
		notifyDataSetChanged();
	}

	static class MediaHolder {
		ImageView imageView;
	}
}
