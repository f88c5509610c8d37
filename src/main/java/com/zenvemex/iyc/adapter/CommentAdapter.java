/*
 * Shows a request's comments in a non-clickable list, each row with an avatar, nickname, text and
 * date. The rows are backed by a private copy of the list, which refresh replaces. Rows are
 * inflated once and reused through a CommentHolder kept as the view tag. Avatars load through the
 * shared ImageLoader with one set of options built in the constructor. A row without a valid
 * avatar URL gets the placeholder, and any load still pending on that view is cancelled.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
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
import com.zenvemex.iyc.model.database.entity.RequestComment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Comment rows of a request: the author's avatar and nickname, the text and the date. Rows are
 * display only.
 */
public class CommentAdapter extends BaseAdapter {

	private static final int mLayoutResourceId = R.layout.row_comment_item;
	private final Context mContext;
	private final List<RequestComment> mComments;
	private final DisplayImageOptions mOptionsThumb;

	public CommentAdapter(Context context, List<RequestComment> comments) {
		mContext = context;
		// refresh clears and refills this copy, never the caller's list.
		mComments = new ArrayList<RequestComment>(comments);
		// resetViewBeforeLoading clears a recycled avatar before loading, so the previous
		// comment's image does not flash. RGB_565 uses 2 bytes per pixel instead of 4 for
		// ARGB_8888.
		mOptionsThumb = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.showImageOnLoading(R.drawable.no_image_cuad)
		.showImageOnFail(R.drawable.no_image_cuad)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}

	@Override
	public int getCount() {
		return mComments.size();
	}

	@Override
	public RequestComment getItem(int position) {
		return mComments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row is disabled, so taps and the selection highlight are ignored.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		CommentHolder holder;
		if (row == null) {
			LayoutInflater inflater;
			// An Activity supplies its own inflater; any other Context falls back to the system
			// inflater service.
			try {
				inflater = ((Activity) mContext).getLayoutInflater();
			} catch (ClassCastException e) {
				inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			row = inflater.inflate(mLayoutResourceId, parent, false);
			holder = new CommentHolder();
			holder.avatar = (ImageView) row.findViewById(R.id.image_left);
			holder.nick = (TextView) row.findViewById(R.id.textView_nick);
			holder.comment = (TextView) row.findViewById(R.id.textView_comment);
			holder.date = (TextView) row.findViewById(R.id.textView_date);
			row.setTag(holder);
		} else {
			holder = (CommentHolder) row.getTag();
		}

		RequestComment comment = mComments.get(position);
		// URLUtil.isValidUrl is false for null or malformed strings, and those take the
		// placeholder branch.
		if (URLUtil.isValidUrl(comment.getUser_avatar())) {
			ImageLoader.getInstance().displayImage(comment.getUser_avatar(), holder.avatar, mOptionsThumb);
		} else {
			// For a recycled row, a load started for an earlier comment could otherwise finish
			// later and overwrite the placeholder.
			ImageLoader.getInstance().cancelDisplayTask(holder.avatar);
			holder.avatar.setImageResource(R.drawable.no_image_cuad);
		}
		holder.nick.setText(comment.getUser_nickname());
		holder.comment.setText(comment.getComment());
		// Formats a medium date with a short time in the default locale; a new formatter is built
		// on each bind.
		holder.date.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(comment.getCreated_datetime()));
		return row;
	}

	/**
	 * Replaces the contents with the given list, which is only read.
	 */
	public void refresh(List<RequestComment> comments) {
		// Clearing first means refreshing with an empty list empties the view.
		mComments.clear();
		mComments.addAll(comments);
		notifyDataSetChanged();
	}

	static class CommentHolder {
		ImageView avatar;
		TextView nick;
		TextView comment;
		TextView date;
	}
}
