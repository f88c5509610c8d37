/*
 * Feeds the alert pager's action-bar navigation with an extra "all alerts" entry placed before a
 * private copy of the given categories. getView and getDropDownView both go through bind, which
 * differs only in the platform layout it inflates, so both show the same text for a position.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.database.entity.AlertCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Action bar list of the alert pager: position 0 is "all alerts", position k the (k-1)th
 * subscribed category.
 */
public class AlertCategoryNavigationAdapter extends BaseAdapter {

	private final Context context;
	private final List<AlertCategory> categories;
	private LayoutInflater mInflater;

	public AlertCategoryNavigationAdapter(Context context, List<AlertCategory> categories) {
		this.context = context;
		// The copy keeps positions stable when the caller's list changes later.
		this.categories = new ArrayList<AlertCategory>(categories);
		try {
			mInflater = ((Activity) context).getLayoutInflater();
		} catch (ClassCastException e) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	@Override
	public int getCount() {
		// One extra for position 0; for example, two categories give a count of 3.
		return categories.size() + 1;
	}

	/**
	 * Null for the "all alerts" entry.
	 */
	@Override
	public AlertCategory getItem(int position) {
		// For example, position 2 maps to categories.get(1).
		return position == 0 ? null : categories.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		// Every entry reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
	}

	private View bind(int position, View convertView, ViewGroup parent, int layout) {
		if (convertView == null) {
			// A recycled view keeps its layout, so only text1 is rewritten below.
			convertView = mInflater.inflate(layout, parent, false);
		}
		AlertCategory category = getItem(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(
				category == null ? context.getString(R.string.alerts_all) : category.getName());
		return convertView;
	}
}
