/*
 * Lists the current jurisdiction's alert categories, each row with a check box showing its
 * subscription, and reuses row views through a ViewHolder kept as the view tag. The list is read
 * once, when the adapter is built, and is held as returned. A tap on a row flips that category's
 * flag, updates the box in place and sets AlertCategoriesActivity.changed.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.alert.AlertCategoriesActivity;
import com.zenvemex.iyc.model.database.entity.AlertCategory;

import java.util.List;

/**
 * The current jurisdiction's alert categories, each with a check for the subscription. Tapping a
 * row subscribes or unsubscribes it (stored at once) and marks AlertCategoriesActivity.changed.
 */
public class AlertCategoriesAdapter extends BaseAdapter {

	private final List<AlertCategory> categories;
	private LayoutInflater mInflater;

	static class ViewHolder {
		TextView name;
		CheckBox checkBox;
	}

	public AlertCategoriesAdapter(Context context) {
		this.categories = ApplicationController.getCurrentJurisdiction().getAlertCategories();
		// An Activity supplies its own inflater; any other Context falls back to the system
		// inflater service.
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
	public AlertCategory getItem(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_alert_category_item, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.alertCategoryNameTextView);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.alertCategoryCheckBox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final AlertCategory category = getItem(position);
		holder.name.setText(category.getName());
		// Set on every bind, because a recycled row still shows the state of the category it last
		// held.
		holder.checkBox.setChecked(category.isSubscribed());

		// A new listener on each bind ties the row to its current category. The final holder lets
		// it update the box without a full refresh.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The whole row takes the click; the check box only mirrors the category's flag.
				category.setSubscribed(!category.isSubscribed());
				holder.checkBox.setChecked(category.isSubscribed());
				AlertCategoriesActivity.changed = true;
			}
		});
		return convertView;
	}
}
