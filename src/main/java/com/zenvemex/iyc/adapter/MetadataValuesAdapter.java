/*
 * Spinner adapter for the values of a single-value metadata, used by MetadataAdapter: each closed
 * spinner row shows a value's name, recycled through a holder in the row's tag. Drop-down rows
 * come from ArrayAdapter itself, using the resource set through setDropDownViewResource.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.database.entity.ServiceMetadataValue;

import java.util.List;

public class MetadataValuesAdapter extends ArrayAdapter<ServiceMetadataValue> implements SpinnerAdapter {
	
	private final int layoutResourceId = R.layout.row_metadata_text_entry;
	private final Context context;
	private List<ServiceMetadataValue> data=null;

	public MetadataValuesAdapter(Context context, List<ServiceMetadataValue> values) {
		// ArrayAdapter keeps the same list object that data points to, so positions in getView
		// match the items ArrayAdapter counts.
		super(context, R.layout.row_metadata_text_entry, values);
		this.context=context;
		this.data=values;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		MetadataValuesHolder holder=null;
		if (row == null) {
				LayoutInflater inflater=null;
				try {
			        inflater = ((Activity) context).getLayoutInflater();
			    } catch (ClassCastException e) {
			    	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    }
				row = inflater.inflate(layoutResourceId, parent, false);
				holder = new MetadataValuesHolder();
				holder.textView = (TextView)row.findViewById(R.id.textViewLetterRight);
				row.setTag(holder);
		} else {
			holder = (MetadataValuesHolder)row.getTag();
		}
		// Only the name is shown; callers read the key from the selected item.
		ServiceMetadataValue serviceMetadataValue = data.get(position);
		holder.textView.setText(serviceMetadataValue.getName());

		return row;
	}
	
	static class MetadataValuesHolder {
		TextView textView;
	}
}
