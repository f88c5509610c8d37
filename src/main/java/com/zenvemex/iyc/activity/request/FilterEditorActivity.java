/*
 * Lets the user pick which request statuses and services the request lists show, as one list with
 * a status section followed by a service section. A fresh FilterStatusAndServices built in
 * onCreate only supplies the rows to offer. Every check state is read from and toggled on the
 * static RequestAbstractListActivity.filter, so that shared object carries the choice back to the
 * list screens. onCreate must run before onPostCreate builds the adapter, because the adapter
 * sizes itself from fullFilter. Each row's view holder is stored as the view tag, and both getView
 * and the click listener depend on it.
 */
package com.zenvemex.iyc.activity.request;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.custom.CircledImageView;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.util.FilterStatusAndServices;
import com.zenvemex.iyc.util.Utils;

public class FilterEditorActivity extends BaseActionBarActivity {

	/**
	 * Source of the rows only: its visible statuses and services fix the list layout, and
	 * selections are never written here.
	 */
	private FilterStatusAndServices fullFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter_editor);
		getSupportActionBar().setTitle(R.string.title_request_filter_editor);
		// Built in the same my-requests mode as the shared filter.
		fullFilter = new FilterStatusAndServices(
				RequestAbstractListActivity.filter.isFilteringMyRequests());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ListView filterListView = (ListView) findViewById(R.id.filterListView);

		FilterAdapter adapter = new FilterAdapter();
		filterListView.setAdapter(adapter);

		filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FilterAdapter adapter = (FilterAdapter) parent.getAdapter();
				int viewType = adapter.getItemViewType(position);

				switch (viewType) {
				case FilterAdapter.TYPE_STATUS:
					// The shared filter is toggled and the checkbox flipped in place, so the row
					// stays in step without rebuilding the list; the holder comes from the tag set
					// in getViewWithType.
					RequestAbstractListActivity.filter
							.toggleStatus((String) adapter.getItem(position));
					StatusHolder statusHolder = (StatusHolder) view.getTag();
					statusHolder.checkBox.setChecked(!statusHolder.checkBox
							.isChecked());
					break;
				case FilterAdapter.TYPE_SERVICE:
					RequestAbstractListActivity.filter
							.toggleService((Service) adapter.getItem(position));
					ServiceHolder serviceHolder = (ServiceHolder) view.getTag();
					serviceHolder.checkBox.setChecked(!serviceHolder.checkBox
							.isChecked());
					break;
				// Title rows are disabled by isEnabled, so they do not reach this listener as
				// clicks.
				case FilterAdapter.TYPE_TITLE:
				default:
					break;
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
		// Both the title and the Up button close the screen like Back; the shared filter already
		// holds every change made.
		case android.R.id.title:
			onBackPressed();
			break;
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}

	/**
	 * Flattens two sections into one list: position 0 is the status title, then one row per
	 * visible status, then the service title, then one row per service.
	 */
	private class FilterAdapter extends BaseAdapter {
		public static final int TYPE_TITLE = 0;
		public static final int TYPE_STATUS = 1;
		public static final int TYPE_SERVICE = 2;
		/**
		 * One title row per section, added to the row count.
		 */
		private static final int SECTIONS = 2;

		private LayoutInflater mInflater;
		/**
		 * Reset-before-loading clears a recycled row's old icon while the new one loads, and the
		 * placeholder covers both loading and failure.
		 */
		private DisplayImageOptions mOptionsThumb;

		private static final int titleLayoutResourceId = R.layout.row_filter_title_item;
		private static final int statusLayoutResourceId = R.layout.row_filter_by_status_item;
		private static final int serviceLayoutResourceId = R.layout.row_filter_by_service_item;

		public FilterAdapter() {
			// Falls back to the system inflater service if getLayoutInflater throws
			// ClassCastException.
			try {
				mInflater = getLayoutInflater();
			} catch (ClassCastException e) {
				mInflater = (LayoutInflater) FilterEditorActivity.this
						.getSystemService(LAYOUT_INFLATER_SERVICE);
			}

			// Options for the service icon thumbnails
			mOptionsThumb = new DisplayImageOptions.Builder()
					.resetViewBeforeLoading(true).cacheInMemory(true)
					.cacheOnDisk(true)
					.showImageOnLoading(R.drawable.no_image_cuad)
					.showImageOnFail(R.drawable.no_image_cuad)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.considerExifParams(true).build();
		}

		@Override
		public int getCount() {
			// Example: 4 visible statuses and 3 services give 4 + 3 + 2 = 9 rows.
			return fullFilter.getVisibleStatus().size()
					+ fullFilter.getServices().size() + SECTIONS;
		}

		@Override
		public int getItemViewType(int position) {
			int viewType = TYPE_TITLE;

			// With 4 visible statuses, positions 0 and 5 are titles, 1 to 4 are statuses and 6
			// onward are services.
			if (position == 0
					|| position == fullFilter.getVisibleStatus().size() + 1) {
				viewType = TYPE_TITLE;
			} else if (position > 0
					&& position <= fullFilter.getVisibleStatus().size()) {
				viewType = TYPE_STATUS;
			} else {
				viewType = TYPE_SERVICE;
			}
			return viewType;
		}

		@Override
		public boolean isEnabled(int position) {
			// Title rows can't be clicked or selected.
			return getItemViewType(position) != TYPE_TITLE;
		}

		@Override
		public Object getItem(int position) {
			Object returnObject = null;
			int viewType = getItemViewType(position);

			switch (viewType) {
			case TYPE_TITLE:
				if (position == 0) {
					returnObject = FilterEditorActivity.this
							.getString(R.string.requests_status_filter_title);
				} else {
					returnObject = FilterEditorActivity.this
							.getString(R.string.requests_service_filter_title);
				}
				break;
			case TYPE_STATUS:
				returnObject = fullFilter.getVisibleStatus().get(position - 1);
				break;
			case TYPE_SERVICE:
				int totalStatus = fullFilter.getVisibleStatus().size();
				// Skips both titles and all statuses: with 4 statuses, position 7 maps to service
				// index 7 - 6 = 1.
				returnObject = fullFilter.getServices().get(
						position - (totalStatus + 2));
				break;
			default:
			}

			return returnObject;
		}

		@Override
		public long getItemId(int position) {
			// Ids are not used: every row reports 0, and clicks work from the position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object holder;
			int viewType = getItemViewType(position);
			// A recycled view may have been built for another row kind, so its holder's class is
			// checked, and a new view is inflated when it doesn't match the kind at this position.
			if (convertView == null) {
				convertView = getViewWithType(viewType, parent);
				holder = convertView.getTag();
			} else {
				holder = convertView.getTag();
				switch (viewType) {
				case TYPE_TITLE:
					if (holder instanceof TitleHolder) {
					} else {
						convertView = getViewWithType(viewType, parent);
						holder = convertView.getTag();
					}
					break;
				case TYPE_STATUS:
					if (holder instanceof StatusHolder) {
					} else {
						convertView = getViewWithType(viewType, parent);
						holder = convertView.getTag();
					}
					break;
				case TYPE_SERVICE:
					if (holder instanceof ServiceHolder) {
					} else {
						convertView = getViewWithType(viewType, parent);
						holder = convertView.getTag();
					}
					break;
				default:
				}
			}

			switch (viewType) {
			case TYPE_TITLE:
				String title = (String) getItem(position);
				((TitleHolder) holder).textView.setText(title);
				break;
			case TYPE_STATUS:
				String status = (String) getItem(position);
				// Four status values get their own icon and label; the check state always comes
				// from the shared filter rather than from the view.
				if (status.equals(Request.STATUS_OPEN)) {
					((StatusHolder) holder).imageView
							.setImageDrawable(getResources().getDrawable(
									R.drawable.status_detail_1));
					((StatusHolder) holder).textView
							.setText(getString(R.string.requests_status_filter_new));
				} else if (status.equals(Request.STATUS_VALIDATION)) {
					((StatusHolder) holder).imageView
							.setImageDrawable(getResources().getDrawable(
									R.drawable.status_detail_2));
					((StatusHolder) holder).textView
							.setText(getString(R.string.requests_status_filter_pending));
				} else if (status.equals(Request.STATUS_PROGRESS)) {
					((StatusHolder) holder).imageView
							.setImageDrawable(getResources().getDrawable(
									R.drawable.status_detail_3));
					((StatusHolder) holder).textView
							.setText(getString(R.string.requests_status_filter_in_progress));
				} else if (status.equals(Request.STATUS_CLOSED)) {
					((StatusHolder) holder).imageView
							.setImageDrawable(getResources().getDrawable(
									R.drawable.status_detail_4));
					((StatusHolder) holder).textView
							.setText(getString(R.string.requests_status_filter_done));
				}
				boolean isChecked = RequestAbstractListActivity.filter
						.hasStatus(status);
				((StatusHolder) holder).checkBox.setChecked(isChecked);
				break;
			case TYPE_SERVICE:
				Service service = (Service) getItem(position);
				((ServiceHolder) holder).nameTextView.setText(service
						.getService_name());
				((ServiceHolder) holder).descriptionTextView
						.setText(service.getService_description());

				// Icons come as a URL or as an inline data URI; anything else, including null,
				// shows the placeholder.
				if (service.getService_icon_url() != null
						&& (URLUtil
								.isValidUrl(service.getService_icon_url()) || service
								.getService_icon_url().contains("data:"))) {
					if (service.getService_icon_url().contains("data:")) {
						// For a data URI, only the text after the first comma is the Base64
						// payload, and it is decoded straight into a bitmap without the image
						// loader.
						byte[] iconBytes = Base64
								.decode(service
										.getService_icon_url()
										.substring(
												service.getService_icon_url()
														.indexOf(",") + 1),
										Base64.DEFAULT);
						Bitmap bitmapIcon = Utils
								.convertBytesToBitmap(iconBytes);
						((ServiceHolder) holder).imageView
								.setImageBitmap(bitmapIcon);
					} else {
						// Remote icons go through the shared ImageLoader with the thumbnail
						// options, which cache in memory and on disk.
						ImageLoader.getInstance().displayImage(
								service.getService_icon_url(),
								((ServiceHolder) holder).imageView,
								mOptionsThumb);
					}
				} else {
					((ServiceHolder) holder).imageView
							.setImageResource(R.drawable.no_image_cuad);
				}
				boolean hasService = RequestAbstractListActivity.filter
						.hasService(service);
				((ServiceHolder) holder).checkBox.setChecked(hasService);
				break;
			default:
			}

			return convertView;
		}

		/**
		 * Inflates the layout for one row kind, fills a matching holder with its child views and
		 * stores the holder as the tag; passing false applies the parent's layout params without
		 * attaching, since the list adds the row itself.
		 */
		private View getViewWithType(int viewType, ViewGroup parent) {
			View view = null;
			Object holder = null;
			switch (viewType) {
			case TYPE_TITLE:
				view = mInflater.inflate(titleLayoutResourceId, parent, false);
				holder = new TitleHolder();
				((TitleHolder) holder).textView = (TextView) view
						.findViewById(R.id.titleTextView);
				break;
			case TYPE_STATUS:
				view = mInflater.inflate(statusLayoutResourceId, parent, false);
				holder = new StatusHolder();
				((StatusHolder) holder).imageView = (ImageView) view
						.findViewById(R.id.statusImageView);
				((StatusHolder) holder).textView = (TextView) view
						.findViewById(R.id.statusDescriptionTextView);
				((StatusHolder) holder).checkBox = (CheckBox) view
						.findViewById(R.id.statusCheckBox);
				break;
			case TYPE_SERVICE:
				view = mInflater
						.inflate(serviceLayoutResourceId, parent, false);
				holder = new ServiceHolder();
				((ServiceHolder) holder).imageView = (CircledImageView) view
						.findViewById(R.id.serviceImageView);
				((ServiceHolder) holder).nameTextView = (TextView) view
						.findViewById(R.id.serviceNameTextView);
				((ServiceHolder) holder).descriptionTextView = (TextView) view
						.findViewById(R.id.serviceDescriptionNameTextView);
				((ServiceHolder) holder).checkBox = (CheckBox) view
						.findViewById(R.id.serviceCheckBox);
				break;
			default:
			}

			// An unknown view type leaves view null, so no tag is set.
			if (view != null)
				view.setTag(holder);

			return view;
		}
	}

	/**
	 * Holders cache a row's child views, so findViewById runs once per inflated row rather than on
	 * every bind.
	 */
	static class TitleHolder {
		TextView textView;
	}

	static class StatusHolder {
		ImageView imageView;
		TextView textView;
		CheckBox checkBox;
	}

	static class ServiceHolder {
		CircledImageView imageView;
		TextView nameTextView;
		TextView descriptionTextView;
		CheckBox checkBox;
	}

}
