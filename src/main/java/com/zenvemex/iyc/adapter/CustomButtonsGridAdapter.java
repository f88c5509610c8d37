/*
 * Builds a grid of configurable home buttons, each with an icon, an upper-cased label and a click
 * action chosen by type: dial a number, open a CSV list, a PDF, a Cordova page, or a web page for
 * any other type. Icons come either from inline base64 data decoded at once or from URLs loaded
 * asynchronously. The icon view's tag records which CustomButton a row shows, so a late load meant
 * for a recycled row is dropped. getStateListDrawable wraps each icon so interaction states tint
 * it with the font color and other states with the icon color.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.util.Base64;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.WebActivity;
import com.zenvemex.iyc.activity.cordova.CordovaActivity;
import com.zenvemex.iyc.activity.csv.CSVListActivity;
import com.zenvemex.iyc.activity.pdf.PdfActivity;
import com.zenvemex.iyc.custom.HomeButton;
import com.zenvemex.iyc.model.database.entity.CustomButton;
import com.zenvemex.iyc.util.Utils;

import java.util.List;

public class CustomButtonsGridAdapter extends BaseAdapter {
	private static final int mLayoutResourceId = R.layout.item_custom_button;
	private Activity mContext;
	private List<CustomButton> mButtons;
	private LayoutInflater mInflater;
	/**
	 * Pixel height given to each row's layout when the row is inflated.
	 */
	private int mRowHeight;

	/**
	 * Intent extra keys: URL goes to every target activity, but URL_TITLE only to the web page,
	 * while the others get "title".
	 */
	public static final String URL = "url";
	public static final String URL_TITLE = "url_title";

	public CustomButtonsGridAdapter(Activity c, List<CustomButton> buttons, int rowHeight) {
		mContext = c;
		mButtons = buttons;
		mRowHeight = rowHeight;

		try {
			mInflater = mContext.getLayoutInflater();
		}
		catch (ClassCastException e) {
			mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	public int getCount() {
		return mButtons.size();
	}

	public CustomButton getItem(int position) {
		return mButtons.get(position);
	}

	public long getItemId(int position) {
		// Every cell reports id 0.
		return 0;
	}

	class ViewHolder {
		LinearLayout linearLayout;
		HomeButton homeButton;
		TextView textView;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;

		if(row == null)
		{
			row = mInflater.inflate(mLayoutResourceId, parent, false);
			holder = new ViewHolder();
			holder.linearLayout = ((LinearLayout) row.findViewById(R.id.linearLayout) );
			holder.textView = ((TextView) row.findViewById(R.id.textView) );
			holder.homeButton = ((HomeButton) row.findViewById(R.id.homeButton) );

			holder.textView.setSelected(true);

			// Set only on inflation, and recycled rows keep it because the height is fixed for the
			// adapter.
			ViewGroup.LayoutParams params=holder.linearLayout.getLayoutParams();
			params.height = mRowHeight;
			holder.linearLayout.setLayoutParams(params);


			row.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)row.getTag();
		}

		// A final copy so the image callback can read the holder.
		final ViewHolder finalHolder = holder;

		final CustomButton customButton = getItem(position);
		// A recycled row drops the icon of the button it showed before, and a late load for that
		// button no longer sets it.
		if (holder.homeButton.getTag() != customButton)
			holder.homeButton.setImageDrawable(null);
		// Set after the comparison so the check above sees the button this view showed before.
		holder.homeButton.setTag(customButton);

		if (customButton.getIcon() != null) {
			// Accepts a valid URL or any text containing "data:".
			if(URLUtil.isValidUrl(customButton.getIcon()) || customButton.getIcon().contains("data:")) {
				if(customButton.getIcon().contains("data:")){
					// Keeps the text after the first comma, so "data:image/png;base64,AAAA" gives
					// "AAAA"; with no comma indexOf returns -1 and the whole string is decoded.
					String base64Image = customButton.getIcon().substring(customButton.getIcon().indexOf(",") + 1);
					byte[]decodedBytes= Base64.decode(base64Image,Base64.DEFAULT);
					Bitmap bitmapSource = Utils.convertBytesToBitmap(decodedBytes);
					Drawable draw = new BitmapDrawable(mContext.getResources(), bitmapSource);
					holder.homeButton.setImageDrawable(getStateListDrawable(draw));
				}else{
					// The load is asynchronous and the icon is set in the callback. A null icon,
					// or one that is neither a URL nor data, leaves the image empty.
					ImageLoader.getInstance().loadImage(customButton.getIcon(), new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// IllegalStateException thrown while setting the icon is swallowed, so
							// that icon stays empty.
							try {
								if (finalHolder.homeButton.getTag() != customButton) return;
								Drawable draw = new BitmapDrawable(mContext.getResources(), loadedImage);
								finalHolder.homeButton.setImageDrawable(getStateListDrawable(draw));

							} catch (IllegalStateException e) {}
						}
					});
				}
			}
		}

		// A null label shows as empty text.
		holder.textView.setText((customButton.getLabel() != null) ?  customButton.getLabel().toUpperCase() : "");

		// Types compare case-insensitively in the order phone, CSV, file, Cordova, and anything
		// else opens the web page.
		if(customButton.getType().equalsIgnoreCase(CustomButton.TYPE_PHONE))
		{
			holder.linearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try
					{
						Intent intent = new Intent(Intent.ACTION_DIAL);

						// A target already containing "tel" in any case is used as is, and
						// otherwise it is prefixed, so "555 1234" becomes "tel:555 1234".
						if(customButton.getTargetUrl().toLowerCase().contains("tel"))
							intent.setData(Uri.parse(customButton.getTargetUrl()));
						else
							intent.setData(Uri.parse("tel:" + customButton.getTargetUrl()));

						mContext.startActivity(intent);

					}
					catch(Exception e)
					{
						Utils.toast(mContext, mContext.getString(R.string.not_possible)).show();
					}
				}
			});
		}
		else if(customButton.getType().equalsIgnoreCase(CustomButton.TYPE_CSV))
		{
			holder.linearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try
					{
						Intent intent = new Intent(mContext, CSVListActivity.class);
						intent.putExtra(URL, customButton.getTargetUrl());
						intent.putExtra("title", customButton.getLabel());
						// The CSV and web screens share request code 111, and the PDF and Cordova
						// screens use 112 and 113.
						mContext.startActivityForResult(intent, 111);
					}
					catch(Exception e){}
				}
			});
		}
		else if(customButton.getType().equalsIgnoreCase(CustomButton.TYPE_FILE))
		{
			holder.linearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try
					{

						Intent intent = new Intent(mContext, PdfActivity.class);
						intent.putExtra(URL, customButton.getTargetUrl());
						intent.putExtra("title", customButton.getLabel());
						mContext.startActivityForResult(intent, 112);

					}
					catch(Exception e){}
				}
			});
		}
		else if(customButton.getType().equalsIgnoreCase(CustomButton.TYPE_CORDOVA))
		{
			holder.linearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try
					{

						Intent intent = new Intent(mContext, CordovaActivity.class);
						intent.putExtra(URL, customButton.getTargetUrl());
						intent.putExtra("title", customButton.getLabel());
						// Only the Cordova screen also gets the button code.
						intent.putExtra("button_code", customButton.getButton_code());
						mContext.startActivityForResult(intent, 113);

					}
					catch(Exception e){
							e.printStackTrace();
					}
				}
			});
		}
		else
		{
			holder.linearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try
					{
						Intent intent = new Intent(mContext, WebActivity.class);
						intent.putExtra(URL, customButton.getTargetUrl());
						intent.putExtra(URL_TITLE, customButton.getLabel());
						mContext.startActivityForResult(intent, 111);

					}
					catch(Exception e)
					{
						Utils.toast(mContext, mContext.getString(R.string.not_possible)).show();
					}
				}
			});
		}

		return row;
	}

	/**
	 * Clears the list given to the constructor in place, so the argument must not be that same
	 * list or it ends up empty.
	 */
	public void refresh(List<CustomButton> list) {
		this.mButtons.clear();
		this.mButtons.addAll(list);
		notifyDataSetChanged();
	}


	/**
	 * mutate keeps the color filter set below from reaching other drawables that share this icon's
	 * state.
	 */
	public static Drawable getStateListDrawable(Drawable icon) {

		final Drawable state_normal = icon.mutate();
		final StateListDrawable drawable = new StateListDrawable() {
			@Override
			protected boolean onStateChange(int[] stateSet) {
				// Check for pressed, focused, long-pressable and hovered states so that the color
				// shift occurs on press, long-press, focus and hover events.
				boolean backgroundStateFound = false;
				// Any pressed, focused, long-pressable or hovered state picks the font color, and
				// otherwise the icon color is used; SRC_ATOP tints only the icon's opaque pixels.
				for (int state : stateSet) {
					if (state == android.R.attr.state_pressed
							|| state == android.R.attr.state_focused
							|| state == android.R.attr.state_long_pressable
							|| state == android.R.attr.state_hovered) {
						backgroundStateFound = true;
					}
				}

				if (backgroundStateFound) {
					setColorFilter(ApplicationController.getApplication().getFontColor(), PorterDuff.Mode.SRC_ATOP);
				} else {
					setColorFilter(ApplicationController.getApplication().getIconColor(), PorterDuff.Mode.SRC_ATOP);
				}
				return super.onStateChange(stateSet);
			}
		};
		// Both entries hold the same drawable, so the look changes only through the tint set in
		// onStateChange.
		drawable.addState(new int[]{android.R.attr.state_pressed}, state_normal);
		// The wildcard state acts as the default state, so any unspecified state falls back to it.
		drawable.addState(StateSet.WILD_CARD, state_normal);
		return drawable;
	}

}
