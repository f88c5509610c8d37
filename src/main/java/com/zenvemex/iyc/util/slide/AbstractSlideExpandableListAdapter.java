package com.zenvemex.iyc.util.slide;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;


/**
 * Wraps a ListAdapter whose rows each hold a toggle view and an expandable view. A click on the
 * toggle opens the expandable view of that row and closes the one open before, so at most one row
 * is open. The open row is remembered by position, so recycled rows show the right state. The
 * toggle is marked selected while its row is open. Everything else is passed to the wrapped
 * adapter.
 */
public abstract class AbstractSlideExpandableListAdapter implements WrapperListAdapter {

	private final ListAdapter wrapped;

	private int lastOpenPosition = -1;
	private View lastOpen = null;
	private View lastOpenToggle = null;

	public AbstractSlideExpandableListAdapter(ListAdapter wrapped) {
		this.wrapped = wrapped;
	}

	/** The view of the row that opens and closes it. */
	public abstract View getExpandToggleButton(View parent);

	/** The view of the row that is shown while it is open. */
	public abstract View getExpandableView(View parent);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = wrapped.getView(position, convertView, parent);
		enableFor(view, position);
		return view;
	}

	private void enableFor(View parent, final int position) {
		final View toggle = getExpandToggleButton(parent);
		final View target = getExpandableView(parent);
		boolean open = position == lastOpenPosition;
		target.setVisibility(open ? View.VISIBLE : View.GONE);
		toggle.setSelected(open);
		if (open) {
			lastOpen = target;
			lastOpenToggle = toggle;
		} else if (target == lastOpen) {
			// This recycled row no longer shows the open item.
			lastOpen = null;
			lastOpenToggle = null;
		}

		toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (position == lastOpenPosition) {
					collapseLastOpen();
				} else {
					collapseLastOpen();
					lastOpenPosition = position;
					lastOpen = target;
					lastOpenToggle = toggle;
					target.setVisibility(View.VISIBLE);
					toggle.setSelected(true);
				}
			}
		});
	}

	/**
	 * Closes the open row, if any.
	 */
	public void collapseLastOpen() {
		lastOpenPosition = -1;
		if (lastOpen != null) {
			lastOpen.setVisibility(View.GONE);
			lastOpenToggle.setSelected(false);
			lastOpen = null;
			lastOpenToggle = null;
		}
	}

	@Override
	public ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return wrapped.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return wrapped.isEnabled(position);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		wrapped.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		wrapped.unregisterDataSetObserver(observer);
	}

	@Override
	public int getCount() {
		return wrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return wrapped.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return wrapped.hasStableIds();
	}

	@Override
	public int getItemViewType(int position) {
		return wrapped.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return wrapped.isEmpty();
	}
}
