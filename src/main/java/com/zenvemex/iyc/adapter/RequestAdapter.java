/*
 * Puts requests into list rows, handing each row's views to Utils.renderRequest for the shared
 * drawing and adding only the background selector and an optional distance label. The activity
 * supplies the inflater, strings and resources; the requests live in an internal copy that refresh
 * replaces in place, and a null list counts as empty in both places. The distance flag and user
 * location are fixed at construction, so a different location needs a new adapter.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the request list, drawn by Utils.renderRequest like the map cards; a row opens the
 * request. With showDistance and a user location, each row also shows how far the request is.
 */
public class RequestAdapter extends BaseAdapter {

	private static final int mLayoutResourceId = R.layout.row_request_item;
	private final Activity mActivity;
	private final List<Request> mRequests;
	private final boolean mShowDistance;
	private final Location mUserLocation;
	private final DisplayImageOptions mOptionsThumb;

	public RequestAdapter(Activity activity, List<Request> requests, boolean showDistance, Location userLocation) {
		mActivity = activity;
		// Copied, because refresh is called with the very list given here.
		mRequests = requests == null ? new ArrayList<Request>() : new ArrayList<Request>(requests);
		mShowDistance = showDistance;
		mUserLocation = userLocation;
		mOptionsThumb = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.showImageOnLoading(R.drawable.no_image_cuad)
		.showImageOnFail(R.drawable.no_image_cuad)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.build();
	}

	@Override
	public int getCount() {
		return mRequests.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		RequestHolder holder;
		if (row == null) {
			row = mActivity.getLayoutInflater().inflate(mLayoutResourceId, parent, false);
			holder = new RequestHolder();
			holder.background = (RelativeLayout) row.findViewById(R.id.included);
			holder.image_left = (ImageView) row.findViewById(R.id.image_left);
			holder.status = (ImageView) row.findViewById(R.id.imageView_s);
			holder.service_image = (ImageView) row.findViewById(R.id.service_image);
			holder.txtTitle = (TextView) row.findViewById(R.id.textView_title);
			holder.txtAddress = (TextView) row.findViewById(R.id.textView_address);
			holder.commentsCount = (Button) row.findViewById(R.id.button_count_comments);
			holder.flagCount = (Button) row.findViewById(R.id.button_count_flag);
			holder.followCount = (Button) row.findViewById(R.id.button_count_follow);
			holder.distance = (TextView) row.findViewById(R.id.textView_distance);
			row.setTag(holder);
		} else {
			holder = (RequestHolder) row.getTag();
		}

		Request request = mRequests.get(position);
		// The background is set again on every bind, so a recycled row also gets the application's
		// selector.
		holder.background.setBackgroundDrawable(ApplicationController.getApplication().getStateListSelector(mActivity.getResources()));
		// Which view gets which part is fixed only by argument order, so this call must stay in
		// step with the renderRequest signature.
		Utils.renderRequest(request, holder.background, mActivity, holder.image_left, mOptionsThumb, holder.service_image,
				holder.txtTitle, holder.status, holder.txtAddress, holder.commentsCount, holder.flagCount, holder.followCount);

		// Both the flag and a location are required; otherwise the label is hidden, so a recycled
		// row keeps no old distance.
		if (mShowDistance && mUserLocation != null) {
			float[] meters = new float[1];
			// distanceBetween writes the distance in metres into meters[0].
			Location.distanceBetween(mUserLocation.getLatitude(), mUserLocation.getLongitude(),
					request.getLocation_lat(), request.getLocation_lng(), meters);
			// Under 1000 m the rounded metres go to the metres string, e.g. 850.4 gives 850; from
			// 1000 m on the kilometres string gets a float, e.g. 2345 m gives 2.345.
			holder.distance.setText(meters[0] < 1000
					? mActivity.getString(R.string.request_distance_meters, Math.round(meters[0]))
					: mActivity.getString(R.string.request_distance_kilometers, meters[0] / 1000f));
			holder.distance.setVisibility(View.VISIBLE);
		} else {
			holder.distance.setVisibility(View.GONE);
		}
		return row;
	}

	/**
	 * Replaces the contents with the given list, which is only read.
	 */
	public void refresh(List<Request> requests) {
		mRequests.clear();
		// Null empties the list, as in the constructor; notifyDataSetChanged then rebinds the
		// visible rows.
		if (requests != null) mRequests.addAll(requests);
		notifyDataSetChanged();
	}

	static class RequestHolder {
		RelativeLayout background;
		ImageView image_left;
		ImageView status;
		ImageView service_image;
		TextView txtTitle;
		TextView txtAddress;
		Button commentsCount;
		Button flagCount;
		Button followCount;
		TextView distance;
	}
}
