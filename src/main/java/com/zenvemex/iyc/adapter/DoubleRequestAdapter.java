/*
 * Feeds a list of Request objects into gallery rows, each showing the request's media image, its
 * service icon, its description and a status image, and opening RequestViewActivity with the
 * service request id when tapped. The adapter works on its own copy of the list, which refresh
 * refills in place before notifying the view. Rows are recycled through a holder kept in each
 * row's tag, so each bind resets or cancels the row's image state and a reused row does not keep
 * the images of the request it held before.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.request.RequestViewActivity;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class DoubleRequestAdapter extends BaseAdapter {

	
	private static final int mLayoutResourceId = R.layout.row_requests_gallery_item;
	private final Context mContext;
	private List<Request> mRequests;
	/**
	 * Shared by every remote load: cached in memory and on disk, started after 500 ms, no_image
	 * shown while loading and on failure, decoded as RGB_565 (2 bytes per pixel instead of 4) and
	 * faded in over 300 ms.
	 */
	private final DisplayImageOptions mOptionsThumb;
	/**
	 * Threshold read only by setIncrementValue, starting at 20.
	 */
	private int limit_size = 20;
	
	
	public DoubleRequestAdapter(Context context, List<Request> requests) {
		mContext = context;
		// A copy, so refresh clearing it leaves the caller's list untouched; a null argument makes
		// this constructor throw.
		mRequests = new ArrayList<Request>(requests);
		mOptionsThumb = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true).delayBeforeLoading(500)
		.showImageOnLoading(R.drawable.no_image)
		.showImageOnFail(R.drawable.no_image)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new FadeInBitmapDisplayer(300))
		.considerExifParams(true)
		.build();
	}

	/**
	 * Grows the threshold only once the list has reached it: with 25 requests and a limit of 20, a
	 * value of 10 gives 30 and a notify; with 15 requests nothing changes.
	 */
	public void setIncrementValue(int value)
	{
		if (mRequests.size() >= limit_size)
		{
			this.limit_size += value;
			notifyDataSetChanged();
		}
	}
	
	
	@Override
	public int getCount() {
		return mRequests == null ? 0 : mRequests.size();
	}

	@Override
	public Request getItem(int position) {
		return mRequests.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		final DoubleIssuesHolder holder;
		if (row == null) {
				LayoutInflater inflater=null;
				// An Activity context supplies its own inflater; any other context makes the cast
				// throw, and the system inflater service is used instead.
				try {
			        inflater = ((Activity) mContext).getLayoutInflater();
			    } catch (ClassCastException e) {
			    	inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    }
				// Not attached here; the parent only supplies layout params, and the list view
				// adds the returned row itself.
				row = inflater.inflate(mLayoutResourceId, parent, false);
				holder = new DoubleIssuesHolder();
				
				holder.request_gallery_item = (RelativeLayout)row.findViewById(R.id.request_gallery_item);
				holder.image_background = (ImageView)row.findViewById(R.id.image_background);
				holder.image_category = (ImageView)row.findViewById(R.id.image_category);
				holder.image_status = (ImageView)row.findViewById(R.id.image_status);
				holder.textView_title1 = (TextView)row.findViewById(R.id.textView_title1);
				row.setTag(holder);
		} else {
			holder = (DoubleIssuesHolder)row.getTag();
		}
		final Request request = mRequests.get(position);
		holder.request_gallery_item.setBackgroundDrawable(ApplicationController.getApplication().getStateListSelector(mContext.getResources()));
			
		// A null entry keeps its slot but is hidden with INVISIBLE, so the items after it keep
		// their grid positions.
		if (request != null) {
			// Replaced on every bind, so a recycled row opens the request now at its position,
			// captured in the final local.
			holder.request_gallery_item.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(mContext,RequestViewActivity.class);
					i.putExtra(RequestViewActivity.SERVICE_REQUEST_ID, request.getService_request_id());
					mContext.startActivity(i);
				}
			});
			holder.request_gallery_item.setVisibility(View.VISIBLE);

			ImageLoader imageLoader = ImageLoader.getInstance();
			
			if (request.getMedia_url() == null || !URLUtil.isValidUrl(request.getMedia_url())) {
				// Cancelling first stops an earlier load for this view from overwriting the
				// placeholder when it finishes.
				imageLoader.cancelDisplayTask(holder.image_background);
				holder.image_background.setImageDrawable(mContext.getResources()
						.getDrawable(R.drawable.no_image));
			} else {
				imageLoader.displayImage(request.getMedia_url(), holder.image_background, mOptionsThumb);
			}

			
			Service service = request.getService();
			// As for the background: a pending icon load of an earlier request must not land here.
			imageLoader.cancelDisplayTask(holder.image_category);
			if (service != null && ( service.getService_icon_url() != null && (URLUtil.isValidUrl(service.getService_icon_url()) || service.getService_icon_url().contains("data:"))) ) {
				// Inline data URI: decode the base64 payload after the comma
				if (service.getService_icon_url().contains("data:")) {
					// Decodes everything after the first comma; with no comma indexOf gives -1, so
					// the whole string is decoded.
					byte[] imageBytes=Base64.decode(service.getService_icon_url().substring(service.getService_icon_url().indexOf(",") + 1),Base64.DEFAULT);
					Bitmap iconBitmap=Utils.convertBytesToBitmap(imageBytes);
					
					// Decoded synchronously on every bind, outside the loader's caches.
					holder.image_category.setImageBitmap(iconBitmap);
				} else {
					ImageLoader.getInstance().displayImage(service.getService_icon_url(), holder.image_category, mOptionsThumb);
				}
			} else {
				// No icon: nothing is left from the request this recycled row showed before.
				holder.image_category.setImageDrawable(null);
			}
			
				
			
			holder.textView_title1.setText(request.getRequest_description());
			
			// Set on each bind, overwriting the recycled row's previous status.
			holder.image_status.setImageResource(request.getStatusImageSmall());
		} else {
			holder.request_gallery_item.setVisibility(View.INVISIBLE);

		}

		return row;
	}
	
	/**
	 * Refills the same list in place; limit_size keeps its current value.
	 */
	public void refresh(List<Request> requests) {
		mRequests.clear();
		mRequests.addAll(requests);
		notifyDataSetChanged();
	}


	/**
	 * Child views looked up once per inflated row and reused when the row is recycled.
	 */
	static class DoubleIssuesHolder {
		RelativeLayout request_gallery_item;
		ImageView image_background;
		ImageView image_category;
		TextView textView_title1;
		ImageView image_status;	
	}
}
