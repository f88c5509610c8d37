/*
 * Puts each jurisdiction's name into a one-text row, working from a private copy of the list taken
 * at construction. Row positions are that list's indexes, so getItem(position) returns the
 * jurisdiction behind a tapped row.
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
import com.zenvemex.iyc.model.database.entity.Jurisdiction;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the jurisdiction picker, one per jurisdiction in the given order: the picker maps a row
 * position straight to its own list.
 */
public class JurisdictionAdapter extends BaseAdapter {
	private static final int mLayoutResourceId = R.layout.row_jurisdiction_item;
	private List<Jurisdiction> mJurisdictions;
	private LayoutInflater mInflater;

	public JurisdictionAdapter(Context c, List<Jurisdiction> jurisdictions) {
		// The copy is never changed afterwards, so rows keep the order given here.
		mJurisdictions = new ArrayList<Jurisdiction>(jurisdictions);

		// Casting a non-Activity context throws, and the catch falls back to the system inflater
		// service.
		try {
			mInflater = ((Activity) c).getLayoutInflater();
		}
		catch (ClassCastException e) {
			mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	public int getCount() {
		return mJurisdictions.size();
	}

	public Jurisdiction getItem(int position) {
		return mJurisdictions.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	static class ViewHolder {
		TextView nameTextView;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;

		// Only a fresh row is inflated and tagged with its holder; a recycled row reuses that
		// holder and only gets a new name.
		if (row == null)
		{
			row = mInflater.inflate(mLayoutResourceId, parent, false);
			holder = new ViewHolder();
			holder.nameTextView = (TextView) row.findViewById(R.id.jurisdictionNameTextView);
			row.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) row.getTag();
		}

		holder.nameTextView.setText(getItem(position).getName());

		return row;
	}
}
