/*
 * Fills a grid with one cell per news category plus a trailing "+" cell that opens
 * NewsCategoriesActivity for a result through NewsMainActivity. getCount reports one more than the
 * list size and getItem returns null for that last position, which getView turns into the add
 * cell. A category cell shows the name's initial, the upper-cased name, the category colour as
 * background, and the title and image of the category's latest entry; tapping it opens
 * NewsViewListActivity with the category. Cells are recycled, so every bind first hides the
 * highlight, cancels any pending image load and clears the image, and each branch sets its own
 * size, margins and click listener because a cell can change from one kind to the other.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.news.NewsCategoriesActivity;
import com.zenvemex.iyc.activity.news.NewsMainActivity;
import com.zenvemex.iyc.activity.news.NewsViewListActivity;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class NewsGridAdapter extends BaseAdapter {

	private final int layoutResourceId = R.layout.row_news_main_2;
	private final Context context;
	/**
	 * A copy, so refresh clearing it leaves the caller's list untouched.
	 */
	private List<NewsCategory> categories = null;
	private LayoutInflater mInflater;
	
	class ViewHolder {
		ViewGroup layout;
        RelativeLayout category_container_news_main;
		TextView textViewText;
		TextView textViewLetter;
	    TextView textViewTitle;
	    ImageView imageView;
	    View highlightView;
	}
	
	public NewsGridAdapter(Context context, List<NewsCategory> categories) {
		this.context = context;
		this.categories = new ArrayList<NewsCategory>(categories);
		try {
	        mInflater = ((Activity) context).getLayoutInflater();
	    } catch (ClassCastException e) {
	        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	}

	@Override
	public int getCount() {
		// One extra slot for the add cell: with 3 categories the count is 4.
		return categories != null ? categories.size()+1 : 1;
	}

	@Override
	public NewsCategory getItem(int position) {
		// Continuing that example, position 3 returns null and marks the add cell.
		return position >= categories.size() ? null : categories.get(position);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(layoutResourceId, parent, false);
			holder = new ViewHolder();	
			holder.category_container_news_main = (RelativeLayout) convertView.findViewById(R.id.categoryContainerNewsMain);
			holder.textViewText = (TextView) convertView.findViewById(R.id.textViewText);
			holder.textViewLetter = (TextView) convertView.findViewById(R.id.textViewLetter);
			holder.textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageViewBackground);
			holder.highlightView=convertView.findViewById(R.id.highlightView);	
			
			// Loaded from assets once for each newly inflated cell, not on recycle.
			Typeface typeFace = Typeface.createFromAsset( context.getAssets(),"Roboto-Light.ttf");				
			holder.textViewLetter.setTypeface(typeFace);
			holder.textViewTitle.setTypeface(typeFace);

			// Shows the highlight on press and hides it on move, release or cancel; returning
			// false lets the click listener still receive the tap.
			holder.category_container_news_main.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					ViewHolder holder = (ViewHolder) view.getTag();
					switch(event.getAction()) {
					  		case MotionEvent.ACTION_DOWN: // touch down code
					  			holder.highlightView.setVisibility(View.VISIBLE);
					  		    break;
					  		case MotionEvent.ACTION_MOVE: // touch move code
					  			holder.highlightView.setVisibility(View.GONE);
					  		    break;
					  		case MotionEvent.ACTION_UP: // touch up code
					  			holder.highlightView.setVisibility(View.GONE);
					  		    break;
					  		case MotionEvent.ACTION_CANCEL: // touch cancel code
					  			holder.highlightView.setVisibility(View.GONE);
					  		    break;
						}

					return false;
				}
	});

			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Reset on every bind so a recycled cell never keeps a highlight or a late image from its
		// earlier category.
		holder.highlightView.setVisibility(View.GONE); 
		ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
        holder.imageView.setImageDrawable(null);
		
		final NewsCategory category = getItem(position);
		// The trailing "+" cell opens the category selection
		if (category == null) {
			holder.textViewTitle.setVisibility(View.GONE);
			holder.textViewText.setVisibility(View.GONE);
			// The add cell uses a larger glyph (80 sp) than the category letter (60 sp).
			holder.textViewLetter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 80);
			holder.textViewLetter.setText("+");
			
			// The cast requires textViewLetter to sit inside a LinearLayout.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.textViewLetter.getLayoutParams();
			layoutParams.gravity = Gravity.CENTER;
			// A 50 px bottom margin raises the "+" within the cell.
			layoutParams.setMargins(0, 0, 0, 50);
			holder.textViewLetter.setLayoutParams(layoutParams);
			
			holder.category_container_news_main.setBackgroundColor(Color.parseColor("#ADADAD"));
			holder.category_container_news_main.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The cast requires the context to be a NewsMainActivity so the result returns
					// to it.
					Intent i = new Intent(context,NewsCategoriesActivity.class);
					((NewsMainActivity) context).startActivityForResult(i,NewsMainActivity.REQUEST_CATEGORIES);
				}
			});
		} else {
    		NewsEntry newsEntry = NewsEntry.getLastNewsEntry(category.getCategory_id());
			
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.textViewLetter.getLayoutParams();
			// Zero margins undo the offset the add cell may have left on a recycled view.
			layoutParams.setMargins(0, 0, 0, 0);
			holder.textViewLetter.setLayoutParams(layoutParams);
			
			holder.textViewLetter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
			// Takes the first character, so the category name must be non-empty.
			holder.textViewLetter.setText(category.getName().substring(0,1).toUpperCase());
			holder.textViewTitle.setText(category.getName().toUpperCase());
			holder.textViewTitle.setVisibility(View.VISIBLE);
			holder.textViewTitle.setSelected(true);
			
			// getColor gives a colour that Color.parseColor accepts, such as "#RRGGBB".
			holder.category_container_news_main.setBackgroundColor(Color.parseColor(category.getColor()));
			
			if (newsEntry != null) {
				holder.textViewText.setText(newsEntry.getTitle());
				holder.textViewText.setVisibility(View.VISIBLE);

				holder.imageView.setVisibility(View.VISIBLE);
				Utils.showImageFromRss(ApplicationController.getApplication().getBaseContext(), newsEntry, holder.imageView, ApplicationController.getApplication().getResources().getDisplayMetrics().density,false,null, null);
		        // Fades the image from 0 to 30% opacity over 3000 ms and keeps it there because of
		        // fillAfter.
		        final AlphaAnimation animation = new AlphaAnimation(0.0f, 0.3f);
		        animation.setDuration(3000);
		        animation.setFillAfter(true);
		        holder.imageView.startAnimation(animation);
			} else {
				// A recycled cell drops the entry title of the category it showed before.
				holder.textViewText.setText(null);
			}
			

			// Replaced on every bind so the cell opens the category now at this position, not an
			// earlier one.
			holder.category_container_news_main.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context,NewsViewListActivity.class);
					i.putExtra(NewsMainActivity.PARAM_CATEGORY, category);
					context.startActivity(i);
				}
			});
		}
		return convertView;
	}

	/**
	 * Refills the list in place; the add cell stays last because getCount always adds one.
	 */
	public void refresh(List<NewsCategory> categories) {
		this.categories.clear();
		this.categories.addAll(categories);
		notifyDataSetChanged();
	}
}
