/*
 * Feeds the news toolbar spinner from a private copy of the category list, with no extra entries,
 * so spinner positions map one-to-one to categories. Both view methods inflate platform spinner
 * layouts and set text1. The closed view always uses white text, while each dropdown row takes its
 * category's colour string.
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

import com.zenvemex.iyc.model.database.entity.NewsCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Toolbar spinner of the news screens: position i is the ith subscribed category. The closed
 * spinner shows the name in white on the toolbar, which takes the category's colour; the list
 * marks each name with its colour.
 */
public class CategoryNavigationAdapter extends BaseAdapter {

	private final List<NewsCategory> categories;
	private LayoutInflater mInflater;

	public CategoryNavigationAdapter(Context context, List<NewsCategory> categories) {
		// The copy keeps positions stable when the caller's list changes later.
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
		// Every entry reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
		}
		TextView name = (TextView) convertView.findViewById(android.R.id.text1);
		name.setText(getItem(position).getName());
		// Reset on every bind, so the closed view stays white even when reused.
		name.setTextColor(Color.WHITE);
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
		}
		TextView name = (TextView) convertView.findViewById(android.R.id.text1);
		name.setText(getItem(position).getName());
		// getColor must be a form Color.parseColor accepts, such as "#3F51B5". Any other string
		// makes it throw IllegalArgumentException.
		name.setTextColor(Color.parseColor(getItem(position).getColor()));
		return convertView;
	}
}
