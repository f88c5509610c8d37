/*
 * Puts every news category on a coloured tile and toggles its subscription flag on tap, writing
 * straight into the category objects the caller passed, since only the list is copied.
 * showSubscription sets the tile's look both when binding and after a tap, so the two paths cannot
 * drift apart. A tap also sets the static changed flag on NewsCategoriesActivity, state shared
 * outside this adapter.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.news.NewsCategoriesActivity;
import com.zenvemex.iyc.model.database.entity.NewsCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Tiles of all the news categories, in their colour with their initial and name; subscribed ones
 * are solid and checked, the others faded. Tapping a tile subscribes or unsubscribes it (stored at
 * once) and marks NewsCategoriesActivity.changed.
 */
public class NewsCategoriesAdapter2 extends BaseAdapter {

	private static final float ALPHA_UNSUBSCRIBED = 0.4f;

	private final List<NewsCategory> categories;
	private LayoutInflater mInflater;

	static class ViewHolder {
		View container;
		TextView textViewLetter;
		TextView textViewName;
		View check;
	}

	public NewsCategoriesAdapter2(Context context, List<NewsCategory> categories) {
		// Only the list is copied; the NewsCategory objects are shared, so flags flipped on tap
		// are seen by every other holder of them.
		this.categories = new ArrayList<NewsCategory>(categories);
		try {
			mInflater = ((Activity) context).getLayoutInflater();
		} catch (ClassCastException e) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public NewsCategory getItem(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_news_category_item, parent, false);
			holder = new ViewHolder();
			holder.container = convertView.findViewById(R.id.newsCategoryContainer);
			holder.textViewLetter = (TextView) convertView.findViewById(R.id.newsCategoryLetterTextView);
			holder.textViewName = (TextView) convertView.findViewById(R.id.newsCategoryNameTextView);
			holder.check = convertView.findViewById(R.id.newsCategoryCheck);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final NewsCategory category = getItem(position);
		// parseColor throws IllegalArgumentException on a colour string it cannot read, so each
		// category needs a valid colour.
		holder.container.setBackgroundColor(Color.parseColor(category.getColor()));
		// The letter is the name's first character upper-cased, e.g. "sports" gives "S"; the name
		// must not be empty, or substring throws.
		holder.textViewLetter.setText(category.getName().substring(0, 1).toUpperCase());
		holder.textViewName.setText(category.getName().toUpperCase());
		showSubscription(holder, category.isSubscribed());

		// A new listener replaces the old one on each bind, so a recycled tile toggles the
		// category now at its position, captured in the final locals.
		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				category.setSubscribed(!category.isSubscribed());
				showSubscription(holder, category.isSubscribed());
				NewsCategoriesActivity.changed = true;
			}
		});
		return convertView;
	}

	private void showSubscription(ViewHolder holder, boolean subscribed) {
		// Unsubscribed tiles are drawn at 40% opacity with the check taken out of the layout
		// (GONE); subscribed ones are fully opaque with the check shown.
		holder.container.setAlpha(subscribed ? 1f : ALPHA_UNSUBSCRIBED);
		holder.check.setVisibility(subscribed ? View.VISIBLE : View.GONE);
	}
}
