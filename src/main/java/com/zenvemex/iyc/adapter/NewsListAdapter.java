/*
 * Fills news-entry rows for one category, tinting every row's colour strip with that category's
 * colour and setting title, source-and-date and image. The entries and the category are held
 * together and replaced together by refresh, so the strip colour follows the list on screen.
 * Missing data is handled per row: an empty title uses a string resource, a missing source or date
 * drops that half, and a row without a valid image URL hides its image view.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.model.database.entity.NewsSource;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Entries of one news category, one row each in the list's order (the row position is the pager
 * position of NewsViewActivity): a strip in the category colour, the image, the title and
 * "source - date".
 */
public class NewsListAdapter extends BaseAdapter {

	private final List<NewsEntry> entries;
	private NewsCategory category;
	private LayoutInflater mInflater;
	private final DisplayImageOptions optionsThumb;
	/**
	 * Day/month/year with 24-hour time, in the device's default time zone and locale.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	static class ViewHolder {
		View colorView;
		ImageView imageView;
		TextView textViewTitle;
		TextView textViewSourceDate;
	}

	/**
	 * categories, the subscribed ones, are those of the toolbar spinner; the rows only need the
	 * current one.
	 */
	public NewsListAdapter(Context context, NewsCategory category, List<NewsEntry> entries, List<NewsCategory> categories) {
		this.category = category;
		// Copied so refresh can clear and refill it without touching the caller's list; the
		// category is kept as given.
		this.entries = new ArrayList<NewsEntry>(entries);
		try {
			mInflater = ((Activity) context).getLayoutInflater();
		} catch (ClassCastException e) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		optionsThumb = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageOnLoading(R.drawable.no_image_cuad)
				.showImageOnFail(R.drawable.no_image_cuad)
				.resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public NewsEntry getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_news_list_item, parent, false);
			holder = new ViewHolder();
			holder.colorView = convertView.findViewById(R.id.newsListColorView);
			holder.imageView = (ImageView) convertView.findViewById(R.id.newsListImageView);
			holder.textViewTitle = (TextView) convertView.findViewById(R.id.newsListTitleTextView);
			holder.textViewSourceDate = (TextView) convertView.findViewById(R.id.newsListSourceDateTextView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		NewsEntry entry = getItem(position);
		// Every row takes the adapter's category colour, not anything on the entry; parseColor
		// throws on a colour string it cannot read.
		holder.colorView.setBackgroundColor(Color.parseColor(category.getColor()));

		// Null and empty titles both get the no-title string.
		if (entry.getTitle() != null && !entry.getTitle().equals("")) {
			holder.textViewTitle.setText(entry.getTitle());
		} else {
			holder.textViewTitle.setText(R.string.news_no_title_image);
		}

		// "source - date", or either one alone.
		String source = NewsSource.getNewsSourceName(entry.getNewsSourceId());
		String date = entry.getDate() != null ? dateFormat.format(entry.getDate()) : null;
		if (source != null && date != null) {
			holder.textViewSourceDate.setText(source + " - " + date);
		} else {
			// If both are null the text is set to null, which shows as empty rather than leaving a
			// recycled row's old text.
			holder.textViewSourceDate.setText(source != null ? source : date);
		}

		// Cancels any load still bound to this recycled view first, so a slow load for its
		// previous entry cannot land after the row is reused.
		ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
		// isValidUrl rejects null and non-URL strings; such rows clear the image so no stale
		// picture stays, and hide it.
		if (URLUtil.isValidUrl(entry.getImage())) {
			holder.imageView.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(entry.getImage(), holder.imageView, optionsThumb);
		} else {
			holder.imageView.setImageDrawable(null);
			holder.imageView.setVisibility(View.GONE);
		}
		return convertView;
	}

	public void refresh(List<NewsEntry> entries, NewsCategory category) {
		// The category is swapped before notifyDataSetChanged so the rebind draws the new colour
		// along with the new entries.
		this.category = category;
		this.entries.clear();
		this.entries.addAll(entries);
		notifyDataSetChanged();
	}
}
