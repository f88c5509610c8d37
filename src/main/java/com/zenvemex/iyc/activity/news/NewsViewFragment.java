/*
 * Shows one news entry as a scrolling detail page with a header image, an optional category
 * banner, a title, a source and date line, and an HTML description. newInstance stores the entry
 * and banner flag on the instance, and onCreateView fills the inflated layout from them. It also
 * wires clicks that open the category list, the entry URL, or links in the description in outside
 * activities. setUpAnimationView stores the header and action bar heights and registers the
 * fragment as scroll callback. onScrollChanged then slides the overlay and image and fades the
 * overlay in as the page scrolls.
 */
package com.zenvemex.iyc.activity.news;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.nineoldandroids.view.ViewHelper;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.model.database.entity.NewsSource;
import com.zenvemex.iyc.util.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class NewsViewFragment extends Fragment implements ObservableScrollViewCallbacks{

	/**
	 * view is kept between onCreateView calls because the instance is retained; mOverlayView is
	 * moved and faded by onScrollChanged.
	 */
	private View view, mOverlayView;
	ObservableScrollView scrollView;
	/**
	 * Set only by newInstance and not saved in a Bundle; when it is null onCreateView returns the
	 * layout unfilled.
	 */
	NewsEntry entry;
	/**
	 * Pixel height of the header image area; minus mActionBarSize it gives the scroll distance
	 * over which the overlay fades.
	 */
	private int mFlexibleSpaceImageHeight;
	private int mActionBarSize;
	private ImageView topImageImageView;
	Boolean show_new_category = false;

	/**
	 * show_new_category decides whether the tappable category banner appears. setRetainInstance
	 * keeps these plain fields alive across configuration changes, since they are never written to
	 * arguments or saved state.
	 */
	public static NewsViewFragment newInstance(NewsEntry entry, boolean show_new_category) {
		NewsViewFragment fragment = new NewsViewFragment();
		fragment.entry = entry;
		fragment.show_new_category = show_new_category;
		fragment.setRetainInstance(true);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// A retained instance may still hold the view from an earlier call attached to an old
		// container, so it is detached from that parent first.
		if (view != null) {
			ViewGroup p = (ViewGroup) view.getParent();
			if (p != null) p.removeView(view);
		}
		try {
			view = inflater.inflate(R.layout.fragment_news_view, container, false);

			topImageImageView = (ImageView) view.findViewById(R.id.topImageImageView);

			final RelativeLayout newCategoryRelativeLayout = (RelativeLayout) view.findViewById(R.id.newCategoryRelativeLayout);
			TextView newCategoryTextView = (TextView) view.findViewById(R.id.newCategoryTextView);
			final TextView newTitleTextView = (TextView) view.findViewById(R.id.newTitleTextView);
			TextView sourceAndDateTextView = (TextView) view.findViewById(R.id.sourceAndDateTextView);
			WebView newDescriptionWebView = (WebView) view.findViewById(R.id.newDescriptionWebView);
			scrollView = (ObservableScrollView) view.findViewById(R.id.scrollView);

			final ProgressBar imageProgressBar = (ProgressBar) view.findViewById(R.id.CustomProgressBar);
			// The progress spinner is tinted with the current jurisdiction's button colour;
			// Color.parseColor throws IllegalArgumentException on an unparseable colour string.
			String jurisdictionColor = ApplicationController.getCurrentJurisdiction().getColor_button();
			int color = Color.parseColor(jurisdictionColor);
			imageProgressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			// One full turn per second around the view's own centre, at constant speed, repeated
			// forever.
			RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(1000);
			rotate.setInterpolator(new LinearInterpolator());
			rotate.setRepeatCount(RotateAnimation.INFINITE);
			imageProgressBar.startAnimation(rotate);

			mOverlayView = view.findViewById(R.id.overlay);
			View clickableImageView = view.findViewById(R.id.clickableImageView);

			// The overlay starts fully transparent. View.setAlpha needs Honeycomb, so older
			// versions run a 200 ms fade-out whose fillAfter keeps it at zero alpha.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
				fadeOut.setDuration(200);
				fadeOut.setFillAfter(true);
				mOverlayView.startAnimation(fadeOut);
			} else {
				mOverlayView.setAlpha(0);
			}

			if (entry != null) {
				// Looked up once from the entry's source id and reused by the banner click
				// listener and the colour check below.
				final NewsCategory entryCategory = NewsCategory.getCategoryWithNewsSourceId(entry.getNewsSourceId());
				if (show_new_category) {
					newCategoryRelativeLayout.setVisibility(View.VISIBLE);
					newCategoryRelativeLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent newsViewListIntent = new Intent(getActivity(), NewsViewListActivity.class);
							newsViewListIntent.putExtra(NewsMainActivity.PARAM_CATEGORY, entryCategory);
							startActivity(newsViewListIntent);
						}
					});
				} else {
					newCategoryRelativeLayout.setVisibility(View.GONE);
				}

				// The banner's colour and name are set only when the category has a colour;
				// otherwise the layout's defaults stay.
				if (entryCategory.getColor() != null) {
					newCategoryRelativeLayout.setBackgroundColor(Color.parseColor(entryCategory.getColor()));
					newCategoryTextView.setText(entryCategory.getName());
				}

				// The line reads "source - dd/MM/yyyy HH:mm", only the source, only the date, or
				// stays empty when neither is known.
				DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				if (NewsSource.getNewsSourceName(entry.getNewsSourceId()) != null) {
					if (entry.getDate() != null) {
						String pubDate = dateFormat.format(entry.getDate());
						sourceAndDateTextView.setText(NewsSource.getNewsSourceName(entry.getNewsSourceId()) + " - " + pubDate);
					} else {
						sourceAndDateTextView.setText(NewsSource.getNewsSourceName(entry.getNewsSourceId()));
					}
				} else {
					if (entry.getDate() != null) {
						String pubDate = dateFormat.format(entry.getDate());
						sourceAndDateTextView.setText(pubDate);
					}
				}

				// Press feedback: grey on touch down, white again on move, cancel or release.
				// Returning false leaves the event unconsumed so the click listener still fires.
				newTitleTextView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							newTitleTextView.setBackgroundColor(getResources().getColor(R.color.grey_progress_bar));
							break;
						case MotionEvent.ACTION_MOVE:
							newTitleTextView.setBackgroundColor(getResources().getColor(R.color.white));
							break;
						case MotionEvent.ACTION_CANCEL:
							newTitleTextView.setBackgroundColor(getResources().getColor(R.color.white));
							break;
						case MotionEvent.ACTION_UP:
							newTitleTextView.setBackgroundColor(getResources().getColor(R.color.white));
							break;
						}
						return false;
					}

				});

				if (entry.getTitle() != null && !entry.getTitle().equals("")) {
					newTitleTextView.setText(entry.getTitle());
				} else {
					newTitleTextView.setText(R.string.news_no_title_image);
				}

				// The title becomes clickable only for a non-empty URL that passes
				// URLUtil.isValidUrl, and it then opens in an external ACTION_VIEW activity.
				if (entry.getUrl() != null && !entry.getUrl().equals("")) {
					if (URLUtil.isValidUrl(entry.getUrl())) {

						newTitleTextView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent newUrlIntent = new Intent(android.content.Intent.ACTION_VIEW);
								newUrlIntent.setData(Uri.parse(entry.getUrl()));
								startActivity(newUrlIntent);
							}
						});
					}
				}

				newDescriptionWebView.getSettings().setJavaScriptEnabled(false);

				if (entry.getDescription() != null) {
					// The non-greedy regex removes each image tag up to its first closing bracket,
					// e.g. "<p>a<img src=x>b</p>" becomes "<p>ab</p>".
					newDescriptionWebView.loadDataWithBaseURL(null, entry.getDescription().replaceAll("<img.+?>", "").trim(), "text/html", "UTF-8", null);
				}

				// Valid links are opened outside the WebView
				newDescriptionWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView wv, String url) {
						boolean didCallUrl = false;
						if (URLUtil.isValidUrl(url)) {
							Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(newIntent);
							didCallUrl = true;
						}
						return didCallUrl;
					}
				});

				// Must run before any scroll reaches onScrollChanged, since it sets both heights
				// and registers this fragment as the scroll callback.
				setUpAnimationView();

				Utils.showImageFromRss(getActivity(), entry, topImageImageView, getResources().getDisplayMetrics().density, true, imageProgressBar, clickableImageView);
			}
		} catch (InflateException e) {
		}
		return view;
	}

	private void setUpAnimationView() {
		mFlexibleSpaceImageHeight = getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);
		mActionBarSize = Utils.getActionBarSize(getActivity());
		scrollView.setScrollViewCallbacks(this);
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
		float flexibleRange = mFlexibleSpaceImageHeight - mActionBarSize;
		int minOverlayTransitionY = mActionBarSize - mOverlayView.getHeight();
		// The overlay follows the scroll one to one and the image at half speed (integer division)
		// for a parallax effect, both clamped to [minOverlayTransitionY, 0]. With an action bar of
		// 56 and an overlay of 240, the minimum is -184: scrollY 100 gives -100 and -50, scrollY
		// 400 gives -184 for both.
		ViewHelper.setTranslationY(mOverlayView, ScrollUtils.getFloat(-scrollY, minOverlayTransitionY, 0));
		ViewHelper.setTranslationY(topImageImageView, ScrollUtils.getFloat(-scrollY / 2, minOverlayTransitionY, 0));
		// Alpha is scrollY over flexibleRange capped at 0.75; with a header of 240 and action bar
		// of 56 the range is 184, so scrollY 92 gives 0.5 and anything from 138 up gives 0.75.
		ViewHelper.setAlpha(mOverlayView, ScrollUtils.getFloat((float) scrollY / flexibleRange, 0, 0.75f));
	}

	/**
	 * Only the scroll position is used; touch start and end need no handling.
	 */
	@Override
	public void onDownMotionEvent() {
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
	}

}
